/*
 * Reads and updates stored OAuth tokens for a tenant. getToken maps the token row over a read
 * connection and then fetches the access token value from the customer vault once that connection
 * is closed. saveTokenAfterRefresh runs inside one write transaction: it updates the expiry and
 * rewrites whichever token values are non-null through a vault manager built on the same dao.
 * getToken never loads the refresh token value.
 */
package com.syratec.foundation.oauth2.dao;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.oauth2.model.Token;
import com.syratec.foundation.vault.CustomerVaultManager;
import com.syratec.foundation.vault.IVaultManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TokenDao {

	private static final String GET_TOKEN_BY_ID =
			"SELECT "
			+ " client_profile_id, "
			+ " access_token_expires, "
			+ " access_token_vault_id, "
			+ " refresh_token_vault_id, "
			+ " username"
			+ " FROM oauth_tokens WHERE tenant_id = ? AND id = ?";

	private static final String UPDATE_TOKEN_EXPIRES =
			"UPDATE oauth_tokens SET access_token_expires = ? "
			+ "WHERE tenant_id = ? AND id = ?";

	@Autowired
	private IDBAccessService dbAccessService;


	private Token mapRowToToken(long tenantId, long tokenId, ResultSet rs) throws SQLException {

		Token token = new Token();
		token.setTenantId(tenantId);
		token.setTokenId(tokenId);
		token.setClientProfileId(rs.getLong("client_profile_id"));
		// A NULL expiry column stays null instead of failing on toInstant.
		token.setExpirationTime(
				Optional.ofNullable(rs.getTimestamp("access_token_expires"))
						.map(Timestamp::toInstant).orElse(null));
		// JDBC getLong returns 0 for a NULL column, so a missing vault id becomes 0, not null.
		token.setAccessTokenVaultId(rs.getLong("access_token_vault_id"));
		token.setRefreshTokenVaultId(rs.getLong("refresh_token_vault_id"));
		token.setUsername(rs.getString("username"));

		return token;
	}

	public Token getToken(long tenantId, long tokenId) {

		Token token = null;

		try (F9JdbcDao dao = this.dbAccessService.getSccDao(tenantId, DBConnType.READ_CONN)) {
			token = dao.queryForObject(GET_TOKEN_BY_ID,
					new Object[]{tenantId, tokenId},
					(rs, rowNum) -> mapRowToToken(tenantId, tokenId, rs));
		}

		if (token != null) {
			// The static vault call takes only the tenant id and the vault id, not the dao, which
			// is already closed at this point.
			token.setAccessTokenValue(CustomerVaultManager.getSecret(tenantId, token.getAccessTokenVaultId()));
		}

		return token;
	}

	public void saveTokenAfterRefresh(Token token) {
		Long tenantId = token.getTenantId();
		try (F9JdbcDao dao = this.dbAccessService.getSccDao(tenantId, DBConnType.WRITE_CONN)) {
			// Returning null from the callback makes the transaction commit; an exception thrown
			// from the update or a vault write leaves the callback before it returns.
			dao.getTransactionTemplate().execute(status -> {
				IVaultManager vaultManager = new CustomerVaultManager(tenantId, dao);

				dao.update(UPDATE_TOKEN_EXPIRES,
						new Object[]{Optional.ofNullable(token.getExpirationTime()).map(Timestamp::from).orElse(null),
						tenantId,
						token.getTokenId()});

				// Null values are skipped, so a caller can update only the expiry and keep the
				// existing vault entries.
				if (token.getAccessTokenValue() != null) {
					vaultManager.updateSecret(token.getAccessTokenVaultId(), token.getAccessTokenValue());
				}
				if (token.getRefreshTokenValue() != null) {
					vaultManager.updateSecret(token.getRefreshTokenVaultId(), token.getRefreshTokenValue());
				}

				return null;
			});
		}
	}
}
