/*
 * Factory contract for cluster-wide locks: single locks by key, either as the full distributed
 * lock or as a plain IF9Lock, plus long lock managers with an optional clock and per-operation
 * timeout.
 */
package com.syratec.foundation.lock.distributed;

import com.syratec.foundation.lock.IF9Lock;

import java.time.Clock;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

public interface IDistributedLockFactory {
    IF9DistributedLock getF9DistributedLock(String key);
    IF9Lock getF9Lock(String key);

    ILongLockManager createLongLockManager();
    ILongLockManager createLongLockManager(@NonNull Clock clock);
    ILongLockManager createLongLockManager(long operationTimeout, @NonNull TimeUnit operationTimeUnit);
    ILongLockManager createLongLockManager(@NonNull Clock clock, long operationTimeout, @NonNull TimeUnit operationTimeUnit);
}
