/*
 * Supplies the RetryTemplate's back-off: at the start of each retry run it creates a
 * ServiceClientBackOffContext and stores it in the retry context, and between attempts it sleeps
 * for the delay that context yields. Sleeping goes through a replaceable Sleeper, which defaults
 * to a thread wait.
 */
package com.syratec.foundation.oauth2.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.retry.RetryContext;
import org.springframework.retry.backoff.BackOffContext;
import org.springframework.retry.backoff.BackOffInterruptedException;
import org.springframework.retry.backoff.Sleeper;
import org.springframework.retry.backoff.SleepingBackOffPolicy;
import org.springframework.retry.backoff.ThreadWaitSleeper;

class ServiceClientBackOffPolicy implements SleepingBackOffPolicy<ServiceClientBackOffPolicy> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceClientBackOffPolicy.class);

    private Sleeper sleeper = new ThreadWaitSleeper();

    void setSleeper(Sleeper sleeper) {
        this.sleeper = sleeper;
    }

    @Override
    public BackOffContext start(RetryContext context) {
        // Saving it in the retry context is what lets doRefreshToken find this same instance and
        // set the server-requested delay.
        ServiceClientBackOffContext backOffContext = new ServiceClientBackOffContext();
        backOffContext.saveInContext(context);
        return backOffContext;
    }

    @Override
    public void backOff(BackOffContext backOffContext) {
        long delay = ((ServiceClientBackOffContext) backOffContext).getAndIncrementDelay();

        try {
            LOGGER.debug("Sleeping for {} milliseconds", delay);
            sleeper.sleep(delay);
        } catch (InterruptedException e) {
            throw new BackOffInterruptedException(e.getMessage(), e);
        }
    }

    @Override
    public ServiceClientBackOffPolicy withSleeper(Sleeper sleeper) {
        ServiceClientBackOffPolicy policy = new ServiceClientBackOffPolicy();
        policy.setSleeper(sleeper);
        return policy;
    }
}
