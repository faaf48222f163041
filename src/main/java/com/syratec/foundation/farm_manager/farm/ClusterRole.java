/*
 * An immutable role of a cluster, identified by its id, with a display name and a short name.
 */
package com.syratec.foundation.farm_manager.farm;

/**
 * The role a cluster plays in a farm (a row of cluster_role).
 */
public class ClusterRole {

    /**
     * A predefined role with id 4. FarmDAO's lookup by role binds only this id, so the id must
     * match the stored row.
     */
    public static final ClusterRole HAZELCAST = new ClusterRole(4L, "Hazelcast", "HZ");

    private final long id;
    private final String name;
    private final String shortName;

    /**
     * Package-private, so other roles are built inside this package, as FarmDAO does from query
     * rows.
     */
    ClusterRole(long id, String name, String shortName) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    @Override
    public String toString() {
        return "ClusterRole{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", shortName='" + shortName + '\'' +
                '}';
    }
}
