/*
 * Immutable settings for DistributedLockFactory: the timeouts passed to each F9Lock and the flag
 * that chooses ILock over the shared map.
 */
package com.syratec.foundation.lock.distributed.impl;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class DistributedLockFactoryConfig {
    private final long waitTimeout;
    private final long leaseTimeout;
    /**
     * When true, the factory never fetches its lock map.
     */
    private final boolean alwaysUsePersistentLock;

    public DistributedLockFactoryConfig(long waitTimeout, long leaseTimeout, boolean alwaysUsePersistentLock) {
        this.waitTimeout = waitTimeout;
        this.leaseTimeout = leaseTimeout;
        this.alwaysUsePersistentLock = alwaysUsePersistentLock;
    }
}
