/*
 * Holds the settings DataSourceProvider reads for every connection: the default retry policy, how
 * long a failed data source is skipped, and the JDBC isolation level applied to each connection.
 */
package com.syratec.foundation.db.providers;

import com.syratec.foundation.db.data.RetryConfig;

import java.sql.Connection;
import java.util.concurrent.TimeUnit;

public class DataSourceProviderConfig {
    /**
     * Null until set; DataSourceProvider needs it for any entity config that has no RetryConfig of
     * its own.
     */
    private RetryConfig retryConfig;
    /**
     * In milliseconds, as passed to hasFailedWithin; 5 minutes is 300000.
     */
    private long lastFailedRecheckTimeout = TimeUnit.MINUTES.toMillis(5);
    /**
     * Passed to Connection.setTransactionIsolation, so it must be one of the java.sql.Connection
     * TRANSACTION_ constants.
     */
    private int transactionIsolationLevel = Connection.TRANSACTION_REPEATABLE_READ;

    public int getTransactionIsolationLevel() {
        return transactionIsolationLevel;
    }

    public void setTransactionIsolationLevel(int transactionIsolationLevel) {
        this.transactionIsolationLevel = transactionIsolationLevel;
    }

    public long getLastFailedRecheckTimeout() {
        return lastFailedRecheckTimeout;
    }

    public void setLastFailedRecheckTimeout(long lastFailedRecheckTimeout) {
        this.lastFailedRecheckTimeout = lastFailedRecheckTimeout;
    }

    public RetryConfig getRetryConfig() {
        return retryConfig;
    }

    public void setRetryConfig(RetryConfig retryConfig) {
        this.retryConfig = retryConfig;
    }

    @Override
    public String toString() {
        return "DataSourceProviderConfig{" +
                "retryConfig=" + retryConfig +
                ", lastFailedRecheckTimeout=" + lastFailedRecheckTimeout +
                ", transactionIsolationLevel=" + transactionIsolationLevel +
                '}';
    }
}
