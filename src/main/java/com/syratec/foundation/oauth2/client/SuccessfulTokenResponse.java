/*
 * Jackson fills these fields from the JSON keys access_token, refresh_token and expires_in; there
 * are no setters, so only the annotated fields get values.
 */
package com.syratec.foundation.oauth2.client;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SuccessfulTokenResponse {

    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("refresh_token")
    private String refreshToken;
    /**
     * Boxed, so it stays null when the response has no expires_in.
     */
    @JsonProperty("expires_in")
    private Integer expiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Integer getExpiresIn() {
        return expiresIn;
    }
}
