/*
 * Exercises RabbitMqService and RabbitMqSubscriber against a RabbitMQ broker: sending and
 * receiving through fanout and direct exchanges, queue declaration, subscriptions with their JSON
 * conversion and transmission time, and the keep-alive that pings subscribed queues and rebinds
 * ones whose pings stop arriving. The context is started once; every name under the rmqtest.svc.
 * prefix is deleted as a queue at start and as both queue and exchange at the end, so leftovers
 * from one run don't reach the next. Receives either wait a given number of milliseconds or poll
 * once, and await repeats such polls.
 */
package com.syratec.foundation.rmq;

import com.syratec.example.ExampleApplication;
import com.syratec.foundation.rmq.subscriber.RabbitMqSubscriber;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** RabbitMqService and the subscriber without the disruptor, on the local RabbitMQ, keep-alive at 1 s / 3 s. */
class RabbitMqServiceTest {
    private static final String P = "rmqtest.svc.";
    /**
     * Every queue or exchange the tests create, listed so start and stop can clear them.
     */
    private static final List<String> NAMES = List.of(P + "q", P + "tenant", P + "direct", P + "directq", P + "durable", P + "sub1",
        P + "sub2", P + "sub3", P + "ping", P + "tap");
    private static ConfigurableApplicationContext context;
    private static RabbitAdmin admin;

    @BeforeAll
    static void start() {
        context = SpringApplication.run(ExampleApplication.class,
            "--app.rabbitmq.ping_interval=1", "--app.rabbitmq.resubscribe_timeout=3");
        admin = RabbitMqClient.getRabbitAdmin();
        NAMES.forEach(admin::deleteQueue);
    }

    @AfterAll
    static void stop() {
        context.close();
        NAMES.forEach(n -> {
            admin.deleteQueue(n);
            admin.deleteExchange(n);
        });
    }

    /**
     * Polls the supplier up to 100 times 50 ms apart, about 5 s in all, returning the first
     * non-null value or null if none comes.
     */
    static <T> T await(Supplier<T> supplier) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T value = supplier.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    void sendsAndReceivesOnFanoutAndDirectExchanges() throws Exception {
        assertTrue(RabbitMqService.testConnection());
        String q = P + "q";
        HashMap<String, Object> body = new HashMap<>(Map.of("a", "b", "n", 1));
        assertNull(RabbitMqService.receive(q)); // declares the fanout exchange q, the queue q and their binding
        RabbitMqService.sendMessage(q, body);
        // receive with 2000 waits up to 2 s and gives back a map equal to the one sent, so objects
        // are serialised and read back intact.
        assertEquals(body, RabbitMqService.receive(q, 2000));
        // The fanout exchange ignores the routing key, so the message still reaches q.
        RabbitMqService.sendMessage(q, "ignored-by-fanout", body);
        assertEquals(body, await(() -> RabbitMqService.receive(q)));
        RabbitMqService.sendMessageString(q, "text");
        assertEquals("text", RabbitMqService.receiveString(q, 2000));
        RabbitMqService.sendMessageWithRoutingString(q, "", "text2");
        assertEquals("text2", await(() -> RabbitMqService.receiveString(q)));
        // With all four messages read, q is empty and a 200 ms wait returns null.
        assertNull(RabbitMqService.receiveString(q, 200));

        // the tenant's fanout exchange
        String tq = P + "tenant";
        // getExchange builds the tenant's fanout exchange, and the three tenant sends, plain, with
        // a type and with routing, all arrive in order on the queue bound to it.
        admin.declareExchange(RabbitMqService.getExchange(9101, ExchangeType.FANOUT));
        admin.declareQueue(RabbitMqService.newQueue(tq));
        admin.declareBinding(new Binding(tq, Binding.DestinationType.QUEUE, "five9.AgentRequests.9101", "", null));
        RabbitMqService.sendMessage(9101, body);
        RabbitMqService.sendMessage(9101, "second", ExchangeType.FANOUT);
        RabbitMqService.sendMessageWithRouting(9101, "any", 3, ExchangeType.FANOUT);
        assertEquals(body, RabbitMqService.receive(tq, 2000));
        assertEquals("second", RabbitMqService.receive(tq, 2000));
        assertEquals(3, RabbitMqService.receive(tq, 2000));
        admin.deleteExchange("five9.AgentRequests.9101");

        // a routing key or the direct flag makes a direct exchange
        String dx = P + "direct";
        String dq = P + "directq";
        // The queue is bound to the direct exchange with key k and with the empty key, so only
        // some of the five sends below can reach it.
        admin.declareQueue(RabbitMqService.newQueue(dq));
        admin.declareExchange(new DirectExchange(dx, false, false));
        admin.declareBinding(new Binding(dq, Binding.DestinationType.QUEUE, dx, "k", null));
        admin.declareBinding(new Binding(dq, Binding.DestinationType.QUEUE, dx, "", null));
        RabbitMqService.sendMessageWithRoutingString(dx, "other", "not routed");
        RabbitMqService.sendMessageWithRoutingString(dx, "k", "routed");
        RabbitMqService.sendMessageString(dx, "direct", true);
        RabbitMqService.sendMessage(dx, "other", "not routed");
        RabbitMqService.sendMessage(dx, "k", "routed object");
        // Of the five sends, only the three with key k or the direct flag arrive, in send order;
        // both routed with other are dropped.
        assertEquals("routed", RabbitMqService.receiveString(dq, 2000));
        assertEquals("direct", RabbitMqService.receiveString(dq, 2000));
        assertEquals("routed object", RabbitMqService.receive(dq, 2000));
        assertNull(RabbitMqService.receiveString(dq, 200));
    }

