/*
 * Decides from the environment whether the performance logger configuration is loaded at all.
 */
package com.syratec.foundation.performancelogger;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class AopLoggerEnabledCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Environment environment = context.getEnvironment();
        Integer flowPercentage = environment.getProperty("performancelogger.flowPercentage", Integer.class, AopLoggerConfiguration.DEFAULT_FLOW_PERCENTAGE);
        Boolean showNonFlow = environment.getProperty("performancelogger.showNonFlow", Boolean.class, AopLoggerConfiguration.DEFAULT_SHOW_NON_FLOW);
        // Turned on if any share of flows is sampled or non-flow timing is shown; with both
        // defaults, 0 and false, it stays off.
        return (flowPercentage > 0) || showNonFlow;
    }
}
