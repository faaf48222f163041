package com.syratec.foundation.lock.wrapper;

import java.util.concurrent.TimeUnit;

/**
 * Lock taken with a bounded wait and a lease; it may already be gone by the time unlock runs.
 */
public interface ILockWrapper {

  /**
   * @param waitTimeout how long to wait before giving up
   * @param waitTimeUnit as in seconds or minutes
   * @param leaseTime Lease time
   * @param leaseTimeUnit Lease time Unit
   * @return true if the lock was acquired
   * @throws InterruptedException throws interrupted exception
   */
  boolean tryLock(long waitTimeout, TimeUnit waitTimeUnit, long leaseTime, TimeUnit leaseTimeUnit)
      throws InterruptedException;

  /**
   * Releases the lock.
   */
  void unlock();

}
