/*
 * Mutable settings for VCCDataSourceManager. The main catalog defaults to a constant, the reload
 * interval and cache TTL to five minutes, and the lock wait to three seconds, all in milliseconds;
 * the other fields start as zero, false or null.
 */
package com.syratec.foundation.db.providers;

import com.syratec.foundation.db.Constants;
import com.syratec.foundation.db.DataSourceConfig;
import com.syratec.foundation.db.DataSourceFactoryConfig;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class VCCDataSourceManagerConfig {

    /**
     * Bound as the dataCenterId parameter of the customer data source query.
     */
    private long dataCenterId;

    /**
     * Appended to each customer JDBC URL as serverTimezone when non-empty.
     */
    private String serverTimezone;

    /**
     * Appended to each customer JDBC URL as characterEncoding when non-empty.
     */
    private String characterEncoding;

    //Database property allows MySQL JDBC manage multi Byte character
    private String useUnicode;

    private DataSourceFactoryConfig dataSourceFactoryConfig;

    /**
     * Registered when the manager is constructed; the list must be non-null, and each entry must
     * be PRIMARY or SECONDARY.
     */
    private List<DataSourceConfig> dataSourceConfigs;

    /**
     * Used in every customer JDBC URL and returned as the catalog for the main entity types.
     */
    private String mainDbCatalog = Constants.DEFAULT_MAIN_DB_CATALOG_NAME;

    /**
     * When false, start() loads once, and later reloads happen only through lookups whose TTL has
     * passed.
     */
    private boolean autoUpdateDataSources;

    /**
     * When null, a single-thread scheduled pool is created instead.
     */
    private ScheduledExecutorService autoUpdateExecutor;

    /**
     * Used as both the initial delay and the delay between scheduled reload runs.
     */
    private long autoUpdateInterval = TimeUnit.MINUTES.toMillis(5);

    /**
     * A scheduled run within this time of a lookup-triggered reload finds nothing due and skips
     * the reload.
     */
    private long datasourceCacheTTL = TimeUnit.MINUTES.toMillis(5);

    /**
     * The longest a caller waits for a reload lock before logging and continuing with cached data.
     */
    private long datasourceUpdateLockTimeout = TimeUnit.SECONDS.toMillis(3);

    public long getDatasourceUpdateLockTimeout() {
        return datasourceUpdateLockTimeout;
    }

    public void setDatasourceUpdateLockTimeout(long datasourceUpdateLockTimeout) {
        this.datasourceUpdateLockTimeout = datasourceUpdateLockTimeout;
    }

    public long getDatasourceCacheTTL() {
        return datasourceCacheTTL;
    }

    public void setDatasourceCacheTTL(long datasourceCacheTTL) {
        this.datasourceCacheTTL = datasourceCacheTTL;
    }

    public DataSourceFactoryConfig getDataSourceFactoryConfig() {
        return dataSourceFactoryConfig;
    }

    public void setDataSourceFactoryConfig(DataSourceFactoryConfig dataSourceFactoryConfig) {
        this.dataSourceFactoryConfig = dataSourceFactoryConfig;
    }

    public long getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(long dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public List<DataSourceConfig> getDataSourceConfigs() {
        return dataSourceConfigs;
    }

    public void setDataSourceConfigs(List<DataSourceConfig> dataSourceConfigs) {
        this.dataSourceConfigs = dataSourceConfigs;
    }

    public String getMainDbCatalog() {
        return mainDbCatalog;
    }

    public void setMainDbCatalog(String mainDbCatalog) {
        this.mainDbCatalog = mainDbCatalog;
    }

    public ScheduledExecutorService getAutoUpdateExecutor() {
        return autoUpdateExecutor;
    }

    public void setAutoUpdateExecutor(ScheduledExecutorService autoUpdateExecutor) {
        this.autoUpdateExecutor = autoUpdateExecutor;
    }

    public boolean isAutoUpdateDataSources() {
        return autoUpdateDataSources;
    }

    public void setAutoUpdateDataSources(boolean autoUpdateDataSources) {
        this.autoUpdateDataSources = autoUpdateDataSources;
    }

    public long getAutoUpdateInterval() {
        return autoUpdateInterval;
    }

    public void setAutoUpdateInterval(long autoUpdateInterval) {
        this.autoUpdateInterval = autoUpdateInterval;
    }

    public String getServerTimezone() {
        return serverTimezone;
    }

    public void setServerTimezone(String serverTimezone) {
        this.serverTimezone = serverTimezone;
    }

    public String getCharacterEncoding() {
        return characterEncoding;
    }

    public void setCharacterEncoding(String characterEncoding) {
        this.characterEncoding = characterEncoding;
    }

    public String getUseUnicode() {
        return useUnicode;
    }

    public void setUseUnicode(String useUnicode) {
        this.useUnicode = useUnicode;
    }
}
