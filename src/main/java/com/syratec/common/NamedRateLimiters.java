/*
 * Throttles calls by name: each name lazily gets its own Guava RateLimiter at the current default
 * rate, and tryAcquire takes one permit from it, waiting at most the configured timeout before
 * throwing. Callers passing the same name share one limiter, so it caps their combined rate.
 */
package com.syratec.common;

import com.google.common.util.concurrent.RateLimiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class NamedRateLimiters {
    private Map<String, RateLimiter> rateLimiters = new ConcurrentHashMap<>();
    private double defaultPerSecond;
    private volatile long acquireTimeoutMs;
    private boolean enabled;

    public NamedRateLimiters(RateLimiterConfig config){
        defaultPerSecond = config.getInvocationsPerSecond();
        acquireTimeoutMs = config.getAcquireTimeoutMs();
        enabled = config.isEnabled();
    }

    public RateLimiter getRateLimiter(String name){
        // Guava rejects a rate that is zero, negative or NaN, so an unset rate of 0.0 makes the
        // first lookup of any name throw.
        return rateLimiters.computeIfAbsent(name, k -> RateLimiter.create(defaultPerSecond));
    }

    /**
     *
     * @param perSecond set new RPS for all rate limiters
     */
    public void setRateLimit(double perSecond){
        this.defaultPerSecond = perSecond;
        rateLimiters.values().stream().forEach(r -> r.setRate(perSecond));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void tryAcquire(String name){
        if(!isEnabled()) {
            return;
        }

        // When disabled, the lookup is skipped and no limiter is created. A 0 ms timeout fails at
        // once instead of waiting.
        if (!this.getRateLimiter(name).tryAcquire(1, this.acquireTimeoutMs, TimeUnit.MILLISECONDS)) {
            throw new TooHighCallRateException(name);
        }
    }

    public static class TooHighCallRateException extends RuntimeException{
        public TooHighCallRateException(String name) {
            super("Too high call rate for limit '" + name + "'");
        }
    }
}
