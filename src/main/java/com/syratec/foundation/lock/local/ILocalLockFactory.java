/*
 * Supplies an IF9Lock for a lock name and a LocalLockType.
 */
package com.syratec.foundation.lock.local;

import com.syratec.foundation.lock.IF9Lock;

public interface ILocalLockFactory {
    IF9Lock getLock(String lockName, LocalLockType lockType);
}
