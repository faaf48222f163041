-- Tables of the vault that the foundation (com.syratec.foundation) keeps secrets in: the main vault on VCC main,
-- the tenant's vault and the main vault on the SCC tenant schema. data_key.domain_fk is the tenant, NULL for the main vault.
USE Five9App;

CREATE TABLE data_key (id BIGINT AUTO_INCREMENT PRIMARY KEY, domain_fk BIGINT, master_key_name VARCHAR(255) NOT NULL, encryption_key VARBINARY(32) NOT NULL);
CREATE TABLE secret_vault (id BIGINT AUTO_INCREMENT PRIMARY KEY, data_key_fk BIGINT NOT NULL, secret BLOB NOT NULL);

USE scc_tenant_1;

CREATE TABLE data_key (id BIGINT AUTO_INCREMENT PRIMARY KEY, domain_fk BIGINT, master_key_name VARCHAR(255) NOT NULL, encryption_key VARBINARY(32) NOT NULL);
CREATE TABLE secret_vault (id BIGINT AUTO_INCREMENT PRIMARY KEY, data_key_fk BIGINT NOT NULL, secret BLOB NOT NULL);
