/*
 * Adapts locking of one key in a Hazelcast IMap to ILockWrapper, so many locks can share one map
 * with one lock per key. The key must be non-blank, which is checked at construction. tryLock
 * delegates with both timeouts, and unlock only reports its failures in the log.
 */
package com.syratec.foundation.lock.wrapper.impl;

import com.syratec.foundation.lock.wrapper.ILockWrapper;
import com.hazelcast.core.IMap;

import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ToString(of = "key")
@EqualsAndHashCode(of = "key")
public class HazelcastIMapLockWrapper implements ILockWrapper {

  private static final Logger LOG = LogManager.getLogger(HazelcastIMapLockWrapper.class);

  private final IMap<String,Object> lockMap;
  private final String key;

  public HazelcastIMapLockWrapper(@NonNull IMap<String,Object> lockMap, String key) {
    // Null, empty or whitespace-only keys such as "  " fail this check.
    if (StringUtils.isNotBlank(key)) {
      this.key = key;  
    } else {
      throw new IllegalArgumentException("Key must not be blank.");
    }
    this.lockMap = lockMap;
  }

  @Override
  public boolean tryLock(long waitTimeout, TimeUnit waitTimeUnit, long leaseTime,
      TimeUnit leaseTimeUnit) throws InterruptedException {
    return this.lockMap.tryLock(key, waitTimeout, waitTimeUnit, leaseTime, leaseTimeUnit);
  }

  @Override
  public void unlock() {
    // isLocked is also true when another owner holds the key, so unlock can still throw here.
    if (lockMap.isLocked(key)) {
      try {
        lockMap.unlock(key);
      } catch (IllegalMonitorStateException e) {
        LOG.warn("Catching for key: {}, exception: {}", key, e);
      } catch (Exception e) {
        // Other failures are logged at error level and also swallowed, so callers never see an
        // exception from unlock.
        LOG.error("Catching for key: {}, unexpected exception: {}", key, e);
      }
    } else {
      LOG.warn("Lease Expired lock: {}", key);
    }
  }
}
