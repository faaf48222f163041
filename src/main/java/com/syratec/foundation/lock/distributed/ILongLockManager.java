/*
 * Contract for locks held by key across calls, where locking, releasing and ownership queries
 * report their outcome as an enum value, with optional timeouts.
 */
package com.syratec.foundation.lock.distributed;

import java.util.concurrent.TimeUnit;

public interface ILongLockManager {

    LockResult tryLock(String key);
    LockResult tryLock(String key, long timeout, TimeUnit timeunit);
    LockResult tryLockTime(String key, long timeout, TimeUnit timeunit);

    ReleaseResult release(String key);
    ReleaseResult release(String key, boolean force);
    ReleaseResult release(String key, boolean force, long timeout, TimeUnit timeunit);

    Owner whoOwns(String key);
    Owner whoOwns(String key, long timeout, TimeUnit timeunit);

    void shutdown();

    /**
     * All three result enums include OPERATION_TIMEOUT alongside their ownership outcomes, and
     * ReleaseResult has no current-instance case.
     */
    public enum Owner {
        NONE, CURRENT_MANAGER_INSTANCE, ANOTHER_MANAGER_INSTANCE, OPERATION_TIMEOUT
    }

    public enum LockResult {
        SUCCESS, LOCKED_BY_CURRENT_INSTANCE, LOCKED_BY_ANOTHER_INSTANCE, OPERATION_TIMEOUT
    }

    public enum ReleaseResult {
        SUCCESS, LOCKED_BY_ANOTHER_INSTANCE, OPERATION_TIMEOUT
    }
}
