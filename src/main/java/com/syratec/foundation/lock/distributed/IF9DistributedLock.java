/*
 * Extends the basic lock with non-blocking and timed attempts, forced release, and queries about
 * who holds it.
 */
package com.syratec.foundation.lock.distributed;

import com.syratec.foundation.lock.IF9Lock;

import java.util.concurrent.TimeUnit;

public interface IF9DistributedLock extends IF9Lock {
    boolean tryLock();
    boolean tryLock(long time, TimeUnit timeunit) throws InterruptedException;
    String getName();
    void forceUnlock();
    boolean isLocked();
    boolean isLockedByCurrentThread();
}
