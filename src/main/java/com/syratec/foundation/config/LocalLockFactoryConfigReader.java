/*
 * Turns one property group of the local cluster and data center into a timeout pair for every
 * local lock type. Each type starts from its own built-in wait and lease timeouts, which stored
 * properties may override one by one. The resulting map goes into a LocalLockFactoryConfig.
 */
package com.syratec.foundation.config;

import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.farm_manager.F9CoreFarmManager;
import com.syratec.foundation.lock.LockConfig;
import com.syratec.foundation.lock.local.LocalLockType;
import com.syratec.foundation.lock.local.impl.LocalLockFactoryConfig;

import java.util.EnumMap;
import java.util.Map;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@RequiredArgsConstructor
public class LocalLockFactoryConfigReader {

    private static final Logger LOG = LogManager.getLogger(LocalLockFactoryConfigReader.class);

    final static String LOCAL_LOCK_FACTORY_GROUP = "freedom.local.lock.factory";
    final static String WAIT_TIMEOUT_PROPERTY = "wait_timeout";
    final static String LEASE_TIMEOUT_PROPERTY = "lease_timeout";
    final static String PROPERTY_NAME_DELEMITER = ".";

    @NonNull
    private final F9CoreFarmManager farmManager;

    private final long localClusterId;

    private final long datacenterId;

    public LocalLockFactoryConfig readConfig() {
        var properties = this.farmManager.getConfigDAO().getProperties(this.localClusterId, this.datacenterId, LOCAL_LOCK_FACTORY_GROUP);
        return new LocalLockFactoryConfig(createLockTypeConfig(properties));
    }

    // Per lock type, "<TYPE>.wait_timeout" / "<TYPE>.lease_timeout" override the type's defaults
    private Map<LocalLockType, LockConfig> createLockTypeConfig(Map<String, String> properties) {
        // EnumMap keeps the types in declaration order and ends up with an entry for every
        // constant, whether or not any property named it.
        Map<LocalLockType, LockConfig> lockTypeConfig = new EnumMap<>(LocalLockType.class);

        try {
            for (LocalLockType localLockType : LocalLockType.values()) {
                // For a constant named FOO the key is FOO.wait_timeout. remove takes matched keys
                // out of the map the DAO returned, so this call changes that map.
                String waitTimeoutValue = properties.remove(localLockType.name() + PROPERTY_NAME_DELEMITER + WAIT_TIMEOUT_PROPERTY);
                long waitTimeout = waitTimeoutValue == null ? localLockType.getWaitTimeout() : Long.valueOf(waitTimeoutValue);

                String leaseTimeoutValue = properties.remove(localLockType.name() + PROPERTY_NAME_DELEMITER + LEASE_TIMEOUT_PROPERTY);
                long leaseTimeout = leaseTimeoutValue == null ? localLockType.getLeaseTimeout() : Long.valueOf(leaseTimeoutValue);

                lockTypeConfig.put(localLockType, new LockConfig(waitTimeout, leaseTimeout));
            }

            return lockTypeConfig;
        }
        catch (NumberFormatException e) {
            LOG.catching(e);
            // A single unparsable value aborts the whole read, and no partial map is returned.
            throw new F9RuntimeException("Unable to read LocalLockFactoryConfig", e);
        }
    }
}
