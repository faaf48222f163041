/*
 * Builds the two kinds of lock factory from settings read through the farm manager. The
 * distributed path connects a Hazelcast client using the client config. The local path starts or
 * reuses an embedded member configured for the given cluster role. Each call reads the configs
 * again and creates its own Hazelcast instance. Before returning, it passes the factory's shutdown
 * method to the caller's hook so that instance can be closed later.
 */
package com.syratec.foundation.lock;

import com.syratec.foundation.config.ConfigReader;
import com.syratec.foundation.farm_manager.F9CoreFarmManager;
import com.syratec.foundation.farm_manager.farm.ClusterRole;
import com.syratec.foundation.hazelcast.HazelcastInstanceWrapper;
import com.syratec.foundation.lock.distributed.IDistributedLockFactory;
import com.syratec.foundation.lock.distributed.impl.DistributedLockFactory;
import com.syratec.foundation.lock.local.ILocalLockFactory;
import com.syratec.foundation.lock.local.impl.LocalLockFactory;

import java.util.function.Consumer;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@RequiredArgsConstructor
public class FactoryProvider {

    private static final Logger LOG = LogManager.getLogger(FactoryProvider.class);

    @NonNull
    private final F9CoreFarmManager farmManager;

    public IDistributedLockFactory createDistributedLockFactory(@NonNull Consumer<Runnable> shutdownHook) {

        LOG.trace("createDistributedLockFactory");

        ConfigReader.DistributedLockConfigs configs = new ConfigReader(farmManager).readDistributedConfigs();
        HazelcastInstanceWrapper hazelcast = new HazelcastInstanceWrapper(configs.getClientConfig());
        DistributedLockFactory distributedLockFactory = new DistributedLockFactory(hazelcast, configs.getDistributedLockFactoryConfig());

        // The hook only receives the shutdown action and nothing here runs it, so the caller
        // decides when the Hazelcast client is closed.
        shutdownHook.accept(distributedLockFactory::shutdown);
        return distributedLockFactory;
    }

    public ILocalLockFactory createLocalLockFactory(@NonNull ClusterRole clusterRole, @NonNull Consumer<Runnable> shutdownHook) {

        ConfigReader.LocalLockConfigs localLockConfigs = new ConfigReader(farmManager).readLocalConfigs(clusterRole);
        HazelcastInstanceWrapper hazelcast = new HazelcastInstanceWrapper(localLockConfigs.getConfig());
        LocalLockFactory localLockFactory =  new LocalLockFactory(hazelcast, localLockConfigs.getLocalLockFactoryConfig());

        shutdownHook.accept(localLockFactory::shutdown);
        return localLockFactory;
    }
}
