/*
 * Keeps database connection settings, grouped by replica role (primary or secondary) and then by
 * entity type and name, and opens each connection pool only when a lookup first returns its
 * config. The static configs from the manager config are registered in the constructor. start()
 * then loads the customer data sources and the table mapping tenants to data sources from the main
 * database, and can also repeat both loads on a fixed delay. Tenant lookups reload these caches
 * first once their TTL has passed. stop() ends the scheduled reloads, and shutdown() closes every
 * pool that was opened.
 */
package com.syratec.foundation.db.providers;

import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.db.Constants;
import com.syratec.foundation.db.DBContext;
import com.syratec.foundation.db.DataSourceConfig;
import com.syratec.foundation.db.DataSourceFactory;
import com.syratec.foundation.db.RowData;
import com.syratec.foundation.db.SQLDataEntity;
import com.syratec.foundation.db.data.EntityConfig;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReplicaType;
import com.google.common.base.Preconditions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VCCDataSourceManager {

    private static final Logger LOG = LogManager.getLogger(VCCDataSourceManager.class);

    private VCCDataSourceManagerConfig config;

    private SQLDataEntity sqlDataEntity;

    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Time in ms of the last completed customer data source reload; starting at zero makes the
     * first TTL check pass.
     */
    private final AtomicLong lastDatasourcesUpdate = new AtomicLong(0);

    /**
     * Serializes customer data source reloads between the scheduled task and lookups that trigger
     * a reload.
     */
    private final Lock datasourcesUpdateLock = new ReentrantLock();

    /**
     * Maps a tenant id to its database name, data source name and encoding; updateOrgDataImpl only
     * puts entries, so tenants are never removed.
     */
    private Map<Long, OrgDBConfig> orgData = new ConcurrentHashMap<>();

    private final AtomicLong lastOrgDataUpdate = new AtomicLong(0);

    private final Lock orgDataUpdateLock = new ReentrantLock();

    /**
     * Entity type to entity name to config; writers synchronize on this map itself in
     * addEntityConfig.
     */
    private Map<EntityType, Map<String, EntityConfig>> primary = new EnumMap<>(EntityType.class);

    private Map<EntityType, Map<String, EntityConfig>> secondary = new EnumMap<>(EntityType.class);

    private DataSourceFactory dataSourceFactory;

    public VCCDataSourceManager(VCCDataSourceManagerConfig config, DataSourceProvider dataSourceProvider,
                                DataSourceFactory dataSourceFactory) {
        this.config = config;
        this.sqlDataEntity = new SQLDataEntity(dataSourceProvider);
        this.dataSourceFactory = dataSourceFactory;
        // Requires config.getDataSourceConfigs() to be non-null, because forEach is called on it
        // directly.
        loadInitialEntities();
    }

    private void loadInitialEntities() {
        // Each static config goes into the map for its replica type; any type other than PRIMARY
        // or SECONDARY makes getReplicationMap throw IllegalArgumentException.
        this.config.getDataSourceConfigs().forEach(dataSourceConfig ->
                addEntityConfig(getReplicationMap(dataSourceConfig.getReplicaType()), createEntityConfig(dataSourceConfig)));
    }

    private Map<EntityType, Map<String, EntityConfig>> getReplicationMap(ReplicaType replicaType) {
        switch (replicaType) {
            case PRIMARY:
                return primary;
            case SECONDARY:
                return secondary;
            default:
                throw new IllegalArgumentException("Unsupported replication type '" + replicaType + "'");
        }
    }

    /**
     * Creates the inner map on first use while holding the lock. An equal name replaces the
     * earlier config without closing it, so callers that replace a config close the old one
     * themselves.
     */
    private void addEntityConfig(Map<EntityType, Map<String, EntityConfig>> map, EntityConfig entityConfig) {
        synchronized (map) {
            Map<String, EntityConfig> entityConfigMap = map.get(entityConfig.getEntityType());
            if (entityConfigMap == null) {
                entityConfigMap = new ConcurrentHashMap<>();
                map.put(entityConfig.getEntityType(), entityConfigMap);
            }
            entityConfigMap.put(entityConfig.getEntityName(), entityConfig);
        }
    }

    private EntityConfig createEntityConfig(DataSourceConfig dataSourceConfig) {
        EntityConfig entityConfig = new EntityConfig();
        entityConfig.setEntityName(dataSourceConfig.getName());
        entityConfig.setReplicaType(dataSourceConfig.getReplicaType());
        entityConfig.setEntityType(dataSourceConfig.getType());
        entityConfig.setDataSourceConfig(dataSourceConfig);
        return entityConfig;
    }

    /**
     * Returns the first registered config for the read-only or read-write main type, or null if
     * none is registered. If several are registered, the one picked follows ConcurrentHashMap
     * iteration order.
     */
    public EntityConfig getMainDbEntityConfig(ReplicaType replicaType, boolean isReadOnly) {
        Map<EntityType, Map<String, EntityConfig>> replMap = getReplicationMap(replicaType);

        if (replMap != null) {
            Map<String, EntityConfig> entityConfigMap = replMap.get(isReadOnly ? EntityType.VCC_MAIN_RO : EntityType.VCC_MAIN_DB);

            if (entityConfigMap != null) {
                return initDataSource(entityConfigMap.values().stream().findFirst().orElse(null));
            }
        }

        return null;
    }

    /**
     * Returns null when the tenant is unknown or its data source is not registered under this
     * role. initDataSource passes null through unchanged.
     */
    public EntityConfig getEntityConfig(long orgId, ReplicaType replicaType) {
        OrgDBConfig orgDBConfig = getOrgData(orgId);

        EntityConfig entityConfig = null;

        if (orgDBConfig != null) {
            updateCustomerDataSources();

            Map<String, EntityConfig> configMap = getReplicationMap(replicaType).get(EntityType.CUSTOMER_DB);
            entityConfig = (configMap == null) ? null : configMap.get(orgDBConfig.getCustDSName());
        }

        return initDataSource(entityConfig);
    }

    /**
     * Searches the requested role first, then the other roles except CACHE in enum order. Asked
     * for SECONDARY, it tries SECONDARY and then PRIMARY. The first role that has any candidate
     * wins.
     */
    public EntityConfig findRandomCustomerEntityConfig(ReplicaType replicaType) {
        List<ReplicaType> replicaTypes = new ArrayList<>();
        replicaTypes.add(replicaType);
        replicaTypes.addAll(Arrays.stream(ReplicaType.values())
                .filter(type -> !type.equals(replicaType) && !type.equals(ReplicaType.CACHE))
                .collect(Collectors.toList()));

        // Only data sources that some tenant uses are candidates. This reads the cached orgData
        // without triggering a reload.
        Set<String> dsNames = orgData.values().stream().map(OrgDBConfig::getCustDSName).collect(Collectors.toSet());

        for(ReplicaType curReplicationType : replicaTypes) {
            Set<EntityConfig> entityConfigSet = getReplicationMap(curReplicationType).values().stream()
                    .flatMap(stringEntityConfigMap -> stringEntityConfigMap.values().stream())
                    .filter(entityConfig -> dsNames.contains(entityConfig.getEntityName())
                            && entityConfig.getEntityType().equals(EntityType.CUSTOMER_DB))
                    .collect(Collectors.toSet());

            if(entityConfigSet.size() > 1) {
                // With 3 candidates, nextInt(3) gives 0, 1 or 2, and skip(index) then selects that
                // element of the set.
                int index = ThreadLocalRandom.current().nextInt(entityConfigSet.size());
                Optional<EntityConfig> entityConfig = entityConfigSet.stream().skip(index).findFirst();
                if(entityConfig.isPresent()) {
                    return initDataSource(entityConfig.get());
                }
            } else if(entityConfigSet.size() == 1){
                return initDataSource(entityConfigSet.stream().findFirst().get());
            }
        }

        return null;
    }

    /**
     * Main entity types share the configured main catalog. CUSTOMER_DB needs a context carrying a
     * domain id and returns that tenant's DB name, or null when the tenant is unknown.
     */
    public String getCatalogName(EntityType entityType, DBContext context) {
        switch (entityType) {
            case VCC_MAIN_DB:
            case VCC_MAIN_CUST_REPLICA:
                return config.getMainDbCatalog();
            case CUSTOMER_DB:
                Preconditions.checkNotNull(context, "Context cannot be null for CUSTOMER_DB request");
                Preconditions.checkArgument(context.getVccDomainId().isPresent(),
                        "OrgId is not present for CUSTOMER_DB request");
                OrgDBConfig orgDBConfig = getOrgData(context.getVccDomainId().getAsLong());
                return orgDBConfig == null ? null : orgDBConfig.getCustDBName();
            default:
                throw new IllegalArgumentException("Unsupported entity type '" + entityType + "'");
        }
    }

    public void start() {
        LOG.debug("Starting VCCDataSourceManager: autoUpdateEnabled: {}", config.isAutoUpdateDataSources());
        if (config.isAutoUpdateDataSources()) {

            // Whether the executor came from the config or was created here, stop() shuts it down.
            scheduledExecutorService = (config.getAutoUpdateExecutor() == null) ? Executors.newScheduledThreadPool(1) :
                    config.getAutoUpdateExecutor();

            // a failed run (e.g. the database briefly unreachable) must not end the later ones
            scheduledExecutorService.scheduleWithFixedDelay(() -> {
                try {
                    updateCustomerDataSources();
                } catch (RuntimeException e) {
                    LOG.catching(e);
                }
            }, config.getAutoUpdateInterval(), config.getAutoUpdateInterval(), TimeUnit.MILLISECONDS);
            scheduledExecutorService.scheduleWithFixedDelay(() -> {
                try {
                    updateOrgData();
                } catch (RuntimeException e) {
                    LOG.catching(e);
                }
            }, config.getAutoUpdateInterval(), config.getAutoUpdateInterval(), TimeUnit.MILLISECONDS);
        }
        // Both loads also run once synchronously, so data is available before the first scheduled
        // run, which starts only after one interval.
        updateCustomerDataSources();
        updateOrgData();
    }

    /**
     * shutdownNow cancels pending reloads and interrupts a running one, but open pools stay open;
     * shutdown() closes them.
     */
    public void stop() {
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
        }
    }

    /**
     * Closes pools in both maps but leaves the configs registered. Any throwable is logged rather
     * than thrown to the caller.
     */
    public void shutdown() {
        try {
            if (primary != null && !primary.isEmpty()) {
                for (Map<String, EntityConfig> configs : primary.values()) {
                    shutdownEntities(configs.values());
                }
            }

            if (secondary != null && !secondary.isEmpty()) {
                for (Map<String, EntityConfig> configs : secondary.values()) {
                    shutdownEntities(configs.values());
                }
            }
        } catch (Throwable t) {
            LOG.catching(t);
        }
    }

    private void shutdownEntities(Collection<EntityConfig> configs) {
        if (configs == null || configs.isEmpty()) {
            return;
        }
        for (EntityConfig config : configs) {
            closeEntityConfig(config);
        }
    }

    /**
     * Closes the pool only if one was created; a SQLException from close is ignored.
     */
    private void closeEntityConfig(EntityConfig config) {
        if (config == null) {
            return;
        }

        try {
            if (config.getDataSource() != null) {
                config.getDataSource().close();
            }
            LOG.info("closeEntityConfig entity: {}", config.getEntityName());
        } catch (SQLException e) {
            //skip
        }
    }

    /**
     * Throws F9RuntimeException when the tenant is not in the cache, even after a possible reload.
     */
    public String getCustomerCharEncoding(long domainId) {
        OrgDBConfig orgDBConfig = getOrgData(domainId);
        if (orgDBConfig == null) {
            throw new F9RuntimeException("Failed to get orgDBConfig for orgId: " + domainId);
        }
        return orgDBConfig.charEncoding;
    }

    /**
     * Double-checked creation. The first check avoids locking once a pool exists. The second
     * check, under the config's own monitor, stops two threads from each creating a pool for the
     * same config.
     */
    private EntityConfig initDataSource(EntityConfig entityConfig) {
        if (entityConfig != null && entityConfig.getDataSource() == null) {
            synchronized (entityConfig) {
                if (entityConfig.getDataSource() == null) {
                    entityConfig.setDataSource(dataSourceFactory.createDataSource(entityConfig.getDataSourceConfig()));
                }
            }
        }
        return entityConfig;
    }

    private boolean isDatasourcesUpdateNeed() {
        // With a TTL of 300000 and a last update at T, this is false at T+299999 and true at
        // T+300000.
        return System.currentTimeMillis() - this.lastDatasourcesUpdate.get() >= config.getDatasourceCacheTTL();
    }

    private void updateCustomerDataSources() {
        if (isDatasourcesUpdateNeed()) {
            try {
                long lockTimeout = config.getDatasourceUpdateLockTimeout();
                // On timeout the lookup goes on with whatever maps are cached. On interrupt the
                // flag is restored and an F9RuntimeException is thrown.
                if (datasourcesUpdateLock.tryLock(lockTimeout, TimeUnit.MILLISECONDS)) {
                    try {
                        // Checked again under the lock so that threads which waited behind a
                        // reload do not repeat it.
                        if (isDatasourcesUpdateNeed()) {
                            updateDatasourcesImpl();
                            // Set only after the reload returns normally, so a thrown failure is
                            // retried on the next call.
                            lastDatasourcesUpdate.set(System.currentTimeMillis());
                        }
                    } finally {
                        datasourcesUpdateLock.unlock();
                    }
                } else {
                    String msg = "DATASOURCE_UPDATE_LOCK: failed to acquire in " + lockTimeout + " milliseconds";
                    LOG.fatal(msg);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new F9RuntimeException(e);
            }
        }
    }

    /**
     * A failing row is logged and skipped while the others are still processed. Rows only add or
     * replace entries, so a data source that is missing from the result stays registered.
     */
    private void updateDatasourcesImpl() {
        Map<String, Object> paramValues = new HashMap<>();
        paramValues.put("dataCenterId", config.getDataCenterId());
        sqlDataEntity.select(Constants.LOAD_DATASOURCES_QUERY, paramValues, (data) -> {
            try {
                processDatasourceData(data);
            } catch (Exception e) {
                LOG.catching(e);
            }
        });
    }

    private void processDatasourceData(RowData data) {
        StringBuilder url = new StringBuilder();
        url.append("jdbc:mysql://").append(data.getString("DB_HOST")).append(':').append(data.getString("DB_PORT"));
        url.append("/").append(config.getMainDbCatalog()).append("?autoDeserialize=false").append(getAdditionalDBProperties());

        DataSourceConfig dataSourceConfig = new DataSourceConfig();
        dataSourceConfig.setName(data.getString("DS_NAME"));
        dataSourceConfig.setType(EntityType.CUSTOMER_DB);
        // A trimmed role ending in "Master" becomes PRIMARY; any other value becomes SECONDARY.
        dataSourceConfig.setReplicaType(data.getString("DB_ROLE").trim().endsWith("Master") ? ReplicaType.PRIMARY : ReplicaType.SECONDARY);
        dataSourceConfig.setProperty("url", url.toString());
        EntityConfig entityConfig = createEntityConfig(dataSourceConfig);

        // an unchanged data source keeps its open pool; a replaced one is closed
        Map<String, EntityConfig> current = getReplicationMap(dataSourceConfig.getReplicaType()).get(EntityType.CUSTOMER_DB);
        EntityConfig old = (current == null) ? null : current.get(dataSourceConfig.getName());
        if (old != null && url.toString().equals(old.getDataSourceConfig().getProperties().getProperty("url"))) {
            return;
        }
        // The new config is registered before the old pool is closed, so a lookup by this name
        // never finds it missing.
        addEntityConfig(getReplicationMap(dataSourceConfig.getReplicaType()), entityConfig);
        closeEntityConfig(old);
    }

    /**
     * Uses the same TTL as the data source cache, but keeps its own timestamp.
     */
    private boolean isOrgDataUpdateNeeded() {
        return System.currentTimeMillis() - this.lastOrgDataUpdate.get() >= config.getDatasourceCacheTTL();
    }

    /**
     * Same locking and double check as updateCustomerDataSources, with its own lock; the timeout
     * message uses the same text.
     */
    private void updateOrgData() {
        if (isOrgDataUpdateNeeded()) {
            try {
                long lockTimeout = config.getDatasourceUpdateLockTimeout();
                if (orgDataUpdateLock.tryLock(lockTimeout, TimeUnit.MILLISECONDS)) {
                    try {
                        if (isOrgDataUpdateNeeded()) {
                            updateOrgDataImpl();
                            lastOrgDataUpdate.set(System.currentTimeMillis());
                        }
                    } finally {
                        orgDataUpdateLock.unlock();
                    }
                } else {
                    String msg = "DATASOURCE_UPDATE_LOCK: failed to acquire in " + lockTimeout + " milliseconds";
                    LOG.fatal(msg);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new F9RuntimeException(e);
            }
        }
    }

    private void updateOrgDataImpl() {
        LOG.debug("Loading the datasources for all tenants");
        Map<String, Object> paramValues = new HashMap<>();
        paramValues.put("allowUtf8Storage", Constants.ALLOW_UTF8_STORAGE);
        sqlDataEntity.select(Constants.LOAD_TENANT_DATASOURCES_QUERY, paramValues, (data) -> {
            LOG.entry(data);
            try {
                // A flag of 0 selects the legacy encoding; any other value selects the default.
                int charSetFlag = data.getInt("ALLOW_UTF8_STORAGE");
                OrgDBConfig cacheData = new OrgDBConfig();
                cacheData.setCustDBName(data.getString("DB_NAME"));
                cacheData.setCustDSName(data.getString("DS_NAME"));
                cacheData.setCharEncoding(getCharEncodingFromFlags(charSetFlag));
                this.orgData.put(data.getLong("ID"), cacheData);
            } catch (Exception e) {
                LOG.catching(e);
            }
        });
    }

    /**
     * Each tenant lookup can reload synchronously, so a caller may wait up to the lock timeout
     * plus the query time.
     */
    private OrgDBConfig getOrgData(long orgId) {
        updateOrgData();
        return orgData.get(orgId);
    }

    private String getCharEncodingFromFlags(int charSetFlag) {
        if (charSetFlag == 0) {
            return Constants.LEGACY_DB_CHAR_ENCODING;
        }
        return Constants.DEFAULT_DB_CHAR_ENCODING;
    }

    /**
     * Each setting that is neither null nor empty is appended as "&key=value"; when all are empty
     * the result is an empty string.
     */
    private String getAdditionalDBProperties() {
        StringBuilder appendString = new StringBuilder();
        if (config.getServerTimezone() != null && !config.getServerTimezone().isEmpty()) {
            appendString.append("&serverTimezone=").append(config.getServerTimezone());
        }
        if (config.getUseUnicode() != null && !config.getUseUnicode().isEmpty()) {
            appendString.append("&useUnicode=").append(config.getUseUnicode());
        }
        if (config.getCharacterEncoding() != null && !config.getCharacterEncoding().isEmpty()) {
            appendString.append("&characterEncoding=").append(config.getCharacterEncoding());
        }
        return appendString.toString();
    }
}
