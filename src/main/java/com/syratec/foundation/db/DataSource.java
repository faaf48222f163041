/*
 * Adds a last-failure time to a DBCP pool so that a caller can tell whether this source failed
 * recently.
 */
package com.syratec.foundation.db;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Extended {@code BasicDataSource} that tracks failures to connect.
 */
public class DataSource extends BasicDataSource {

    private long lastFailedAt;

    public void markAsFailed() {
        lastFailedAt = System.currentTimeMillis();
    }

    /**
     * lastFailedAt starts at 0. Example: a failure marked at 1000 and a check at 1500 with a
     * window of 1000 gives true, since 500 < 1000.
     */
    public boolean hasFailedWithin(long milliseconds) {
        return System.currentTimeMillis() - lastFailedAt < milliseconds;
    }

    @Override
    public String toString() {
        return "URL : " + getUrl() + " last failed: " + lastFailedAt;
    }
}
