/*
 * Loads default pool properties from a classpath resource when constructed; setDefaultProperties
 * replaces the whole set.
 */
package com.syratec.foundation.db;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A model of the config for {@link DataSourceFactory}
 */
public class DataSourceFactoryConfig {

    private Properties defaultProperties;

    public DataSourceFactoryConfig() {
        this.defaultProperties = new Properties();
        // A missing resource gives a null stream, and Properties.load rejects it with
        // NullPointerException. An IOException is only printed, which leaves whatever was loaded
        // before the error.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("f9dbaccess/datasourceFactory.properties")) {
            defaultProperties.load(in);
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