    @Test
    void unknownExchangeTypeFailsAndNewQueueIgnoresDeclarationErrors() {
        // A tenant send with DIRECT throws with exactly this message, and getExchange rejects
        // DIRECT as well.
        RuntimeException e = assertThrows(RuntimeException.class, () -> RabbitMqService.sendMessage(9101, "x", ExchangeType.DIRECT));
        assertEquals("Uknown exchange type", e.getMessage());
        assertThrows(RuntimeException.class, () -> RabbitMqService.getExchange(9101, ExchangeType.DIRECT));

        String name = P + "durable";
        // A durable queue of the same name exists first, while newQueue builds a non-durable one,
        // so redeclaring it clashes with the broker's queue.
        admin.declareQueue(new Queue(name, true));
        Queue queue = RabbitMqService.newQueue(name);
        assertFalse(queue.isDurable());
        assertNull(admin.declareQueue(queue)); // the mismatch is logged, not thrown
        // The existing queue survives the failed redeclaration.
        assertNotNull(admin.getQueueProperties(name));
    }

    @Test
    void subscribedQueuesReachTheirConsumers() throws Exception {
        BlockingQueue<JSONObject> got1 = new LinkedBlockingQueue<>();
        BlockingQueue<JSONObject> got2 = new LinkedBlockingQueue<>();
        BlockingQueue<JSONObject> got3 = new LinkedBlockingQueue<>();
        String q1 = P + "sub1";
        String q2 = P + "sub2";
        String q3 = P + "sub3";
        // Both subscribe calls return true; each queue gets the consumer that adds to its own
        // BlockingQueue.
        assertTrue(RabbitMqService.subscribe(q1, got1::add));
        assertTrue(RabbitMqService.subscribeMultipleQueues(Map.of(q2, got2::add, q3, got3::add)));

        RabbitMqService.sendMessage(q1, new HashMap<>(Map.of("to", 1)));
        RabbitMqService.sendMessageString(q2, "{\"to\":2}");
        JSONObject m1 = got1.poll(3, TimeUnit.SECONDS);
        assertEquals(1, m1.getInt("to"));
        // Consumers receive JSONObjects; a message sent through RabbitMqService carries a
        // timestamp, so the subscriber adds _msgTransmissionTimeMs as a positive count of
        // milliseconds in a string.
        assertTrue(Long.parseLong(m1.getString("_msgTransmissionTimeMs")) > 0);
        assertEquals(2, got2.poll(3, TimeUnit.SECONDS).getInt("to"));

        // a message without timestamp gets no transmission time; an old one a long one
        MessageProperties props = new MessageProperties();
        // Sent straight through the template with bare properties, so the message carries no
        // timestamp.
        RabbitMqClient.getRabbitTemplate().send(q3, "", new Message("{\"to\":3}".getBytes(), props));
        JSONObject m3 = got3.poll(3, TimeUnit.SECONDS);
        assertEquals(3, m3.getInt("to"));
        assertFalse(m3.has("_msgTransmissionTimeMs"));
        // A timestamp 60 000 ms in the past gives a transmission time of at least 60 000.
        props.setTimestamp(new Date(System.currentTimeMillis() - 60_000));
        RabbitMqClient.getRabbitTemplate().send(q3, "", new Message("{}".getBytes(), props));
        assertTrue(Long.parseLong(got3.poll(3, TimeUnit.SECONDS).getString("_msgTransmissionTimeMs")) >= 60_000);

        // not JSON: dropped with an error in the log; the next message still arrives
        RabbitMqService.sendMessageString(q2, "not json");
        RabbitMqService.sendMessageString(q2, "{\"to\":22}");
        assertEquals(22, got2.poll(3, TimeUnit.SECONDS).getInt("to"));

        // unsubscribed: the queue is no longer consumed, its messages wait in it
        assertTrue(RabbitMqService.unsubscribe(q3));
        // unsubscribe also drops q3 from the subscriber's consumer queues, and the message sent
        // next is read back directly and never reaches got3.
        assertFalse(RabbitMqSubscriber.getInstance().getConsumerQueues().containsKey(q3));
        RabbitMqService.sendMessageString(q3, "{\"to\":33}");
        assertEquals("{\"to\":33}", RabbitMqService.receiveString(q3, 2000));
        assertNull(got3.poll(200, TimeUnit.MILLISECONDS));

        // a queue still consumed but without consumer: messages are dropped
        RabbitMqSubscriber.getInstance().removeConsumerQueue(q2);
        // The message is taken off q2 within 300 ms, since the queue is still consumed, yet
        // reaches no consumer.
        RabbitMqService.sendMessageString(q2, "{\"to\":222}");
        Thread.sleep(300);
        assertNull(RabbitMqService.receiveString(q2));
        assertNull(got2.poll());
        // SccMessageListener hands messages to the subscriber: a queue name it doesn't know is ignored
        MessageProperties stray = new MessageProperties();
        stray.setConsumerQueue(P + "stray");
        // The listener delivers within the call, so the message for q1 is already in got1 for a
        // plain poll, and the stray one produced nothing.
        new SccMessageListener().onMessage(new Message("{}".getBytes(), stray));
        stray.setConsumerQueue(q1);
        new SccMessageListener().onMessage(new Message("{\"to\":11}".getBytes(), stray));
        assertEquals(11, got1.poll().getInt("to"));
        assertNull(got1.poll());
        RabbitMqService.unsubscribe(q1);
    }

