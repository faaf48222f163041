package com.syratec.foundation.rmq.disruptor;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Pairs a message with its consumer so handling is deferred until accept is called.
 */
public class MessageWithHandler {
    private final JSONObject message;
    private final Consumer<JSONObject> consumer;

    /**
     * Constructor.
     *
     * @param message  Message.
     * @param consumer Consumer.
     */
    public MessageWithHandler(final JSONObject message, final Consumer<JSONObject> consumer) {
        this.message = message;
        this.consumer = consumer;
    }

    /**
     * Accept message and consumes it.
     */
    public void accept() {
        // Exceptions thrown by the consumer propagate to the caller.
        consumer.accept(message);
    }

    /**
     * @return Message
     */
    public JSONObject getMessage() {
        return message;
    }
}
