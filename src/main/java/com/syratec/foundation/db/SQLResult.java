package com.syratec.foundation.db;

import java.util.Collections;
import java.util.List;

public class SQLResult {

    private final int updatedCount;
    /**
     * Defaults to an empty list, so the one-argument constructor never leaves getGeneratedKeys
     * returning null.
     */
    private List<Long> generatedKeys = Collections.emptyList();

    /**
     * Constructs an instance of the class
     *
     * @param updatedCount - The number of updated rows
     */
    public SQLResult(int updatedCount) {
        this.updatedCount = updatedCount;
    }

    /**
     * Constructs an instance of the class
     *
     * @param updatedCount - The number of updated rows
     * @param generatedKeys - The keys the database generated for the new rows
     */
    public SQLResult(int updatedCount, List<Long> generatedKeys) {
        this(updatedCount);
        // The list is stored as given and not copied; passing null here makes getGeneratedKeys
        // return null.
        this.generatedKeys = generatedKeys;
    }

    public int getUpdatedCount() {
        return this.updatedCount;
    }

    public List<Long> getGeneratedKeys() {
        return this.generatedKeys;
    }


    @Override
    public String toString() {
        return "SQLResult updatedCount:" + updatedCount;
    }
}
