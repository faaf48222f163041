/*
 * Performs one refresh of a stored OAuth2 token, run by TokenManager inside a FutureTask so that
 * concurrent callers share the result. It first rereads the token from the database. If the row is
 * gone it returns null, and if the stored access token differs from the caller's copy, that newer
 * row is returned without contacting the server. Otherwise it loads the client profile, reads the
 * refresh token from the vault, asks the service client for new tokens, and saves a new Token
 * built from the response and the stored ids.
 */
package com.syratec.foundation.oauth2;

import com.syratec.foundation.oauth2.client.ServiceClient;
import com.syratec.foundation.oauth2.client.TokenResponse;
import com.syratec.foundation.oauth2.dao.ClientProfileDao;
import com.syratec.foundation.oauth2.dao.TokenDao;
import com.syratec.foundation.oauth2.model.ClientProfile;
import com.syratec.foundation.oauth2.model.Token;
import com.syratec.foundation.vault.CustomerVaultManager;

import java.util.Objects;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RefreshTokenTask implements Callable<Token> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RefreshTokenTask.class);

    private final Token token;
    private final TokenDao tokenDao;
    private final ClientProfileDao clientProfileDao;
    private final ServiceClient serviceClient;

    public RefreshTokenTask(final Token token, final TokenDao tokenDao, final ClientProfileDao clientProfileDao, final ServiceClient serviceClient) {
        this.token = token;
        this.tokenDao = tokenDao;
        this.clientProfileDao = clientProfileDao;
        this.serviceClient = serviceClient;
    }

    @Override
    public Token call() throws Exception {
        final Long tokenId = token.getTokenId();
        LOGGER.debug("Refreshing token: {}", tokenId);
        // Fetched fresh rather than trusting the caller's copy, which may be stale.
        Token dbToken = tokenDao.getToken(token.getTenantId(), tokenId);
        if (dbToken == null) {
            LOGGER.warn("Token not found: {}", tokenId);
            return null;
        } else if (!Objects.equals(dbToken.getAccessTokenValue(), token.getAccessTokenValue())) {
            LOGGER.debug("Updated token is available in DB, returning: {}", tokenId);
            return dbToken;
        }
        final ClientProfile clientProfile = clientProfileDao.getClientProfile(dbToken.getTenantId(), dbToken.getClientProfileId());
        // The refresh token is read from the vault with the vault id stored on the row, not taken
        // from the passed-in token.
        final String refreshToken = CustomerVaultManager.getSecret(dbToken.getTenantId(), dbToken.getRefreshTokenVaultId());
        // Exceptions from here escape call and reach TokenManager wrapped in an
        // ExecutionException.
        final TokenResponse tokenResponse = serviceClient.refreshToken(clientProfile, refreshToken);
        final Token updatedToken = new Token();
        updatedToken.setClientProfileId(dbToken.getClientProfileId());
        updatedToken.setTenantId(dbToken.getTenantId());
        updatedToken.setTokenId(dbToken.getTokenId());
        updatedToken.setAccessTokenValue(tokenResponse.getAccessToken());
        // Vault ids are carried over from the stored row while token values come from the
        // response, and saveTokenAfterRefresh receives both.
        updatedToken.setAccessTokenVaultId(dbToken.getAccessTokenVaultId());
        updatedToken.setExpirationTime(tokenResponse.getExpirationTime());
        updatedToken.setRefreshTokenVaultId(dbToken.getRefreshTokenVaultId());
        updatedToken.setRefreshTokenValue(tokenResponse.getRefreshToken());
        updatedToken.setUsername(dbToken.getUsername());
        // Marking it refreshed makes TokenManager.refreshToken return null if this object is
        // passed back in, so one instance is refreshed at most once.
        updatedToken.markRefreshed();
        LOGGER.debug("Saving updated token in DB: {}", tokenId);
        tokenDao.saveTokenAfterRefresh(updatedToken);
        return updatedToken;
    }
}