    @Test
    void keepAlivePingsQuietQueuesAndResubscribesSilentOnes() throws Exception {
        BlockingQueue<JSONObject> got = new LinkedBlockingQueue<>();
        String q = P + "ping";
        String tap = P + "tap";
        // The tap queue, bound to the exchange named q, gets a copy of everything sent there,
        // pings included.
        RabbitMqService.subscribe(q, got::add);
        // a second queue on the exchange of q sees the pings
        admin.declareQueue(RabbitMqService.newQueue(tap));
        admin.declareBinding(new Binding(tap, Binding.DestinationType.QUEUE, q, "", null));
        // With ping_interval=1 two PINGs arrive within 3 s each.
        assertEquals("PING", RabbitMqService.receiveString(tap, 3000));
        assertEquals("PING", RabbitMqService.receiveString(tap, 3000));
        assertNull(got.poll()); // pings reach the consumer's queue but not the consumer

        // no more pings come back: resetSubscription declares the binding anew
        Binding binding = new Binding(q, Binding.DestinationType.QUEUE, q, "", null);
        // Without this binding, sends to the exchange q no longer reach the queue q.
        admin.removeBinding(binding);
        RabbitMqSubscriber.getInstance().resetSubscription(q);
        RabbitMqService.sendMessageString(q, "{\"n\":1}");
        assertEquals(1, got.poll(3, TimeUnit.SECONDS).getInt("n"));
        // the keep-alive does so after resubscribe_timeout
        admin.removeBinding(binding);
        // Sends repeat every 200 ms for up to 8 s; the first delivery must come more than 2 s
        // after the binding was removed, once the keep-alive with resubscribe_timeout=3 has
        // rebound the queue.
        long start = System.currentTimeMillis();
        JSONObject m = null;
        while (m == null && System.currentTimeMillis() - start < 8000) {
            RabbitMqService.sendMessageString(q, "{\"n\":2}");
            m = got.poll(200, TimeUnit.MILLISECONDS);
        }
        assertEquals(2, m.getInt("n"));
        assertTrue(System.currentTimeMillis() - start > 2000);
        RabbitMqService.unsubscribe(q);
    }
}
