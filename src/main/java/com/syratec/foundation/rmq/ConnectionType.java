/*
 * Marks a messaging connection as producer or consumer and holds shared tuning constants; the
 * connection and channel cache sizes serve as defaults when configuration omits them.
 */
package com.syratec.foundation.rmq;

import org.springframework.amqp.core.AcknowledgeMode;

public enum ConnectionType {
    PRODUCER,
    CONSUMER;

    public static final int CONSUMERS_PER_QUEUE = 1;
    public final static int PING_INTERVAL = 15;
    public static final int RESUBSCRIBE_TIMEOUT = 300;
    public static final AcknowledgeMode ACKNOWLEDGE_MODE = AcknowledgeMode.NONE;
    public static final int CONN_LIMIT = 10;
    public static final int CONN_CACHE_SIZE = 10;
    public static final int CHNL_CACHE_SIZE = 20;
    public static final int CONSUMER_CHNL_CACHE_SIZE = 25;
}
