package com.syratec.foundation.oauth2.support;

import com.syratec.foundation.oauth2.TokenManager;
import com.syratec.foundation.oauth2.model.Token;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.retry.interceptor.RetryInterceptorBuilder;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;

/**
 * A factory for creating wrapped service instances that provide a retry mechanism for working with expired access tokens.
 *
 */
@Component
public class TokenServiceWrapperFactory {

    @Autowired
    private TokenManager tokenManager;

    /**
     * Wraps a service instance with a retry mechanism for working with expired access tokens.
     *
     * @param tenantId
     *            The ID of the tenant for which the token should be used.
     * @param tokenId
     *            The ID of the token that should be used with the <T>
     * @param serviceInstance
     *            The service instance to wrap
     * @param tokenConsumer
     *            The {@link Consumer} for setting the token on the underlying service
     *            instance that will be wrapped, or on a {@link Context} object bound to the
     *            service instance and supplied to the underlying service in place of the
     *            token.
     * @param authenticationFailureExceptionPredicate
     *            The predicate, when supplied with throwables thrown by the underlying
     *            service, determines whether the wrapped service instance should attempt
     *            to retry and get a new token. If false, the wrapped service instance
     *            will propagate the throwable without a retry.
     * @return The wrapped service instance.
     *
     *
     * Wraps a <code>serviceInstance</code> with a retry mechanism for working with expired access
     * tokens.
     * <p/>
     * <b>Direct implementations of {@link AutoCloseable} should *NOT* be wrapped.</b> They cannot be,
     * as any failure resulting in the close() being called during a retry attempt would result in an
     * unrecoverable error. The TokenServiceWrapperFactory intercepts calls to close() and simply ensures
     * that the proxy instance successfully calls close(), and does nothing else. Thus, it will break
     * any direct implementations of AutoCloseable, but cannot protect those implementations from being
     * mis-wrapped. Use caution.
     * <p/>
     * When the retry mechanism detects an authentication failure has occurred, it propagates an updated
     * token to either <code>serviceInstance</code> using the <code>tokenConsumer</code> then effectively
     * retrying the method invocation. If no authentication throwable is detected upon the error, or
     * if a non-authentication error occurs, the existing throwable is propagated without performing a
     * retry.
     * <p/>
     * The returned wrapper type <code>T</code> should be declared as the same interface type used by
     * callers of the underlying <code>serviceInstance</code> and should never have <code>instanceof</code>
     * called against it to test for specific implementation subclasses.
     * <p/>
     * The returned wrapper instance does support <code>equals</code> comparison with <code>serviceInstance</code>.
     */
    @SuppressWarnings("unchecked")
    public <T> T wrap(
            Long tenantId,
            Long tokenId,
            T serviceInstance,
            BiConsumer<T, Token> tokenConsumer,
            Predicate<? super Throwable> authenticationFailureExceptionPredicate) {
        // Subclass-based proxy: the service class must be non-final, and its final methods bypass
        // the retry advice.
        ProxyFactory proxyFactory = new ProxyFactory(serviceInstance);
        proxyFactory.setProxyTargetClass(true);

        RetryTemplate retryTemplate = new RetryTemplate();
        // The consumer is bound to the raw target rather than the proxy, so refreshed tokens land
        // on the object doing the work.
        retryTemplate.setRetryPolicy(
                new TokenRetryPolicy(
                        tokenManager,
                        tenantId,
                        tokenId,
                        (token) -> tokenConsumer.accept(serviceInstance, token),
                        authenticationFailureExceptionPredicate));
        // Once retries are exhausted, the service's own last throwable reaches the caller instead
        // of a retry wrapper exception.
        retryTemplate.setThrowLastExceptionOnExhausted(true);

        // Stateless retry: each proxied call runs its own retry loop, opening a fresh context
        // through the shared policy.
        MethodInterceptor interceptor = new BypassCloseInterceptor(
                RetryInterceptorBuilder.stateless()
                    .retryOperations(retryTemplate)
                    .build());

        proxyFactory.addAdvice(interceptor);

        // The cast is unchecked because the CGLIB proxy subclasses the target's class, so callers
        // must use it only through that type.
        return (T) proxyFactory.getProxy();
    }
}
