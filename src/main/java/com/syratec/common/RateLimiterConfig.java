/*
 * Holds one rate limiter's settings (on/off, permits per second, acquire timeout in milliseconds)
 * as a mutable bean whose equality, hash and text cover all three fields. Unset fields stay false,
 * 0.0 and 0.
 */
package com.syratec.common;

import java.util.Objects;

public class RateLimiterConfig {
    private boolean enabled;
    private double invocationsPerSecond;
    private long acquireTimeoutMs;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public double getInvocationsPerSecond() {
        return invocationsPerSecond;
    }

    public void setInvocationsPerSecond(double invocationsPerSecond) {
        this.invocationsPerSecond = invocationsPerSecond;
    }

    public long getAcquireTimeoutMs() {
        return acquireTimeoutMs;
    }

    public void setAcquireTimeoutMs(long acquireTimeoutMs) {
        this.acquireTimeoutMs = acquireTimeoutMs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RateLimiterConfig config = (RateLimiterConfig) o;
        // Double.compare is used instead of ==, so two NaN rates count as equal while 0.0 and -0.0
        // do not, which matches the boxed Double values hashed below.
        return enabled == config.enabled && Double.compare(config.invocationsPerSecond, invocationsPerSecond) == 0
                && acquireTimeoutMs == config.acquireTimeoutMs;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, invocationsPerSecond, acquireTimeoutMs);
    }

    @Override
    public String toString() {
        return "RateLimiterConfig{" +
                "enabled=" + enabled +
                ", invocationsPerSecond=" + invocationsPerSecond +
                ", acquireTimeoutMs=" + acquireTimeoutMs +
                '}';
    }
}
