/*
 * Mutable holder for a stored OAuth token: its ids, its expiry and the vault ids of its access and
 * refresh token values. The values themselves are filled separately from the vault, and the
 * refreshed flag records whether the token has been refreshed in this instance.
 */
package com.syratec.foundation.oauth2.model;

import java.time.Instant;

public class Token {

	private Long tokenId;
	private Long tenantId;
	private Long clientProfileId;
	/**
	 * Null when the stored row has no expiry; a null value is also saved back as NULL.
	 */
	private Instant expirationTime;
	/**
	 * TokenDao reads this with getLong, so a NULL column arrives as 0.
	 */
	private Long accessTokenVaultId;
	private String accessTokenValue;
	private Long refreshTokenVaultId;
	/**
	 * TokenDao.getToken does not load this, and saveTokenAfterRefresh writes it only when it is
	 * non-null.
	 */
	private String refreshTokenValue;
	private String username;
	/**
	 * Starts false; markRefreshed only sets it, and nothing resets it.
	 */
	private boolean refreshed;

	public Long getTokenId() {
		return tokenId;
	}

	public void setTokenId(Long tokenId) {
		this.tokenId = tokenId;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Long getClientProfileId() {
		return clientProfileId;
	}

	public void setClientProfileId(Long clientProfileId) {
		this.clientProfileId = clientProfileId;
	}

	public Instant getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(Instant expirationTime) {
		this.expirationTime = expirationTime;
	}

	public Long getAccessTokenVaultId() {
		return accessTokenVaultId;
	}

	public void setAccessTokenVaultId(Long accessTokenVaultId) {
		this.accessTokenVaultId = accessTokenVaultId;
	}

	public String getAccessTokenValue() {
		return accessTokenValue;
	}

	public void setAccessTokenValue(String accessTokenValue) {
		this.accessTokenValue = accessTokenValue;
	}

	public Long getRefreshTokenVaultId() {
		return refreshTokenVaultId;
	}

	public void setRefreshTokenVaultId(Long refreshTokenVaultId) {
		this.refreshTokenVaultId = refreshTokenVaultId;
	}

	public String getRefreshTokenValue() {
		return refreshTokenValue;
	}

	public void setRefreshTokenValue(String refreshTokenValue) {
		this.refreshTokenValue = refreshTokenValue;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isRefreshed() {
		return refreshed;
	}

	public void markRefreshed() {
		refreshed = true;
	}
}
