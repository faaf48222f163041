package com.syratec.foundation.rmq.subscriber;

import com.syratec.foundation.SccAppConfig;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.SccShutdownListener;
import com.syratec.foundation.rmq.ConnectionType;
import com.syratec.foundation.rmq.MessagingExecutorService;
import com.syratec.foundation.rmq.RabbitMqMessenger;
import com.syratec.foundation.rmq.SccMessageListener;
import com.syratec.foundation.rmq.disruptor.MessageWithHandler;
import com.syratec.foundation.utility.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.FanoutExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.listener.AbstractMessageListenerContainer;
import org.springframework.amqp.rabbit.listener.DirectMessageListenerContainer;

/**
 * <strong>RabbitMQ Subscriber</strong><br>
 * This provides a connection object to interact with the RabbitMQ.
 * <pre>
 * Introducing the concept of listener containers as a part of MQ connection setups
 *
 * One can add all the possible queues to the rabbitListenerAdmin object, so thats the concept of
 * declaring queue exchange binding, all of those will be declared as new queues to this connection
 * object in RabbitMqSubscriber#subscribe method
 *
 * Finally that list of queues has be added as a part of the container, which again will be done on
 * subscribe method. This will enable us to have a mutlti threaded message consumer mode where in
 * multiple threads can be added to process the queue messages, redistributing the processing
 * bandwidth acorss threads
 * </pre>
 */
