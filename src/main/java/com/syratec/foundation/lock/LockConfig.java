/*
 * Immutable pair of wait and lease timeouts; Lombok generates getters, equals, hashCode and
 * toString.
 */
package com.syratec.foundation.lock;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class LockConfig {
    private final long waitTimeout;
    private final long leaseTimeout;

    public LockConfig(long waitTimeout, long leaseTimeout) {
        this.waitTimeout = waitTimeout;
        this.leaseTimeout = leaseTimeout;
    }
}
