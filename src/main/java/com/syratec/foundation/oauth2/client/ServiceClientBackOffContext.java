/*
 * Holds the delay for one retry run: a server-requested delay if one was set, otherwise a default
 * that starts at 100 ms and doubles each time it is used. Results are clamped to 100 ms through 60
 * s. It is stored as a retry context attribute so the request code can set the delay.
 */
package com.syratec.foundation.oauth2.client;

import org.springframework.retry.RetryContext;
import org.springframework.retry.backoff.BackOffContext;

class ServiceClientBackOffContext implements BackOffContext {

    private static final long serialVersionUID = 782440536127745344L;
    private static final String CONTEXT_ATTRIBUTE_NAME = ServiceClientBackOffContext.class.getName() + ":context";

    private static final long DEFAULT_DELAY_MULTIPLIER = 2L;
    private static final long MIN_DELAY = 100L; // in milliseconds
    private static final long MAX_DELAY = 60000L;

    private long defaultDelay = MIN_DELAY; // in milliseconds
    private volatile Long delay = null; // may be set from response headers, in milliseconds

    /**
     * When no delay has been set, the current default is taken and the default doubles: successive
     * null resets yield 100, 200, 400 ms. A set delay of 120000 is returned as 60000.
     */
    public synchronized long getAndIncrementDelay() {
        if (delay == null) {
            synchronized (this) {
                delay = defaultDelay;
                defaultDelay *= DEFAULT_DELAY_MULTIPLIER;
            }
        }

        if (delay < MIN_DELAY)
            return MIN_DELAY;
        if (delay > MAX_DELAY)
            return MAX_DELAY;

        return delay;
    }

    public void setDelay(Long delay) {
        this.delay = delay;
    }

    /**
     * Returns null if saveInContext was never called for this retry context.
     */
    static ServiceClientBackOffContext getBackOffContext(RetryContext retryContext) {
        return (ServiceClientBackOffContext) retryContext.getAttribute(CONTEXT_ATTRIBUTE_NAME);
    }

    void saveInContext(RetryContext retryContext) {
        retryContext.setAttribute(CONTEXT_ATTRIBUTE_NAME, this);
    }
}
