/*
 * Static helpers that declare exchanges and queues and send or receive messages through the
 * publisher's RabbitAdmin and RabbitTemplate, taken from RabbitMqClient on each call. Object
 * bodies go through the template's JSON converter, while String bodies are sent as raw bytes.
 * Every send declares its non-durable exchange first: tenant sends build a fanout exchange from a
 * fixed prefix and the tenant id, and named sends pick direct or fanout from the routing key.
 * Receives declare a fanout exchange, a queue and a binding all named after the queue before
 * reading, and subscriptions are passed on to the subscriber.
 */
package com.syratec.foundation.rmq;

import java.util.Date;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AbstractExchange;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;

/**
 * Utility class for interacting with Rabbit MQ from client applications.
 */
public final class RabbitMqService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMqService.class);

    /**
     * Tenant exchange names are this prefix followed by the id, so tenant 42 gives the prefix plus
     * 42.
     */
    public static final String TENANT_EXCH_PREFIX = "five9.AgentRequests.";
    private RabbitMqService() {
    }

    public static Exchange getExchange(long tenantId, ExchangeType type) {
        // Only FANOUT builds an exchange; DIRECT and any other type throw RuntimeException, so a
        // tenant send with DIRECT fails before anything is declared.
        switch (type) {
            case FANOUT: return createFanoutExchange(TENANT_EXCH_PREFIX + tenantId);
            default: throw new RuntimeException("Uknown exchange type");
        }
    }

    public static Queue newQueue(String queueName) {
        return RabbitMqClient.newQueue(queueName);
    }

    public static void sendMessage(long tenantId, Object body, ExchangeType type) {
        // An empty routing key, which fanout exchanges ignore.
        sendMessageWithRouting(tenantId, "", body, type);
    }
    public static void sendMessage(long tenantId, Object body) {

        sendMessageWithRouting(tenantId, "", body, ExchangeType.FANOUT);
    }
    public static void sendMessage(String exchangeName, String routingKey, Object body) {

        // Null and empty routing keys both select fanout; a key such as a selects a direct
        // exchange.
        Exchange exchange = routingKey != null && !routingKey.isEmpty() ? createDirectExchange(exchangeName)
            : createFanoutExchange(exchangeName);
        // an exchange already declared with the other type (a subscriber's fanout) keeps it and still takes the message
        ((AbstractExchange) exchange).setIgnoreDeclarationExceptions(true);
        send(exchange, routingKey, body);
    }
    public static void sendMessage(String exchangeName, Object body) {

        sendMessage(exchangeName, "", body);
    }
    public static void sendMessageWithRouting(long tenantId, String routingKey, Object body, ExchangeType type) {

        Exchange exchange = getExchange(tenantId, type);
        send(exchange, routingKey, body);
    }

    public static void sendMessageWithRoutingString(String exchange, String routingKey, String body) {
        RabbitMqService.sendWithOutConvert(exchange, routingKey, body, false);
    }

    public static void sendMessageString(String exchange, String body) {
        sendMessageString(exchange, body, false);
    }

    public static void sendMessageString(String exchange, String body, boolean direct) {
        RabbitMqService.sendWithOutConvert(exchange, "", body, direct);
    }


    /**
     * Declares the exchange on each call, so the first send creates it.
     */
    private static void send(Exchange exchange, String routingKey, Object body) {
        LOGGER.trace("Sending to exchange[{}] routingKey[{}]", exchange.getName(), routingKey);
        RabbitMqClient.getRabbitAdmin()
            .declareExchange(exchange);

        MessageProperties props = new MessageProperties();
        props.setTimestamp(new Date());
        // Converting up front lets the timestamp set above travel with the message.
        Message msg = RabbitMqClient.getRabbitTemplate()
            .getMessageConverter()
            .toMessage(body, props);

        // RabbitTemplate sends an already built Message as is rather than converting it again.
        RabbitMqClient.getRabbitTemplate()
            .convertAndSend(exchange.getName(), routingKey, msg);

    }

    private static void sendWithOutConvert(String exchangeName, String routingKey, String body, boolean direct) {
        LOGGER.trace("Sending to exchange[{}] routingKey[{}]", exchangeName, routingKey);
        
        MessageProperties msgProp = new MessageProperties();
        // Marks the payload as raw bytes so it is not treated as JSON.
        msgProp.setContentType("application/octet-stream");
        msgProp.setTimestamp(new Date());
        // getBytes uses the platform default charset; receiveString decodes with the same default.
        Message message = new Message(body.getBytes(), msgProp);
        Exchange exchange = null;
        // The direct flag forces a direct exchange even with an empty routing key.
        if (direct || (routingKey != null && !routingKey.isEmpty())) {
            exchange = createDirectExchange(exchangeName);
        }
        else{
            exchange = createFanoutExchange(exchangeName);
        }
        LOGGER.trace("Sending to exchange[{}] routingKey[{}] after exchange creation", exchangeName, routingKey);
        RabbitMqClient.getRabbitAdmin().declareExchange(exchange);
        LOGGER.trace("Sending to exchange[{}] routingKey[{}] after declare exchange", exchangeName, routingKey);
        // send, unlike convertAndSend, applies no converter to the prepared bytes.
        RabbitMqClient.getRabbitTemplate().send(exchangeName, routingKey, message);
    }


    private static Exchange createFanoutExchange(String exchangeName) {
        // Non-durable and not auto-deleted: the exchange lasts until the broker restarts or it is
        // deleted.
        Boolean durable = false;
        Boolean autoDelete = false;
        return new FanoutExchange(exchangeName, durable, autoDelete);
    }

    private static Exchange createDirectExchange(String exchangeName) {
        Boolean durable = false;
        Boolean autoDelete = false;
        return new DirectExchange(exchangeName, durable, autoDelete);
    }

    /**
     * Queue, exchange and binding all share queueName, so a fanout send to an exchange of that
     * name lands in this queue; the declarations repeat on every call.
     */
    public static Object receive(String queueName, long timeoutMillis) {
        LOGGER.trace("Declaring queue {}", queueName);
        Exchange exchange = createFanoutExchange(queueName);
        Queue queue = newQueue(queueName);
        RabbitMqClient.getRabbitAdmin().declareExchange(exchange);
        RabbitMqClient.getRabbitAdmin().declareQueue(queue);
        RabbitMqClient.getRabbitAdmin().declareBinding(
            new Binding(queueName, Binding.DestinationType.QUEUE, queueName, queueName, null)
        );

        // A positive timeout waits up to that many milliseconds; zero or less uses the template's
        // own receive timeout, and null comes back when nothing arrives.
        return timeoutMillis > 0 ? RabbitMqClient.getRabbitTemplate().receiveAndConvert(queueName, timeoutMillis)
                : RabbitMqClient.getRabbitTemplate().receiveAndConvert(queueName);
    }
    public static String receiveString(String queueName, long timeoutMillis) {
        LOGGER.trace("Declaring queue {}", queueName);
        Exchange exchange = createFanoutExchange(queueName);
        Queue queue = newQueue(queueName);
        RabbitMqClient.getRabbitAdmin().declareExchange(exchange);
        RabbitMqClient.getRabbitAdmin().declareQueue(queue);
        RabbitMqClient.getRabbitAdmin().declareBinding(
            new Binding(queueName, Binding.DestinationType.QUEUE, queueName, queueName, null)
        );

        Message message = 
            timeoutMillis > 0 ? RabbitMqClient.getRabbitTemplate().receive(queueName, timeoutMillis)
                : RabbitMqClient.getRabbitTemplate().receive(queueName);
        if (message != null) {
            // Decoded with the platform default charset, matching sendWithOutConvert.
            return new String(message.getBody());
        }
        
        return null;

    }

    public static Object receive(String queueName) {
        // -1 selects the template's own receive timeout.
        return receive(queueName, -1);
    }
    public static String receiveString(String queueName) {
        return receiveString(queueName, -1);
    }

    /**
     * Always returns true; any exception from subscribing propagates instead.
     */
    public static boolean subscribe(String queueName, Consumer<JSONObject> consumerQueue ){
        RabbitMqClient.subscribe(queueName, consumerQueue);
        return true;
    }


    public static boolean subscribeMultipleQueues(Map<String, Consumer<JSONObject>> listeners){
        RabbitMqClient.subscribeMultipleQueues(listeners);
        return true;
    }
    public static boolean unsubscribe(String queueName){
        RabbitMqClient.unusubscribe(queueName);
        return true;
    }
    /**
     * Opens and closes a connection to report whether it came up open.
     */
    public static boolean testConnection(){
    
        return RabbitMqClient.testConnection();
    }
}
