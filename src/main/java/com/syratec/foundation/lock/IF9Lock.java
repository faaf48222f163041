/*
 * Minimal lock contract: lock reports acquisition as a boolean and can be interrupted.
 */
package com.syratec.foundation.lock;

public interface IF9Lock {
    boolean lock() throws InterruptedException;
    void unlock();
}
