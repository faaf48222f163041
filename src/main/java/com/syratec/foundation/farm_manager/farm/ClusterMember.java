package com.syratec.foundation.farm_manager.farm;

import java.util.OptionalLong;

/**
 * A member (host) of a cluster in a data center.
 */
public class ClusterMember {

    private final long id;
    private final String host;
    private final Integer port;
    /**
     * Empty when the row's cluster_fk or data_center_fk column is SQL NULL.
     */
    private final OptionalLong clusterId;
    private final OptionalLong dataCenterId;

    /**
     * Port is boxed so that a missing port is null rather than a misleading zero.
     */
    ClusterMember(long id, String host, Integer port, OptionalLong clusterId, OptionalLong dataCenterId) {
        this.id = id;
        this.host = host;
        this.port = port;
        this.clusterId = clusterId;
        this.dataCenterId = dataCenterId;
    }

    public long getId() {
        return id;
    }

    public String getHost() {
        return host;
    }

    /**
     * @return the member's port, null when none is set
     */
    public Integer getPort() {
        return port;
    }

    public OptionalLong getClusterId() {
        return clusterId;
    }

    public OptionalLong getDataCenterId() {
        return dataCenterId;
    }
}
