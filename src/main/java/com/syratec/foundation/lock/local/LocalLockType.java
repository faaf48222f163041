/*
 * Names local lock purposes, each carrying a default LockConfig; its getters read through to that
 * config.
 */
package com.syratec.foundation.lock.local;

import com.syratec.foundation.lock.LockConfig;

public enum LocalLockType {
    GENERIC(23000L, 24000L),
    CREATE_BROADCAST_MESSAGE_LISTENER(23000L, 24000L),
    CREATE_MESSAGE_LISTENER(23000L, 24000L),
    CREATE_JMS_ENDPOINT(23000L, 24000L),
    START_JMS_ENDPOINT(23000L, 24000L),
    REGISTER_WEBSOCKET_SESSION(23000L, 24000L);

    private final LockConfig defaultLockConfig;

    /**
     * Arguments arrive lease first and wait second (GENERIC: lease 23000, wait 24000) and are
     * handed to LockConfig as wait, then lease.
     */
    LocalLockType(long leaseTimeout, long waitTimeout) {
        this.defaultLockConfig = new LockConfig(waitTimeout, leaseTimeout);
    }

    public LockConfig getDefaultLockConfig() {
        return defaultLockConfig;
    }

    public long getLeaseTimeout() {
        return defaultLockConfig.getLeaseTimeout();
    }

    public long getWaitTimeout() {
        return defaultLockConfig.getWaitTimeout();
    }

}
