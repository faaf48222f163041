/*
 * Creates string-keyed locks that all share one Hazelcast map, which is fetched once when the
 * factory is built. Each getLock call looks up the wait and lease timeouts for the requested lock
 * type in the configuration. It then wraps a fresh map-entry wrapper for the key in an F9Lock, so
 * equal keys contend on the same map entry. shutdown stops the Hazelcast instance and logs any
 * failure instead of throwing it.
 */
package com.syratec.foundation.lock.local.impl;

import com.syratec.foundation.hazelcast.HazelcastInstanceWrapper;
import com.syratec.foundation.lock.IF9Lock;
import com.syratec.foundation.lock.LockConfig;
import com.syratec.foundation.lock.impl.F9Lock;
import com.syratec.foundation.lock.local.ILocalLockFactory;
import com.syratec.foundation.lock.local.LocalLockType;
import com.syratec.foundation.lock.wrapper.impl.HazelcastIMapLockWrapper;
import com.hazelcast.core.IMap;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalLockFactory implements ILocalLockFactory {

  private static final Logger LOG = LogManager.getLogger(LocalLockFactory.class);

  private static final String GROUP_LOCAL_LOCKMAP_NAME = "localGroup.lockLockMap";

  private final HazelcastInstanceWrapper hazelcast;
  private final IMap<String, Object> localLockMap;

  private final LocalLockFactoryConfig defaultConfig;

  public LocalLockFactory(@NonNull HazelcastInstanceWrapper hazelcast,
      @NonNull LocalLockFactoryConfig defaultConfig) {
    this.hazelcast = hazelcast;
    // Every lock this factory hands out uses this single map instance.
    this.localLockMap = hazelcast.getLockMap(GROUP_LOCAL_LOCKMAP_NAME);
    this.defaultConfig = defaultConfig;
  }

  @Override
  public IF9Lock getLock(String key, @NonNull LocalLockType type) {
    LOG.trace("getLock: {}", key);
    // Every requested type needs an entry in the configured map, or the next line throws
    // NullPointerException.
    LockConfig lockConfig = this.defaultConfig.getLockTypeConfig().get(type);
    // A blank or null key is rejected with IllegalArgumentException by the wrapper's constructor.
    return new F9Lock(new HazelcastIMapLockWrapper(localLockMap, key), lockConfig.getWaitTimeout(),
        lockConfig.getLeaseTimeout());
  }

  public void shutdown() {
    LOG.info("shutdown");
    // Exceptions are logged and swallowed, so shutdown itself never throws.
    try {
      hazelcast.shutdown();
      LOG.info("Hazelcast instance {} is shutdown", hazelcast.getName());
    } catch (Exception e) {
      LOG.catching(e);
    }

  }

}
