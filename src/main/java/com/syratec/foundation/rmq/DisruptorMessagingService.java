/*
 * Serializes processing per key while spreading keys over a pool of worker threads. submit maps
 * each value to a key with keyMapper and appends it to that key's queue in messageQueues; only the
 * submit that maps a new queue publishes the key to the ring buffer. The worker that takes that
 * event drains the queue through the consumer and removes the mapping once it finds it empty, so
 * one key is handled by at most one worker at a time, in queue order. initialize attaches the
 * workers and starts the disruptor; destroy shuts it down. Gauges report ring buffer capacity and
 * active workers.
 */
package com.syratec.foundation.rmq;

import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.rmq.disruptor.MessageEvent;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.WorkHandler;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.lmax.disruptor.util.DaemonThreadFactory;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisruptorMessagingService<K, V> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DisruptorMessagingService.class);

    /**
     * Events carry only keys; the values themselves wait in messageQueues.
     */
    private final Disruptor<MessageEvent<K>> disruptor;
    private final Function<V, K> keyMapper;
    /**
     * A mapped key has, or is about to get, one ring buffer event, and each queue is guarded by
     * its own monitor.
     */
    private final Map<K, Queue<V>> messageQueues;
    private final int workerCount;
    private final Consumer<V> consumer;
    private MeterRegistry meterRegistry;
    private AtomicLong activeWorkerCount = new AtomicLong(0L);
    /**
     * Starts at bufferSize, drops by one per published key and rises by one per finished event;
     * e.g. a buffer of 1024 with 3 keys in flight reads 1021.
     */
    private AtomicLong computedRemainingCapacity;

    public DisruptorMessagingService(Function<V, K> keyMapper, final int bufferSize, final int workerCount,
        Consumer<V> consumer) {
        this.keyMapper = keyMapper;
        this.workerCount = workerCount;

        // MULTI because submit may run on many producer threads; BlockingWaitStrategy parks idle
        // workers instead of spinning.
        this.disruptor = new Disruptor<>(MessageEvent::new, bufferSize, DaemonThreadFactory.INSTANCE, ProducerType.MULTI,
            new BlockingWaitStrategy());
        this.computedRemainingCapacity = new AtomicLong(bufferSize);
        this.initDisruptorMetric(disruptor.getRingBuffer());
        this.messageQueues = new ConcurrentHashMap<>(workerCount, 0.75f, workerCount);
        this.consumer = consumer;
    }

    /**
     * Looks up the registry from the application context; any exception during lookup or
     * registration is only logged and the service runs without gauges.
     */
    public void initDisruptorMetric(RingBuffer<?> ringBuffer) {
        try {
            this.meterRegistry = SccAppContextUtil.getService(MeterRegistry.class);
            Gauge.builder("queue.rmq.ringbuffer.remainingcapacity", ringBuffer, RingBuffer::remainingCapacity)
                .description("The current available buffer size of the disruptor Buffer ring")
                .register(this.meterRegistry);
            Gauge.builder("queue.rmq.ringbuffer.maxcapacity", ringBuffer, RingBuffer::getBufferSize)
                .description("The max buffer size of the disruptor Buffer ring")
                .register(this.meterRegistry);
            Gauge.builder("queue.rmq.disruptor.activeWorkerCount", activeWorkerCount, AtomicLong::get)
                .description("The number of worker threads actively processing messages in the ringbuffer.")
                .register(this.meterRegistry);
            Gauge.builder("queue.rmq.ringbuffer.computedremainingcapacity", computedRemainingCapacity, AtomicLong::get)
                .description("True remaining ringbuffer capacity; potentially more accurate than 'remainingcapacity' metric")
                .register(this.meterRegistry);
        } catch (final Exception e) {
            LOGGER.error("Foundation ring buffer metric initialization exception", e);
        }
    }

    public void initialize() {
        // Every worker runs processMessages, and a worker pool hands each event to exactly one
        // worker.
        this.disruptor.handleEventsWithWorkerPool(getMessageEventWorkers());
        this.disruptor.start();
    }

    public void destroy() {
        this.disruptor.shutdown();
    }

    private void enqueue(K key) {
        RingBuffer<MessageEvent<K>> ringBuffer = this.disruptor.getRingBuffer();
        // Claims the next slot, waiting while the buffer is full.
        long sequence = ringBuffer.next();
        try {
            MessageEvent<K> messageEvent = ringBuffer.get(sequence);
            messageEvent.setKey(key);
        } finally {
            // Publishing in finally keeps a claimed sequence from being left unpublished, which
            // would stall every worker behind it.
            ringBuffer.publish(sequence);
            this.computedRemainingCapacity.decrementAndGet();
        }
    }

    private WorkHandler<MessageEvent<K>>[] getMessageEventWorkers() {
        return IntStream.range(0, this.workerCount)
            .mapToObj(i -> (WorkHandler<MessageEvent<K>>) this::processMessages)
            .toArray(WorkHandler[]::new);
    }

    /**
     * A null queue means the key has no mapping; the event still counts back toward the computed
     * capacity.
     */
    private void processMessages(MessageEvent<K> messageEvent) {
        final K key = messageEvent.getKey();
        LOGGER.debug("Disruptor worker processing begins {}", key);
        this.activeWorkerCount.incrementAndGet();
        try {
            final Queue<V> queue = this.messageQueues.get(key);
            if (queue != null) {
                while (true) {
                    V value = null;
                    // Checking emptiness and removing the mapping under the queue's lock keeps a
                    // producer from adding to a queue after it is unmapped; submit rechecks the
                    // mapping under the same lock.
                    synchronized (queue) {
                        if (queue.isEmpty()) {
                            this.messageQueues.remove(key);
                            break;
                        }
                        value = queue.poll();
                    }
                    // The consumer runs outside the lock so producers can keep appending to this
                    // queue meanwhile.
                    try {
                        this.consumer.accept(value);
                    } catch (final Exception e) {
                        // the key's other messages still go on, else its queue stays mapped and is never processed
                        LOGGER.error("Disruptor worker processing error {}", key, e);
                    }
                }
            }
            LOGGER.debug("Disruptor worker processing ends {}", key);
        } catch (final Exception e) {
            LOGGER.error("Disruptor worker processing error {}: {}", key, e);
        }
        // Reached after any caught Exception too, so both counters stay balanced with enqueue.
        this.activeWorkerCount.decrementAndGet();
        this.computedRemainingCapacity.incrementAndGet();
    }

    /**
     * Does not wait for the consumer, but waits inside enqueue when the ring buffer is full.
     */
    public void submit(V value) {
        // Considerable sync between producer and worker threads is necessary to ensure key <-> queue is unique.
        final K key = this.keyMapper.apply(value);
        boolean hasToEnqueue = false;
        Queue<V> queue = this.messageQueues.get(key);
        if (queue == null) {
            queue = new LinkedList<>();
            // Two producers may race to map a new key; only the winner of putIfAbsent publishes
            // it, the other appends to the winner's queue.
            Queue<V> existingQueue = this.messageQueues.putIfAbsent(key, queue);
            if (existingQueue != null) {
                queue = existingQueue;
            } else {
                hasToEnqueue = true;
            }
        }

        synchronized (queue) {
            // Between the lookup and the lock a worker may have drained and unmapped this queue. A
            // null result means this call mapped it again and must publish the key; the same queue
            // means it is still live.
            Queue<V> mappedQueue = this.messageQueues.putIfAbsent(key, queue);
            if (mappedQueue != null && mappedQueue != queue) {
                // a worker drained and removed this queue and another producer mapped a new one meanwhile
                this.submit(value);
                return;
            }
            queue.add(value);
            // Example: a worker unmaps queue Q; producer P, already holding Q, locks it,
            // putIfAbsent returns null and Q is mapped again, so hasToEnqueue becomes true and the
            // key gets a fresh event.
            hasToEnqueue = hasToEnqueue || mappedQueue == null;
        }

        if (hasToEnqueue) {
            this.enqueue(key);
            LOGGER.debug("Disruptor publish to ring buffer successful {}", key);
        } else {
            LOGGER.debug("Disruptor publish to collection successful {}", key);
        }
    }

}
