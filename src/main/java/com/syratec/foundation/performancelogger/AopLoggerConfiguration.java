package com.syratec.foundation.performancelogger;

import com.syratec.foundation.SccAppContextUtil;

import java.lang.reflect.Method;

import javax.annotation.PostConstruct;
import javax.validation.constraints.Max;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.interceptor.AbstractMonitoringInterceptor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.util.StopWatch;

/**
 * Capture aspect-based logging for front end request trace.  If long running query,
 * or multiple calls to same method occur, capture and log.
 *
 */
@Configuration
@EnableAspectJAutoProxy
@Aspect
@RefreshScope
@ConfigurationProperties("performancelogger")
@Conditional(AopLoggerEnabledCondition.class)
public class AopLoggerConfiguration {



    /**
     * Zero means no request flow is sampled unless the property is set.
     */
    static final int DEFAULT_FLOW_PERCENTAGE = 0;
    static final boolean DEFAULT_SHOW_NON_FLOW = false;

    private static final Logger LOGGER = LoggerFactory.getLogger(AopLoggerConfiguration.class);
    /**
     * When no nested call is found, the filtered stack is still written, at trace level.
     */
    private static final boolean SHOW_STACK_TRACE = true;

    // props for logging settings override, default to non-display option
    private boolean showNonFlow = DEFAULT_SHOW_NON_FLOW;

    // Report sub-operations whose aggregate time exceeds this threshold (ms)
    private int reportSlowOperationThreshold = 1000;

    // If non-flow or overall ET exceeds this threshold, then log the operation and ET in log file
    private int logSlowOperationThreshold = 1000;

    // This is the % chance that a flow of requests is considered for tracing/aggregating
    @Max(100)
    private int flowPercentage = DEFAULT_FLOW_PERCENTAGE;

    // Flag duplicate operations at the nth occurrence
    private int reportDuplicateOperationThreshold = 2;

    public int getReportSlowOperationThreshold() {
        return reportSlowOperationThreshold;
    }

    public int getFlowPercentage() {
        return flowPercentage;
    }

    public int getReportDuplicateOperationThreshold() {
        return reportDuplicateOperationThreshold;
    }

    public int getLogSlowOperationThreshold() {
        return logSlowOperationThreshold;
    }

    public void setShowNonFlow(boolean showNonFlow) {
        this.showNonFlow = showNonFlow;
    }

    public void setReportSlowOperationThreshold(int reportSlowOperationThreshold) {
        this.reportSlowOperationThreshold = reportSlowOperationThreshold;
    }

    public void setLogSlowOperationThreshold(int logSlowOperationThreshold) {
        this.logSlowOperationThreshold = logSlowOperationThreshold;
    }

    public void setFlowPercentage(int flowPct) {
        this.flowPercentage = flowPct;
    }

    public void setReportDuplicateOperationThreshold(int duplicateThreshold) {
        this.reportDuplicateOperationThreshold = duplicateThreshold;
    }

    /**
     * Inner class, so each call reads the enclosing configuration's current settings.
     */
    final class PerformanceInterceptor extends AbstractMonitoringInterceptor {

        private static final long serialVersionUID = -8268222953931887708L;

        @Override
        protected boolean isInterceptorEnabled(MethodInvocation invocation, Log logger) {
            // Always true, so timing runs even when trace logging is off for the interceptor's
            // logger.
            return true;
        }

        /**
         * Get classname at end of invocations.
         * @param invocation Invocation containing text representing target
         * @return The full name of the targeted service.
         */
        private String getInvocationClassName(MethodInvocation invocation) {
            // The interceptor prefix comes first, so a non-empty prefix would keep this name from
            // matching stack frame class names.
            StringBuilder sb = new StringBuilder(getPrefix());

            // get class name of target of proxy
            Method m = invocation.getMethod();
            // This is the declaring class of the method, which may be an interface or superclass
            // rather than the runtime target.
            Class<?> clazz = m.getDeclaringClass();
            sb.append(clazz.getName());
            return sb.toString();
        }

