/*
 * Adapts an ILockWrapper to IF9Lock, acquiring with a fixed wait and lease (both passed as
 * milliseconds) and releasing through the wrapper.
 */
package com.syratec.foundation.lock.impl;

import com.syratec.foundation.lock.IF9Lock;
import com.syratec.foundation.lock.wrapper.ILockWrapper;

import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lombok builds a constructor over lock, waitTimeout and leaseTimeout in that order and rejects a
 * null lock. Equality uses only the wrapped lock, so instances that differ only in their timeouts
 * are equal.
 */
@RequiredArgsConstructor
@ToString
@EqualsAndHashCode(of = "lock")
public class F9Lock implements IF9Lock {
    private static final Logger LOG = LogManager.getLogger(F9Lock.class);
    private static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;
    
    @NonNull private final ILockWrapper lock;
    private final long waitTimeout;
    private final long leaseTimeout;


    @Override
    public boolean lock() throws InterruptedException {
        LOG.trace("Acquiring F9Lock {}", this);
        return lock.tryLock(waitTimeout, TIME_UNIT, leaseTimeout, TIME_UNIT);
    }

    @Override
    public void unlock() {
        LOG.trace("Releasing F9Lock {}", this);
        lock.unlock();
    }
}
