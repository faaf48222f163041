package com.syratec.foundation.rmq.subscriber;

import com.syratec.foundation.SccAppConfig;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.SccShutdownListener;
import com.syratec.foundation.rmq.ConnectionType;
import com.syratec.foundation.rmq.DisruptorMessagingService;
import com.syratec.foundation.rmq.RabbitMqMessenger;
import com.syratec.foundation.rmq.SccMessageListener;
import com.syratec.foundation.rmq.disruptor.MessageWithHandler;
import com.syratec.foundation.utility.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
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
    /**
     * Logger instance.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMqSubscriber.class);

    /**
     * Single connection factory instance used to make requests to the broker.
     */
    private final CachingConnectionFactory connectionFactory;

    /**
     * Single instance of the RabbitAdmin class used to administer the broker.
     */
    private final RabbitAdmin rabbitListenerAdmin;

    /**
     * Container for listening connections to the RabbitMQ broker.
     */
    private final AbstractMessageListenerContainer consumersContainer;

    /**
     * Listener queues.
     * Key: queue name.
     * Value: consumer.
     */
    private final Map<String, Consumer<JSONObject>> consumerQueues;

    /**
     * KeepAlive thread.
     */
    private final RabbitMqKeepAlive rabbitMqKeepAliveThread;

    /**
     * Application stopping flag.
     */
    private volatile boolean applicationStopping = false;

    /**
     * Keeps size for RingBuffer in disruptor service.
     */
    private int bufferSize;

    /**
     * Keeps number of workers in disruptor service.
     */
    private int workerCount;

    /**
     * Disruptor service dispatching incoming messages to worker threads.
     */
    private DisruptorMessagingService<String, MessageWithHandler> disruptorMessagingService;

    /**
     * Number of consumers per queue.
     */
    private int consumersPerQueue;

    /**
     * Consumer acknowledge mode.
     */
    private AcknowledgeMode ackMode = AcknowledgeMode.NONE;

    /**
     * Indicates whether disruptor service should be used; set per configuration during object creation.
     */
    private boolean disruptorService;

    /**
     * Executor of the connection factory's consumers, shut down at close.
     */
    private ExecutorService consumerExecutor;

    /**
     * Private constructor.  Prevents new instances.  Sets up the connection factory and any associated components.
     */
    private RabbitMqSubscriber() {
        connectionFactory = super.createConnectionFactory(true);
        rabbitListenerAdmin = super.createRabbitAdmin(connectionFactory, true);
        consumerQueues = new ConcurrentHashMap<>(); // be careful tip: in case of DirectMessageListenerContainer not used, list of consumers must be thread safe.
        rabbitMqKeepAliveThread = new RabbitMqKeepAlive();
        rabbitMqKeepAliveThread.start();
        SccAppConfig svcConfig;
        SccAppConfig rabbitmqCfg;

        SccAppConfigService sccAppCfgSvc = SccAppContextUtil.getAppConfigService();
        svcConfig = sccAppCfgSvc.getAppSettings();
        rabbitmqCfg = svcConfig.getHMObject("rabbitmq");
        // Without the disruptor, handleMessage runs the consumer on the listener thread.
        disruptorService = rabbitmqCfg.getBoolean("disruptorService", false);
        if (disruptorService) {
            // The Disruptor requires this to be a power of two.
            bufferSize = rabbitmqCfg.getInt("bufferSize", 1024);
            workerCount = rabbitmqCfg.getInt("workerCount", 5);
            // Keys come from getMessageId. Messages for the same tenant and item, or the same
            // user, are handled one at a time in arrival order, while other keys run in parallel
            // on workerCount workers.
            disruptorMessagingService = new DisruptorMessagingService<>(this::getMessageId, bufferSize, workerCount,
                    MessageWithHandler::accept);
            disruptorMessagingService.initialize();
        }

        // The container copies consumersPerQueue and ackMode as they are now; later changes to
        // those fields do not reach it.
        consumersContainer = createMessageSubscriberContainer(connectionFactory);
    }


    /**
     * Internal class to subscribe to singleton for thread safe, consistent access.
     */
    private static class SingletonHolder {
        /**
         * Single instance of the singleton.
         */
        private static final RabbitMqSubscriber INSTANCE = createInstance();

        /**
         * Creates and registers the SCC Shutdown Listener.
         * @return RabbitMqSubscriber
         */
        private static RabbitMqSubscriber createInstance() {
            RabbitMqSubscriber subscriber = new RabbitMqSubscriber();
            SccShutdownListener.registerObject(subscriber);
            return subscriber;
        }
    }


    /**
     * Gets the single, thread safe instance of the RabbitMQ subscriber.
     *
     * @return Instance of the RabbitMqSubscriber class.
     */
    public static RabbitMqSubscriber getInstance() {
        // Holder-class initialization makes creation lazy and guaranteed once-only by the JVM, on
        // the first call here.
        return SingletonHolder.INSTANCE;
    }


    /**
     * Creates and configures the container for listening connections to the RabbitMQ broker.
     *
     * @param cachingConnFact the caching connection factory instance to use to make requests to the broker.
     * @return the configured container for listening connections.
     */
    private AbstractMessageListenerContainer createMessageSubscriberContainer(final CachingConnectionFactory cachingConnFact) {
        LOGGER.debug("Creating Subscriber RMQ consumersContainer...");
        // Queues can be added to and removed from this container while it runs, which subscribe
        // and unsubscribe rely on.
        DirectMessageListenerContainer consumerCont = new DirectMessageListenerContainer();
        // The container is started explicitly on the first subscription.
        consumerCont.setAutoStartup(false);
        consumerCont.setConnectionFactory(cachingConnFact);
        consumerCont.setConsumersPerQueue(consumersPerQueue);
        consumerCont.setAcknowledgeMode(ackMode);
        consumerCont.setMessageListener(new SccMessageListener());
        return consumerCont;
    }


    /**
     * Gets an instance of the RabbitAdmin class for interaction with the broker.
     *
     * @return Instance of the RabbitAdmin used for interaction with the RabbitMQ administration API.
     */
    public RabbitAdmin getSubscriberRmqAdmin() {
        return rabbitListenerAdmin;
    }


    /**
     * Gets the container used by the watcher service for listening to the supplied configured queues.
     *
     * @return Container used by the watcher service for listening to the supplied configured queues.
     */
    public AbstractMessageListenerContainer getSubscriberContainer() {
        return consumersContainer;
    }


    /**
     * Gets subscribed queues with consumer handlers.
     *
     * @return Subscribed queues with consumer handlers.
     */
    public Map<String, Consumer<JSONObject>> getConsumerQueues() {
        // Returns the live map, not a copy.
        return consumerQueues;
    }


    /**
     * This is the main handler for handling new messages coming to the subscribed queues.
     *
     * @param message the message received.
     */
    public void handleMessage(final Message message) {
        String queueName = null;
        long msgTransmissionTime = 0;
        try {
            queueName = message.getMessageProperties().getConsumerQueue();
            // The gap is measured against the sender's clock. It can be zero or negative under
            // clock skew, and then it is not attached.
            if (message.getMessageProperties().getTimestamp() != null) {
                //Approx gap in time in producer Machine Time and the Consumer Machine Time
                msgTransmissionTime = System.currentTimeMillis() - message.getMessageProperties().getTimestamp().getTime();
            }
            LOGGER.trace("Adding incoming RMQ message to listener Queue[{}]", queueName);
            // Messages without a consumer queue name are dropped.
            if (queueName == null) {
                return;
            }
            //Set the lastActivity Time for the Keep Alive thread to keep this connection alive
            rabbitMqKeepAliveThread.setActivityTime(queueName);
            if (!consumerQueues.containsKey(queueName)) {
                LOGGER.debug("Adding incoming RMQ message to listener Queue[{}] Not found", queueName);
                return;
            }

            // The entry can be removed between containsKey and get, hence the null check.
            Consumer<JSONObject> consumerQueue = consumerQueues.get(queueName);
            if (consumerQueue == null) {
                return;
            }
            // A body that is not JSON throws in the JSONObject constructor and is logged by the
            // catch below.
            String msgBody = new String(message.getBody(), "UTF-8");
            // Activity was recorded above before this filter, so loopback pings alone keep an idle
            // queue from being resubscribed.
            if ("PING".equals(msgBody)) {
                LOGGER.trace("Receive PING from RabbitMqKeepAlive [{}]", queueName);
                return;
            }
            JSONObject msg = new JSONObject(msgBody);
            if (msgTransmissionTime > 0) {
                //Attach the approximate transmission time to the message
                msg.put("_msgTransmissionTimeMs", Long.toString(msgTransmissionTime));
            }
            if (disruptorService) {
                //Hand the message to the disruptor-backed executor for dispatch
                disruptorMessagingService.submit(new MessageWithHandler(msg, consumerQueue));
            } else {
                consumerQueue.accept(msg);
            }
        } catch (Exception ex) { //NOPMD
            LOGGER.error(String.format("Exception in adding RMQ message to listener Queue[%s]", queueName), ex);
        }
    }


    /**
     * Public API to reset the subscription of a queue that needs to reconnect.
     *
     * @param queueName Rabbit MQ Queue name to reset
     */
    public void resetSubscription(final String queueName) {
        // Does nothing for a queue that has no consumer. Otherwise the full removal and subscribe
        // redeclare the exchange, queue and binding with the same consumer.
        LOGGER.debug("resetSubscription from RMQ Queue[{}]", queueName);
        Consumer<JSONObject> consumerQueue = consumerQueues.get(queueName);
        if (consumerQueue != null) {
            unusubscribe(queueName);
            subscribe(queueName, consumerQueue);
        }
    }


    /**
     * Remove the consumerQueue object of a queue.
     *
     * @param queueName Queue name to unsubscribe
     */
    public void removeConsumerQueue(final String queueName) {
        // Only drops the handler; the container keeps consuming the queue until it is
        // unsubscribed.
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
        // The handler is kept here, so resetSubscription can resubscribe with it.
        if (consumerQueues.containsKey(queueName)) {
            //Remove our queue from the consumers container
            consumersContainer.removeQueueNames(queueName);
            rabbitMqKeepAliveThread.removeConsumer(queueName);
        }
    }


    /**
     * Unsubscribe from queue.
     *
     * @param queueName QueueName.
     */
    public void unusubscribe(final String queueName) {
        // The container is detached before the handler goes. Messages arriving in between are
        // dropped by handleMessage's consumer check.
        unsubscribe(queueName);
        removeConsumerQueue(queueName);
    }


    /**
     * Subscribe to queue.
     *
     * @param queueName     QueueName.
     * @param consumerQueue Consumer with message-handler.
     */
    public void subscribe(final String queueName, final Consumer<JSONObject> consumerQueue) {
        // Once close has started, new subscriptions are refused.
        if (applicationStopping) {
            LOGGER.warn("Application is stopping, ignoring subscription request {}", queueName);
            return;
        }
        // A queue that is already subscribed keeps its first consumer. A repeat call declares
        // nothing and only starts the container if it is stopped.
        if (consumerQueues.putIfAbsent(queueName, consumerQueue) == null) {
            LOGGER.debug("Subscribing to RMQ Queue[{}]", queueName);
            rabbitMqKeepAliveThread.addConsumer(queueName);
            Queue queue = new Queue(queueName, false, false, false); //durable = false
            LOGGER.debug("DeclareExchange for RMQ Queue[{}]", queueName);
            // The fanout exchange shares the queue's name and binds with an empty key. Anything
            // sent to that exchange name reaches this queue, including the keep-alive's PING.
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
        // The container is started on the first subscription, because autoStartup is off, and
        // again here whenever it is found stopped.
        if (!consumersContainer.isRunning()) {
            long startTS = System.currentTimeMillis();
            consumersContainer.start();
            LOGGER.debug("StartingContainer for RMQ single Queue[{}] ET[{}]s", queueName, (System.currentTimeMillis() - startTS) / 1000);
        }
    }


    /**
     * Adding a list of RMQ queues all at a time.
     *
     * @param listeners map of Rabbit MQ queue names to their consumers
     */
    public void subscribeMultipleQueues(final Map<String, Consumer<JSONObject>> listeners) {
        if (applicationStopping) {
            LOGGER.warn("Application is stopping, ignoring multiple queues subscription request {}", listeners.keySet());
            return;
        }
        // Declarations run per queue, but new queues are handed to the container in one call.
        List<String> queues = new ArrayList<>();
        long declareTS = System.currentTimeMillis();
        Iterator<Map.Entry<String, Consumer<JSONObject>>> it = listeners.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Consumer<JSONObject>> pair = it.next();
            // Same rule as subscribe: queues that are already subscribed keep their consumer and
            // are skipped.
            if (consumerQueues.putIfAbsent(pair.getKey(), pair.getValue()) == null) {
                LOGGER.debug("Subscribing to RMQ Queue[{}]", pair.getKey());
                rabbitMqKeepAliveThread.addConsumer(pair.getKey());
                Queue queue = new Queue(pair.getKey(), false, false, false); //durable = false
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
        long adQueueTS = System.currentTimeMillis();
        LOGGER.debug("Declare Exch_Queue_Binding for RMQ All Queues[{}] ET[{}]s", queues.size(), (adQueueTS - declareTS) / 1000);
        if (!queues.isEmpty()) {
            //Add the queues to the consumers container
            consumersContainer.addQueueNames(queues.toArray(new String[queues.size()]));
        }
        LOGGER.debug("AddQueueNames for RMQ all Queue[{}] ET[{}]s", queues.size(), (System.currentTimeMillis() - adQueueTS) / 1000);
        if (!consumersContainer.isRunning()) {
            long startTS = System.currentTimeMillis();
            consumersContainer.start();
            LOGGER.debug("StartingContainer for RMQ all Queue[{}] ET[{}]s", queues.size(), (System.currentTimeMillis() - startTS) / 1000);
        }
    }


    /**
     * Prepares the subscriber connection.
     *
     * @param rabbitmqCfg     the rabbit MQ configuration.
     * @param cachingConnFact the Caching Connection Factory
     */
    @Override
    protected void prepareConnectionSettings(final SccAppConfig rabbitmqCfg, final CachingConnectionFactory cachingConnFact) {
        // CHANNEL mode shares one connection and caches channels. Spring applies the connection
        // cache size only in CONNECTION mode.
        cachingConnFact.setCacheMode(CachingConnectionFactory.CacheMode.CHANNEL);
        consumersPerQueue = rabbitmqCfg.getInt("consumers_per_queue", ConnectionType.CONSUMERS_PER_QUEUE);
        try {
            // Upper-casing maps "auto" to AUTO. Unknown values are logged and the default is used.
            ackMode = AcknowledgeMode.valueOf(rabbitmqCfg.getString("acknowledge_mode",
                    ConnectionType.ACKNOWLEDGE_MODE.toString()).toUpperCase());
        } catch (IllegalArgumentException e) {
            LOGGER.error("Invalid configuration for app.rabbitmq.acknowledge_mode.  Valid values are none, auto, and manual.", e);
            ackMode = ConnectionType.ACKNOWLEDGE_MODE;
        }
        int consumerThreads = rabbitmqCfg.getInt("consumer_threads", 10);
        int connCacheSize = rabbitmqCfg.getInt("conn_cache_size", ConnectionType.CONN_CACHE_SIZE);
        int chnlCacheSize = rabbitmqCfg.getInt("consumer_chnl_cache_size", ConnectionType.CONSUMER_CHNL_CACHE_SIZE);
        cachingConnFact.setConnectionCacheSize(connCacheSize);
        cachingConnFact.setChannelCacheSize(chnlCacheSize);
        cachingConnFact.getRabbitConnectionFactory().setAutomaticRecoveryEnabled(true);
        // 0, the default, requests no client-side channel limit.
        cachingConnFact.getRabbitConnectionFactory().setRequestedChannelMax(rabbitmqCfg.getInt("consumer_channel_max", 0));
        // Fixed pool of consumer_threads threads, 10 by default, for the factory's consumers; it
        // is shut down in close.
        consumerExecutor = Executors.newFixedThreadPool(consumerThreads);
        cachingConnFact.setExecutor(consumerExecutor);
    }


    /**
     * Shuts down RabbitMQ connections and frees up resources.
     */
    @Override
    public void close() throws Exception {
        // The flag is set first so that concurrent subscribe calls are refused. Stopping the
        // container before the disruptor stops new submits, and the Disruptor's shutdown waits for
        // events already published.
        applicationStopping = true;
        consumersContainer.destroy();
        if (disruptorService) {
            disruptorMessagingService.destroy();
        }
        rabbitMqKeepAliveThread.stopThread();
        connectionFactory.destroy();
        consumerExecutor.shutdown();
    }


    /**
     * Builds the message id from the tenantId and the itemId (or the userId if no itemId is present).
     *
     * @param messageWithHandler MessageWithHandler.
     * @return Message id value
     */
    private String getMessageId(final MessageWithHandler messageWithHandler) {
        // Tenant 7 with item "abc" gives "7_abc". Without an item, user 12 gives "7_12". Missing
        // ids become -1, so messages lacking all of them share the key "-1_-1" and run one at a
        // time.
        JSONObject message = messageWithHandler.getMessage();
        String itemId = getInteractionIdFromJSON(message);
        StringBuilder messageId = new StringBuilder(getTenantIdFromJSON(message).toString());
        if (itemId != null) {
            messageId.append("_").append(itemId);
        } else {
            Long userId = getUserIdFromMessageHeader(message);
            messageId.append("_").append(userId);
        }
        return messageId.toString();
    }

    /**
     * Gets InteractionId from JSON message.
     *
     * @param message JSON message.
     * @return InteractionId
     */
    private String getInteractionIdFromJSON(final JSONObject message) {
        // A top-level itemId wins, else body.interactionId. A missing body throws in
        // getJSONObject, is caught, and yields null.
        String value = JSONUtil.getString(message, "itemId", null);
        if (value == null) {
            try {
                value = JSONUtil.getString(message.getJSONObject("body"), "interactionId", null);
            } catch (Exception ex) { //NOPMD
                LOGGER.trace("InteractionId Not available ");
            }
        }
        return value;
    }


    /**
     * Gets tenantId from JSON message.
     *
     * @param message JSON message.
     * @return tenantId
     */
    private Long getTenantIdFromJSON(final JSONObject message) {
        // A top-level tenantId wins, else header.tenantId; -1 when neither is present.
        Long value = JSONUtil.getLong(message, "tenantId", -1L);
        if (value == -1) {
            try {
                value = JSONUtil.getLong(message.getJSONObject("header"), "tenantId", -1L);
            } catch (Exception ex) { //NOPMD
                LOGGER.trace("tenantId Not available ");
            }
        }
        return value;
    }


    /**
     * Gets userId from JSON message.
     *
     * @param message JSON message.
     * @return userId
     */
    private Long getUserIdFromMessageHeader(final JSONObject message) {
        // A top-level userId wins, else header.userId; -1 when neither is present.
        Long value = JSONUtil.getLong(message, "userId", -1L);
        if (value == -1) {
            try {
                value = JSONUtil.getLong(message.getJSONObject("header"), "userId", -1L);
            } catch (Exception ex) { //NOPMD
                LOGGER.trace("User Not available ");
            }
        }
        return value;
    }
}
