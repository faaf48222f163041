package com.syratec.foundation.performancelogger;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.util.StopWatch;

/**
 * For a stack entry, know the method, stored procedure and resultant ET to capture
 * if we detect a DB operation that calls another db operation
 */
public class TimedOperation {
    private final Operation operation;
    private StopWatch stopWatch;
    /**
     * LinkedHashMap keeps first-seen order, which is the order lines appear in the report.
     */
    private Map<String, Operation> subOperationMap = new LinkedHashMap<>();

    public TimedOperation(String operationName) {
        this.operation = new Operation(operationName);
    }

    public Map<String, Operation> getSubOperationMap() {
        return subOperationMap;
    }

    public long getSubOperationTime() {
        return operation.getAggregateTime();
    }

    public int getNumSubOperations() {
        return operation.getNumExecutions();
    }

    public StopWatch getStopWatch() {
        return stopWatch;
    }

    public void setStopWatch(StopWatch stopWatch) {
        this.stopWatch = stopWatch;
    }

    public void addNewSubOperation(String operationName, long totalTimeMillis, boolean rollup) {
        // Obtain/Create sub operation information.  Nested operations would create multiple subOperationsMap entries.  Rare.. would happen if DB A call called DB B, and DB B also called another DB procedure.
        Operation subOperation = subOperationMap.getOrDefault(operationName, new Operation(operationName));
        // Per-name entries always add their time. The flow totals add it only when rollup is true,
        // so getSubOperationTime can be less than the sum of the entries.
        subOperation.addInvocation(totalTimeMillis, true);
        // put is needed because the default from getOrDefault is not stored in the map.
        subOperationMap.put(operationName, subOperation);
        operation.addInvocation(totalTimeMillis, rollup);
    }

    public Operation getOperation() {
        return operation;
    }
}
