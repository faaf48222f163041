/*
 * Resolves the EntityConfig of the SCC database that holds a tenant's data for a replica type, and
 * the main SCC database's EntityConfig for each replica type. The constructor takes the main URL's
 * query string and schema from the SCC_DB config with the lowest replica type, then builds one
 * main SCCDataSource per replica type. Tenant lookups go through a Guava cache that expires
 * entries after the host refresh interval. Its loader reads the tenant row, from the auto-update
 * snapshot or by one query, and attaches a reference-counted SCCHostConnection. That connection is
 * shared by every tenant on the same host, port and replica type. Cache removals lower the count,
 * and pools left unused get their min idle lowered on the next lookup.
 */
package com.syratec.foundation.db.providers;

import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.db.DataSourceConfig;
import com.syratec.foundation.db.DataSourceFactory;
import com.syratec.foundation.db.ISQLDataEntity;
import com.syratec.foundation.db.Query;
import com.syratec.foundation.db.QueryParamTemplate;
import com.syratec.foundation.db.RowData;
import com.syratec.foundation.db.SQLDataEntity;
import com.syratec.foundation.db.data.EntityConfig;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReplicaType;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalNotification;

import java.net.URI;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SCCDataSourceManager {

    private static final Logger LOG = LogManager.getLogger(SCCDataSourceManager.class);

    private static final String JDBC_URL_PREFIX = "jdbc:";

    /**
     * With tenantId null the WHERE clause matches every tenant, which readTenants relies on. Both
     * joins are LEFT, so a tenant with no connection row, or whose cluster has no server in the
     * given data center, still yields a row with null columns.
     */
    private static final String SCC_TENANT_QUERY_SQL = "SELECT ds.`host`, " +
        "    ds.`port`, " +
        "    t.`id` as tenant_id, " +
        "    tdc.`schema`, " +
        "    tdc.`server_cluster_id` " +
        "FROM " +
        "    tenants t " +
        "LEFT JOIN " +
        "    tenants_db_connections tdc " +
        "ON " +
        "    tdc.tenant_id = t.id " +
        "LEFT JOIN " +
        "    db_servers ds " +
        "ON " +
        "    tdc.server_cluster_id = ds.server_cluster_id AND ds.data_center_id = :[dataCenterId] " +
        "WHERE " +
        "    t.id = :[tenantId] OR :[tenantId] IS NULL";

    private static final Query SCC_TENANT_QUERY = createQuery(SCC_TENANT_QUERY_SQL,
        new QueryParamTemplate("dataCenterId", Types.BIGINT),
        new QueryParamTemplate("tenantId", Types.BIGINT));

    /**
     * Filled only by readTenants when auto-update is on; otherwise an immutable empty map, so
     * every tenant load queries the database.
     */
    private final Map<Long, SCCDataSourceData> tenantsDataCache;
    /**
     * Built once in the constructor; the references these main connections take are never
     * released, so their count cannot fall to zero.
     */
    private final Map<ReplicaType, SCCDataSource> mainDataCache = new EnumMap<>(ReplicaType.class);
    /**
     * Keyed by tenant and replica type; entries expire hostRefreshInterval seconds after loading
     * so a moved tenant is resolved again, and every removal passes through closePool.
     */
    private final LoadingCache<SCCTenantReplicaTypeKey, SCCDataSource> tenants;
    private final Queue<SCCHostConnection> evictedConnections = new ConcurrentLinkedQueue<>();
    /**
     * Keyed "host:port@replica" or "#main@replica"; entries are only ever added.
     */
    private final Map<String, SCCHostConnection> connections = new ConcurrentHashMap<>();
    /**
     * Appended to every URL that buildUrl makes.
     */
    private final String mainUrlQuery;
    private final String mainSchema;
    private final ISQLDataEntity sqlDataEntity;
    private final ScheduledExecutorService scheduledExecutorService;
    private final SCCDataSourceManagerConfig config;
    private final DataSourceFactory dataSourceFactory;

    private static Query createQuery(String query, QueryParamTemplate ... parameters) {
        return new Query.Builder()
            .sql(query)
            .name(UUID.randomUUID().toString())
            .entityType(EntityType.SCC_DB)
            .paramTemplates(Arrays.asList(parameters))
            .build();
    }

    public SCCDataSourceManager(SCCDataSourceManagerConfig config, DataSourceProvider dataSourceProvider, DataSourceFactory dataSourceFactory) {
        this.config = config;
        this.dataSourceFactory = dataSourceFactory;
        this.sqlDataEntity = new SQLDataEntity(dataSourceProvider);
        this.tenants = CacheBuilder.newBuilder()
            .removalListener(this::closePool)
            .expireAfterWrite(config.getHostRefreshInterval(), TimeUnit.SECONDS)
            .build(CacheLoader.from(this::loadDataSource));

        // Sorting in place changes the list held by config, so later getConfig calls see SCC_DB
        // configs in ReplicaType declaration order, and a null replica type picks the lowest.
        List<DataSourceConfig> dataSourceConfigs = config.getDataSourceConfigs();
        Collections.sort(dataSourceConfigs, Comparator.comparing(DataSourceConfig::getReplicaType));
        DataSourceConfig preferredMainConfig = getConfig(EntityType.SCC_DB, null);
        if(preferredMainConfig == null){
            throw new IllegalArgumentException("Unable to find configuration for SCC DB");
        }
        URI primaryUri = parseUriFromJdbcUrl(preferredMainConfig.getProperties().getProperty("url"));
        mainUrlQuery = primaryUri.getRawQuery();
        mainSchema = Optional.ofNullable(getCatalog(primaryUri))
            .map(s -> StringUtils.isNotEmpty(s) ? s : config.getDefaultMainDbCatalog())
            .orElseThrow(() -> new IllegalArgumentException("Default catalog is not set for main SCC database"));

        dataSourceConfigs.stream()
            .filter((dsConfig) -> EntityType.SCC_DB == dsConfig.getType())
            .forEach((dsConfig) -> {
            // The sort is stable, so for each replica type only the first SCC_DB config in list
            // order is used.
            if(!mainDataCache.containsKey(dsConfig.getReplicaType())){
                SCCDataSourceData dataSourceData = createMainDataSourceData(dsConfig);
                SCCHostConnection hostConnection = getHostConnection(dataSourceData, dsConfig.getReplicaType());
                // Never released, so a tenant cache removal cannot bring a main connection to zero
                // and queue it.
                hostConnection.incrementRefCount();
                mainDataCache.put(dsConfig.getReplicaType(), new SCCDataSource(hostConnection, dataSourceData.getSchema()));
            }
        });

        // A caller-supplied executor takes precedence; without auto-update no executor is held and
        // start and stop do nothing.
        if (config.isAutoUpdate()) {
            scheduledExecutorService = config.getAutoUpdateExecutor() == null ?
                Executors.newScheduledThreadPool(1) :
                config.getAutoUpdateExecutor();
            tenantsDataCache = new ConcurrentHashMap<>();
        } else {
            scheduledExecutorService = null;
            tenantsDataCache = Collections.emptyMap();
        }
    }

    private SCCDataSourceData createMainDataSourceData(DataSourceConfig dataSourceConfig) {
        URI uri = parseUriFromJdbcUrl(dataSourceConfig.getProperties().getProperty("url"));
        String host = uri.getHost();
        // URI reports a missing port as -1, so the MySQL default 3306 is stored; main connections
        // are keyed without host and port anyway.
        String port = Integer.toString(uri.getPort() == -1 ? 3306 : uri.getPort());
        String schema = Optional.ofNullable(getCatalog(uri))
            .map(s -> StringUtils.isNotEmpty(s) ? s : config.getDefaultMainDbCatalog())
            .orElseThrow(() -> new IllegalArgumentException("Default catalog is not set for main SCC database: " + dataSourceConfig.getReplicaType()));

        return new SCCDataSourceData(null, host, port, schema, true);
    }

    private DataSourceConfig getConfig(EntityType entityType, ReplicaType replicaType) {
        return config.getDataSourceConfigs().stream()
            .filter((dsConfig) -> entityType == dsConfig.getType() && (replicaType == null || replicaType == dsConfig.getReplicaType()))
            .findFirst()
            .orElse(null);
    }

    /**
     * Guava calls this during cache maintenance on expiry or replacement; the pool is not closed
     * but queued once no cached entry refers to it.
     */
    private void closePool( RemovalNotification<?, SCCDataSource> removalNotification) {
        SCCDataSource dataSource = removalNotification.getValue();
        if (dataSource != null) {
            if (dataSource.getHostConnection() != null) {
                SCCHostConnection hostConnection = dataSource.getHostConnection();
                if (hostConnection.decrementRefCount() == 0) {
                    evictedConnections.add(hostConnection);
                }
            }
        }
    }

    /**
     * Guava cannot cache null, so a missing tenant is reported by exception, which getUnchecked
     * rethrows wrapped; nothing is stored for the key, so the next call tries again.
     */
    private SCCDataSource loadDataSource(SCCTenantReplicaTypeKey key) {
        SCCDataSourceData dataSourceData = getDataSourceData(key);
        if (dataSourceData != null) {
            SCCHostConnection hostConnection = getHostConnection(dataSourceData, key.getReplicaType());
            hostConnection.incrementRefCount();
            return new SCCDataSource(hostConnection, dataSourceData.getSchema());
        }
        throw new IllegalArgumentException("DataSource is not available for tenant: " + key.getTenantId());
    }

    private SCCDataSourceData getDataSourceData(SCCTenantReplicaTypeKey key) {
        // A tenant absent from the snapshot, such as one added since the last readTenants run or
        // any tenant when auto-update is off, is queried directly.
        SCCDataSourceData dataSourceData = tenantsDataCache.get(key.getTenantId());
        if (dataSourceData == null) {
            dataSourceData = readDataSourceData(key.getTenantId());
        }
        return dataSourceData;
    }

    private SCCDataSourceData readDataSourceData(Long tenantId) {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("dataCenterId", config.getDataCenterId());
        paramsMap.put("tenantId", tenantId);
        return sqlDataEntity.singletonSelect(SCC_TENANT_QUERY, paramsMap, this::mapDataSourceData);
    }

    /**
     * Returns null when the tenant has a cluster but no server row for this data center, which
     * loadDataSource turns into an exception and readTenants skips. Tenants on a listed main
     * cluster keep their own schema but share the main pool.
     */
    private SCCDataSourceData mapDataSourceData(RowData data) {
        long clusterId = data.getLong("server_cluster_id");
        // a tenant without a server cluster is served by the main database
        boolean useMain = data.wasNull();
        if (!useMain && data.getString("host") == null) {
            LOG.error("Database host name is null for server cluster id {}", clusterId);
            return null;
        }
        if (useMain) {
            return new SCCDataSourceData(data.getLong("tenant_id"), null, null, mainSchema, true);
        }
        String schema = data.getString("schema");
        if (config.getMainClusters().contains(clusterId)) {
            return new SCCDataSourceData(data.getLong("tenant_id"), null, null, schema, true);
        } else {
            return new SCCDataSourceData(data.getLong("tenant_id"), data.getString("host"), data.getString("port"), schema, false);
        }
    }

    /**
     * Expired entries are removed and reloaded inside getUnchecked; the finally block then lowers
     * idle pools even when the load throws.
     */
    public EntityConfig getEntityConfig(long tenantId, ReplicaType replicaType) {
        try {
            SCCDataSource dataSource = tenants.getUnchecked(new SCCTenantReplicaTypeKey(tenantId, replicaType));
            return dataSource != null ? dataSource.getEntityConfig() : null;
        } finally {
            updateEvictedConnections();
        }
    }

    public EntityConfig getMainDbEntityConfig(ReplicaType replicaType) {
        SCCDataSource dataSource = mainDataCache.get(replicaType);
        return dataSource != null ? dataSource.getEntityConfig() : null;
    }

    /**
     * A queued pool whose count rose again is skipped, because incrementRefCount already restored
     * its min idle. For example, an entry expires and reloads onto the same host, so the count
     * goes 1 to 0 to 1. Otherwise min idle becomes 0. Failures are only logged so they never
     * replace the lookup's result.
     */
    private void updateEvictedConnections() {
        try {
            SCCHostConnection hostConnection = null;
            while((hostConnection = evictedConnections.poll()) != null) {
                if (!hostConnection.isInUse()) {
                    hostConnection.updateMinIdle();
                }
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * For example every tenant on db1 port 3307 for replica type R shares "db1:3307@R", and all
     * main tenants of R share "#main@R" with the main data source.
     */
    private SCCHostConnection getHostConnection(SCCDataSourceData dataSourceData, ReplicaType replicaType) {
        String connectionKey;
        if (dataSourceData.isUseMain()) {
            connectionKey = "#main" + "@" + replicaType;
        } else {
            connectionKey = dataSourceData.getHost() + ":" + dataSourceData.getPort() + "@" + replicaType;
        }
        // Only a supplier is built here; the pool itself is created on the first getDataSource
        // call, outside computeIfAbsent.
        return connections.computeIfAbsent(connectionKey, (unused) -> createHostConnection(dataSourceData, replicaType));
    }

    private SCCHostConnection createHostConnection(SCCDataSourceData dataSourceData, ReplicaType replicaType) {
        // Non-main hosts prefer an SCC_CUSTOMER_DB config for the replica type and fall back to
        // its SCC_DB config; main connections use the SCC_DB config with its own URL.
        DataSourceConfig defaultConfig = dataSourceData.isUseMain() ? null : getConfig(EntityType.SCC_CUSTOMER_DB, replicaType);
        if(defaultConfig == null){
            defaultConfig = getConfig(EntityType.SCC_DB, replicaType);
        }
        if(defaultConfig == null ){
            throw new IllegalArgumentException("Cannot obtain default configuration");
        }
        Properties dataSourceProperties = new Properties();
        // A new Properties object, so replacing the url leaves the shared config untouched.
        dataSourceProperties.putAll(defaultConfig.getProperties());
        if (!dataSourceData.isUseMain()) {
            dataSourceProperties.put("url", buildUrl(dataSourceData.getHost(), dataSourceData.getPort()));
        }
        DataSourceConfig dataSourceConfig = new DataSourceConfig();
        dataSourceConfig.setProperties(dataSourceProperties);
        return new SCCHostConnection(() -> dataSourceFactory.createDataSource(dataSourceConfig));
    }

    private String buildUrl(String host, String port) {
        StringBuilder sb = new StringBuilder("jdbc:mysql://");
        sb.append(host);
        sb.append(':');
        sb.append(port);
        sb.append('/');
        if (StringUtils.isNotEmpty(mainUrlQuery)) {
            sb.append('?');
            sb.append(mainUrlQuery);
        }
        return sb.toString();
    }

    /**
     * Drops the path's leading slash, so "/scc" gives "scc" and an empty path gives an empty
     * string.
     */
    private String getCatalog(URI uri) {
        return uri.getPath().replaceFirst("/", "");
    }

    /**
     * Removing "jdbc:" lets java.net.URI parse the rest as a hierarchical URI with host, port,
     * path and query.
     */
    private URI parseUriFromJdbcUrl(String url) {
        if(!url.startsWith(JDBC_URL_PREFIX)){
            throw new F9RuntimeException(String.format("Unable to parse SCC customer DB URL: %s", url));
        }
        return URI.create(url.substring(JDBC_URL_PREFIX.length()));
    }

    /**
     * Runs only on the auto-update schedule, since the snapshot is otherwise immutable; rows
     * mapped to null stay out of tenantIds and are dropped by the retain below.
     */
    private void readTenants() {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("dataCenterId", config.getDataCenterId());
        paramsMap.put("tenantId", null);
        Set<Long> tenantIds = new HashSet<>();
        sqlDataEntity.select(SCC_TENANT_QUERY, paramsMap, (rowData) -> {
            SCCDataSourceData dataSourceData = mapDataSourceData(rowData);
            if (dataSourceData != null) {
                tenantsDataCache.put(dataSourceData.getTenantId(), dataSourceData);
                tenantIds.add(dataSourceData.getTenantId());
            }
        });
        // tenants gone, or no longer mapped to a host, are not served from the cache
        tenantsDataCache.keySet().retainAll(tenantIds);
    }

    /**
     * The first refresh runs one interval after start, so until then every tenant load queries the
     * database; each call schedules one more task.
     */
    public void start() {
        if (config.isAutoUpdate()) {
            scheduledExecutorService.scheduleWithFixedDelay(() -> {
                // a failed run (e.g. the database briefly unreachable) must not end the later ones
                try {
                    readTenants();
                } catch (RuntimeException e) {
                    LOG.catching(e);
                }
            }, config.getAutoUpdateInterval(), config.getAutoUpdateInterval(), TimeUnit.SECONDS);
        }
    }

    /**
     * Shuts down the executor even when it came from the config.
     */
    public void stop() {
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
        }
    }

    /**
     * Closes each shared pool, logging a failure and going on with the rest.
     */
    public void shutdown() {
        if (connections != null) {
            for (SCCHostConnection conn : connections.values()) {
                try {
                    if(conn.getDataSource() != null) {
                        conn.getDataSource().close();
                    }
                } catch (Exception e) {
                    LOG.catching(e);
                }
            }
        }
    }
}
