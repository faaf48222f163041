package com.syratec.foundation.farm_manager.farm;

/**
 * A cluster of a farm, with its role.
 */
public class Cluster {

    private final long id;
    private final ClusterRole role;

    /**
     * Package-private, so instances come from FarmDAO rows rather than from outside the package.
     */
    Cluster(long id, ClusterRole role) {
        this.id = id;
        this.role = role;
    }

    public long getId() {
        return id;
    }

    public ClusterRole getRole() {
        return role;
    }
}
