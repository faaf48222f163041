-- Tables of the OAuth2 tokens (com.syratec.foundation), on the SCC tenant schema: client profiles, their credentials
-- (client secret or signing keystore in the vault), the tokens (access and refresh tokens in the tenant's vault),
-- and the domain settings row that a new data key of a tenant's vault needs.
USE scc_tenant_1;

CREATE TABLE oauth_client_profiles (id BIGINT PRIMARY KEY, client_id VARCHAR(255) NOT NULL, token_url VARCHAR(1024) NOT NULL);
CREATE TABLE oauth_client_credentials (client_profile_id BIGINT NOT NULL, tenant_id BIGINT, strategy VARCHAR(64) NOT NULL,
    vault_id BIGINT NOT NULL, version INT NOT NULL DEFAULT 0);
CREATE TABLE oauth_tokens (id BIGINT NOT NULL, tenant_id BIGINT NOT NULL, client_profile_id BIGINT NOT NULL, access_token_expires DATETIME(3),
    access_token_vault_id BIGINT NOT NULL, refresh_token_vault_id BIGINT NOT NULL, username VARCHAR(255), PRIMARY KEY (tenant_id, id));
CREATE TABLE domain_settings (id BIGINT PRIMARY KEY);
