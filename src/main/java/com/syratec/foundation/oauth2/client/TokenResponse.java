/*
 * Immutable result of one successful token refresh: the new access and refresh tokens plus the
 * computed expiration time, which is null when the server gave no lifetime.
 */
package com.syratec.foundation.oauth2.client;

import java.time.Instant;

public class TokenResponse {

    private final Instant expirationTime;
    private final String accessToken;
    private final String refreshToken;

    public TokenResponse(Instant expirationTime, String accessToken, String refreshToken) {
        this.expirationTime = expirationTime;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public Instant getExpirationTime() {
        return expirationTime;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
