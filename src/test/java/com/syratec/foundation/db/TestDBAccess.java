/*
 * Builds the shared test configuration with VCC main and read-only sources and SCC main and
 * customer sources, then starts an F9DBAccess from it. Tests change the object from config()
 * before they pass it to start(config), because start runs F9DBAccess.start at once; run() applies
 * setup SQL through a short-lived instance of its own.
 */
package com.syratec.foundation.db;

import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReplicaType;
import com.syratec.foundation.db.data.RetryConfig;
import com.syratec.foundation.db.providers.DataSourceProviderConfig;
import com.syratec.foundation.db.providers.SCCDataSourceManagerConfig;
import com.syratec.foundation.db.providers.VCCDataSourceManagerConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and starts an {@link F9DBAccess} on this machine's MariaDB as a caller does:
 * encrypted passwords, VCC and SCC access on, data center 1.
 */
public final class TestDBAccess {

    /**
     * Base JDBC URL without a schema; callers append a schema name, while the SCC customer source
     * uses it as it is.
     */
    public static final String URL = "jdbc:mysql://127.0.0.1:3306/";

    private TestDBAccess() {
    }

    /**
     * Each source takes its password from DataSourceFactoryConfig's default properties, so callers
     * supply only name, type, replica type and URL.
     */
    public static DataSourceConfig dataSource(String name, EntityType type, ReplicaType replicaType, String url) {
        DataSourceConfig config = new DataSourceConfig();
        config.setName(name);
        config.setType(type);
        config.setReplicaType(replicaType);
        config.setProperty("url", url);
        config.setProperty("password", new DataSourceFactoryConfig().getDefaultProperties().getProperty("password"));
        return config;
    }

    public static F9DBAccessConfig config() {
        F9DBAccessConfig config = new F9DBAccessConfig();
        DataSourceProviderConfig providerConfig = new DataSourceProviderConfig();
        // A default RetryConfig; tests that need other retry behaviour replace it on the provider
        // config.
        providerConfig.setRetryConfig(new RetryConfig());
        config.setDataSourceProviderConfig(providerConfig);

        List<DataSourceConfig> vcc = new ArrayList<>();
        // main and main-ro point at the same schema, so read-only queries see rows that the main
        // source has just written.
        vcc.add(dataSource("main", EntityType.VCC_MAIN_DB, ReplicaType.PRIMARY, URL + "Five9App"));
        vcc.add(dataSource("main-ro", EntityType.VCC_MAIN_RO, ReplicaType.PRIMARY, URL + "Five9App"));
        VCCDataSourceManagerConfig vccConfig = new VCCDataSourceManagerConfig();
        vccConfig.setDataCenterId(1);
        vccConfig.setDataSourceConfigs(vcc);
        config.setVccDBAccessEnabled(true);
        config.setVccDataSourceManagerConfig(vccConfig);

        SCCDataSourceManagerConfig sccConfig = new SCCDataSourceManagerConfig();
        // The SCC config's own list is appended to, whereas the VCC config above receives a new
        // list.
        sccConfig.getDataSourceConfigs().add(dataSource("scc", EntityType.SCC_DB, ReplicaType.PRIMARY, URL + "SCIM"));
        sccConfig.getDataSourceConfigs().add(dataSource("scc-customer", EntityType.SCC_CUSTOMER_DB, ReplicaType.PRIMARY, URL));
        sccConfig.setDataCenterId(1);
        config.setSccDBAccessEnabled(true);
        config.setSccDataSourceManagerConfig(sccConfig);
        return config;
    }

    public static F9DBAccess start() {
        return start(config());
    }

    /**
     * Runs statements (fully qualified table names) on the VCC main database, for a test's own rows.
     */
    public static void run(String... statements) {
        // Each call starts a separate instance and shuts it down in finally, so setup leaves no
        // pool open.
        F9DBAccess dbAccess = start();
        try (Connection conn = dbAccess.getConnection(EntityType.VCC_MAIN_DB, null, null);
             Statement stmt = conn.createStatement()) {
            for (String sql : statements) {
                stmt.execute(sql);
            }
            // All statements are committed together so that instances started later see the rows.
            conn.commit();
        } catch (SQLException e) {
            // The SQLException is wrapped unchecked, so callers such as @BeforeAll methods need no
            // throws clause.
            throw new IllegalStateException(e);
        } finally {
            dbAccess.shutdown();
        }
    }

    /**
     * The instance is already started on return, and the caller is responsible for shutting it
     * down.
     */
    public static F9DBAccess start(F9DBAccessConfig config) {
        F9DBAccess dbAccess = new F9DBAccess(config);
        dbAccess.start();
        return dbAccess;
    }
}
