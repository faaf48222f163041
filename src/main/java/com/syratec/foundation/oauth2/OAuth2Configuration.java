/*
 * Spring binds properties under app.oauth2 to three settings. Each setter rejects a value below
 * its floor with an IllegalArgumentException that names the group, so a bad value fails while
 * properties are bound. A property left unset keeps its field default. TokenManager reads
 * clockSkew and tokenRefreshWaitTime.
 */
package com.syratec.foundation.oauth2;

import java.text.MessageFormat;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@ConfigurationProperties(prefix = OAuth2Configuration.PROPERTIES_PREFIX)
@Configuration
public class OAuth2Configuration {

    /**
     * Floors checked by the setters: clock skew and refresh wait must be at least 5, and retries
     * at least 1.
     */
    private static final int MIN_CLOCK_SKEW = 5;
    private static final int MIN_TOKEN_REFRESH_WAIT_TIME = 5;
    private static final int MIN_TOKEN_CLIENT_MAX_RETRIES = 1;

    static final String PROPERTIES_PREFIX = "app.oauth2";

    // in seconds
    private int clockSkew = 300;
    /**
     * Also in seconds: TokenManager passes it to Future.get with TimeUnit.SECONDS as the longest
     * wait for a refresh.
     */
    private int tokenRefreshWaitTime = 300;
    /**
     * A count of retries, not a time, unlike the two fields above.
     */
    private int tokenClientMaxRetries = 3;

    public int getClockSkew() {
        return clockSkew;
    }

    /**
     * A skew of 300 means a token is refreshed once fewer than 300 seconds remain before expiry; a
     * value such as 4 throws.
     */
    public void setClockSkew(final int clockSkew) {
        if (clockSkew < OAuth2Configuration.MIN_CLOCK_SKEW)
            throw new IllegalArgumentException(MessageFormat.format("Invalid property value for group {0}. Clock skew has been set to {1}, but it can not be less than {2}.", PROPERTIES_PREFIX, clockSkew, MIN_CLOCK_SKEW));
        this.clockSkew = clockSkew;
    }

    public int getTokenRefreshWaitTime() {
        return tokenRefreshWaitTime;
    }

    public void setTokenRefreshWaitTime(final int tokenRefreshWaitTime) {
        if (tokenRefreshWaitTime < OAuth2Configuration.MIN_TOKEN_REFRESH_WAIT_TIME)
            throw new IllegalArgumentException(MessageFormat.format("Invalid property value for group {0}. Token refresh wait time has been set to {1}, but it can not be less than {2}.", PROPERTIES_PREFIX, tokenRefreshWaitTime, MIN_TOKEN_REFRESH_WAIT_TIME));
        this.tokenRefreshWaitTime = tokenRefreshWaitTime;
    }

    public int getTokenClientMaxRetries() {
        return tokenClientMaxRetries;
    }

    public void setTokenClientMaxRetries(final int tokenClientMaxRetries) {
        if (tokenClientMaxRetries < OAuth2Configuration.MIN_TOKEN_CLIENT_MAX_RETRIES)
            throw new IllegalArgumentException(MessageFormat.format("Invalid property value for group {0}. Maximum token client retries has been set to {1}, but it can not be less than {2}.", PROPERTIES_PREFIX, tokenClientMaxRetries, MIN_TOKEN_CLIENT_MAX_RETRIES));
        this.tokenClientMaxRetries = tokenClientMaxRetries;
    }
}
