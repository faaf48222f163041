/*
 * Caches one cluster's configuration for one data center and reloads it through ConfigDAO once the
 * cached copy is older than a set timeout. The maps from getProperties and getGlobalProperties are
 * held by separate suppliers, so they load and expire independently.
 */
package com.syratec.foundation.farm_manager.cluster;

import com.google.common.base.Suppliers;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class ConfigurationHelper {

    // Helper class that handles the caching of property values with validity dependent on cluster
    public static class CachedClusterConfig {

        private final ConfigDAO configDAO;
        private final long clusterId;
        private final long datacenterId;
        private final Supplier<Map<String, Map<String, String>>> clusterConfigSupplier;
        private final Supplier<Map<String, Map<String, String>>> clusterGlobalConfigSupplier;

        public CachedClusterConfig(long clusterId, long datacenterId, ConfigDAO configDAO, long timeoutMs) {
            this.clusterId = clusterId;
            this.datacenterId = datacenterId;
            this.configDAO = configDAO;
            // Guava's memoizeWithExpiration calls the loader on the first get and again on the
            // first get after timeoutMs has passed, and returns the cached map in between;
            // timeoutMs must be positive, or Guava throws IllegalArgumentException here.
            this.clusterConfigSupplier = Suppliers.memoizeWithExpiration(() -> configDAO.getProperties(clusterId, datacenterId), timeoutMs, TimeUnit.MILLISECONDS);
            this.clusterGlobalConfigSupplier = Suppliers.memoizeWithExpiration(() -> configDAO.getGlobalProperties(clusterId, datacenterId), timeoutMs, TimeUnit.MILLISECONDS);
        }

        public Map<String, Map<String, String>> getConfig() {
            return clusterConfigSupplier.get();
        }
        public Map<String, Map<String, String>> getGlobalConfig() {
            return clusterGlobalConfigSupplier.get();
        }
        public long getClusterId() {
            return clusterId;
        }
        public long getDatacenterId() {
            return datacenterId;
        }
    }
}
