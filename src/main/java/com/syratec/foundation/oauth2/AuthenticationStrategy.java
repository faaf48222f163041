/*
 * The two ways a client may authenticate, parsed case-insensitively from text.
 */
package com.syratec.foundation.oauth2;

import java.util.Locale;

public enum AuthenticationStrategy {
    BASIC,
    MS_AZURE_CERTIFICATE;

    public static AuthenticationStrategy fromString(String value) {
        // Uppercasing with Locale.US keeps parsing independent of the default locale; a null value
        // throws NullPointerException, and an unknown name throws IllegalArgumentException.
        return Enum.valueOf(AuthenticationStrategy.class, value.toUpperCase(Locale.US));
    }
}
