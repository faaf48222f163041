/*
 * Pairs an SCC host connection with a schema and lazily builds the EntityConfig that a connection
 * lookup uses. The config takes its data source from the host and its schema from this object.
 */
package com.syratec.foundation.db.providers;

import com.syratec.foundation.db.data.EntityConfig;

class SCCDataSource {
    private final SCCHostConnection hostConnection;
    private final String schema;
    /**
     * Volatile so a config built by one thread is seen by others; it is built on the first
     * getEntityConfig call and reused after that.
     */
    private volatile EntityConfig entityConfig;

    public SCCDataSource(SCCHostConnection hostConnection, String schema) {
        this.hostConnection = hostConnection;
        this.schema = schema;
    }

    public SCCHostConnection getHostConnection() {
        return hostConnection;
    }

    private EntityConfig createEntityConfig() {
        EntityConfig entityConfig = new EntityConfig();
        entityConfig.setDataSource(hostConnection.getDataSource());
        entityConfig.setSchema(schema);
        return entityConfig;
    }

    public EntityConfig getEntityConfig() {
        if (entityConfig == null) {
            entityConfig = createEntityConfig();
        }
        return entityConfig;
    }


}
