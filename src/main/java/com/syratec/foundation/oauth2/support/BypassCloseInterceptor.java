package com.syratec.foundation.oauth2.support;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

final class BypassCloseInterceptor implements MethodInterceptor {

    private final MethodInterceptor delegate;

    /**
     * Constructor.
     *
     * @param delegate
     *            The {@link MethodInterceptor} that should receive the intercepted methods,
     *            with the single exception of bypassing the close() method, which has its
     *            proceed() method invoked so that any parent delegates in the chain can
     *            call it, but is not intercepted by the delegate.
     */
    public BypassCloseInterceptor(MethodInterceptor delegate) {
        this.delegate = delegate;
    }

    /**
     * Matches only a no-argument close() on an AutoCloseable target; overloads such as
     * close(boolean) still go to the delegate.
     */
    private boolean isCloseInvocation(MethodInvocation invocation) {
        return invocation.getThis() instanceof AutoCloseable
                && "close".equals(invocation.getMethod().getName())
                && invocation.getMethod().getParameterCount() == 0;
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        if(isCloseInvocation(invocation)) {
            // close() skips the delegate but still proceeds, so later interceptors and the target
            // itself still run it.
            return invocation.proceed();
        }
        return delegate.invoke(invocation);
    }
}
