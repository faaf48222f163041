package com.syratec.foundation.rmq.publisher;

import com.syratec.foundation.rmq.RabbitMqMessenger;

import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;

/**
 * The private constructor and holder give one instance per class loader, so every caller shares
 * one factory and admin.
 */
public final class RabbitMqPublisher extends RabbitMqMessenger {

    private ConnectionFactory connectionFactory = null;
    private RabbitAdmin rabbitPublisherAdmin = null;


    /**
     * Private constructor.  Sets up the connection factory and any associated components.
     */
    private RabbitMqPublisher() {
        // The factory must exist before the admin, which is built from it.
        connectionFactory = super.createConnectionFactory(false);
        rabbitPublisherAdmin = super.createRabbitAdmin(connectionFactory, false);
    }


    /**
     * Holds a single instance of the publisher.  JVM class loader handles synchronization.
     */
    private static class SingletonHolder {
        /**
         * Single instance of the singleton.
         */
        private static final RabbitMqPublisher INSTANCE = new RabbitMqPublisher();
    }


    /**
     * Gets the single instance of the publisher.
     *
     * @return RabbitMQ publisher.
     */
    public static RabbitMqPublisher getInstance() {
        // The first call runs the constructor. If it throws, that call fails with
        // ExceptionInInitializerError and later calls fail with NoClassDefFoundError.
        return SingletonHolder.INSTANCE;
    }


    /**
     * Gets an instance of the RabbitAdmin class for interaction with the broker.
     *
     * @return Instance of the RabbitAdmin used for interaction with the RabbitMQ administration API.
     */
    public RabbitAdmin getPublisherRmqAdmin() {
        return rabbitPublisherAdmin;
    }


    /**
     * Gets the connection factory for making connections to RabbitMQ.
     *
     * @return The connection factory for the publisher.
     */
    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }
}
