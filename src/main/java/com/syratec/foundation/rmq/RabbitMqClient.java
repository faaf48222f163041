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


    /**
     * Only static members; never instantiated.
     */
    private RabbitMqClient() {
    }

    /**
     * Returns the RabbitAdmin of the publisher.
     */
    protected static RabbitAdmin getRabbitAdmin() {
        // The admin and template both come from the publisher singleton, so every declaration and
        // send here uses the publisher's connection.
        return RabbitMqPublisher.getInstance().getPublisherRmqAdmin();
    }

    /**
     * Returns the RabbitTemplate of the publisher's RabbitAdmin.
     */
    protected static RabbitTemplate getRabbitTemplate() {
        return RabbitMqPublisher.getInstance().getPublisherRmqAdmin().getRabbitTemplate();
    }

    /**
     * Public method to subscribe to a queue -- the implementation of this method lies in
     * {@link RabbitMqSubscriber#subscribe(String, Consumer)}<br>
     * This method will be invoked by the application to sign up for a RabbitMQ Queue with a
     * Consumer Callback {@link Consumer<JSONObject>}
     *
     * @param queueName     RabbitMQ Queue Name
     * @param consumerQueue Consumer Queue
     */
    public static void subscribe(String queueName, Consumer<JSONObject> consumerQueue) {
        // The first call creates the subscriber singleton, which also starts its keep-alive
        // thread.
        RabbitMqSubscriber.getInstance().subscribe(queueName, consumerQueue);
    }

    /**
     * Proxy method to call {@link RabbitMqSubscriber#subscribeMultipleQueues} for setting up multiple
     * subscriptions at once
     *
     * @param listeners Map of given listeners.
     */
    public static void subscribeMultipleQueues(Map<String, Consumer<JSONObject>> listeners) {
        RabbitMqSubscriber.getInstance().subscribeMultipleQueues(listeners);
    }

    /**
     * Pubic method to unsubscribe from an already registered RMQ Queue - the implementation of this
     * method lies in {@link RabbitMqSubscriber#unusubscribe(String)}
     *
     * @param queueName Queue to un-subscribe
     */
    public static void unusubscribe(String queueName) {
        RabbitMqSubscriber.getInstance().unusubscribe(queueName);
    }

    /**
     * Public interface for adding server (Rabbitmq) response messages
     *
     * @param message the incoming message
     */
    public static void handleMessage(Message message) {
        RabbitMqSubscriber.getInstance().handleMessage(message);
    }

    /**
     * Create a non-durable RMQ queue.
     * Exclusive and AutoDelete are set to false by default.
     * And ignore DeclarationException to be true always
     *
     * @param queueName a queue name
     * @return queue
     */
    public static Queue newQueue(String queueName) {
        // Arguments are durable, exclusive and autoDelete, all false. With declaration exceptions
        // ignored, RabbitAdmin logs a failed declaration, for example a queue that already exists
        // with other arguments, and carries on.
        Queue queue = new Queue(queueName, false, false, false);
        queue.setIgnoreDeclarationExceptions(true);
        return queue;
    }

    /**
     * Opens a connection from the publisher's connection factory and checks that it is open.
     *
     * @return MQ connection status
     */
    public static boolean testConnection() {
        // The connection is closed as the block exits. A failing createConnection throws instead
        // of returning false.
        try (Connection conn = RabbitMqPublisher.getInstance().getConnectionFactory().createConnection()) {
            return conn.isOpen();
        }
    }


}
