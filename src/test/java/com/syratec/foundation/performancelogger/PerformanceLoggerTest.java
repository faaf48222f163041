/*
 * Checks that the PerformanceLogger annotation on a Spring bean times its methods only when
 * performancelogger.flowPercentage is set. Each test starts the example application together with
 * the Timed component, passing its own arguments, and closes the context through
 * try-with-resources. Timing runs through StopWatchThreadLocal: startAndLog opens a flow on the
 * current thread, each call to an annotated method adds a sub-operation, and stopAndLog ends the
 * flow and clears it, with OutputCaptureExtension capturing the log that the first test checks.
 */
package com.syratec.foundation.performancelogger;

import com.syratec.example.ExampleApplication;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@ExtendWith(OutputCaptureExtension.class)
class PerformanceLoggerTest {

    @Component
    @PerformanceLogger
    public static class Timed {
        public int work(int value) {
            return value + 1;
        }
    }

    private static ConfigurableApplicationContext start(String... args) {
        // Timed is passed as an extra source so it becomes a bean that the annotation applies to.
        return SpringApplication.run(new Class<?>[]{ExampleApplication.class, Timed.class}, args);
    }

    @Test
    void timesTheMethodsOfAnnotatedBeans(CapturedOutput output) {
        try (ConfigurableApplicationContext context = start("--performancelogger.flowPercentage=100")) {
            Timed timed = context.getBean(Timed.class);
            StopWatchThreadLocal.startAndLog("flow");
            assertEquals(2, timed.work(1));
            timed.work(2);
            // Two calls to work inside the open flow give two sub-operations.
            assertEquals(2, StopWatchThreadLocal.getTimedOperation().getNumSubOperations());
            StopWatchThreadLocal.stopAndLog();
            assertNull(StopWatchThreadLocal.getTimedOperation());
            // After stopAndLog the thread holds no timed operation, and the captured standard
            // output must contain the "Timing Exceptions found" line.
            assertTrue(output.getOut().contains("Timing Exceptions found"));
        }
    }

    @Test
    void nothingIsTimedWhenNotEnabled() {
        try (ConfigurableApplicationContext context = start()) {
            // Without the percentage argument the aopLoggerConfiguration bean is absent, and even
            // after startAndLog the thread holds no timed operation.
            assertFalse(context.containsBean("aopLoggerConfiguration"));
            StopWatchThreadLocal.startAndLog("flow");
            context.getBean(Timed.class).work(1);
            assertNull(StopWatchThreadLocal.getTimedOperation());
        }
    }
}
