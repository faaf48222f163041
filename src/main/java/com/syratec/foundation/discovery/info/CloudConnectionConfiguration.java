/*
 * A mutable holder for how to reach a cloud environment: its service and authentication base URLs,
 * its authentication method, and the client id and secret used to authenticate. Every field starts
 * null and has a plain getter and setter, with no validation or defaulting, so callers must check
 * for unset values.
 */
package com.syratec.foundation.discovery.info;

/**
 * The connection settings of a cloud environment.
 */
public class CloudConnectionConfiguration {
    private Long id;
    private String name;
    private String serviceBaseURL;
    private String authBaseURL;
    private String authenticationMethod;
    private String clientId;
    /**
     * Kept as plain text in memory and returned as is by its getter.
     */
    private String clientSecret;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getServiceBaseURL() { return serviceBaseURL; }
    public void setServiceBaseURL(String serviceBaseURL) { this.serviceBaseURL = serviceBaseURL; }

    public String getAuthBaseURL() { return authBaseURL; }
    public void setAuthBaseURL(String authBaseURL) { this.authBaseURL = authBaseURL; }

    public String getAuthenticationMethod() { return authenticationMethod; }
    public void setAuthenticationMethod(String authenticationMethod) { this.authenticationMethod = authenticationMethod; }

    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }

    public String getClientSecret() { return clientSecret; }
    public void setClientSecret(String clientSecret) { this.clientSecret = clientSecret; }
}
