/*
 * Hands out EntityIdFactory instances keyed by "catalog.table". Each is created lazily through the
 * injected EntityIdFactoryFactory and cached in a static map that every registry instance shares.
 * Callers reach a factory per database (table "id") or per partition (table "id" or
 * "partition_N_id"), and getIdFor draws ids from the VCC_MAIN_DB factory. Closing a factory only
 * drops its map entry, so the next lookup builds a new one. The static getOffset and getIncrement
 * read MySQL auto-increment settings and clamp them into the range 1 to 10.
 */
package com.syratec.foundation.db.id;

import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.db.DataSourceFactory;
import com.syratec.foundation.db.SQLUtil;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.providers.DataSourceProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Minimal implementation for generating DB ids.
 *
 */
public final class EntityIdFactoryRegistry {
    private static final Logger LOG = LogManager.getLogger(DataSourceProvider.class);

    /**
     * MySQL answers this with rows of (Variable_name, Value), so the value is read from column 2.
     */
    static final String SHOW_GLOBAL_VARIABLES_QUERY = "show global variables like ?";

    static final String AUTO_INCREMENT_INCREMENT_VARIABLE_NAME = "auto_increment_increment";
    static final String AUTO_INCREMENT_OFFSET_VARIABLE_NAME = "auto_increment_offset";

    /**
     * Static, so all registries share one cache. The map itself is locked only to find or add a
     * holder, and each holder is locked separately while its factory is built.
     */
    static HashMap<String, EntityIdFactoryHolder> customerFactories = new HashMap<String, EntityIdFactoryHolder>();

    private DataSourceFactory dataSourceFactory;
    private EntityIdFactoryFactory entityIdFactoryFactory;

    /**
     * Catalog used for every entity type except CUSTOMER_DB; it stays null until setMainDbCatalog
     * is called.
     */
    String mainDbCatalog = null;

    private void init() {

    }

    public void setEntityIdFactoryFactory(EntityIdFactoryFactory entityIdFactoryFactory) {
        this.entityIdFactoryFactory = entityIdFactoryFactory;
    }

    public void setMainDbCatalog(String mainDbCatalog) {
        this.mainDbCatalog = mainDbCatalog;
    }

    public EntityIdFactory getFactoryForPartition() {
        return getFactoryForPartition(EntityType.CUSTOMER_DB);
    }

    /**
     * Non-customer types go to the per-database factory. CUSTOMER_DB picks a partition table:
     * partition 7 would give "partition_7_id", while partition 0 keeps the plain "id" table.
     */
    public EntityIdFactory getFactoryForPartition(EntityType entityType) {
        if (entityType != EntityType.CUSTOMER_DB) {
            return getFactoryForDB(entityType);
        } else {
            long partitionId = getPartitionId();
            String tableName = partitionId == 0 ? "id" : "partition_" + partitionId + "_id";
            return getFactory(entityType, getCustomerCatalogName(), tableName);
        }
    }

    public EntityIdFactory getFactoryForDB(EntityType entityType) {
        String catalogName = entityType == EntityType.CUSTOMER_DB ? getCustomerCatalogName() : mainDbCatalog;
        return getFactory(entityType, catalogName, "id");
    }

    /**
     * Derives the table name exactly as getFactoryForPartition does, so the key removed is the one
     * that was created.
     */
    public void closeFactoryForPartition(EntityType entityType) {
        if (entityType != EntityType.CUSTOMER_DB) {
            closeFactoryForDB(entityType);
        } else {
            long partitionId = getPartitionId();
            String tableName = partitionId == 0 ? "id" : "partition_" + partitionId + "_id";
            closeFactory(entityType, getCustomerCatalogName(), tableName);
        }
    }

    public void closeFactoryForDB(EntityType entityType) {
        String catalogName = entityType == EntityType.CUSTOMER_DB ? getCustomerCatalogName() : mainDbCatalog;
        closeFactory(entityType, catalogName, "id");
    }

    /**
     * @param name table name
     * @return ID
     */
    public Long getIdFor(String name) {
        return getIdFor(name, 1);
    }

    /**
     * @param name       table name
     * @param startValue start ID
     * @return id
     */
    public Long getIdFor(String name, long startValue) {
        try {
            // Any runtime failure, including one while lazily creating the main-DB factory, is
            // wrapped with the table name in the message.
            return getFactoryForDB(EntityType.VCC_MAIN_DB).getIdFor(name, startValue);
        } catch (RuntimeException e) {
            throw new F9RuntimeException("Exception while getting next id for " + name, e);
        }
    }

