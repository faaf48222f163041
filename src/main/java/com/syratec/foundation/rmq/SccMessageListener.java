/*
 * Receives each message from a Spring AMQP listener container, logs its consumer queue at trace
 * level and hands it to RabbitMqClient.handleMessage for dispatch.
 */
package com.syratec.foundation.rmq;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageListener;

public class SccMessageListener implements MessageListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMqService.class);


    @Override
    public void onMessage(Message message) {
        LOGGER.trace("RMQ onMessage Queue[{}]", message.getMessageProperties().getConsumerQueue());

        RabbitMqClient.handleMessage(message);
    }
}
