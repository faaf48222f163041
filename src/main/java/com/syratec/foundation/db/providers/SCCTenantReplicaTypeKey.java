/*
 * An immutable map key that pairs a tenant id with a replica type, so one tenant can have a
 * separate cached data source for each replica type.
 */
package com.syratec.foundation.db.providers;

import com.syratec.foundation.db.data.ReplicaType;

import java.util.Objects;

/**
 * The cache key of a tenant's data source of one replica type.
 */
final class SCCTenantReplicaTypeKey {
    private final long tenantId;
    private final ReplicaType replicaType;

    public SCCTenantReplicaTypeKey(long tenantId, ReplicaType replicaType) {
        this.tenantId = tenantId;
        this.replicaType = replicaType;
    }

    public long getTenantId() {
        return tenantId;
    }

    public ReplicaType getReplicaType() {
        return replicaType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SCCTenantReplicaTypeKey)) {
            return false;
        }
        SCCTenantReplicaTypeKey that = (SCCTenantReplicaTypeKey) o;
        // Both fields must match. equals and hashCode use the same two fields, as hash-based maps
        // require.
        return tenantId == that.tenantId && replicaType == that.replicaType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, replicaType);
    }
}
