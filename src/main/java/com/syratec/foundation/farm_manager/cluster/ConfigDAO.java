package com.syratec.foundation.farm_manager.cluster;

import com.syratec.common.NamedRateLimiters;
import com.syratec.common.RateLimiterConfig;
import com.syratec.foundation.db.F9DBAccess;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Limiter names are shared across methods. All four map-returning lookups draw on "getProperties",
 * and both single-value lookups draw on "getProperty", so they share one budget each.
 */
public class ConfigDAO {

    private final F9DBAccess dbAccess;

    private final NamedRateLimiters rateLimiters;


    public ConfigDAO(F9DBAccess dbAccess, RateLimiterConfig rateLimiterConfig){
        this.dbAccess = dbAccess;
        this.rateLimiters = new NamedRateLimiters(rateLimiterConfig);
    }

    /**
     * Retrieve properties {name, value} for cluster.
     * @param clusterId ID of cluster
     * @param datacenterId ID of datacenter
     * @param groupName The group name of property
     * @return Map of properties
     */
    public Map<String, String> getProperties(long clusterId, long datacenterId, String groupName) {
        // Checked before any DB work. Over the limit, TooHighCallRateException is thrown and the
        // database is not touched.
        rateLimiters.tryAcquire("getProperties");
        Map<String, Object> params = new HashMap<>();
        params.put("clusterId", clusterId);
        params.put("dcId", datacenterId);
        params.put("grpName", groupName);

        // An empty map is returned when no rows match.
        return dbAccess.execute(null, sqlDataEntity -> {
            Map<String, String> propertiesMap = new HashMap<>();
            sqlDataEntity.select(ConfigDAOConstants.LOAD_CLUSTER_PROPERTY_GROUP_QUERY, params, (data) -> {
                // If two rows share a name, the later row's value replaces the earlier one.
                propertiesMap.put(data.getString("name"),
                        data.getString("value"));
            });
            return propertiesMap;
        });
    }

    /**
     * Load all properties for given cluster id and datacenter id.
     *
     * @param clusterId ID of cluster
     * @param datacenterId ID of datacenter
     * @return map of property groups
     */
    public Map<String, Map<String, String>> getProperties(long clusterId, long datacenterId) {
        rateLimiters.tryAcquire("getProperties");
        Map<String, Object> params = new HashMap<>();
        params.put("clusterId", clusterId);
        params.put("dcId", datacenterId);
        return dbAccess.execute(null, sqlDataEntity -> {
            Map<String, Map<String, String>> propertiesMap = new HashMap<>();
            sqlDataEntity.select(ConfigDAOConstants.LOAD_CLUSTER_PROPERTIES_QUERY, params, (data) -> {
                // Groups are created on the first row with that grpName, so a group with no rows
                // never appears. Within a group, a repeated name keeps the last value.
                Map<String, String> group = propertiesMap.computeIfAbsent(data.getString("grpName"),
                        (k) -> new HashMap<>());

                group.put(data.getString("name"),
                        data.getString("value"));
            });
            return propertiesMap;
        });
    }

    /**
     * Retrieve property {name, value} for cluster.
     * @param clusterId ID of cluster
     * @param datacenterId ID of datacenter
     * @param groupName The group name of property
     * @param name The name of property
     * @return Property value
     */
    public Optional<String> getProperty(long clusterId, long datacenterId,String groupName, String name){
        rateLimiters.tryAcquire("getProperty");
        Map<String, Object> params = new HashMap<>();
        params.put("clusterId", clusterId);
        params.put("dcId", datacenterId);
        params.put("grpName", groupName);
        params.put("name", name);

        // A null from execute is turned into an empty Optional, never returned as null.
        return Optional.ofNullable(dbAccess.execute(null, sqlDataEntity ->
                sqlDataEntity.singletonSelect(ConfigDAOConstants.LOAD_SINGLE_PROPERTY_QUERY, params, (data) ->
                        data.getString("value"))));
    }

    /**
     * Retrieve global properties {name, value} for cluster.
     * @param clusterId ID of cluster
     * @param datacenterId ID of datacenter
     * @param groupName The group name of property
     * @return Map of properties
     */
    public Map<String, String> getGlobalProperties(long clusterId, long datacenterId, String groupName) {
        // Counts against the same "getProperties" limiter as the non-global lookups.
        rateLimiters.tryAcquire("getProperties");
        Map<String, Object> params = new HashMap<>();
        params.put("clusterId", clusterId);
        params.put("dcId", datacenterId);
        params.put("grpName", groupName);

        return dbAccess.execute(null, sqlDataEntity -> {
            Map<String, String> propertiesMap = new HashMap<>();
            sqlDataEntity.select(ConfigDAOConstants.LOAD_CLUSTER_GLOBAL_PROPERTY_GROUP_QUERY, params, (data) ->
                    propertiesMap.put(data.getString("name"),
                    data.getString("value")));
            return propertiesMap;
        });
    }

    /**
     * Load all global properties for given cluster id and datacenter id.
     *
     * @param clusterId ID of cluster
     * @param datacenterId ID of datacenter
     * @return map of property groups
     */
    public Map<String, Map<String, String>> getGlobalProperties(long clusterId, long datacenterId) {
        // Shares the "getProperties" budget with the other map-returning lookups.
        rateLimiters.tryAcquire("getProperties");
        Map<String, Object> params = new HashMap<>();
        params.put("clusterId", clusterId);
        params.put("dcId", datacenterId);
        return dbAccess.execute(null, sqlDataEntity -> {
            Map<String, Map<String, String>> propertiesMap = new HashMap<>();
            sqlDataEntity.select(ConfigDAOConstants.LOAD_CLUSTER_GLOBAL_PROPERTIES_QUERY, params, (data) -> {
                Map<String, String> group = propertiesMap.computeIfAbsent(data.getString("grpName"),
                        (k) -> new HashMap<>());

                group.put(data.getString("name"),
                        data.getString("value"));
            });
            return propertiesMap;
        });
    }

    /**
     * Retrieve global property {name, value} for cluster.
     * @param clusterId ID of cluster
     * @param datacenterId ID of datacenter
     * @param groupName The group name of property
     * @param name The name of property
     * @return Property value
     */
    public Optional<String> getGlobalProperty(long clusterId, long datacenterId,String groupName, String name){
        // Shares the "getProperty" budget with getProperty.
        rateLimiters.tryAcquire("getProperty");
        Map<String, Object> params = new HashMap<>();
        params.put("clusterId", clusterId);
        params.put("dcId", datacenterId);
        params.put("grpName", groupName);
        params.put("name", name);

        return Optional.ofNullable(dbAccess.execute(null, sqlDataEntity ->
                sqlDataEntity.singletonSelect(ConfigDAOConstants.LOAD_SINGLE_GLOBAL_PROPERTY_QUERY, params, (data) ->
                    data.getString("value"))));
    }

}
