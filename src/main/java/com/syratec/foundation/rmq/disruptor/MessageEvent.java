package com.syratec.foundation.rmq.disruptor;

/**
 * Ring buffer entry carrying the key of the message queue to process.
 *
 * @param <K> key type
 */
public class MessageEvent<K> {
    /**
     * Entries are reused on every lap of the ring, so the producer overwrites this before each
     * publish.
     */
    private K key;

    public K getKey() {
        return key;
    }

    public void setKey(final K key) {
        this.key = key;
    }
}
