package com.syratec.foundation.db;

import java.io.IOException;
import java.util.Properties;

/**
 * A model of the config for {@link DataSourceFactory}
 */
public class DataSourceFactoryConfig {

    private Properties defaultProperties;

    public DataSourceFactoryConfig() {
        this.defaultProperties = new Properties();
        try {
            defaultProperties.load(getClass().getClassLoader().getResourceAsStream("f9dbaccess/datasourceFactory.properties"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Properties getDefaultProperties() {
        return defaultProperties;
    }

    public void setDefaultProperties(Properties defaultProperties) {
        this.defaultProperties = defaultProperties;
    }

    @Override
    public String toString() {
        return "DataSourceFactoryConfig{" +
                "defaultProperties=" + defaultProperties +
                '}';
    }
}
