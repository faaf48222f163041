-- Tables that the farm manager (com.syratec.foundation.farm_manager) reads: farms, clusters, domains, cluster properties.
USE Five9App;

CREATE TABLE data_center (id BIGINT PRIMARY KEY, name VARCHAR(64) NOT NULL);
CREATE TABLE farm (id BIGINT PRIMARY KEY, name VARCHAR(64), bdc_farm_fk BIGINT);
CREATE TABLE cluster_role (id BIGINT PRIMARY KEY, name VARCHAR(64) NOT NULL, short_name VARCHAR(16) NOT NULL);
CREATE TABLE cluster (id BIGINT PRIMARY KEY, cluster_role_fk BIGINT NOT NULL, virtual_host VARCHAR(255), virtual_ip VARCHAR(64), port INT,
    route_key VARCHAR(64), version VARCHAR(64), state VARCHAR(16) NOT NULL DEFAULT 'enabled');
CREATE TABLE farm_cluster (farm_fk BIGINT NOT NULL, cluster_fk BIGINT NOT NULL, PRIMARY KEY (farm_fk, cluster_fk));
CREATE TABLE cluster_member (id BIGINT PRIMARY KEY, cluster_fk BIGINT, data_center_fk BIGINT, host VARCHAR(255) NOT NULL, port INT,
    state VARCHAR(16) NOT NULL DEFAULT 'enabled');
CREATE TABLE cluster_properties (id BIGINT AUTO_INCREMENT PRIMARY KEY, cluster_fk BIGINT NOT NULL, data_center_fk BIGINT,
    grp VARCHAR(128) NOT NULL, name VARCHAR(128) NOT NULL, value TEXT);

CREATE TABLE domain (id BIGINT PRIMARY KEY, name VARCHAR(255), domain_host_fk BIGINT, bkp_domain_host_fk BIGINT,
    pdc_text_farm_fk BIGINT, bdc_text_farm_fk BIGINT, farm_fk BIGINT, cloud_env_fk BIGINT);
CREATE TABLE provider (id BIGINT PRIMARY KEY, data_center_fk BIGINT);
CREATE TABLE host (id BIGINT PRIMARY KEY, provider_fk BIGINT);
CREATE TABLE domain_host (id BIGINT PRIMARY KEY, host_fk BIGINT);
CREATE TABLE ha_operation_types (ordinal INT PRIMARY KEY, name VARCHAR(64) NOT NULL);
CREATE TABLE ha_operations (id BIGINT PRIMARY KEY, ha_operation_type_fk INT NOT NULL, timestamp_ms BIGINT);
CREATE TABLE ha_operation_domains (operation_fk BIGINT NOT NULL, domain_fk BIGINT NOT NULL, PRIMARY KEY (operation_fk, domain_fk));
CREATE TABLE tenant_feature (id BIGINT PRIMARY KEY, name VARCHAR(128) NOT NULL);
CREATE TABLE partition_tenant_features (partition_fk BIGINT NOT NULL, tenant_feature_fk BIGINT NOT NULL, PRIMARY KEY (partition_fk, tenant_feature_fk));

-- the cluster roles the code names (DomainDAO's metadata roles, ClusterRole.HAZELCAST)
INSERT INTO cluster_role (id, name, short_name) VALUES
    (1, 'Login', 'LGN'),
    (2, 'UI', 'UI'),
    (3, 'API', 'API'),
    (4, 'Hazelcast', 'HZ');
