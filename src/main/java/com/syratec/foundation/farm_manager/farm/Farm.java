/*
 * A farm known only by its id, built from query rows by FarmDAO.
 */
package com.syratec.foundation.farm_manager.farm;

/**
 * A hardware farm.
 */
public class Farm {

    private final long id;

    Farm(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