    /**
     * Execute: show global variables like ? (with the given variable name).
     *
     * @param conn       a open connection
     * @param variableName a variable name to get value of
     * @return variable value
     */
    private static long getSQLVariableValue(Connection conn, String variableName) {
        // Stays 0 when the query returns no row or fails, and the range check below turns that
        // into 1.
        long value = 0;
        String rawValue = "";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(SHOW_GLOBAL_VARIABLES_QUERY);
            stmt.setString(1, variableName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                rawValue = rs.getString(2);
                // A non-numeric value throws NumberFormatException, which the RuntimeException
                // branch logs together with the raw text.
                value = Long.valueOf(rawValue);
            }
        } catch (SQLException | RuntimeException e) {
            LOG.error("Exception while getting " + variableName + " variable value from DB (value=\"" + rawValue
                    + "\")", e);
        } finally {
            SQLUtil.safelyClose(rs);
            SQLUtil.safelyClose(stmt);
        }

        // Only 1 to 65534 is accepted; anything else, including 0 from a missing row, becomes 1.
        if (value <= 0 || value >= 0xFFFF) {
            LOG.error("Cannot get " + variableName + " variable value from DB, using default value 1");
            value = 1;
        } else {
            LOG.info("Using " + variableName + " value from DB: " + value);
        }

        return value;
    }

    /**
     * Auto increment offset from DB reduced modulo 10, with 0 mapped to 10.
     *
     * @param conn connection to MySQL
     * @return AutoIncrement offset
     */
    public static long getOffset(Connection conn) {
        // An offset of 13 gives 3, and 20 gives 0, which then becomes 10, so the result is always
        // between 1 and 10.
        long offset = getSQLVariableValue(conn, AUTO_INCREMENT_OFFSET_VARIABLE_NAME) % 10;

        if (offset == 0) {
            offset = 10;
        }

        return offset;
    }

    public static long getIncrement(Connection conn) {
        long autoIncrementIncrement = getSQLVariableValue(conn, AUTO_INCREMENT_INCREMENT_VARIABLE_NAME);
        // Values 1 to 10 pass unchanged and 12 is cut to 10; the helper never returns less than 1.
        if (autoIncrementIncrement > 10) {
            autoIncrementIncrement = 10;
        }

        return autoIncrementIncrement;
    }

    private EntityIdFactory getFactory(EntityType entityType, String catalogName, String tableName) {
        String fullTableName = catalogName + "." + tableName;
        EntityIdFactory factory = null;
        EntityIdFactoryHolder holder = null;
        // Holding the map lock only for the lookup keeps a slow factory creation for one table
        // from blocking lookups for other tables.
        synchronized (customerFactories) {
            LOG.info("getFactory for " + fullTableName + " enter");
            holder = customerFactories.get(fullTableName);
            if (holder == null) {
                holder = new EntityIdFactoryHolder();
                customerFactories.put(fullTableName, holder);
            }
        }

        // The per-holder lock lets concurrent callers for the same table create at most one
        // factory. If creation throws, the holder stays empty and the next call tries again.
        synchronized (holder) {
            factory = holder.getFactory();
            if (factory == null) {
                try {
                    LOG.info("Creating IdFactory for " + fullTableName);
                    factory = entityIdFactoryFactory.create(entityType, tableName);
                    holder.setFactory(factory);
                } catch (RuntimeException e) {
                    LOG.error("Exception while creation of IdFactory for " + fullTableName, e);
                    throw new F9RuntimeException("Exception while creation of ID factory for " + fullTableName, e);
                }
            }
        }

        return factory;
    }

    /**
     * Only removes the cache entry; the factory object itself is not called. VCC_MAIN_DB entries
     * are never removed here.
     */
    private static void closeFactory(EntityType entityType, String catalogName, String tableName) {
        String fullTableName = catalogName + "." + tableName;
        if (entityType != EntityType.VCC_MAIN_DB) {
            synchronized (customerFactories) {
                if (customerFactories.get(fullTableName) != null) {
                    LOG.info("Closing IdFactory for " + fullTableName);
                    customerFactories.remove(fullTableName);
                }
            }
        }
    }

    /**
     * Returns 0, so the partition methods resolve CUSTOMER_DB to the "id" table.
     */
    private static long getPartitionId() {
        return 0;
    }

    /**
     * Returns null, and string concatenation then makes CUSTOMER_DB keys start with "null.".
     */
    private String getCustomerCatalogName() {
        return null;
    }
}
