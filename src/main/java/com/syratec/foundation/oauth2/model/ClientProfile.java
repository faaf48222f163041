/*
 * Mutable holder for an OAuth client profile: its client id, its token endpoint, the vault id of
 * its credential and the credential loaded from that vault. ClientProfileDao fills it and chooses
 * the credential type by authentication strategy.
 */
package com.syratec.foundation.oauth2.model;

import com.syratec.foundation.oauth2.AuthenticationStrategy;

import java.security.KeyStore;

public class ClientProfile {

	private long profileId;
	private String clientId;
	private String tokenUrl;
	private long credentialsVaultId;
	/**
	 * Set only for strategies other than the certificate one; otherwise it stays null.
	 */
	private String clientSecret;
	/**
	 * Set only for the certificate strategy, in which case clientSecret stays null.
	 */
	private KeyStore signingKeyStore;
	private AuthenticationStrategy authenticationStrategy;

	public long getProfileId() {
		return profileId;
	}

	public void setProfileId(long id) {
		this.profileId = id;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getTokenUrl() {
		return tokenUrl;
	}

	public void setTokenUrl(String tokenUrl) {
		this.tokenUrl = tokenUrl;
	}

	public long getCredentialsVaultId() {
		return credentialsVaultId;
	}

	public void setCredentialsVaultId(long credentialsVaultId) {
		this.credentialsVaultId = credentialsVaultId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public KeyStore getSigningKeyStore() {
		return signingKeyStore;
	}

	public void setSigningKeyStore(KeyStore signingKeyStore) {
		this.signingKeyStore = signingKeyStore;
	}

	public AuthenticationStrategy getAuthenticationStrategy() {
		return authenticationStrategy;
	}

	public void setAuthenticationStrategy(AuthenticationStrategy authenticationStrategy) {
		this.authenticationStrategy = authenticationStrategy;
	}
}
