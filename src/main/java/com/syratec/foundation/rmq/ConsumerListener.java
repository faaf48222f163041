package com.syratec.foundation.rmq;

import java.util.function.Consumer;

/**
 * Consumer that hands each accepted message to {@link #processMessage(Object)}.
 *
 * @param <T> message type
 */
public abstract class ConsumerListener<T> implements Consumer<T> {
    @Override
    public void accept(final T message) {
        processMessage(message);
    }

    /**
     * Called once for each message passed to accept; subclasses put their handling here.
     */
    public abstract void processMessage(T message);
}
