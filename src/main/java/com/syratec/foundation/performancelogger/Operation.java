/*
 * Counts calls to one named operation and sums the time of the calls marked for rollup.
 */
package com.syratec.foundation.performancelogger;

public class Operation {
    private final String operationName;
    private int numExecutions = 0;
    private long aggregateTime = 0;

    public Operation(String operationName) {
        this.operationName = operationName;
        this.aggregateTime = 0;
        this.numExecutions = 0;
    }

    public String getOperationName() {
        return operationName;
    }

    public int getNumExecutions() {
        return numExecutions;
    }

    public long getAggregateTime() {
        return aggregateTime;
    }

    /**
     * Every call raises the count, but its time is added only when rollup is true, so nested calls
     * are counted without being timed twice.
     */
    public void addInvocation(long totalTimeMillis, boolean rollup) {
        numExecutions++;
        if(rollup) {
            aggregateTime += totalTimeMillis;
        }
    }
}
