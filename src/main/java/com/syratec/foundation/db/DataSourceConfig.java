/*
 * Holds the settings of one data source and pushes its Properties onto a DataSource pool through
 * JavaBean setters. Callers fill in the name, type, replica type and properties, then call
 * applyProperties on a pool that already has its defaults, so each property given here replaces
 * the pool's value for that name.
 */
package com.syratec.foundation.db;

import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReplicaType;

import java.util.Properties;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * A model of one data source: its name, entity and replica type, and the pool properties
 * (url, username, password, driverClassName, pool sizes...) that override the factory's defaults.
 */
public class DataSourceConfig {

    private String name;
    private EntityType type;
    /**
     * Defaults to PRIMARY, so a config that never sets a replica type still has one.
     */
    private ReplicaType replicaType = ReplicaType.PRIMARY;
    private Properties properties = new Properties();

    /**
     * Sets each property on the pool by its name.
     */
    public static void applyProperties(Properties properties, DataSource dataSource) {
        // Each property name must match a writable bean property of the pool. BeanWrapper converts
        // the string value to the setter's type, so "20" for an int setter becomes 20; an unknown
        // name or a failed conversion throws a Spring BeansException.
        BeanWrapper pool = PropertyAccessorFactory.forBeanPropertyAccess(dataSource);
        properties.stringPropertyNames().forEach(name -> pool.setPropertyValue(name, properties.getProperty(name)));
    }

    public void applyProperties(DataSource dataSource) {
        applyProperties(properties, dataSource);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EntityType getType() {
        return type;
    }

    public void setType(EntityType type) {
        this.type = type;
    }

    public ReplicaType getReplicaType() {
        return replicaType;
    }

    public void setReplicaType(ReplicaType replicaType) {
        this.replicaType = replicaType;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Replaces the whole map, so later setProperty calls write into the object passed here.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public void setProperty(String name, String value) {
        properties.setProperty(name, value);
    }

    @Override
    public String toString() {
        // Leaves the properties, and so any credentials they hold, out of the text.
        return "DataSourceConfig{name=" + name + ", type=" + type + ", replicaType=" + replicaType + "}";
    }
}
