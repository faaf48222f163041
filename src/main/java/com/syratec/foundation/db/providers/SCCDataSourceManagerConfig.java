/*
 * Carries the settings SCCDataSourceManager reads: data source configs, auto-update switch,
 * executor and timing, the data center whose servers supply tenant hosts, the clusters served by
 * the main pool, and how long a resolved tenant stays cached.
 */
package com.syratec.foundation.db.providers;

import com.syratec.foundation.db.Constants;
import com.syratec.foundation.db.DataSourceConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class SCCDataSourceManagerConfig {

    /**
     * Must contain an SCC_DB entry; the manager sorts this list in place by replica type.
     */
    private List<DataSourceConfig> dataSourceConfigs = new ArrayList<>();
    private boolean autoUpdate;
    /**
     * If null while auto-update is on, the manager creates its own one-thread scheduler.
     */
    private ScheduledExecutorService autoUpdateExecutor;
    /**
     * In seconds, used by start as both the first delay and the delay between refreshes.
     */
    private int autoUpdateInterval = 300;
    /**
     * Used when the main URL has no catalog in its path; null then makes the manager's constructor
     * throw.
     */
    private String defaultMainDbCatalog = Constants.DEFAULT_SCC_MAIN_DB_CATALOG_NAME;
    private long dataCenterId = Long.MIN_VALUE;
    /**
     * Tenants whose server cluster id is listed use the main pool with their own schema.
     */
    private Collection<Long> mainClusters = Collections.emptySet();
    /**
     * Seconds after loading before a cached tenant entry expires and is resolved again.
     */
    private int hostRefreshInterval = 60;

    public String getDefaultMainDbCatalog() {
        return defaultMainDbCatalog;
    }

    public void setDefaultMainDbCatalog(String defaultMainDbCatalog) {
        this.defaultMainDbCatalog = defaultMainDbCatalog;
    }

    public List<DataSourceConfig> getDataSourceConfigs() {
        return dataSourceConfigs;
    }

    public void setDataSourceConfigs(List<DataSourceConfig> dataSourceConfigs) {
        this.dataSourceConfigs = dataSourceConfigs;
    }

    public ScheduledExecutorService getAutoUpdateExecutor() {
        return autoUpdateExecutor;
    }

    public void setAutoUpdateExecutor(ScheduledExecutorService autoUpdateExecutor) {
        this.autoUpdateExecutor = autoUpdateExecutor;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public int getAutoUpdateInterval() {
        return autoUpdateInterval;
    }

    public void setAutoUpdateInterval(int autoUpdateInterval) {
        this.autoUpdateInterval = autoUpdateInterval;
    }

    public long getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(long dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public Collection<Long> getMainClusters() {
        return mainClusters;
    }

    public void setMainClusters(Collection<Long> mainClusters) {
        this.mainClusters = mainClusters;
    }

    public int getHostRefreshInterval() {
        return hostRefreshInterval;
    }

    public void setHostRefreshInterval(int hostRefreshInterval) {
        this.hostRefreshInterval = hostRefreshInterval;
    }
}
