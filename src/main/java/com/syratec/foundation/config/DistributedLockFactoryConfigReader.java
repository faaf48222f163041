/*
 * Reads the wait timeout, lease timeout and persistent-lock flag for the distributed lock factory
 * from one property group of the Hazelcast cluster and data center. It fails with an
 * F9RuntimeException when a timeout cannot be parsed.
 */
package com.syratec.foundation.config;

import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.farm_manager.F9CoreFarmManager;
import com.syratec.foundation.lock.distributed.impl.DistributedLockFactoryConfig;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@RequiredArgsConstructor
public class DistributedLockFactoryConfigReader {

    private static final Logger LOG = LogManager.getLogger(DistributedLockFactoryConfigReader.class);

    final static String DITRIBUTED_LOCK_FACTORY_GROUP = "freedom.distributed.lock.factory";
    final static String DITRIBUTED_LOCK_FACTORY_WAIT_TIMEOUT_PROPERTY = "wait_timeout";
    final static String DITRIBUTED_LOCK_FACTORY_LEASE_TIMEOUT_PROPERTY = "lease_timeout";
    final static String DITRIBUTED_LOCK_FACTORY_USE_PERSISTENT_PROPERTY = "always_use_persistent_lock";

    @NonNull
    private final F9CoreFarmManager farmManager;

    private final long hazelcastClusterId;

    private final long datacenterId;

    public DistributedLockFactoryConfig readConfig() {
        var properties = this.farmManager.getConfigDAO().getProperties(this.hazelcastClusterId, this.datacenterId, DITRIBUTED_LOCK_FACTORY_GROUP);
        try {
            // Both timeouts are required: a missing key gives Long.valueOf(null), which throws
            // NumberFormatException and is rethrown below. The flag is optional, since
            // Boolean.valueOf returns true only for "true" in any letter case, so a missing value
            // or "yes" yields false.
            DistributedLockFactoryConfig config = new DistributedLockFactoryConfig(
                    Long.valueOf(properties.get(DITRIBUTED_LOCK_FACTORY_WAIT_TIMEOUT_PROPERTY)),
                    Long.valueOf(properties.get(DITRIBUTED_LOCK_FACTORY_LEASE_TIMEOUT_PROPERTY)),
                    Boolean.valueOf(properties.get(DITRIBUTED_LOCK_FACTORY_USE_PERSISTENT_PROPERTY)));

            LOG.info("readDistributedFactoryConfig: {}", config);

            return config;

        }
        catch (NumberFormatException e) {
            LOG.catching(e);
            throw new F9RuntimeException("Unable to read DistributedLockFactoryConfig", e);
        }
    }
}