public final class RabbitMqSubscriber extends RabbitMqMessenger implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMqSubscriber.class);

    private final CachingConnectionFactory connectionFactory;
    private final RabbitAdmin rabbitListenerAdmin;
    private final AbstractMessageListenerContainer consumersContainer;
    private final Map<String, Consumer<JSONObject>> consumerQueues;
    private final RabbitMqKeepAlive rabbitMqKeepAliveThread;
    private volatile boolean applicationStopping = false;
    private int consumersPerQueue;
    private AcknowledgeMode ackMode = AcknowledgeMode.NONE;
    private boolean disruptorService;
    private int bufferSize;
    private int workerCount;
    private MessagingExecutorService<String, MessageWithHandler> messagingExecutorService;

    private RabbitMqSubscriber() {
        super();
        this.connectionFactory = createConnectionFactory(true);
        this.rabbitListenerAdmin = createRabbitAdmin(this.connectionFactory, true);
        this.consumerQueues = new ConcurrentHashMap<>();
        this.rabbitMqKeepAliveThread = new RabbitMqKeepAlive();
        rabbitMqKeepAliveThread.start();

        final SccAppConfigService sccAppCfgSvc = SccAppContextUtil.getAppConfigService();
        final SccAppConfig svcConfig = sccAppCfgSvc.getAppSettings();
        final SccAppConfig rabbitmqCfg = svcConfig.getHMObject("rabbitmq");

        this.disruptorService = rabbitmqCfg.getBoolean("disruptorService", false);
        if (disruptorService) {
            this.bufferSize = rabbitmqCfg.getInt("bufferSize", 1024);
            this.workerCount = rabbitmqCfg.getInt("workerCount", 5);

            messagingExecutorService = new MessagingExecutorService<>(this::getMessageId,
                                                                      bufferSize,
                                                                      workerCount,
                                                                      MessageWithHandler::run);
            messagingExecutorService.initialize();
        }

        this.consumersContainer = createMessageSubscriberContainer(this.connectionFactory);
    }

    @SuppressWarnings({"PMD.FinalFieldCouldBeStatic", "PMD.FinalFieldCouldBeStatic"})
    private static class SingletonHolder {
        private static final RabbitMqSubscriber INSTANCE = createInstance();

        private static RabbitMqSubscriber createInstance() {
            final RabbitMqSubscriber subscriber = new RabbitMqSubscriber();
            SccShutdownListener.registerObject(subscriber);
            return subscriber;
        }
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static RabbitMqSubscriber getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Create message subscriber abstract message listener container.
     *
     * @param cachingConnFact the RMQ caching connection factory
     * @return the abstract message listener container
     */
    private AbstractMessageListenerContainer createMessageSubscriberContainer(final CachingConnectionFactory cachingConnFact) {
        LOGGER.debug("Creating Subscriber RMQ consumersContainer...");
        final DirectMessageListenerContainer consumerCont = new DirectMessageListenerContainer();
        // The container is started explicitly on the first subscription.
        consumerCont.setAutoStartup(false);
        consumerCont.setConnectionFactory(cachingConnFact);
        consumerCont.setConsumersPerQueue(consumersPerQueue);
        consumerCont.setAcknowledgeMode(ackMode);
        consumerCont.setMessageListener(new SccMessageListener());
        return consumerCont;
    }

    /**
     * Getter for RMQ Admin object (created only once).
     *
     * @return the subscriber rmq admin
     */
    public RabbitAdmin getSubscriberRmqAdmin() {
        return rabbitListenerAdmin;
    }

    /**
     * Getter for the container (created only once).
     *
     * @return the subscriber container
     */
    public AbstractMessageListenerContainer getSubscriberContainer() {
        return consumersContainer;
    }

    /**
     * Get the list of all consumers associated with queue name based on the given input.
     *
     * @return the consumer queues
     */
    public Map<String, Consumer<JSONObject>> getConsumerQueues() {
        return consumerQueues;
    }

    /**
     * Add RMQ response message into a listener Queue.
     *
     * @param message the message
     */
    public void handleMessage(final Message message) {
        String queueName = null;
        long msgTransmissionTime = 0L;
        try {
            queueName = message.getMessageProperties().getConsumerQueue();

            if (message.getMessageProperties().getTimestamp() != null) {
                //Approx gap in time in producer Machine Time and the Consumer Machine Time
                msgTransmissionTime = System.currentTimeMillis() - message.getMessageProperties().getTimestamp().getTime();
            }

            LOGGER.trace("Adding incoming RMQ message to listener Queue[{}]", queueName);
            if (queueName == null) {
                return;
            }

            final Consumer<JSONObject> consumerQueue = consumerQueues.get(queueName);
            if (consumerQueue != null) {
                //Set the lastActivity Time for the Keep Alive thread to keep this connection alive
                rabbitMqKeepAliveThread.setActivityTime(queueName);

                final String msgBody = new String(message.getBody(), "UTF-8");
                if ("PING".equals(msgBody)) {
                    LOGGER.trace("Receive PING from RabbitMqKeepAlive [{}]", queueName);
                    return;
                }

                final JSONObject msg = new JSONObject(msgBody);

                if (msgTransmissionTime > 0) {
                    //Attach the approximate transmission time to the message
                    msg.put("_msgTransmissionTimeMs", Long.toString(msgTransmissionTime));
                }

                if (disruptorService) {
                    //Hand the message to the disruptor-backed executor for dispatch
                    messagingExecutorService.submit(new MessageWithHandler(msg, consumerQueue));
                } else {
                    consumerQueue.accept(msg);
                }
            } else {
                LOGGER.debug("Adding incoming RMQ message to listener Queue[{}] Not found", queueName);
            }
        } catch (final Exception ex) {
            LOGGER.error(String.format("Exception in adding RMQ message to listener Queue[%s]", queueName), ex);
        }
    }

    /**
     * Public API to reset the subscription of a queue that needs to reconnect.
     *
     * @param queueName Rabbit MQ Queue name to reset
     */
    public void resetSubscription(final String queueName) {
        LOGGER.debug("resetSubscription from RMQ Queue[{}]", queueName);
        final Consumer<JSONObject> consumerQueue = consumerQueues.get(queueName);
        if (consumerQueue != null) {
            unsubscribe(queueName);
            removeConsumerQueue(queueName);
            subscribe(queueName, consumerQueue);
        }
    }

    /**
     * Remove RMQ subscription and consumerQueue object.
     *
     * @param queueName Queue name to unsubscribe
     */
    public void removeConsumerQueue(final String queueName) {
        LOGGER.debug("Unsubscribed from RMQ Queue[{}] - remove consumer", queueName);
        consumerQueues.remove(queueName);
    }

    /**
     * Remove RMQ subscription but keep consumerQueue object.
     *
     * @param queueName Queue name to unsubscribe
     */
    public void unsubscribe(final String queueName) {
        LOGGER.debug("Unsubscribe from RMQ Queue[{}]", queueName);

        if (consumerQueues.containsKey(queueName)) {
            //Remove our queue from the consumers container
            consumersContainer.removeQueueNames(queueName);
            rabbitMqKeepAliveThread.removeConsumer(queueName);
            rabbitMqKeepAliveThread.deleteConsumerQueue(queueName);
        }
    }

    /**
     * Subscribe to a single RMQ queue.
     *
     * @param queueName     Rabbit MQ queue name
     * @param consumerQueue callback method
     */
    public void subscribe(final String queueName, final Consumer<JSONObject> consumerQueue) {
        if (applicationStopping) {
            LOGGER.warn("Application is stopping, ignoring subscription request {}", queueName);
            return;
        }
        if (!consumerQueues.containsKey(queueName)) {
            LOGGER.debug("Subscribing to RMQ Queue[{}]", queueName);

            consumerQueues.putIfAbsent(queueName, consumerQueue);
            rabbitMqKeepAliveThread.addConsumer(queueName);

            final Queue queue = new Queue(queueName, false, false, false);
            LOGGER.debug("DeclareExchange for RMQ Queue[{}]", queueName);
            rabbitListenerAdmin.declareExchange(new FanoutExchange(queueName, false, false));
            LOGGER.debug("DeclareQueue for RMQ Queue[{}]", queueName);
            rabbitListenerAdmin.declareQueue(queue);
            LOGGER.debug("DeclareBinding to RMQ Queue[{}]", queueName);
            rabbitListenerAdmin.declareBinding(new Binding(queueName, Binding.DestinationType.QUEUE, queueName, "", null));
            //Add the queues to the consumers container
            LOGGER.debug("AddQueues before for RMQ Queue[{}]", queueName);
            consumersContainer.addQueueNames(queue.getName());
            LOGGER.debug("AddQueues after for RMQ Queue[{}]", queueName);
        }
        if (!consumersContainer.isRunning()) {
            final long startTS = System.currentTimeMillis();
            consumersContainer.start();
            LOGGER.debug("StartingContainer for RMQ single Queue[{}] ET[{}]s", queueName, (System.currentTimeMillis() - startTS) / 1000);
        }
    }

    /**
     * Adding a list of RMQ queues all at a time.
     *
     * @param listeners map of Rabbit MQ queue names to their consumers
     */
    @SuppressWarnings("checkstyle:DesignForExtension")
    public void subscribeMultipleQueues(final Map<String, Consumer<JSONObject>> listeners) {
        if (applicationStopping) {
            LOGGER.warn("Application is stopping, ignoring multiple queues subscription request {}", listeners.keySet());
            return;
        }
        final List<String> queues = new ArrayList<>();
        final long declareTS = System.currentTimeMillis();
        final Iterator<Map.Entry<String, Consumer<JSONObject>>> it = listeners.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, Consumer<JSONObject>> pair = it.next();

            if (!consumerQueues.containsKey(pair.getKey())) {
                LOGGER.debug("Subscribing to RMQ Queue[{}]", pair.getKey());

                consumerQueues.putIfAbsent(pair.getKey(), pair.getValue());
                rabbitMqKeepAliveThread.addConsumer(pair.getKey());

                final Queue queue = new Queue(pair.getKey(), false, false, false);
                LOGGER.debug("DeclareExchange for RMQ Queue[{}]", pair.getKey());
                rabbitListenerAdmin.declareExchange(new FanoutExchange(pair.getKey(), false, false));
                LOGGER.debug("DeclareQueue for RMQ Queue[{}]", pair.getKey());
                rabbitListenerAdmin.declareQueue(queue);
                LOGGER.debug("DeclareBinding to RMQ Queue[{}]", pair.getKey());
                rabbitListenerAdmin.declareBinding(new Binding(pair.getKey(), Binding.DestinationType.QUEUE, pair.getKey(), "", null));
                //Collect the queue to add to the consumers container
                queues.add(pair.getKey());
            }
        }

        final long adQueueTS = System.currentTimeMillis();
        LOGGER.debug("Declare Exch_Queue_Binding for RMQ All Queues[{}] ET[{}]s", queues.size(), (adQueueTS - declareTS) / 1000);

        if (!queues.isEmpty()) {
            //Add the queues to the consumers container
            consumersContainer.addQueueNames(queues.toArray(new String[queues.size()]));
        }
        LOGGER.debug("AddQueueNames for RMQ all Queue[{}] ET[{}]s", queues.size(), (System.currentTimeMillis() - adQueueTS) / 1000);
        if (!consumersContainer.isRunning()) {
            final long startTS = System.currentTimeMillis();
            consumersContainer.start();
            LOGGER.debug("StartingContainer for RMQ all Queue[{}] ET[{}]s", queues.size(), (System.currentTimeMillis() - startTS) / 1000);
        }
    }

    /**
     * Prepare connection settings from the given config file.
     *
     * @param rabbitmqCfg     the rabbitmq config parameters map
     * @param cachingConnFact the RMQ caching connection factory
     */
    @Override
    protected void prepareConnectionSettings(final SccAppConfig rabbitmqCfg, final CachingConnectionFactory cachingConnFact) {
        cachingConnFact.setCacheMode(CachingConnectionFactory.CacheMode.CHANNEL);
        final int consumersPerQ = rabbitmqCfg.getInt("consumers_per_queue", 1);
        this.consumersPerQueue = consumersPerQ;

        try {
            this.ackMode = AcknowledgeMode.valueOf(rabbitmqCfg.getString("acknowledge_mode", ConnectionType.ACKNOWLEDGE_MODE.toString()).toUpperCase());
        } catch (IllegalArgumentException e) {
            LOGGER.error("Invalid configuration for app.rabbitmq.acknowledge_mode.  Valid values are none, auto, and manual.", e);
            this.ackMode = ConnectionType.ACKNOWLEDGE_MODE;
        }

        final int consumerThreads = rabbitmqCfg.getInt("consumer_threads", 10);
        final int connCacheSize = rabbitmqCfg.getInt("conn_cache_size", 10);
        final int chnlCacheSize = rabbitmqCfg.getInt("consumer_chnl_cache_size", 25);

        cachingConnFact.setConnectionCacheSize(connCacheSize);
        cachingConnFact.setChannelCacheSize(chnlCacheSize);
        cachingConnFact.getRabbitConnectionFactory().setAutomaticRecoveryEnabled(true);
        cachingConnFact.getRabbitConnectionFactory().setRequestedChannelMax(rabbitmqCfg.getInt("consumer_channel_max", 0));
        cachingConnFact.setExecutor(Executors.newFixedThreadPool(consumerThreads));
    }

    @Override
    public void close() throws Exception {
        applicationStopping = true;
        if (disruptorService) {
            messagingExecutorService.destroy();
        }
        rabbitMqKeepAliveThread.stopThread();
        consumersContainer.destroy();
    }

    private String getMessageId(final MessageWithHandler messageWithHandler) {
        final JSONObject message = messageWithHandler.getMessage();
        final String itemId = getInteractionIdFromJSON(message);
        final StringBuilder messageId = new StringBuilder(getTenantIdFromJSON(message).toString());

        if (itemId != null) {
            messageId.append("_").append(itemId);
        } else {
            final Long userId = getUserIdFromMessageHeader(message);
            messageId.append("_").append(userId);
        }
        return messageId.toString();
    }

    private String getInteractionIdFromJSON(final JSONObject message) {
        String value = JSONUtil.getString(message, "itemId", null);
        if (value == null) {
            try {
                // Check whether string can be found in body
                value = JSONUtil.getString(message.getJSONObject("body"), "interactionId", null);
            } catch (Exception ex) {
                LOGGER.trace("InteractionId Not available ");
            }
        }
        return value;
    }

    private Long getTenantIdFromJSON(final JSONObject message) {
        Long value = JSONUtil.getLong(message, "tenantId", -1L);

        if (value == -1) {
            try {
                value = JSONUtil.getLong(message.getJSONObject("header"), "tenantId", -1L);
            } catch (Exception ex) {
                LOGGER.trace("tenantId Not available ");
            }
        }

        return value;
    }

    private Long getUserIdFromMessageHeader(JSONObject message) {
        Long value = JSONUtil.getLong(message, "userId", -1L);
        if (value == -1) {
            try {
                // Check whether the value can be found in the header
                value = JSONUtil.getLong(message.getJSONObject("header"), "userId", -1L);
            } catch (Exception ex) {
                LOGGER.trace("User Not available ");
            }
        }
        return value;
    }
}
