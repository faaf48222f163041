/*
 * Loads an OAuth client profile for a tenant and resolves its credential from a vault.
 * getClientProfile opens a read connection for the tenant, runs one query that joins the profile,
 * its credentials, the secret vault row and its data key, and maps the single row it returns. The
 * mapper picks a customer or main vault manager from the row and then fetches either a key store
 * or a secret. The open dao is passed to that manager, so vault reads happen before the try block
 * closes the connection.
 */
package com.syratec.foundation.oauth2.dao;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.oauth2.AuthenticationStrategy;
import com.syratec.foundation.oauth2.model.ClientProfile;
import com.syratec.foundation.vault.CustomerVaultManager;
import com.syratec.foundation.vault.IVaultManager;
import com.syratec.foundation.vault.MainVaultManager;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClientProfileDao {

	/**
	 * Credentials match the tenant or are shared with a NULL tenant. Descending tenant_id order
	 * puts the tenant's own row ahead of a shared one where NULL sorts lowest, as in MySQL, and
	 * ties go to the lowest version. use_customer_vault is true only when the data key has a
	 * positive domain_fk, and a NULL domain_fk counts as 0.
	 */
	private static final String GET_CLIENT_PROFILE_WITH_CREDENTIALS = "SELECT p.client_id, p.token_url, c.strategy, c.vault_id, COALESCE(dk.domain_fk, 0) > 0 as `use_customer_vault`"
			+ "   FROM oauth_client_profiles p" + "   JOIN oauth_client_credentials c"
			+ "     ON c.client_profile_id = p.id AND (c.tenant_id = ? OR c.tenant_id IS NULL)"
			+ "   JOIN secret_vault sv" + "     ON c.vault_id = sv.id" + "   JOIN data_key dk"
			+ "     ON sv.data_key_fk = dk.id" + " WHERE p.id = ?" + " ORDER BY c.tenant_id DESC, c.version LIMIT 1";

	@Autowired
	private IDBAccessService dbAccessService;


	private ClientProfile mapRowToClientProfile(
			F9JdbcDao dao, long tenantId, long profileId, ResultSet rs) throws SQLException {

		ClientProfile clientProfile = new ClientProfile();
		clientProfile.setClientId(rs.getString("client_id"));
		clientProfile.setProfileId(profileId);
		clientProfile.setCredentialsVaultId(rs.getLong("vault_id"));
		clientProfile.setAuthenticationStrategy(AuthenticationStrategy.fromString(rs.getString("strategy")));
		clientProfile.setTokenUrl(rs.getString("token_url"));

		// For example, domain_fk 7 selects a customer vault scoped to this tenant, while NULL or 0
		// selects the main vault.
		IVaultManager vaultManager = rs.getBoolean("use_customer_vault")
				? new CustomerVaultManager(tenantId, dao)
				: new MainVaultManager(dao);

		// Only the certificate strategy loads a key store; any other strategy loads a plain
		// secret, so just one of the two fields is set.
		if (clientProfile.getAuthenticationStrategy() == AuthenticationStrategy.MS_AZURE_CERTIFICATE) {
			clientProfile.setSigningKeyStore(vaultManager.getKeyStore(clientProfile.getCredentialsVaultId()));
		} else {
			clientProfile.setClientSecret(vaultManager.getSecret(clientProfile.getCredentialsVaultId()));
		}

		return clientProfile;
	}

	public ClientProfile getClientProfile(long tenantId, long profileId) {
		try (F9JdbcDao dao = this.dbAccessService.getSccDao(tenantId, DBConnType.READ_CONN)) {
			return dao.queryForObject(GET_CLIENT_PROFILE_WITH_CREDENTIALS,
					new Object[]{tenantId, profileId},
					(rs, rowNum) -> mapRowToClientProfile(dao, tenantId, profileId, rs));
		}
	}
}
