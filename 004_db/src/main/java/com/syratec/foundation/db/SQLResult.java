package com.syratec.foundation.db;

public class SQLResult {

    private final int updatedCount;

    /**
     * Constructs an instance of the class
     *
     * @param updatedCount - The number of updated rows
     */
    public SQLResult(int updatedCount) {
        this.updatedCount = updatedCount;
    }

    public int getUpdatedCount() {
        return this.updatedCount;
    }


    @Override
    public String toString() {
        return "SQLResult updatedCount:" + updatedCount;
    }
}
