package com.syratec.foundation.performancelogger;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

/**
 * Create thread-local storage to capture performance logging stop watch, which uses interceptor that may or may not run based
 * on AOP @Pointcut and flow percentage.  The log happens when a start/stop occurs, and initial implementation will not include
 * other methods in logging file.  Class also wraps threadlocal to prevent struggles with stack-tied variables.
 *
 */
public class StopWatchThreadLocal {

    private static final ThreadLocal<TimedOperation> timedOperationThreadLocal = new ThreadLocal<>();
    /**
     * The logger is named after AopLoggerConfiguration, so this output shares that logger's
     * category and level settings.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AopLoggerConfiguration.class);

    private StopWatchThreadLocal() {}

    public static TimedOperation getTimedOperation() {
        return timedOperationThreadLocal.get();
    }

    public static void setTimedOperation(TimedOperation timedOperation) {
        timedOperationThreadLocal.set(timedOperation);
    }

    /**
     * Static method to stop and log the stop watch from thread local, and if entry exists use current time to
     * capture long running items.  If it does not, then log nothing.  Based on flow percentage this
     * will happen.
     */
    public static void stopAndLog() {
        // Returning here skips remove(), so any entry already on this thread stays until a later
        // call runs while enabled.
        if (!AopLoggerConfiguration.isEnabled()) {
            return;
        }
        //If item is null this will be because tracking did not occur
        TimedOperation timedOperation = timedOperationThreadLocal.get();
        if (timedOperation == null) {
            return;
        }
        StopWatch stopWatch = timedOperation.getStopWatch();
        if (stopWatch != null) {
            stopWatch.stop();
            StringBuilder sb = new StringBuilder();

            AopLoggerConfiguration aopLoggerConfiguration = AopLoggerConfiguration.getInstance();
            for (Map.Entry<String, Operation> entry : timedOperation.getSubOperationMap().entrySet()) {
                Operation operation = entry.getValue();
                // The count test is inclusive and the time test strict: with a duplicate threshold
                // of 3, an operation run 3 times is reported, but one whose total equals the slow
                // threshold is not.
                if(operation.getNumExecutions() >= aopLoggerConfiguration.getReportDuplicateOperationThreshold() ||
                        operation.getAggregateTime() > aopLoggerConfiguration.getReportSlowOperationThreshold()) {
                    sb.append("   [").append(operation.getNumExecutions()).append("] executions (")
                            .append(operation.getAggregateTime())
                            .append("ms) of ")
                            .append(operation.getOperationName())
                            .append("\n");
                }
            }
            // A sampled flow logs nothing unless at least one operation crossed a threshold.
            if(sb.length() > 0) {
                LOGGER.info("ET: {}  Capture complete: Total DB operations:[{}] Total DB ET [{}]", stopWatch.getTotalTimeMillis(), timedOperation.getNumSubOperations(), timedOperation.getSubOperationTime());
                LOGGER.info("Timing Exceptions found: operations that execute at least {} times or exceed {}ms:\n{}", aopLoggerConfiguration.getReportDuplicateOperationThreshold(), aopLoggerConfiguration.getReportSlowOperationThreshold(), sb);
            }
        } else {
            LOGGER.error("Null stopwatch found");
        }
        // Reached on both branches after the null check, so a pooled thread does not carry this
        // entry into its next flow.
        timedOperationThreadLocal.remove();
    }

    /**
     * Static method to start a stop watch in thread-local storage for this flow, chosen at random according to the
     * configured flow percentage.  AopLoggerConfiguration uses it to aggregate sub operations for log capture.
     */
    public static void startAndLog(String msg) {
        if (!AopLoggerConfiguration.isEnabled()) {
            return;
        }
        // A flowPercentage of 25 gives a share of 0.25. nextDouble is in [0,1), so about one call
        // in four is timed, 0 times none, and 100 or more times all.
        double share = AopLoggerConfiguration.getInstance().getFlowPercentage() / 100.0;
        double rando = ThreadLocalRandom.current().nextDouble();
        // An unsampled call sets nothing, so the matching stopAndLog finds no entry and logs
        // nothing.
        if (rando < share) {
            StopWatch stopWatch = new StopWatch(msg);
            stopWatch.start(msg);
            TimedOperation timedOperation = new TimedOperation(msg);
            timedOperation.setStopWatch(stopWatch);
            // This replaces any entry already held by this thread.
            timedOperationThreadLocal.set(timedOperation);
        }
    }
}
