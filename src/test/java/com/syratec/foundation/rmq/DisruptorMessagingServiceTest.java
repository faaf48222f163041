/*
 * Starts the example application with the disruptor service enabled and checks
 * DisruptorMessagingService both directly and through RabbitMqService.subscribe. A service is
 * built from a key function, a ring buffer size, a count and a consumer; initialize comes before
 * any submit and destroy ends it. The tests check that messages sharing a key are consumed in
 * submit order and never at once while different keys run in parallel, that a key's message
 * survives its per-key queue being drained and removed mid-submit and a failing message, and that
 * the subscriber keys JSON messages by tenant and item or user. Order annotations put the test
 * that closes the shared context last.
 */
package com.syratec.foundation.rmq;

import com.syratec.example.ExampleApplication;
import com.syratec.foundation.rmq.subscriber.RabbitMqSubscriber;

import io.micrometer.core.instrument.MeterRegistry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** DisruptorMessagingService on its own and behind the subscriber (disruptorService on); the subscriber closing with the context. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DisruptorMessagingServiceTest {
    /**
     * Used as queue name and, on cleanup, as exchange name too.
     */
    private static final String Q = "rmqtest.disruptor";
    private static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() {
        context = SpringApplication.run(ExampleApplication.class,
            "--app.rabbitmq.disruptorService=true", "--app.rabbitmq.workerCount=4", "--app.rabbitmq.bufferSize=128");
        // Deleting the queue at start discards messages left from an earlier run before any test
        // subscribes.
        RabbitMqClient.getRabbitAdmin().deleteQueue(Q);
    }

    @AfterAll
    static void stop() {
        context.close();
        RabbitMqClient.getRabbitAdmin().deleteQueue(Q);
        RabbitMqClient.getRabbitAdmin().deleteExchange(Q);
    }

    @Test
    @Order(1)
    void oneKeyInOrderOneAtATimeKeysInParallelWithGauges() throws Exception {
        Map<String, List<Integer>> seen = new ConcurrentHashMap<>();
        Map<String, AtomicInteger> busy = new ConcurrentHashMap<>();
        AtomicInteger overlaps = new AtomicInteger();
        CountDownLatch together = new CountDownLatch(3);
        CountDownLatch all = new CountDownLatch(30);
        // Keys are the first letter, so "b7" has key b and sequence 7; the consumer counts
        // concurrent runs per key into overlaps and records the order seen per key.
        DisruptorMessagingService<String, String> service = new DisruptorMessagingService<>(v -> v.substring(0, 1), 64, 4, v -> {
            String key = v.substring(0, 1);
            int n = Integer.parseInt(v.substring(1));
            // busy counts consumers inside the same key at once; a value above 1 means two
            // messages of one key overlapped.
            if (busy.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet() > 1) {
                overlaps.incrementAndGet();
            }
            if (n == 0) {
                together.countDown();
                try {
                    // only passes when the three keys run at the same time
                    together.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            seen.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>())).add(n);
            busy.get(key).decrementAndGet();
            all.countDown();
        });
        service.initialize();
        List<Integer> expected = new ArrayList<>();
        // Submission interleaves keys as a0, b0, c0, a1 and so on, so each key must still come out
        // as 0 to 9.
        for (int n = 0; n < 10; n++) {
            expected.add(n);
            for (String key : List.of("a", "b", "c")) {
                service.submit(key + n);
            }
        }
        // All 30 messages must finish within 10 s, with no overlap inside a key and each key in
        // order.
        assertTrue(all.await(10, TimeUnit.SECONDS));
        assertEquals(0, together.getCount());
        assertEquals(0, overlaps.get());
        assertEquals(Map.of("a", expected, "b", expected, "c", expected), seen);

        // Once everything is consumed the gauges in the application's registry show the full
        // capacity of 64 free and no active worker.
        MeterRegistry registry = context.getBean(MeterRegistry.class);
        assertEquals(64.0, registry.get("queue.rmq.ringbuffer.maxcapacity").gauge().value());
        assertEquals(64.0, registry.get("queue.rmq.ringbuffer.remainingcapacity").gauge().value());
        assertEquals(64.0, registry.get("queue.rmq.ringbuffer.computedremainingcapacity").gauge().value());
        assertEquals(0.0, registry.get("queue.rmq.disruptor.activeWorkerCount").gauge().value());
        service.destroy();
    }

    @Test
    @Order(2)
    void noMessageOfAKeyIsLostToADrainedQueueOrAFailingOne() throws Exception {
        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        Semaphore permits = new Semaphore(0);
        CountDownLatch gotQueue = new CountDownLatch(1);
        Semaphore goOn = new Semaphore(0);
        // Every message has key k and each consumer call blocks until the test releases a permit,
        // so the test decides when each message finishes.
        DisruptorMessagingService<String, String> service = new DisruptorMessagingService<>(v -> "k", 64, 2, v -> {
            permits.acquireUninterruptibly();
            if (v.equals("bad")) {
                throw new IllegalStateException(v);
            }
            done.add(v);
        });
        // Submitting "2" on its own thread lets the map below pause that submit in the middle of
        // its queue lookup.
        Thread producer = new Thread(() -> service.submit("2"), "producer");
        // Replaces the service's messageQueues map by reflection; the producer's first get signals
        // gotQueue and then blocks until goOn is released.
        Map<String, Queue<String>> queues = new ConcurrentHashMap<>() {
            @Override
            public Queue<String> get(Object key) {
                Queue<String> queue = super.get(key);
                if (Thread.currentThread() == producer && gotQueue.getCount() > 0) {
                    gotQueue.countDown(); // the producer holds the queue of "1" ...
                    goOn.acquireUninterruptibly();
                }
                return queue;
            }
        };
        // The map is swapped before initialize and the first submit, so every lookup goes through
        // it.
        Field field = DisruptorMessagingService.class.getDeclaredField("messageQueues");
        field.setAccessible(true);
        field.set(service, queues);
        service.initialize();
        service.submit("1");
        producer.start();
        assertTrue(gotQueue.await(5, TimeUnit.SECONDS));
        // One permit lets "1" finish.
        permits.release();
        assertEquals("1", done.poll(3, TimeUnit.SECONDS));
        while (!queues.isEmpty()) {
            Thread.sleep(10); // ... that the worker drains and removes
        }
        service.submit("3"); // a new queue, held by the worker
        goOn.release();
        producer.join();
        // "3" comes out first because the paused producer had not yet added "2", yet "2" must
        // still arrive instead of being lost to the removed queue it had fetched.
        permits.release(2);
        assertEquals("3", done.poll(3, TimeUnit.SECONDS));
        assertEquals("2", done.poll(3, TimeUnit.SECONDS));
        // a consumer failing on one message: the key's next messages still come
        service.submit("bad");
        // "bad" throws inside the consumer; with two permits, "4" must still be consumed after it.
        service.submit("4");
        permits.release(2);
        assertEquals("4", done.poll(3, TimeUnit.SECONDS));
        service.destroy();
    }

    @Test
    @Order(2)
    void subscriberDispatchesByTenantAndItemOrUser() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        BlockingQueue<Integer> done = new LinkedBlockingQueue<>();
        // Message 1 blocks its key until release, so messages sharing its key wait behind it while
        // messages with other keys pass.
        RabbitMqService.subscribe(Q, m -> {
            int n = m.getInt("n");
            if (n == 1) {
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            done.add(n);
        });
        String[] messages = {
            "{\"n\":1,\"tenantId\":1,\"itemId\":\"a\"}",                      // key 1_a, held
            "{\"n\":2,\"tenantId\":1,\"itemId\":\"a\"}",                      // 1_a: waits
            "{\"n\":3,\"tenantId\":1,\"itemId\":\"b\"}",                      // 1_b
            "{\"n\":4,\"header\":{\"tenantId\":1,\"userId\":7}}",             // 1_7
            "{\"n\":5,\"header\":{\"tenantId\":1},\"body\":{\"interactionId\":\"a\"}}", // 1_a: waits
            "{\"n\":6,\"tenantId\":2,\"itemId\":\"a\"}"};                     // 2_a
        for (String message : messages) {
            RabbitMqService.sendMessageString(Q, message);
        }
        // Within 3 s each, exactly messages 3, 4 and 6 arrive, in any order since they run in
        // parallel; then nothing more for 300 ms while message 1 is held.
        List<Integer> first = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            first.add(done.poll(3, TimeUnit.SECONDS));
        }
        Collections.sort(first);
        assertEquals(List.of(3, 4, 6), first);
        assertNull(done.poll(300, TimeUnit.MILLISECONDS));
        release.countDown();
        // After release, key 1_a yields 1, 2 and 5 in send order.
        assertEquals(1, done.poll(3, TimeUnit.SECONDS));
        assertEquals(2, done.poll(3, TimeUnit.SECONDS));
        assertEquals(5, done.poll(3, TimeUnit.SECONDS));
    }

    @Test
    @Order(3)
    void subscriberClosesWithTheContext() {
        // The subscriber is a singleton; once the context closes its container stops, a message
        // then stays in the queue, and a later subscribe registers no consumer queue.
        RabbitMqSubscriber subscriber = RabbitMqSubscriber.getInstance();
        assertTrue(subscriber.getSubscriberContainer().isRunning());
        context.close();
        assertFalse(subscriber.getSubscriberContainer().isRunning());
        RabbitMqService.sendMessageString(Q, "{\"n\":7}");
        assertEquals("{\"n\":7}", RabbitMqService.receiveString(Q, 2000)); // no longer consumed
        subscriber.subscribe("rmqtest.after", m -> { });
        assertFalse(subscriber.getConsumerQueues().containsKey("rmqtest.after"));
    }
}
