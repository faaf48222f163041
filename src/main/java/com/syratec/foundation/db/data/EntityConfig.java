/*
 * Per-entity database configuration bean that gathers the name, the entity and replica types,
 * throttle, retry and profiler settings, the status, the schema and the live DataSource. isValid
 * reports whether every part needed for use is present. Both constructors start with a fresh
 * enabled EntityStatus, and the one taking a DataSourceConfig also copies that config's name,
 * replica type and type. setEntityName copies the name into whichever status object is current at
 * that moment. A status installed later therefore lacks the name until setEntityName is called
 * again.
 */
package com.syratec.foundation.db.data;

import com.syratec.foundation.db.DataSource;
import com.syratec.foundation.db.DataSourceConfig;

public class EntityConfig {
	
	private String entityName;
	
	private EntityType entityType;
	
	private ReplicaType replicaType;
	
	 
	private ThrottleConfig throttleConfig;
	
	private RetryConfig retryConfig;
	
	private ProfilerConfig profilerConfig;
	
	private EntityStatus entityStatus;
	
	private DataSourceConfig dataSourceConfig;
	
	/**
	 * Volatile, so a DataSource assigned by one thread is visible to other threads that read the
	 * config without locking.
	 */
	private volatile DataSource dataSource;
	 
	private String schema;
	
	public EntityConfig() {
		
		this.setEntityStatus(new EntityStatus(true));
		
	}
	
	public EntityConfig(DataSourceConfig dataSourceConfig) {
		
		// Must run first, because it creates the status object that setEntityName below copies the
		// name into.
		this();
		
		this.setEntityName( dataSourceConfig.getName() );
		
		this.setReplicaType( dataSourceConfig.getReplicaType() );
		
		this.setEntityType( dataSourceConfig.getType() );
		
		this.setDataSourceConfig( dataSourceConfig );
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String name) {
		this.entityName = name;
		
		// The status is null only after setEntityStatus(null) or setStatus(null), since both
		// constructors install one.
		if (this.getEntityStatus()!=null) {
			this.getEntityStatus().setEntityName(name);
		}

	}

	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	public ReplicaType getReplicaType() {
		return replicaType;
	}

	public void setReplicaType(ReplicaType replicaType) {
		this.replicaType = replicaType;
	}

	public ThrottleConfig getThrottleConfig() {
		return throttleConfig;
	}

	public void setThrottleConfig(ThrottleConfig throttleConfig) {
		this.throttleConfig = throttleConfig;
	}

	public RetryConfig getRetryConfig() {
		return retryConfig;
	}

	public void setRetryConfig(RetryConfig retryConfig) {
		this.retryConfig = retryConfig;
	}

	public ProfilerConfig getProfilerConfig() {
		return profilerConfig;
	}

	public void setProfilerConfig(ProfilerConfig profilerConfig) {
		this.profilerConfig = profilerConfig;
	}

	/**
	 * Alias of getEntityStatus; setStatus likewise writes the same field.
	 */
	public EntityStatus getStatus() {
		return getEntityStatus();
	}

	public void setStatus(EntityStatus status) {
		this.setEntityStatus(status);
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public EntityStatus getEntityStatus() {
		return entityStatus;
	}

	public void setEntityStatus(EntityStatus entityStatus) {
		this.entityStatus = entityStatus;
	} 
	public DataSourceConfig getDataSourceConfig() {
		return dataSourceConfig;
	}

	public void setDataSourceConfig(DataSourceConfig dataSourceConfig) {
		this.dataSourceConfig = dataSourceConfig;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}
	
	/**
	 * Needs a non-empty name and every component except schema and dataSourceConfig. The
	 * constructors never set throttle, retry, profiler or dataSource, so a new config stays
	 * invalid until those are assigned.
	 */
	public boolean isValid() { 
		return (entityName!=null && !entityName.isEmpty() && entityType!=null && replicaType!=null && throttleConfig!=null
				&& retryConfig!=null && profilerConfig!=null && entityStatus!=null && dataSource!=null);
	}
}
