/*
 * Starts the example Spring application once, seeds two tenants in the SCIM tables through the VCC
 * main DAO, then runs one shared scenario against a main vault and a customer vault. The scenario
 * stores plain and AAD-bound secrets, plus PKCS12 keystores. It reads them back across a fresh
 * data key and expects PKCS12 only. The customer test also expects the tenant's entries to be
 * invisible to the main vault and to another tenant. The tests need the static fields that start()
 * fills, so start() must run before them.
 */
package com.syratec.foundation.vault;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.example.ExampleApplication;
import com.syratec.foundation.SccAppContextUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.dao.DataAccessException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class VaultManagerTest {

    private static final long TENANT = 8001;
    private static final long OTHER_TENANT = 8002;
    /**
     * Bytes bound to a secret as associated data; reading with different bytes (the "row 8002"
     * bytes) or with none is expected to fail.
     */
    private static final byte[] AAD = "row 8001".getBytes(StandardCharsets.UTF_8);

    private static ConfigurableApplicationContext context;
    private static IDBAccessService dbAccessService;

    @BeforeAll
    static void start() {
        context = SpringApplication.run(ExampleApplication.class);
        dbAccessService = SccAppContextUtil.getDBAccessService();
        try (F9JdbcDao dao = dbAccessService.getVccMainDao(0)) {
            // INSERT IGNORE skips rows whose keys already exist, so start() can run again on a
            // database that still holds these rows.
            dao.update("INSERT IGNORE INTO SCIM.tenants VALUES (8001, 8001), (8002, 8002)");
            // Both tenants are given the same 'scc_tenant_1' value and the same trailing 8001.
            dao.update("INSERT IGNORE INTO SCIM.tenants_db_connections VALUES (8001, 'scc_tenant_1', 8001), (8002, 'scc_tenant_1', 8001)");
            dao.update("INSERT IGNORE INTO SCIM.db_servers VALUES (8001, 8001, 1, '127.0.0.1', 3306)");
        }
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    private static KeyStore keyStore(String type) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(type);
        keyStore.load(VaultManagerTest.class.getResourceAsStream("/com/syratec/foundation/oauth2/client.p12"), new char[0]);
        return keyStore;
    }

    /** Secrets and keystores, with and without aad, in the vault after a new data key. */
    private static void keepsSecretsAndKeyStores(IVaultManager vault, Runnable generateKey) throws Exception {
        // A data key is made first, so the vault has a key to encrypt the new secrets under.
        generateKey.run();
        long plain = vault.addSecret("secret one");
        long bound = vault.addSecret("secret two", AAD);
        assertEquals("secret one", vault.getSecret(plain));
        assertEquals("secret two", vault.getSecret(bound, AAD));
        assertThrows(DataAccessException.class, () -> vault.getSecret(bound, "row 8002".getBytes(StandardCharsets.UTF_8)));
        assertThrows(DataAccessException.class, () -> vault.getSecret(bound));

        // A second data key before the updates, so the reads after them run after a key change.
        generateKey.run();
        vault.updateSecret(plain, "secret one, new");
        vault.updateSecret(bound, "secret two, new", AAD);
        assertEquals("secret one, new", vault.getSecret(plain));
        assertEquals("secret two, new", vault.getSecret(bound, AAD));

        KeyStore keyStore = keyStore("PKCS12");
        long stored = vault.addKeyStore(keyStore);
        long storedBound = vault.addKeyStore(keyStore, AAD);
        assertEquals(keyStore.getKey("client", new char[0]), vault.getKeyStore(stored).getKey("client", new char[0]));
        assertEquals(keyStore.getCertificate("client"), vault.getKeyStore(storedBound, AAD).getCertificate("client"));
        // load(null, null) gives an empty PKCS12 keystore; after the updates the stored keystores
        // are expected to have no aliases.
        KeyStore empty = KeyStore.getInstance("PKCS12");
        empty.load(null, null);
        vault.updateKeyStore(stored, empty);
        vault.updateKeyStore(storedBound, empty, AAD);
        assertEquals(Collections.emptyList(), Collections.list(vault.getKeyStore(stored).aliases()));
        assertEquals(Collections.emptyList(), Collections.list(vault.getKeyStore(storedBound, AAD).aliases()));

        // An empty JKS keystore is expected to be refused, both when added and when it replaces a
        // stored PKCS12 one.
        KeyStore jks = KeyStore.getInstance("JKS");
        jks.load(null, null);
        assertThrows(IllegalArgumentException.class, () -> vault.addKeyStore(jks));
        assertThrows(IllegalArgumentException.class, () -> vault.updateKeyStore(stored, jks, AAD));
    }

    @Test
    void mainVaultKeepsSecretsAndKeyStores() throws Exception {
        try (F9JdbcDao dao = dbAccessService.getVccMainDao(0)) {
            MainVaultManager vault = new MainVaultManager(dao);
            keepsSecretsAndKeyStores(vault, () -> vault.generateKey("test-master-key"));
        }
    }

    @Test
    void customerVaultKeepsSecretsAndKeyStoresOfItsTenantOnly() throws Exception {
        long vaultId;
        try (F9JdbcDao dao = dbAccessService.getSccDao(TENANT, DBConnType.WRITE_CONN)) {
            CustomerVaultManager vault = new CustomerVaultManager(TENANT, dao);
            keepsSecretsAndKeyStores(vault, () -> vault.generateKey("test-master-key"));
            vaultId = vault.addSecret("tenant secret");
            // A main vault on the tenant's own DAO is expected to find nothing under the tenant's
            // vault id.
            assertNull(new MainVaultManager(dao).getSecret(vaultId));
        }
        // Runs after the DAO is closed and is passed only the tenant id and vault id; the same id
        // under OTHER_TENANT must give null.
        assertEquals("tenant secret", CustomerVaultManager.getSecret(TENANT, vaultId));
        assertNull(CustomerVaultManager.getSecret(OTHER_TENANT, vaultId));
    }
}
