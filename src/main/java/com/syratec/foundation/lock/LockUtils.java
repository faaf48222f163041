/*
 * Runs code while holding an IF9Lock and turns a failed or interrupted acquisition into an
 * F9RuntimeException.
 */
package com.syratec.foundation.lock;

import static com.syratec.foundation.common.exceptions.F9ExceptionCode.UNABLE_TO_ACQUIRE_DISTRIBUTED_LOCK;

import com.syratec.foundation.common.exceptions.F9RuntimeException;

import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LockUtils {

    private static final Logger LOG = LogManager.getLogger(LockUtils.class);

    private LockUtils() {
    }

    /**
     * Acquisition happens before the try, so if it throws, unlock is never called on a lock this
     * thread does not hold. The lock is still released when the action itself throws.
     */
    public static <T> T executeUnderLock(IF9Lock lock, Supplier<T> action) {
        lockOrThrow(lock);

        try {
            return action.get();
        } finally {
            lock.unlock();
        }
    }

    public static void doUnderLock(IF9Lock lock, Runnable action) {
        lockOrThrow(lock);

        try {
            action.run();
        } finally {
            lock.unlock();
        }
    }

    public static IF9Lock lockOrThrow(IF9Lock lock) {
        try {
            // A false result from lock() never reaches callers; it becomes an exception that names
            // the lock.
            if(lock.lock()){
                LOG.trace("Lock acquired: {}", lock);
                return lock;
            }

            throw new F9RuntimeException(UNABLE_TO_ACQUIRE_DISTRIBUTED_LOCK, UNABLE_TO_ACQUIRE_DISTRIBUTED_LOCK.getMessage() + " lock: " + lock);

        } catch (InterruptedException e) {

            LOG.catching(e);
            // Restores the interrupt flag that InterruptedException cleared, so code further up
            // can still see the interrupt.
            Thread.currentThread().interrupt();

            throw new F9RuntimeException(UNABLE_TO_ACQUIRE_DISTRIBUTED_LOCK, UNABLE_TO_ACQUIRE_DISTRIBUTED_LOCK.getMessage() + " lock: " + lock, e);
        }
    }
}
