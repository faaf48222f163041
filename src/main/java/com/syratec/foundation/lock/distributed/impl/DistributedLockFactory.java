/*
 * Hands out cluster-wide locks backed by one shared Hazelcast instance. Plain IF9Lock objects are
 * built either on Hazelcast's ILock or on entries of a single shared IMap. The config's
 * persistent-lock flag chooses between the two, and each lock is wrapped in F9Lock with the
 * configured wait and lease timeouts. Long lock managers receive this factory plus a clock and an
 * optional operation timeout. Shutting down closes the Hazelcast instance the locks were obtained
 * from.
 */
package com.syratec.foundation.lock.distributed.impl;

import com.syratec.foundation.hazelcast.HazelcastInstanceWrapper;
import com.syratec.foundation.lock.IF9Lock;
import com.syratec.foundation.lock.distributed.IDistributedLockFactory;
import com.syratec.foundation.lock.distributed.IF9DistributedLock;
import com.syratec.foundation.lock.distributed.ILongLockManager;
import com.syratec.foundation.lock.impl.F9Lock;
import com.syratec.foundation.lock.wrapper.ILockWrapper;
import com.syratec.foundation.lock.wrapper.impl.HazelcastILockWrapper;
import com.syratec.foundation.lock.wrapper.impl.HazelcastIMapLockWrapper;
import com.hazelcast.core.IMap;

import java.time.Clock;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DistributedLockFactory implements IDistributedLockFactory {
    private static final Logger LOG = LogManager.getLogger(DistributedLockFactory.class);

    public static final String LOCKMAP_NAME = "defaultGroup.lockMap";

    private final IMap<String, Object> lockMap;
    private final HazelcastInstanceWrapper hazelcast;
    private final DistributedLockFactoryConfig config;

    public DistributedLockFactory(@NonNull HazelcastInstanceWrapper hazelcast, @NonNull DistributedLockFactoryConfig config) {
        this.config = config;
        this.hazelcast = hazelcast;
        // The map is fetched only when it can be used: with alwaysUsePersistentLock set, lockMap
        // stays null and getF9Lock never reaches the map branch.
        this.lockMap = config.isAlwaysUsePersistentLock() ? null : hazelcast.getLockMap(LOCKMAP_NAME);
    }

    @Override
    public IF9DistributedLock getF9DistributedLock(String key) {
        LOG.trace("getF9DistributedLock: {}", key);
        // A blank key yields null rather than an exception. This method always uses the ILock
        // path, whatever the persistent-lock flag says.
        return StringUtils.isBlank(key) ? null : new F9PersistentDistributedLock(this.hazelcast.getLock(key));
    }

    @Override
    public IF9Lock getF9Lock(String key) {
        LOG.trace("getF9Lock: {}", key);
        // The flag is read on each call, but the config field is final, so every lock from one
        // factory uses the same backing. On the ILock path, a blank key is rejected by the
        // wrapper's getLock.
        ILockWrapper lock = config.isAlwaysUsePersistentLock() ?
                new HazelcastILockWrapper(hazelcast.getLock(key)) : new HazelcastIMapLockWrapper(lockMap, key);

        return new F9Lock(lock, config.getWaitTimeout(), config.getLeaseTimeout());
    }

    @Override
    public ILongLockManager createLongLockManager() {
        return new LongLockManager(this, Clock.systemDefaultZone());
    }

    @Override
    public ILongLockManager createLongLockManager(Clock clock) {
        return new LongLockManager(this, clock);
    }

    @Override
    public ILongLockManager createLongLockManager(long operationTimeout, TimeUnit operationTimeUnit) {
        return new LongLockManager(this, Clock.systemDefaultZone(), operationTimeout, operationTimeUnit);
    }

    @Override
    public ILongLockManager createLongLockManager(Clock clock, long operationTimeout, TimeUnit operationTimeUnit) {
        return new LongLockManager(this, clock, operationTimeout, operationTimeUnit);
    }

    public void shutdown() {
        LOG.info("shutdown");

        try {
            hazelcast.shutdown();
            LOG.info("Hazelcast instance {} is shutdown", hazelcast.getName());
        } catch(Exception e) {
            LOG.catching(e);
        }
    }
}