        /**
         * Override capture ET with execution of target method, and log long running items.
         */
        @SuppressWarnings("synthetic-access")
        @Override
        protected Object invokeUnderTrace(MethodInvocation invocation, Log logger) throws Throwable {
            TimedOperation timedOperation = StopWatchThreadLocal.getTimedOperation();
            String name = createInvocationTraceName(invocation);
            String className = getInvocationClassName(invocation);
            // Stopped in finally, so calls that throw are timed too.
            StopWatch stopWatchDB = new StopWatch(name);
            stopWatchDB.start(name);

            try {
                return invocation.proceed();
            } finally {
                stopWatchDB.stop();
                // The stack walk below only happens inside a traced flow or when non-flow display
                // is on. Other calls pay just for the stopwatch.
                if (showNonFlow || timedOperation != null) {
                    // Inside a flow every call is logged. Outside one, only calls at or over the
                    // threshold are logged, such as 1200 ms against the default of 1000.
                    if (timedOperation != null || stopWatchDB.getTotalTimeMillis() >= getLogSlowOperationThreshold()) {
                        LOGGER.debug("ET: {} for task '{}'", stopWatchDB.getTotalTimeMillis(), stopWatchDB.getId());
                    }
                    //If two calls to the same object are made, consider this a stack rollup operation.  The parent method call to this method
                    //invoked a db intensive call, and the sub call resulted in a nested call to a different db intensive operation.
                    //Nested calls are not added to the aggregate time.
                    boolean addToAggregateTime = processF9stackTrace(className);
                    // After the sub-operation is added, the operation is stored back on the
                    // thread.
                    if (timedOperation != null) {
                        timedOperation.addNewSubOperation(name, stopWatchDB.getTotalTimeMillis(), addToAggregateTime);
                        StopWatchThreadLocal.setTimedOperation(timedOperation);
                    }
                }
            }
        }
    }

    /**
     * Perform logic to determine stack trace and write to log file contents for create report.
     * @param className The name of the DB Operation propagating from AOP, represents class/method of class used for stored proc
     * @return True if the class does not appear more than once in the current stack.
     */
    private boolean processF9stackTrace(String className) {
        Thread t = Thread.currentThread();
        StackTraceElement[] stes = t.getStackTrace();
        StringBuilder stackString = new StringBuilder();
        int methodCount = 0;
        // The last, outermost frame is never examined.
        for (int i = 0; i < stes.length-1; i++) {
            StringBuilder fullMethod = new StringBuilder();
            fullMethod.append(stes[i].getClassName()).append(".").append(stes[i].getMethodName()).append(" (line: ").append(stes[i].getLineNumber()).append(")");

            //Only break out com.syratec.  Assume all classes are com.syratec.
            if (fullMethod.toString().startsWith("com.syratec")) {
                if (!fullMethod.toString().contains("AopLoggerConfiguration")) {
                    stackString.append("    ").append(fullMethod).append("\n");
                    if (stes[i].getClassName().contains(className)) {
                        if (stes[i].getClassName().startsWith("com.syratec.")) {
                            ++methodCount;
                        }
                    }
                }
            }
        }
        // Two or more matching frames mean a nested call, so its time is kept out of the
        // aggregate.
        if (methodCount > 1 ) {
            LOGGER.debug("Nested db operation found for service {}.  Stacktrace: \n{}", className, stackString);
        } else if (SHOW_STACK_TRACE) {
            LOGGER.trace("StackTrace: \n{}", stackString);
        }
        // True for zero or one matching frame.
        return methodCount < 2;
    }

    @Pointcut("within(@com.syratec.foundation.performancelogger.PerformanceLogger *)")
    public void beanAnnotatedWithPerformanceLogger() {}

    @Pointcut("execution(public * *(..))")
    public void publicMethod() {}

    /**
     * Matches public methods of types annotated with PerformanceLogger.
     */
    @Pointcut("publicMethod() && beanAnnotatedWithPerformanceLogger()")
    public void monitor() {}

    /**
     * Inside this configuration class, calling this method returns the container's single bean,
     * not a new interceptor.
     */
    @Bean
    public MethodInterceptor performanceMonitorInterceptor() {
        return new PerformanceInterceptor();
    }

    @Bean
    public Advisor performanceMonitorAdvisor() {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        // Refers to monitor() by its qualified name, so renaming this class, its package or that
        // method breaks the pointcut.
        pointcut.setExpression("com.syratec.foundation.performancelogger.AopLoggerConfiguration.monitor()");
        return new DefaultPointcutAdvisor(pointcut, performanceMonitorInterceptor());
    }

    @PostConstruct
    public void initialize() {
        LOGGER.info("Performance logger configuration settings loading completed: {}", toString());
    }


    //Static methods -----------------------------

    static boolean isEnabled() {
        // False before the context is set, or when the condition kept this bean from being
        // registered under its default name.
        ApplicationContext applicationContext = SccAppContextUtil.getApplicationContext();
        return applicationContext != null
            && applicationContext.containsBean("aopLoggerConfiguration");
    }

    static AopLoggerConfiguration getInstance() {
        return SccAppContextUtil.getService(AopLoggerConfiguration.class);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("performancelogger.showNonFlow:").append(showNonFlow);
        sb.append(", performancelogger.flowPercentage:").append(flowPercentage);
        sb.append(", performancelogger.reportSlowOperationThreshold:").append(reportSlowOperationThreshold);
        sb.append(", performancelogger.logSlowOperationThreshold:").append(logSlowOperationThreshold);
        sb.append(", performancelogger.reportDuplicateOperationThreshold:").append(reportDuplicateOperationThreshold);
        sb.append("]");
        return sb.toString();
    }
}
