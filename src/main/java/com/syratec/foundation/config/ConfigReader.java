/*
 * Builds the Hazelcast and lock-factory settings for this JVM from the farm manager's records.
 * Each public read follows the same chain. It finds this JVM's cluster member, then the farm that
 * member's cluster belongs to, then its data center, then the cluster with the wanted role in that
 * farm. It hands the cluster and data center ids to two dedicated readers and pairs their results.
 * The distributed path requires exactly one farm and uses the HAZELCAST role; the local path
 * accepts several farms and takes the role from the caller. A missing link anywhere in the chain
 * ends in an F9RuntimeException.
 */
package com.syratec.foundation.config;

import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.farm_manager.F9CoreFarmManager;
import com.syratec.foundation.farm_manager.farm.Cluster;
import com.syratec.foundation.farm_manager.farm.ClusterMember;
import com.syratec.foundation.farm_manager.farm.ClusterRole;
import com.syratec.foundation.farm_manager.farm.Farm;
import com.syratec.foundation.lock.distributed.impl.DistributedLockFactoryConfig;
import com.syratec.foundation.lock.local.impl.LocalLockFactoryConfig;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.config.Config;

import java.util.Set;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@RequiredArgsConstructor
public class ConfigReader {
    
    private static final Logger LOG = LogManager.getLogger(ConfigReader.class);

    @NonNull
    private final F9CoreFarmManager farmManager;

    public DistributedLockConfigs readDistributedConfigs() {
        var thisMember = this.getThisJVMClusterMember();
        // Passing true makes a JVM linked to zero farms or to several farms fail here, before any
        // cluster lookup.
        var farmId = this.getFarmId(thisMember, true);
        long datacenterId = thisMember.getDataCenterId().orElseThrow(() -> new F9RuntimeException("This JVM is not linked to any DC"));
        // The client connects to the HAZELCAST cluster of this farm, not to the cluster this JVM
        // itself belongs to.
        long hazelcastClusterId = this.getCluster(farmId, ClusterRole.HAZELCAST).getId();
        LOG.info("this hazelcastClusterId: {}, datacenterId: {}", hazelcastClusterId, datacenterId);

        return new DistributedLockConfigs(
                new DistributedClientConfigReader(this.farmManager, hazelcastClusterId, datacenterId).readConfig(),
                new DistributedLockFactoryConfigReader(this.farmManager, hazelcastClusterId, datacenterId).readConfig());
    }

    public LocalLockConfigs readLocalConfigs(ClusterRole clusterRole) {
        var thisMember = this.getThisJVMClusterMember();
        // Passing false lets a JVM that belongs to several farms continue with whichever farm the
        // set yields first.
        var farmId = this.getFarmId(thisMember, false);
        long datacenterId = thisMember.getDataCenterId().orElseThrow(() -> new F9RuntimeException("This JVM is not linked to any DC"));
        long localClusterId = this.getCluster(farmId, clusterRole).getId();
        LOG.info("this clusterRole: {}, localClusterId: {}, datacenterId: {}", clusterRole, localClusterId, datacenterId);

        return new LocalLockConfigs(
                new LocalConfigReader(this.farmManager, clusterRole, localClusterId, datacenterId).readConfig(),
                new LocalLockFactoryConfigReader(this.farmManager, localClusterId, datacenterId).readConfig());
    }

    /**
     * Pairs the Hazelcast client config with the distributed lock factory settings; the Lombok
     * constructor rejects a null for either with a NullPointerException.
     */
    @RequiredArgsConstructor
    @Getter
    public static class DistributedLockConfigs {

        @NonNull
        private final ClientConfig clientConfig;

        @NonNull
        private final DistributedLockFactoryConfig distributedLockFactoryConfig;
    }

    /**
     * Pairs the embedded member config with the per-type local lock settings; both are required to
     * be non-null.
     */
    @RequiredArgsConstructor
    @Getter
    public static class LocalLockConfigs {

        @NonNull
        private final Config config;

        @NonNull
        private final LocalLockFactoryConfig localLockFactoryConfig;
    }

    private Cluster getCluster(long farmId, ClusterRole clusterRole) {
        return this.farmManager.findClusterByRole(farmId, clusterRole)
                .orElseThrow(() -> new F9RuntimeException(
                        "Configuration problem: cluster in farm " + farmId + " with role " + clusterRole + " is not present"));
    }

    private ClusterMember getThisJVMClusterMember() {
        return this.farmManager.getThisJVMClusterMember()
                .orElseThrow(() -> new F9RuntimeException("Configuration problem: could not find information about this jvm"));
    }

    /**
     * With isOneFarmExpected true, only a result of exactly one farm is accepted; with false, the
     * size is not checked and the first element of the set is taken.
     */
    private long getFarmId(ClusterMember thisJVM, boolean isOneFarmExpected) {
        Set<Farm> farms = this.farmManager.getFarmDAO().findFarmsByClusterId(
                thisJVM.getClusterId()
                        .orElseThrow(() -> new F9RuntimeException(
                                "Configuration problem: this jvm isn't in any cluster. Could not find farm id of this jvm")));
        if (isOneFarmExpected && (farms.size() != 1)) {
            throw new F9RuntimeException("Configuration problem: This jvm should be linked only with one farm, but is linked to " + farms.size());
        }
        return farms.iterator().next().getId();
    }
}
