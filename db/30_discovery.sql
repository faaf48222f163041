-- Tables that the service discovery (com.syratec.foundation) reads: the cloud services base URL and the cloud environments.
-- The client secrets of the cloud services live in the main vault (data_key, secret_vault).
USE Five9App;

CREATE TABLE company_property (company_fk BIGINT NOT NULL, name VARCHAR(128) NOT NULL, value TEXT, PRIMARY KEY (company_fk, name));
CREATE TABLE cloud_auth_type (id BIGINT PRIMARY KEY, name VARCHAR(64) NOT NULL);
CREATE TABLE cloud_env (id BIGINT PRIMARY KEY, name VARCHAR(255), service_uri VARCHAR(1024), auth_uri VARCHAR(1024),
    cloud_auth_type_fk BIGINT NOT NULL, entity_version INT NOT NULL DEFAULT 0);
CREATE TABLE cloud_service (id BIGINT PRIMARY KEY, cloud_env_fk BIGINT NOT NULL, service_type_fk INT NOT NULL, client_id VARCHAR(255),
    client_secret_fk BIGINT, entity_version INT NOT NULL DEFAULT 0);
