package com.syratec.foundation.rmq;

import com.syratec.foundation.rmq.publisher.RabbitMqPublisher;
import com.syratec.foundation.rmq.subscriber.RabbitMqSubscriber;

import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.Connection;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * Provides access to RabbitMQ through a single instance.
 * Helper class for interacting with Rabbit MQ from client applications.
 *
 */
public final class RabbitMqClient {


    private RabbitMqClient() {
    }

    protected static RabbitAdmin getRabbitAdmin() {
        return RabbitMqPublisher.getInstance().getPublisherRmqAdmin();
    }

    protected static RabbitTemplate getRabbitTemplate() {
        return RabbitMqPublisher.getInstance().getPublisherRmqAdmin().getRabbitTemplate();
    }

    public static void subscribe(String queueName, Consumer<JSONObject> consumerQueue) {
        RabbitMqSubscriber.getInstance().subscribe(queueName, consumerQueue);
    }

    public static void subscribeMultipleQueues(Map<String, Consumer<JSONObject>> listeners) {
        RabbitMqSubscriber.getInstance().subscribeMultipleQueues(listeners);
    }

    public static void unusubscribe(String queueName) {
        RabbitMqSubscriber.getInstance().unusubscribe(queueName);
    }

    public static void handleMessage(Message message) {
        RabbitMqSubscriber.getInstance().handleMessage(message);
    }

    /**
     * Creates a new non-durable, non-exclusive queue with auto delete set to false
     * @param queueName queue name to create
     * @return the queue
     */
    public static Queue newQueue(String queueName) {
        Queue queue = new Queue(queueName, false, false, false);
        queue.setIgnoreDeclarationExceptions(true);
        return queue;
    }

    /**
     * Check if the RabbitMQ connection is open
     * @return - boolean
     */
    public static boolean testConnection() {
        try (Connection conn = RabbitMqPublisher.getInstance().getConnectionFactory().createConnection()) {
            return conn.isOpen();
        }
    }


}
