package com.syratec.foundation.db;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates instances of {@link javax.sql.DataSource} using provided configuration details & overrides.
 */
public class DataSourceFactory {

    private static final Logger logger = LogManager.getLogger(DataSourceFactory.class);

    private DataSourceFactoryConfig config;

    public DataSourceFactory(DataSourceFactoryConfig config) {
        this.config = config;
    }

    /**
     * Creates {@link DataSource} with config from {@code DataSourceFactoryConfig}
     * and custom properties provided as parameter.
     *
     * @param customDataSourceConfig the custom properties overriding properties from {@code DataSourceFactoryConfig}
     * @return new instance of {@link DataSource}
     */
    public DataSource createDataSource(DataSourceConfig customDataSourceConfig) {
        DataSource dataSource = new DataSource();

        // Defaults go on first, so the custom config below can override any of them.
        DataSourceConfig.applyProperties(config.getDefaultProperties(), dataSource);

        // A null custom config yields a data source with defaults only.
        if (customDataSourceConfig != null) {
            customDataSourceConfig.applyProperties(dataSource);
        }

        // Some connection pools lazily initialize connections
        // If we want connection pool to be initialized, getting LogWriter forces to do so
        try {
            // With an initial size of 0 there is nothing to prefill, so this step is skipped.
            if (dataSource.getInitialSize() > 0) {
                dataSource.getLogWriter();
            }
        } catch (SQLException sqlex) {
            // A failure to prefill the pool is only logged, and the data source is still returned.
            logger.catching(sqlex);
        }

        return dataSource;
    }

}
