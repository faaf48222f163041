-- Tables that the DB access layer (com.syratec.foundation.db) reads.
USE Five9App;

CREATE TABLE db_server_role (id BIGINT PRIMARY KEY, name VARCHAR(64) NOT NULL);
CREATE TABLE db_server (id BIGINT PRIMARY KEY, host VARCHAR(255) NOT NULL, port INT NOT NULL, data_center_fk BIGINT NOT NULL);
CREATE TABLE primary_db_server (db_server_fk BIGINT PRIMARY KEY, backup_db_server_fk BIGINT, db_server_role_fk BIGINT NOT NULL);
CREATE TABLE data_source (id BIGINT PRIMARY KEY, name VARCHAR(64) NOT NULL, primary_db_server_fk BIGINT NOT NULL);
CREATE TABLE tenant (id BIGINT PRIMARY KEY, account_fk BIGINT NOT NULL, flags INT NOT NULL DEFAULT 0, db_name VARCHAR(64), ds_name VARCHAR(64));
CREATE TABLE partition_domains (domain_fk BIGINT PRIMARY KEY, partition_fk BIGINT NOT NULL);
CREATE TABLE extents (account_fk BIGINT PRIMARY KEY, flags BIGINT NOT NULL DEFAULT 0);
CREATE TABLE id (name VARCHAR(128) PRIMARY KEY, id BIGINT NOT NULL);

USE SCIM;

CREATE TABLE tenants (id BIGINT PRIMARY KEY, five9domainid BIGINT);
CREATE TABLE tenants_db_connections (tenant_id BIGINT PRIMARY KEY, `schema` VARCHAR(64), server_cluster_id BIGINT);
CREATE TABLE db_servers (id BIGINT AUTO_INCREMENT PRIMARY KEY, server_cluster_id BIGINT NOT NULL, data_center_id BIGINT NOT NULL, host VARCHAR(255) NOT NULL, port INT NOT NULL);
