package com.syratec.foundation.db;

import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;

import java.sql.Connection;

/**
 * Provides read & write connections.
 */
public interface IDataSourceProvider {

    /**
     * Creates new connection based on provided parameters.
     *
     * @param entityType defines to which type of entity we are connecting to
     * @param readPreference defines what readPreference to use for the connection (Slave vs Master)
     * @param context the DB context of the connection
     * @return open connection object
     */
    Connection getConnection(EntityType entityType, ReadPreference readPreference, DBContext context);
}
