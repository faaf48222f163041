package com.syratec.foundation.rmq.subscriber;

import com.syratec.foundation.SccAppConfig;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.rmq.ConnectionType;
import com.syratec.foundation.rmq.RabbitMqService;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class controls RabbitMQ Connections.
 */
public class RabbitMqKeepAlive extends Thread {
    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMqKeepAlive.class);

    /**
     * Running flag.
     */
    private volatile boolean running;
    /**
     * Key: QueueName;   Value: Activity time.
     */
    private final Map<String, Long> consumersLastActivityTime = new ConcurrentHashMap<>();

    /**
     * Method sets the stop thread flag.
     */
    public void stopThread() {
        running = false;
    }


    /**
     * Method sets the activity time for the supplied queue.
     *
     * @param queue Queue name.
     */
    public void setActivityTime(final String queue) {
        // Any received message, PING included, refreshes the queue's timestamp and postpones its
        // reset.
        consumersLastActivityTime.put(queue, System.currentTimeMillis());
    }


    /**
     * Method adds consumer to the activity list.
     *
     * @param queue QueueName.
     */
    public void addConsumer(final String queue) {
        // Starts the clock at subscription, so a new queue gets the full timeouts before it is
        // pinged or reset.
        consumersLastActivityTime.put(queue, System.currentTimeMillis());
    }


    /**
     * Method removes consumer from the activity list.
     *
     * @param queue QueueName.
     */
    public void removeConsumer(final String queue) {
        consumersLastActivityTime.remove(queue);
    }


    /**
     * Internal method to pause thread execution.
     *
     * @param duration Pause duration.
     */
    public void sleeping(final int duration) {
        try {
            // Restores the interrupt flag and also ends the run loop.
            Thread.sleep(duration);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            running = false;
        }
    }


    /**
     * Method sends loopback message in the RabbitMq.
     *
     * @param queue QueueName.
     */
    private void sendLoopbackMessage(final String queue) {
        // Sent to the fanout exchange named after the queue. The subscriber records activity on
        // receipt and discards the body.
        RabbitMqService.sendMessageString(queue, "PING");
    }


    /**
     * Main procedure of the loopback messages sender.
     */
    @Override
    public void run() {
        LOGGER.debug("Starting RabbitMqKeepAlive Thread");
        running = true;
        SccAppConfig svcConfig;
        SccAppConfig rabbitmqCfg;

        SccAppConfigService sccAppCfgSvc = SccAppContextUtil.getAppConfigService();
        svcConfig = sccAppCfgSvc.getAppSettings();
        rabbitmqCfg = svcConfig.getHMObject("rabbitmq");
        // Config values are in seconds; ping_interval 30 becomes 30000 ms.
        int pingInterval = rabbitmqCfg.getInt("ping_interval", ConnectionType.PING_INTERVAL) * 1000;
        int resubscribeTimeout = rabbitmqCfg.getInt("resubscribe_timeout", ConnectionType.RESUBSCRIBE_TIMEOUT) * 1000;
        while (running) {
            try {
                Iterator<Map.Entry<String, Long>> it = consumersLastActivityTime.entrySet().iterator();
                long now = System.currentTimeMillis();
                while (it.hasNext()) {
                    Map.Entry<String, Long> pair = it.next();
                    long delta = now - pair.getValue();
                    // The reset check comes first, so a stale queue is resubscribed rather than
                    // pinged. With a 30 s ping and 90 s timeout, 45 s idle sends a ping and 100 s
                    // idle resubscribes.
                    if (delta > resubscribeTimeout) {
                        LOGGER.warn("RabbitMqKeepAlive: Resubscribe listener[{}]", pair.getKey());
                        // The reset removes and re-adds this entry. The concurrent map's iterator
                        // tolerates that without throwing.
                        RabbitMqSubscriber.getInstance().resetSubscription(pair.getKey());
                    } else if (delta > pingInterval) {
                        LOGGER.trace("RabbitMqKeepAlive: Send a loopback message on [{}]", pair.getKey());
                        sendLoopbackMessage(pair.getKey());
                    }
                }
            } catch (Exception ex) { //NOPMD
                // Errors are logged so that one failing queue does not end the thread.
                LOGGER.error("Exception checking queues state", ex);
            }
            // Checks run once per ping interval, so a timeout is noticed up to one interval late.
            sleeping(pingInterval);
        }
    }
}
