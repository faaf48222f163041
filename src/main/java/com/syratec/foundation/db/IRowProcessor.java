package com.syratec.foundation.db;

/**
 * A callback for row data processing.
 */
public interface IRowProcessor {

    /**
     * Process a single row's data.
     *
     * @param rowData the row to process
     */
    void process(RowData rowData);
}
