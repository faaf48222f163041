/*
 * Adapts a Hazelcast ILock to ILockWrapper by passing tryLock straight through and guarding
 * unlock. The lock's name is read once at construction and is the only field used for equality,
 * hashing and toString.
 */
package com.syratec.foundation.lock.wrapper.impl;

import com.syratec.foundation.lock.wrapper.ILockWrapper;
import com.hazelcast.core.ILock;

import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ToString(of = "key")
@EqualsAndHashCode(of = "key")
public class HazelcastILockWrapper implements ILockWrapper {

  private static final Logger LOG = LogManager.getLogger(HazelcastILockWrapper.class);

  private final ILock lock;
  private final String key;

  public HazelcastILockWrapper(@NonNull ILock lock) {
    this.lock = lock;
    this.key = lock.getName();
  }

  @Override
  public boolean tryLock(long waitTimeout, TimeUnit waitTimeUnit, long leaseTime,
      TimeUnit leaseTimeUnit) throws InterruptedException {
    return this.lock.tryLock(waitTimeout, waitTimeUnit, leaseTime, leaseTimeUnit);
  }

  @Override
  public void unlock() {
    // When the lease has expired or another thread holds the lock, unlocking is skipped and only a
    // warning is logged.
    if (lock.isLockedByCurrentThread()) {
      lock.unlock();
    } else {
      LOG.warn("Lease Expired lock: " + this);
    }
  }
}
