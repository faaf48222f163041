package com.syratec.foundation.oauth2.support;

import com.syratec.foundation.oauth2.TokenManager;
import com.syratec.foundation.oauth2.model.Token;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryPolicy;

/**
 * One instance serves every call through one wrapper, so the token cached in savedToken is shared
 * by all those calls.
 */
class TokenRetryPolicy implements RetryPolicy {

    private static final long serialVersionUID = -4155669926355053972L;
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenRetryPolicy.class);
    /**
     * getRetryCount counts failures, so this caps a single call at ten attempts, the first
     * included.
     */
    static final int MAX_ATTEMPTS = 10;

    private final TokenManager tokenManager;
    private final Long tenantId;
    private final Long tokenId;
    private final Consumer<Token> tokenConsumer;
    private final Predicate<? super Throwable> authenticationFailureExceptionPredicate;

    /**
     * Volatile because concurrent calls through the same wrapper read and write it.
     */
    private volatile Token savedToken = null;

    /**
     * Constructor.
     *
     * @param tokenManager
     *            The {@link TokenManager} to use for invalidating a token that previously
     *            provided to the underlying service failed authentication, and refreshing the
     *            token for subsequent retry attempts.
     * @param tenantId
     *            The ID of the tenant for which the token should be used.
     * @param tokenId
     *            The ID of the token that should be used with the underlying service.
     * @param tokenConsumer
     *            The {@link Consumer} for setting the token on the underlying service
     *            instance that will be wrapped, or on a {@link Context} object bound to the
     *            service instance and supplied to the underlying service in place of the
     *            token.
     * @param authenticationFailureExceptionPredicate
     *            The predicate, when supplied with throwables thrown by the underlying
     *            service, determines whether the {@link TokenRetryPolicy} should attempt
     *            to retry the service method. If false, the {@link TokenRetryPolicy}
     *            will immediately exhaust its retries and propagate the throwable.
     */
    public TokenRetryPolicy(
            TokenManager tokenManager,
            Long tenantId,
            Long tokenId,
            Consumer<Token> tokenConsumer,
            Predicate<? super Throwable> authenticationFailureExceptionPredicate) {
        this.tokenManager = tokenManager;
        this.tenantId = tenantId;
        this.tokenId = tokenId;
        this.tokenConsumer = tokenConsumer;
        this.authenticationFailureExceptionPredicate = authenticationFailureExceptionPredicate;
    }

    @Override
    public boolean canRetry(RetryContext context) {
        return context.getRetryCount() < MAX_ATTEMPTS
                && ((TokenRetryContext) context).canRetry()          // always allow the first attempt, but
                && (context.getLastThrowable() == null               // ensure that an authentication failure
                    || authenticationFailureExceptionPredicate.test( // happened if there was a previous failure
                            context.getLastThrowable()));
    }

    @Override
    public RetryContext open(RetryContext parent) {
        TokenRetryContext tokenRetryContext = new TokenRetryContext(parent);

        // Only the first call, or a call after the cache was cleared, asks the manager for a
        // token.
        Token token = savedToken;
        if(token == null) {
            try {
                token = tokenManager.getToken(tenantId, tokenId);
            }
            catch(Exception e) {
                LOGGER.error(e.getMessage(), e);
                // A fetch failure is logged and stops the call before any attempt, with the cause
                // kept.
                throw new IllegalArgumentException("Token is not available", e);
            }
        }
        if(token != null) {
            // The token is applied to the service before the first attempt, so even that attempt
            // carries it.
            tokenConsumer.accept(token);
            tokenRetryContext.setToken(token);
            return tokenRetryContext;
        }
        else {
            throw new IllegalArgumentException("Token is not available");
        }
    }

    /**
     * If a failed refresh left the context token null, this clears the cache and the next open()
     * fetches again.
     */
    @Override
    public void close(RetryContext context) {
        // cache token for future accesses so we do not
        // have to re-create it due to more than the first
        // call to a wrapped service instance obtaining a new token
        // that may result in annoyingly needlessly successive
        // calls to re-validate the token when everything is fine
        savedToken = ((TokenRetryContext) context).getToken();
    }

    @Override
    public void registerThrowable(RetryContext context, Throwable throwable) {
        TokenRetryContext tokenRetryContext = (TokenRetryContext) context;
        tokenRetryContext.registerThrowable(throwable);

        // A refresh failure is only logged. The failed token is then replaced by null in the
        // context.
        if(authenticationFailureExceptionPredicate.test(throwable)) {
            // on a retry-able error,
            // signal the token service to invalidate the
            // current token so a new one has to be retrieved
            Token token = null;
            try {
                token = tokenManager.refreshToken(tokenRetryContext.getToken());
            }
            catch(Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
            if(token != null) {
                tokenConsumer.accept(token);
            }
            tokenRetryContext.setToken(token);
        }
        else {
            // on a non-retry-able error,
            // the error will immediately propagate to
            // the caller
            context.setExhaustedOnly();
        }
    }

    /**
     * The policy holds a live manager and consumer, so Java serialization is refused in both
     * directions.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        throw new NotSerializableException();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        throw new NotSerializableException();
    }
}
