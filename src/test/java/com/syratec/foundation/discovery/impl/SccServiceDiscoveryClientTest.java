/*
 * Seeds VCC main rows for two data centers, farms, clusters and domains, a failover of domain 7002
 * and a cloud environment. The tests then check how SccServiceDiscoveryClient looks up cluster
 * endpoints by domain or tenant and service key, how it reads the cloud environment and connection
 * details with a client secret stored through MainVaultManager, and how SccCacheableMapImpl caches
 * an endpoint until it expires. One Spring context, started in @BeforeAll and closed in @AfterAll,
 * serves all tests; the client is built directly.
 */
package com.syratec.foundation.discovery.impl;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.example.ExampleApplication;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.discovery.exception.EndpointNotFoundException;
import com.syratec.foundation.discovery.info.CloudConnectionConfiguration;
import com.syratec.foundation.discovery.info.VirtualEndpoint;
import com.syratec.foundation.vault.MainVaultManager;
import com.google.common.primitives.Longs;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SccServiceDiscoveryClientTest {

    private static ConfigurableApplicationContext context;
    private final SccServiceDiscoveryClient client = new SccServiceDiscoveryClient();

    /**
     * Domain 7001 runs on data center 7001; domain 7002 failed over to its backup host on data center 7002.
     * Both have text farm 7001 as PDC and 7002 as BDC; tenant 7002 is domain 7002.
     */
    @BeforeAll
    static void start() {
        context = SpringApplication.run(ExampleApplication.class);
        // All rows go into the VCC main database: the DELETE resets clusters 7001 to 7004 to exact
        // values on every run, while INSERT IGNORE leaves any rows that already exist as they are;
        // cluster 7003 is disabled, and 7005 is a second member of cluster 7001.
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getVccMainDao(-1L)) {
            for (String sql : new String[]{
                    "INSERT IGNORE INTO data_center VALUES (7001, 'dc-7001'), (7002, 'dc-7002')",
                    "INSERT IGNORE INTO provider VALUES (7001, 7001), (7002, 7002)",
                    "INSERT IGNORE INTO host VALUES (7001, 7001), (7002, 7002)",
                    "INSERT IGNORE INTO domain_host VALUES (7001, 7001), (7002, 7002)",
                    "INSERT IGNORE INTO ha_operation_types VALUES (7001, 'FAILOVER_TO_BACKUP')",
                    "INSERT IGNORE INTO ha_operations VALUES (7001, 7001, 1000)",
                    "INSERT IGNORE INTO ha_operation_domains VALUES (7001, 7002)",
                    "INSERT IGNORE INTO farm (id, name) VALUES (7001, 'text-7001'), (7002, 'text-7002')",
                    "INSERT IGNORE INTO cluster_role VALUES (7001, 'SCC Integration', 'SIS'), (7002, 'SCC Rule Engine', 'SRS')",
                    "DELETE FROM cluster WHERE id BETWEEN 7001 AND 7004",
                    "INSERT INTO cluster (id, cluster_role_fk, virtual_host, virtual_ip, port, state) VALUES"
                            + " (7001, 7001, 'sis-7001', '10.0.0.1', 8080, 'enabled'), (7002, 7002, 'srs-7001', '10.0.0.2', 8443, 'enabled'),"
                            + " (7003, 7001, 'sis-off', '10.0.0.3', 8080, 'disabled'), (7004, 7001, 'sis-7002', '10.0.0.4', 9090, 'enabled')",
                    "INSERT IGNORE INTO cluster_member (id, cluster_fk, data_center_fk, host) VALUES"
                            + " (7001, 7001, 7001, 'a'), (7002, 7002, 7001, 'b'), (7003, 7003, 7001, 'c'), (7004, 7004, 7002, 'd'), (7005, 7001, 7001, 'e')",
                    "INSERT IGNORE INTO farm_cluster VALUES (7001, 7001), (7001, 7002), (7001, 7003), (7002, 7004)",
                    "INSERT IGNORE INTO domain (id, domain_host_fk, bkp_domain_host_fk, pdc_text_farm_fk, bdc_text_farm_fk, cloud_env_fk)"
                            + " VALUES (7001, 7001, NULL, 7001, 7002, 7001), (7002, 7001, 7002, 7001, 7002, NULL)",
                    "INSERT IGNORE INTO SCIM.tenants VALUES (7002, 7002)",
                    "INSERT IGNORE INTO company_property VALUES (0, 'cloud.web.client_URL', 'https://cloud.example/web')",
                    "INSERT IGNORE INTO cloud_auth_type VALUES (7001, 'client_credentials')",
                    "INSERT IGNORE INTO cloud_env VALUES (7001, 'env-7001', 'https://svc.example', 'https://auth.example', 7001, 3)",
                    "INSERT IGNORE INTO cloud_service VALUES (7001, 7001, 2, 'client-7001', NULL, 5)"}) {
                dao.update(sql);
            }
        }
    }

    @AfterAll
    static void stop() {
        // Closing the context shuts down the DB access it started.
        context.close();
    }

    @Test
    void endpointOfTheEnabledClusterOnTheTextFarmOfTheActiveDataCenter() {
        // Domain 7001 has no backup host, so its data center 7001 leads to PDC farm text-7001,
        // where the enabled SIS cluster is 7001 and the disabled 7003 is passed over.
        VirtualEndpoint endpoint = client.getClusterEndpointByDomainId(7001L, "SIS");
        assertEquals(7001, endpoint.getId());
        assertEquals("SIS", endpoint.getServiceKey());
        assertEquals("SCC Integration", endpoint.getServiceName());
        assertEquals("text-7001", endpoint.getFarm());
        assertEquals("10.0.0.1", endpoint.getVirtualIp());
        assertEquals("http://sis-7001:8080", endpoint.getBaseUrl());
        // The expected schemes differ: http for the 8080 SIS cluster and https for the 8443 SRS
        // cluster.
        assertEquals("https://srs-7001:8443", client.getClusterEndpointByDomainId(7001L, "SRS").getBaseUrl());
        // failed over: the backup host's data center, there the BDC text farm
        endpoint = client.getClusterEndpointByTenantId(7002L, "SIS");
        assertEquals(7004, endpoint.getId());
        assertEquals("text-7002", endpoint.getFarm());
        assertEquals("http://sis-7002:9090", endpoint.getBaseUrl());

        // No cluster role has the key SNS, and farm text-7002 has no SRS cluster, so both lookups
        // throw.
        assertThrows(EndpointNotFoundException.class, () -> client.getClusterEndpointByDomainId(7001L, "SNS"));
        assertThrows(EndpointNotFoundException.class, () -> client.getClusterEndpointByDomainId(7002L, "SRS"));
        // a domain that is not there has no data center and no endpoint
        assertThrows(EndpointNotFoundException.class, () -> client.getClusterEndpointByDomainId(7999L, "SIS"));
    }

    @Test
    void cloudEnvironmentWithTheClientSecretFromTheMainVault() {
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getVccMainDao(-1L)) {
            MainVaultManager vault = new MainVaultManager(dao);
            // A key without a domain is created only when none exists yet, so a fresh database
            // gets one before the secret is stored.
            if (dao.queryForObject("SELECT id FROM data_key WHERE domain_fk IS NULL LIMIT 1", (rs, i) -> rs.getLong(1)) == null) {
                vault.generateKey("master-key-dev");
            }
            // The secret value is the 8-byte big-endian form of a long from Guava's Longs, and its
            // id is linked to cloud service 7001.
            long secretId = vault.addSecret("secret-7001", Longs.toByteArray(7001L));
            dao.update("UPDATE cloud_service SET client_secret_fk = ? WHERE id = 7001", secretId);
        }
        assertEquals(new ImmutablePair<>(7001L, "35"), client.getCloudEnvironmentById(7001L));
        // Domain 7002 has no cloud environment, so the lookup gives null.
        assertNull(client.getCloudEnvironmentById(7002L));

        CloudConnectionConfiguration config = client.getCloudConnectionConfiguration(7001L);
        assertEquals(7001L, config.getId());
        assertEquals("env-7001", config.getName());
        assertEquals("https://svc.example", config.getServiceBaseURL());
        assertEquals("https://auth.example", config.getAuthBaseURL());
        assertEquals("client_credentials", config.getAuthenticationMethod());
        assertEquals("client-7001", config.getClientId());
        assertEquals("secret-7001", config.getClientSecret());
        // An unknown environment id returns null rather than throwing.
        assertNull(client.getCloudConnectionConfiguration(7999L));

        // The base URL comes from the seeded cloud.web.client_URL company property.
        assertEquals("https://cloud.example/web", client.getCloudServicesBaseURL());
    }

    @Test
    void cacheServesTheEndpointUntilItExpires() throws Exception {
        // The 1.1 s sleep below is expected to outlast this cache's expiry.
        SccCacheableMapImpl cache = new SccCacheableMapImpl(1, 10);
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getVccMainDao(-1L)) {
            // The first lookup reads the database and stores the endpoint in the cache.
            VirtualEndpoint endpoint = cache.getCachedVirtualEndpoint(7001L, "SIS");
            assertEquals(8080, endpoint.getPort());
            dao.update("UPDATE cluster SET port = 8081 WHERE id = 7001");
            try {
                // The same instance after the port change shows the answer came from the cache.
                assertSame(endpoint, cache.getCachedVirtualEndpoint(7001L, "SIS"));
                Thread.sleep(1100);
                // After expiry, the lookup reads the database again and picks up port 8081.
                assertEquals("http://sis-7001:8081", cache.getCachedVirtualEndpoint(7001L, "SIS").getBaseUrl());
            } finally {
                // Restored in finally so other tests still see port 8080.
                dao.update("UPDATE cluster SET port = 8080 WHERE id = 7001");
            }
        }
        // an endpoint that is not found is not cached
        assertNull(cache.getCachedVirtualEndpoint(7001L, "SNS"));
    }
}
