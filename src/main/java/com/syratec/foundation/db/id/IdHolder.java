/*
 * Serves ids from blocks reserved in an EntityIdFactory, so storage is reached once per block
 * instead of once per id. Each holder shards its counter name and id range by the storage's
 * offset.
 */
package com.syratec.foundation.db.id;

class IdHolder {
    static final int ID_RESERVATION_INCREMENT = 10;
    static final long ID_BASE_FACTOR = 100000000000000L;

    private final EntityIdFactory storage;
    private final String name;
    private long startValue;
    private long id;
    private long reservedId;

    public IdHolder(EntityIdFactory storage, String name, long startValue) {
        this.storage = storage;

        long offset = storage.getOffset();
        long multiplier = offset - 1;
        // With offset 3 the multiplier is 2, the name becomes "orders_2" and the start is 2 ×
        // 10^14 plus startValue mod 10^14. With offset 1 the name and base are unchanged.
        long base = (multiplier) * ID_BASE_FACTOR;
        this.name = multiplier > 0 ? name + "_" + multiplier : name;
        this.startValue = base + startValue % ID_BASE_FACTOR;
        this.id = 0;
        this.reservedId = 0;
    }

    synchronized public long getNextId() {
        return getNextId(ID_RESERVATION_INCREMENT);
    }

    synchronized public long getNextId(int reservedCount) {
        // Treats the stored value as the first of reservedCount consecutive ids: 500 with a count
        // of 10 serves 500 to 509, and 510 triggers the next reservation.
        if (id >= reservedId) {
            id = storage.getIdFor(name, startValue, reservedCount);
            reservedId = id + reservedCount;
        }

        return id++;
    }
}
