/*
 * Grants, releases and reports ownership of distributed locks by key. Every lock call runs as a
 * task on one private daemon thread, and the caller waits for it with a bounded or unbounded
 * timeout. Each public method fetches the lock from the factory on the caller's thread, then
 * passes a closure to run, which returns the task's result or a per-operation failure value.
 * Because all lock calls happen on that single thread, "locked by current thread" is what marks a
 * lock as held by this manager instance. Tasks queue behind one another, so every wait also covers
 * time spent in the queue.
 */
package com.syratec.foundation.lock.distributed.impl;

import com.syratec.foundation.lock.distributed.IDistributedLockFactory;
import com.syratec.foundation.lock.distributed.IF9DistributedLock;
import com.syratec.foundation.lock.distributed.ILongLockManager;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.Clock;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LongLockManager implements ILongLockManager {
    private final static Logger LOG = LogManager.getLogger(LongLockManager.class);

    /**
     * A timeout of zero makes run wait for the task without limit; negative timeouts are rejected
     * in init.
     */
    public final static long NO_OPERATION_TIMEOUT = 0;

    private final static TimeUnit DEFAULT_OPERATION_TIME_UNIT = TimeUnit.MILLISECONDS;
    /**
     * 30 seconds converted to milliseconds, i.e. 30000.
     */
    private final static long DEFAULT_OPERATION_TIMEOUT = DEFAULT_OPERATION_TIME_UNIT.convert(30, TimeUnit.SECONDS);

    /**
     * Single-thread executor; running every lock call on this one thread keeps the thread-bound
     * ownership checks consistent from call to call.
     */
    private ExecutorService executor;
    private IDistributedLockFactory distributedLockFactory;
    private Clock clock;
    private long operationTimeout;
    private TimeUnit operationTimeUnit;

    public LongLockManager(IDistributedLockFactory distributedLockFactory, Clock clock) {
        init(distributedLockFactory, clock, DEFAULT_OPERATION_TIMEOUT, DEFAULT_OPERATION_TIME_UNIT);
    }

    public LongLockManager(IDistributedLockFactory distributedLockFactory, Clock clock, long operationTimeout, TimeUnit operationTimeUnit) {
        init(distributedLockFactory, clock, operationTimeout, operationTimeUnit);
    }

    public void init(final @NonNull IDistributedLockFactory distributedLockFactory, final @NonNull Clock clock, long operationTimeout, final @NonNull TimeUnit operationTimeUnit) {
        final ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("long-lock-%d")
                .setDaemon(true)
                .build();
        this.executor = Executors.newSingleThreadExecutor(threadFactory);
        this.distributedLockFactory = distributedLockFactory;
        this.clock = clock;
        // Zero passes the check and means unbounded waits in run.
        if (operationTimeout < NO_OPERATION_TIMEOUT) {
            throw new IllegalArgumentException("operationTimeout must be more or equals to " + NO_OPERATION_TIMEOUT);
        }
        this.operationTimeout = operationTimeout;
        this.operationTimeUnit = operationTimeUnit;
    }

    @Override
    public Owner whoOwns(String key) {
        return whoOwns(key, operationTimeout, operationTimeUnit);
    }

    @Override
    public Owner whoOwns(@NonNull String key, long timeout, TimeUnit timeUnit) {
        IF9DistributedLock lock = distributedLockFactory.getF9DistributedLock(key);

        return run(result -> {
            Owner owner = Owner.NONE;
            // The own-thread check comes first, so a lock held by this manager is reported as
            // CURRENT_MANAGER_INSTANCE instead of reaching the generic isLocked branch.
            if (lock.isLockedByCurrentThread()) {
                owner = Owner.CURRENT_MANAGER_INSTANCE;
            } else if (lock.isLocked()) {
                owner = Owner.ANOTHER_MANAGER_INSTANCE;
            }
            LOG.info("Lock {} owner is {}", key, owner);

            result.set(owner);
        }, Owner.OPERATION_TIMEOUT, timeout, timeUnit, "whoOwns", key);
    }

    @Override
    public LockResult tryLock(String key) {
        return tryLock(key, operationTimeout, operationTimeUnit);
    }

    @Override
    public LockResult tryLock(@NonNull String key, long timeout, TimeUnit timeUnit) {
        return tryLockImpl(
                distributedLockFactory.getF9DistributedLock(key),
                timeout, timeUnit,
                key);
    }

    /**
     * attemptDuration bounds the lock wait measured from the moment of this call, not from when
     * the queued task starts.
     */
    @Override
    public LockResult tryLockTime(@NonNull String key, long attemptDuration, TimeUnit attemptTimeUnit) {
        return tryLockTimeImpl(
                distributedLockFactory.getF9DistributedLock(key),
                key,
                attemptDuration, attemptTimeUnit);
    }

    @Override
    public ReleaseResult release(String key) {
        return release(key, false, operationTimeout, operationTimeUnit);
    }

    @Override
    public ReleaseResult release(@NonNull String key, boolean force) {
        return release(key, force, operationTimeout, operationTimeUnit);
    }

    @Override
    public ReleaseResult release(@NonNull String key, boolean force, long timeout, TimeUnit timeUnit) {
        IF9DistributedLock lock = distributedLockFactory.getF9DistributedLock(key);

        return run(result -> {
            LOG.info("Releasing lock: {}, force: {}", key, force);
            // Without force, only the owning manager may release. With force, ownership is not
            // checked and whoever holds the lock loses it.
            if (!force && !lock.isLockedByCurrentThread()) {
                result.set(ReleaseResult.LOCKED_BY_ANOTHER_INSTANCE);
                LOG.info("This instance doesn't own the lock: {}", key);
            } else {
                // forceUnlock serves both branches; in the non-forced case ownership was already
                // confirmed on this same thread.
                lock.forceUnlock();
                result.set(ReleaseResult.SUCCESS);
                LOG.info("Lock {} released", key);
            }
        }, ReleaseResult.OPERATION_TIMEOUT, timeout, timeUnit, "release", key);
    }

    private LockResult tryLockTimeImpl(IF9DistributedLock lock, String key, long attemptDuration, TimeUnit attemptTimeUnit) {
        // Taken on the caller's thread before submission, so time spent queued behind other tasks
        // counts against the attempt.
        final long taskScheduledTimestamp = clock.millis();
        // The task is awaited for the attempt plus the operation timeout, so that the lock wait ends first
        final long timeoutMillis = operationTimeout > NO_OPERATION_TIMEOUT
                ? attemptTimeUnit.toMillis(attemptDuration) + operationTimeUnit.toMillis(operationTimeout) : NO_OPERATION_TIMEOUT;
        // Example: a 5000 ms attempt with the default operation timeout gives a 35000 ms wait for
        // the task. With operationTimeout 0 the wait is unbounded. Only the manager-wide
        // operationTimeout is used here, never a per-call one.
        return tryLockImpl(lock, timeoutMillis, TimeUnit.MILLISECONDS, key,
                () -> {
                    // Example: with a 5000 ms attempt and a task that starts 2000 ms after
                    // scheduling, tryLock waits 3000 ms. A task starting 5000 ms or later returns
                    // false without trying, which is reported as LOCKED_BY_ANOTHER_INSTANCE.
                    final long remainingWaitTimeMillis = attemptTimeUnit.toMillis(attemptDuration) - clock.millis() + taskScheduledTimestamp;
                    return remainingWaitTimeMillis > 0 && lock.tryLock(remainingWaitTimeMillis, TimeUnit.MILLISECONDS);
                },
                lockResult -> LOG.info("try lock: {} with wait time:{} result: {}", key, attemptDuration,  lockResult));
    }

    private LockResult tryLockImpl(IF9DistributedLock lock, long timeout, TimeUnit timeUnit, String key) {
        return tryLockImpl(lock, timeout, timeUnit, key, lock::tryLock, lockResult -> LOG.info("try lock: {} result: {}", key, lockResult));
    }

    /**
     * lockAction supplies the acquisition attempt (plain or timed), and resultConsumer logs the
     * outcome.
     */
    private LockResult tryLockImpl(IF9DistributedLock lock, long timeout, TimeUnit timeUnit, String key, InterruptedSupplier<Boolean> lockAction, Consumer<LockResult> resultConsumer) {
        return run(result -> {
            LockResult lockResult = null;
            try {
                // A lock already held by this manager yields LOCKED_BY_CURRENT_INSTANCE without
                // calling lockAction.
                if (lock.isLockedByCurrentThread()) {
                    lockResult = LockResult.LOCKED_BY_CURRENT_INSTANCE;
                } else {
                    lockResult = lockAction.get() ? LockResult.SUCCESS : LockResult.LOCKED_BY_ANOTHER_INSTANCE;
                }
            } catch (InterruptedException e) {
                LOG.catching(e);
                Thread.currentThread().interrupt();
                // The finally block still runs after this return, so the result becomes
                // OPERATION_TIMEOUT.
                return;
            } finally {
                // A null here means the ownership check or lockAction did not complete, through
                // interruption or any thrown exception, so a result is set in every case. A
                // runtime exception still propagates afterwards and reaches run as an
                // ExecutionException.
                if (lockResult == null) {
                    lockResult = LockResult.OPERATION_TIMEOUT;
                }
                result.set(lockResult);
                resultConsumer.accept(lockResult);
            }
        }, LockResult.OPERATION_TIMEOUT, timeout, timeUnit, "tryLockImpl", key);
    }

    /**
     * The action writes its outcome into the shared AtomicReference, which is read after the wait
     * ends however it ends. When nothing was set (timeout, interruption, failure), failValue is
     * returned.
     */
    private <T> T run(Consumer<AtomicReference<T>> action, T failValue, long timeout, TimeUnit timeUnit, String taskName, String key) {
        AtomicReference<T> result = new AtomicReference<>();
        Future<?> future = executor.submit(() -> action.accept(result));

        try {
            if (timeout > NO_OPERATION_TIMEOUT) {
                // This timeout also covers the time the task spends queued behind earlier tasks on
                // the single thread.
                future.get(timeout, timeUnit);
            } else {
                future.get();
            }
        } catch (InterruptedException exc) {
            LOG.catching(exc);
            Thread.currentThread().interrupt();
            // cancel(true) interrupts the worker thread if the task is running, abandoning a
            // blocked lock wait.
            future.cancel(true);
        } catch (ExecutionException exc) {
            LOG.catching(exc);
        } catch (TimeoutException exc) {
            LOG.catching(exc);
            // If cancel fails because the task finished just after the timeout and set a value, no
            // fatal entry is logged and that value is returned.
            if (future.cancel(true) || result.get() == null) {
                // Мы не можем дать гарантию, что действительно освободили lock, либо что другой поток еще в него не встал
                // Ошибка не исправима без вмешательства человека
                LOG.fatal("{} key: {} with timeout: {} is cancel due to timeout", taskName, key, timeout);
            }
        }
        T returnValue = result.get();
        // A value set by the task after the timeout but before this read is still returned.
        return returnValue != null ? returnValue : failValue;
    }

    @Override
    public void shutdown() {
        // Waits up to 500 ms for queued and running tasks, then shutdownNow interrupts any still
        // running. An interrupt during the wait restores the flag and still forces shutdown.
        if (executor != null) {
            executor.shutdown();
            try {
                executor.awaitTermination(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            executor.shutdownNow();
        }
    }

    /**
     * Like Supplier, but it may throw InterruptedException, so lock::tryLock and the timed attempt
     * can both serve as the lock action.
     */
    private interface InterruptedSupplier<T> {
        T get() throws InterruptedException;
    }
}
