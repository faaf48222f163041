/*
 * Counts how many cache entries use one shared pool, and creates that pool lazily on first
 * request. The pool's min idle is recorded at creation and set back to that value on each
 * increment, or to 0 when updateMinIdle finds no users.
 */
package com.syratec.foundation.db.providers;

import com.syratec.foundation.db.DataSource;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

class SCCHostConnection {

    private final AtomicInteger refCount = new AtomicInteger();
    private final Supplier<DataSource> dataSourceSupplier;
    private volatile DataSource dataSource;
    private volatile int initialMinIdle;

    SCCHostConnection(Supplier<DataSource> dataSourceSupplier) {
        this.dataSourceSupplier = dataSourceSupplier;
    }

    void incrementRefCount() {
        refCount.incrementAndGet();
        updateMinIdle();
    }

    int decrementRefCount() {
        return refCount.decrementAndGet();
    }

    boolean isInUse() {
        return refCount.get() > 0;
    }

    /**
     * Does nothing until the pool exists; initialMinIdle is only known after creation.
     */
    void updateMinIdle() {
        int minIdle = refCount.get() > 0 ? initialMinIdle : 0;
        Optional.ofNullable(dataSource).ifPresent((ds) -> ds.setMinIdle(minIdle));
    }

    /**
     * Double-checked locking on the volatile field makes concurrent first callers share one pool.
     */
    DataSource getDataSource(){
        if(dataSource == null){
            synchronized(this){
                if(dataSource == null) {
                    // the min idle is read before the data source is shared, so no caller can lower it first
                    DataSource created = dataSourceSupplier.get();
                    initialMinIdle = created.getMinIdle();
                    dataSource = created;
                }
            }
        }
        return dataSource;
    }
}
