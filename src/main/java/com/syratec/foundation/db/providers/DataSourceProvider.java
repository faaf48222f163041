/*
 * Opens JDBC connections for an entity type, using configuration from the VCC and SCC managers
 * that are injected after construction. getConnection turns the read preference into an order of
 * replica types and asks getSafeConnection for each; that method never throws, and any failure is
 * logged and yields null. Each active config's data source is skipped if it failed within the
 * recheck timeout, and otherwise tried with the configured retries. A connection is returned only
 * after its catalog, character set and isolation level are set. Data sources that fail with a
 * connection problem are marked so later calls skip them.
 */
package com.syratec.foundation.db.providers;

import com.syratec.foundation.db.Constants;
import com.syratec.foundation.db.DBContext;
import com.syratec.foundation.db.DataSource;
import com.syratec.foundation.db.IDataSourceProvider;
import com.syratec.foundation.db.data.EntityConfig;
import com.syratec.foundation.db.data.EntityStatus;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;
import com.syratec.foundation.db.data.ReplicaType;
import com.syratec.foundation.db.data.RetryConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;

public class DataSourceProvider implements IDataSourceProvider {

    private static final Logger LOG = LogManager.getLogger(DataSourceProvider.class);

    /**
     * Supplies the fallback RetryConfig, the failure recheck window and the isolation level used
     * for every connection.
     */
    private DataSourceProviderConfig config;
    private SCCDataSourceManager sccDataSourceManager;
    private VCCDataSourceManager vccDataSourceManager;

    public DataSourceProvider(DataSourceProviderConfig config) {
        this.config = config;
    }

    public SCCDataSourceManager getSccDataSourceManager() {
        return sccDataSourceManager;
    }

    public void setSccDataSourceManager(SCCDataSourceManager sccDataSourceManager) {
        this.sccDataSourceManager = sccDataSourceManager;
    }

    public VCCDataSourceManager getVccDataSourceManager() {
        return vccDataSourceManager;
    }

    public void setVccDataSourceManager(VCCDataSourceManager vccDataSourceManager) {
        this.vccDataSourceManager = vccDataSourceManager;
    }

