/*
 * Records whether an entity is active. The flag is fixed at construction, while the entity name is
 * set later and is read only by toString.
 */
package com.syratec.foundation.db.data;

public class EntityStatus {

	private final boolean active;

	private String entityName;

	public EntityStatus(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	@Override
	public String toString() {
		return "EntityStatus{entityName=" + entityName + ", active=" + active + "}";
	}
}
