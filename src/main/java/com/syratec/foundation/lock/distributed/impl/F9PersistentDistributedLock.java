/*
 * Adapts a Hazelcast ILock to the foundation's IF9DistributedLock by delegating every call to it.
 * Lombok generates the constructor, which rejects a null lock, and bases toString, equals and
 * hashCode on the wrapped lock alone, so two wrappers of the same lock are equal.
 */
package com.syratec.foundation.lock.distributed.impl;

import com.syratec.foundation.lock.distributed.IF9DistributedLock;
import com.hazelcast.core.ILock;

import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The distributed lock over a Hazelcast ILock.
 */
@RequiredArgsConstructor
@ToString(of = "lock")
@EqualsAndHashCode(of = "lock")
public class F9PersistentDistributedLock implements IF9DistributedLock {
    private static final Logger LOG = LogManager.getLogger(F9PersistentDistributedLock.class);

    @NonNull private final ILock lock;

    @Override
    public boolean lock() throws InterruptedException {
        LOG.trace("Acquiring F9PersistentDistributedLock {}", this);
        // Blocks until the lock is acquired or the thread is interrupted, so it never returns
        // false; an interruption surfaces as InterruptedException.
        lock.lockInterruptibly();
        return true;
    }

    @Override
    public void unlock() {
        LOG.trace("Releasing F9PersistentDistributedLock {}", this);
        // Releases one hold by the current thread; forceUnlock is the call that releases the lock
        // whoever holds it.
        lock.unlock();
    }

    @Override
    public boolean tryLock() {
        return lock.tryLock();
    }

    @Override
    public boolean tryLock(long time, TimeUnit timeunit) throws InterruptedException {
        return lock.tryLock(time, timeunit);
    }

    @Override
    public String getName() {
        return lock.getName();
    }

    @Override
    public void forceUnlock() {
        lock.forceUnlock();
    }

    @Override
    public boolean isLocked() {
        return lock.isLocked();
    }

    @Override
    public boolean isLockedByCurrentThread() {
        return lock.isLockedByCurrentThread();
    }
}