    @Override
    public Connection getConnection(EntityType entityType, ReadPreference preference, DBContext context) {
        // A null preference is treated as PRIMARY_PREFERRED. The preferred modes try the other
        // replica only when the first attempt gives null, so the result can still be null.
        ReadPreference actualPreference = (preference == null) ? ReadPreference.PRIMARY_PREFERRED : preference;
        Connection conn;
        switch (actualPreference) {
            case PRIMARY:
                conn = getSafeConnection(ReplicaType.PRIMARY, entityType, context);
                break;
            case SECONDARY:
                conn = getSafeConnection(ReplicaType.SECONDARY, entityType, context);
                break;
            case PRIMARY_PREFERRED:
                conn = getSafeConnection(ReplicaType.PRIMARY, entityType, context);
                if (conn == null) {
                    conn = getSafeConnection(ReplicaType.SECONDARY, entityType, context);
                }
                break;
            case SECONDARY_PREFERRED:
                conn = getSafeConnection(ReplicaType.SECONDARY, entityType, context);
                if (conn == null) {
                    conn = getSafeConnection(ReplicaType.PRIMARY, entityType, context);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported read preference " + preference);
        }
        return conn;
    }

    /**
     * The VCC manager starts before the SCC one; either may be absent. stop and shutdown keep the
     * same order.
     */
    public void start() {
        if (vccDataSourceManager != null)
            vccDataSourceManager.start();
        if (sccDataSourceManager != null)
            sccDataSourceManager.start();
    }

    public void stop() {
        if (vccDataSourceManager != null)
            vccDataSourceManager.stop();
        if (sccDataSourceManager != null)
            sccDataSourceManager.stop();
    }

    public void shutdown() {
        if (vccDataSourceManager != null)
            vccDataSourceManager.shutdown();
        if (sccDataSourceManager != null)
            sccDataSourceManager.shutdown();
    }

    /**
     * Catches every exception, including the IllegalArgumentException for an unknown entity type,
     * logs it and returns null, so callers must check for null.
     */
    private Connection getSafeConnection(ReplicaType replicaType, EntityType entityType, DBContext context) {
        long startTime = System.currentTimeMillis();
        Connection conn = null;
        try {
            conn = getSafeConnectionImpl(replicaType, entityType, context);

        } catch (Exception e) {
            LOG.catching(e);
        } finally {
            LOG.trace("TimeTaken safePrimaryConnection: " + (System.currentTimeMillis() - startTime) + " milliseconds hasConnection? " + (conn != null));
        }
        return conn;
    }

    private Connection getSafeConnectionImpl(ReplicaType replicaType, EntityType entityType, DBContext context) {

        Connection conn = null;
        Collection<EntityConfig> configs = getEntityConfig(replicaType, entityType, context);

        // An empty list is logged and gives null without touching any data source.
        if (CollectionUtils.isEmpty(configs)) {
            LOG.error("No configuration entity:" + entityType + " repType: " + replicaType + " dbContext: " + context);
            return null;
        }

        // getEntityConfig adds at most one config, so this loop runs zero or one time.
        for (EntityConfig entityConfig : configs) {
            EntityStatus status = entityConfig.getStatus();
            // Configs with no status or an inactive status are skipped without trying their data
            // source.
            if (status != null && status.isActive()) {
                DataSource ds = entityConfig.getDataSource();
                LOG.debug("Datasource: {}", ds);
                // A data source marked failed is left alone for lastFailedRecheckTimeout
                // milliseconds (5 minutes by default), so a down host is not tried on every
                // request.
                if (ds.hasFailedWithin(config.getLastFailedRecheckTimeout())) {
                    LOG.info("Datasource recently failed. skipping.");
                    continue;
                }

                // The entity's own RetryConfig wins. If neither is set, the next line throws,
                // which getSafeConnection reports as a null connection.
                RetryConfig retryConfig = entityConfig.getRetryConfig() == null ? config.getRetryConfig() : entityConfig.getRetryConfig();
                boolean retryEnabled = retryConfig.isRetryEnabled();
                // With retry disabled maxRetry is 0 and the loop makes one attempt. With retry
                // enabled, tryCount <= maxRetry allows maxRetry + 1 attempts, so maxRetry 2 gives
                // three.
                int maxRetry = retryEnabled ? retryConfig.getMaxRetry() : 0;
                int waitTimeBeforeRetry = 0;
                int tryCount = 0;


                do {
                    // No sleep before the first attempt or while the wait is still 0.
                    if (retryEnabled && waitTimeBeforeRetry > 0 && tryCount > 0) {
                        try {
                            Thread.sleep(waitTimeBeforeRetry);
                        } catch (InterruptedException e) {
                            // keep the interrupt and stop retrying
                            Thread.currentThread().interrupt();
                            // Leaves the retry loop for this config only, keeping the interrupt
                            // flag set for the caller.
                            break;
                        } catch (Exception e) {
                            LOG.warn("sleep interrupted." + e.getMessage(), e);
                        }
                    }
                    try {
                        conn = ds.getConnection();
                        if (conn != null) {
                            // If setting the catalog, character set or isolation throws, the catch
                            // below closes the connection, so none is returned half-prepared.
                            setCatalogName(conn, entityType, replicaType, context, entityConfig);
                            setCharEncoding(conn, entityType, context);
                            conn.setTransactionIsolation(config.getTransactionIsolationLevel());
                            return conn;
                        }
                    } catch (Exception ex) {
                        LOG.catching(ex);
                        if (conn != null) {
                            try {
                                conn.close();
                            } catch (SQLException e1) {
                                LOG.debug(e1.getMessage(), e1);
                            }
                            conn = null;
                        }

                        // Only connection problems mark the data source failed and stop retrying
                        // it. NoSuchElementException and timeouts go on to the next retry.
                        if (isConnectionProblemException(ex)) {
                            ds.markAsFailed();
                            break;
                        }
                    }
                    // RetryConfig derives the next wait from the previous one, starting from 0.
                    waitTimeBeforeRetry = retryConfig.getWaitTimeBeforeRetry(waitTimeBeforeRetry);
                    tryCount++;
                } while (conn == null && retryEnabled && tryCount <= maxRetry);
            }
        }

        // Null when every config was skipped or every attempt failed.
        return conn;
    }


    /**
     * Every exception counts as a connection problem except NoSuchElementException,
     * SQLTimeoutException and an SQLException caused by NoSuchElementException.
     */
    private boolean isConnectionProblemException(Exception ex) {
        if (ex instanceof NoSuchElementException) {
            return false;
        }
        if (ex instanceof SQLTimeoutException) {
            return false;
        }
        if (ex instanceof SQLException && ex.getCause() instanceof NoSuchElementException) {
            return false;
        }
        return true;
    }

    private void setCatalogName(Connection conn, EntityType entityType,
                                ReplicaType replicaType, DBContext context, EntityConfig entityConfig) throws SQLException {
        String catalogName = null;
        // The VCC types take their catalog from the VCC manager for the request context; all other
        // types use the schema stored on the config.
        switch (entityType) {
            case CUSTOMER_DB:
            case VCC_MAIN_DB:
            case VCC_MAIN_CUST_REPLICA:
                catalogName = vccDataSourceManager.getCatalogName(entityType, context);
                break;
            default:
                catalogName = entityConfig.getSchema();
                break;
        }
        // A null catalog leaves the connection on whatever catalog the data source opened it with.
        if (catalogName != null) {
            LOG.debug("catalogName: " + catalogName);
            conn.setCatalog(catalogName);
        }
    }

    protected void setCharEncoding(Connection conn, EntityType entityType, DBContext context) throws SQLException {
        // Only VCC main and customer connections get their connection char set adjusted
        String currentCharEncoding = conn.getClientInfo("ch");

        String newCharEncoding;
        switch (entityType) {
            case VCC_MAIN_DB:
            case VCC_MAIN_CUST_REPLICA:
                newCharEncoding = getMainDBOverrideCharEncoding();
                break;
            case CUSTOMER_DB:
                // Needs a context with a VCC domain id, since OptionalLong.getAsLong throws
                // NoSuchElementException when it is empty.
                newCharEncoding = vccDataSourceManager.getCustomerCharEncoding(context.getVccDomainId().getAsLong());
                break;
            default:
                // SCC and read-only main connections keep their existing character set.
                return;
        }

        // Objects.equals treats two nulls as equal, so no statement runs when there is neither a
        // recorded nor a wanted set. The statement also runs only when the two differ, which saves
        // a round trip per connection.
        if (!Objects.equals(currentCharEncoding, newCharEncoding)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Changing the char set on the connection for entityType {}. current char set {}"
                        + " new char set {}" + ", {}", entityType, currentCharEncoding,
                        newCharEncoding, "");
            }
            String sql = String.format("set character_set_connection='%s'", newCharEncoding);
            try (Statement stmt = conn.createStatement()) {

                stmt.execute(sql);
            }
        } else {
            LOG.debug("Using existing char set on the connection for entityType {}. current char set {}",
                    entityType, currentCharEncoding);
        }

    }

    /**
     * Returns a list of at most one config; an empty list means nothing matched and leads to a
     * null connection.
     */
    private Collection<EntityConfig> getEntityConfig(ReplicaType replicaType, EntityType entityType, DBContext context) {

        List<EntityConfig> configs = new ArrayList<>();

        switch (entityType) {
            case CUSTOMER_DB:
                // Without a context, a CUSTOMER_DB request finds no config.
                if (context != null) {
                    EntityConfig customerDbConfig = vccDataSourceManager.getEntityConfig(context.getVccDomainId().getAsLong(), replicaType);
                    if (customerDbConfig != null) {
                        configs.add(customerDbConfig);
                    }
                }
                break;

            case VCC_MAIN_DB: {
                EntityConfig entityConfig = vccDataSourceManager.getMainDbEntityConfig(replicaType, false);
                if (entityConfig != null) {
                    configs.add(entityConfig);
                }
                break;
            }
            case VCC_MAIN_CUST_REPLICA: {
                EntityConfig customerEntityConfig = null;
                // Fallback order: the context's own domain, then a random customer config for the
                // replica type, then the main-DB config with the true flag that VCC_MAIN_RO also
                // uses.
                if( context!= null && context.getVccDomainId().isPresent()) {
                    customerEntityConfig = vccDataSourceManager.getEntityConfig(context.getVccDomainId().getAsLong(), replicaType);
                }
                if (customerEntityConfig == null) {
                    customerEntityConfig = vccDataSourceManager.findRandomCustomerEntityConfig(replicaType);
                    if (customerEntityConfig == null) {
                        customerEntityConfig = vccDataSourceManager.getMainDbEntityConfig(replicaType, true);
                    }
                }
                if (customerEntityConfig != null) {
                    configs.add(customerEntityConfig);
                }
                break;
            }
            case SCC_CUSTOMER_DB:
                // SCC tenant lookups need a context with a tenant id; otherwise the list stays
                // empty.
                if (context != null && context.getSccTenantId().isPresent()) {
                    EntityConfig config = sccDataSourceManager.getEntityConfig(context.getSccTenantId().getAsLong(), replicaType);
                    if (config != null) {
                        configs.add(config);
                    }
                }
                break;
            case VCC_MAIN_RO: {
                EntityConfig entityConfig = vccDataSourceManager.getMainDbEntityConfig(replicaType, true);
                if (entityConfig != null) {
                    configs.add(entityConfig);
                }
                break;
            }
            case SCC_DB: {
                EntityConfig sccMainDbEntityConfig = sccDataSourceManager.getMainDbEntityConfig(replicaType);

                if (sccMainDbEntityConfig != null) {
                    configs.add(sccMainDbEntityConfig);
                }
                break;
            }
            default:
                // Thrown inside getSafeConnection's try, so callers see a logged error and a null
                // connection rather than this exception.
                throw new IllegalArgumentException("Unknown entity type: " + entityType);
        }

        return configs;
    }

    /**
     * VCC main and replica connections always use Constants.LEGACY_DB_CHAR_ENCODING.
     */
    private String getMainDBOverrideCharEncoding() {
        return Constants.LEGACY_DB_CHAR_ENCODING;
    }
}
