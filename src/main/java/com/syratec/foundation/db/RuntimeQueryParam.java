package com.syratec.foundation.db;

/**
 * A query parameter with its value, as bound to a statement; sorted by index.
 */
class RuntimeQueryParam implements Comparable<RuntimeQueryParam> {

    final int index;
    final String name;
    final Object value;
    final int type;

    RuntimeQueryParam(int index, String name, Object value, int type) {
        this.index = index;
        this.name = name;
        this.value = value;
        this.type = type;
    }

    /**
     * Compares by placeholder index alone; name, value and type play no part in the order.
     */
    @Override
    public int compareTo(RuntimeQueryParam other) {
        return Integer.compare(index, other.index);
    }
}
