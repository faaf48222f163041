/*
 * Tests the lock factories that FactoryProvider builds, against a real Hazelcast member that setUp
 * starts on the first non-loopback IPv4 address, after writing farm, cluster, member and property
 * rows that point at that member. The distributed factory is created once in setUp and shared by
 * most tests. It hands its shutdown action to the static hooks list, and tearDown runs that list
 * before it stops the member and the DB access and deletes the rows. Tests that need other
 * settings change property rows and restore them in finally blocks, so the next test starts from
 * the same rows. Contention is checked with lock attempts on a separate single thread, because the
 * distributed lock belongs to the thread that took it, as the isLockedByCurrentThread checks show.
 */
package com.syratec.foundation.lock;

import com.syratec.foundation.common.exceptions.F9ExceptionCode;
import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.db.F9DBAccess;
import com.syratec.foundation.db.TestDBAccess;
import com.syratec.foundation.farm_manager.F9CoreFarmManager;
import com.syratec.foundation.farm_manager.F9CoreFarmManagerConfig;
import com.syratec.foundation.farm_manager.farm.ClusterRole;
import com.syratec.foundation.lock.distributed.IDistributedLockFactory;
import com.syratec.foundation.lock.distributed.IF9DistributedLock;
import com.syratec.foundation.lock.distributed.ILongLockManager;
import com.syratec.foundation.lock.distributed.ILongLockManager.LockResult;
import com.syratec.foundation.lock.distributed.ILongLockManager.Owner;
import com.syratec.foundation.lock.distributed.ILongLockManager.ReleaseResult;
import com.syratec.foundation.lock.distributed.impl.DistributedLockFactory;
import com.syratec.foundation.lock.local.ILocalLockFactory;
import com.syratec.foundation.lock.local.LocalLockType;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.impl.clientside.HazelcastClientProxy;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The lock factories over a Hazelcast member started here, registered in the DB as the HAZELCAST cluster
 * (9401, farm 9401, data center 94) of which this JVM is the member.
 */
class FactoryProviderTest {

    /**
     * Stored below as the cluster's client XML. The ${clientName} placeholder is filled from the
     * xmlvariables property row, so the factory's client is named locks-test-client, and the first
     * test looks the client up by that name.
     */
    private static final String CLIENT_XML = "<hazelcast-client xmlns=\"http://www.hazelcast.com/schema/client-config\">"
            + "<instance-name>${clientName}</instance-name></hazelcast-client>";

    private static HazelcastInstance member;
    private static F9DBAccess dbAccess;
    private static F9CoreFarmManager farmManager;
    private static IDistributedLockFactory factory;
    /**
     * Collects the shutdown actions that factories register when they are created. The first test
     * expects exactly one entry, and configurationErrorsAreReported expects that failed creations
     * add none.
     */
    private static final List<Runnable> hooks = new ArrayList<>();
    /**
     * One thread that is not the JUnit thread, so a lock the test thread holds counts as held by
     * someone else there. tearDown ends it with shutdownNow.
     */
    private static final ExecutorService other = Executors.newSingleThreadExecutor();

    @BeforeAll
    static void setUp() throws Exception {
        // orElseThrow makes setup fail on a machine with no such address. The same host goes into
        // the member's interface config and into the cluster_member row, so the factory's client
        // reaches this member.
        String host = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(netIf -> Collections.list(netIf.getInetAddresses()).stream())
                .filter(address -> address instanceof Inet4Address && !address.isLoopbackAddress())
                .findFirst().orElseThrow().getHostAddress();
        Config config = new Config();
        config.setProperty("hazelcast.phone.home.enabled", "false");
        // Multicast join is off, so the member does not join other members. The port actually
        // bound is read back after start and is not assumed to be 5901.
        config.getNetworkConfig().setPort(5901).getJoin().getMulticastConfig().setEnabled(false);
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface(host);
        member = Hazelcast.newHazelcastInstance(config);
        // This bound port goes into the cluster_member row, so the row always matches the running
        // member.
        int port = member.getCluster().getLocalMember().getAddress().getPort();

        // Clears rows left by an earlier aborted run, because the inserts below use fixed ids and
        // would otherwise collide.
        deleteRows();
        // Farm 9402 is linked to no cluster here; configurationErrorsAreReported links it to
        // produce a two-farm error, and swaps role 4 for 3 to produce a role error. The local lock
        // timing test relies on the GENERIC wait_timeout of 150 and the CREATE_JMS_ENDPOINT
        // lease_timeout of 500.
        TestDBAccess.run(
                "INSERT INTO Five9App.farm (id, name) VALUES (9401, 'locks'), (9402, 'locks-2')",
                "INSERT INTO Five9App.cluster (id, cluster_role_fk) VALUES (9401, 4)",
                "INSERT INTO Five9App.farm_cluster (farm_fk, cluster_fk) VALUES (9401, 9401)",
                "INSERT INTO Five9App.cluster_member (id, cluster_fk, data_center_fk, host, port) VALUES (9401, 9401, 94, '" + host + "', " + port + ")",
                "INSERT INTO Five9App.cluster_properties (cluster_fk, data_center_fk, grp, name, value) VALUES "
                        + "(9401, 94, 'freedom.hazelcast.client.conf', 'xml', '" + CLIENT_XML + "'),"
                        + "(9401, 94, 'freedom.hazelcast.client.xmlvariables', 'clientName', 'locks-test-client'),"
                        + "(9401, 94, 'freedom.hazelcast.client', 'hazelcast.client.invocation.timeout.seconds', '20'),"
                        + "(9401, 94, 'freedom.distributed.lock.factory', 'wait_timeout', '300'),"
                        + "(9401, 94, 'freedom.distributed.lock.factory', 'lease_timeout', '10000'),"
                        + "(9401, 94, 'freedom.distributed.lock.factory', 'always_use_persistent_lock', 'false'),"
                        + "(9401, 94, 'freedom.hazelcast.local', 'hazelcast.phone.home.enabled', 'false'),"
                        + "(9401, 94, 'freedom.local.lock.factory', 'GENERIC.wait_timeout', '150'),"
                        + "(9401, 94, 'freedom.local.lock.factory', 'CREATE_JMS_ENDPOINT.lease_timeout', '500')");
        // DB access starts only after the rows exist. The farm manager reads them when the factory
        // is created on the next lines.
        dbAccess = TestDBAccess.start();
        farmManager = new F9CoreFarmManager(dbAccess, new F9CoreFarmManagerConfig());
        factory = new FactoryProvider(farmManager).createDistributedLockFactory(hooks::add);
    }

    @AfterAll
    static void tearDown() {
        // The hooks run before member.shutdown, so the factory's client is closed while the member
        // it talks to is still up.
        hooks.forEach(Runnable::run);
        other.shutdownNow();
        member.shutdown();
        dbAccess.shutdown();
        deleteRows();
    }

    private static void deleteRows() {
        TestDBAccess.run(
                "DELETE FROM Five9App.farm WHERE id IN (9401, 9402)",
                "DELETE FROM Five9App.cluster WHERE id = 9401",
                "DELETE FROM Five9App.farm_cluster WHERE cluster_fk = 9401",
                "DELETE FROM Five9App.cluster_member WHERE id = 9401",
                "DELETE FROM Five9App.cluster_properties WHERE cluster_fk = 9401");
    }

    /**
     * Blocks until the action finishes on the other thread. An exception thrown there comes back
     * wrapped in an ExecutionException.
     */
    private static <T> T inOtherThread(Callable<T> action) throws Exception {
        return other.submit(action).get();
    }

    /**
     * The shared factory's IF9Lock locks a key in this map, as the first test shows. Tests inspect
     * it and lock it directly on the member.
     */
    private static IMap<String, Object> lockMap() {
        return member.getMap(DistributedLockFactory.LOCKMAP_NAME);
    }

    @Test
    void distributedLockFactoryConnectsWithTheXmlConfigAndProperties() throws Exception {
        HazelcastInstance client = HazelcastClient.getHazelcastClientByName("locks-test-client");
        assertNotNull(client);
        // The timeout property row reaches the client config as the string "20".
        assertEquals("20", ((HazelcastClientProxy) client).getClientConfig().getProperty("hazelcast.client.invocation.timeout.seconds"));
        assertEquals(1, hooks.size());

        // With always_use_persistent_lock set to false, getF9Lock locks the key in the lock map
        // and leaves the ILock of the same name untouched.
        IF9Lock lock = factory.getF9Lock("map-key");
        assertTrue(lock.lock());
        assertTrue(lockMap().isLocked("map-key"));
        assertFalse(member.getLock("map-key").isLocked());
        lock.unlock();
        assertFalse(lockMap().isLocked("map-key"));

        IF9DistributedLock distributed = factory.getF9DistributedLock("distributed-key");
        // A blank name yields null instead of a lock.
        assertNull(factory.getF9DistributedLock(" "));
        assertEquals("distributed-key", distributed.getName());
        assertTrue(distributed.lock());
        assertTrue(distributed.isLockedByCurrentThread());
        assertTrue(member.getLock("distributed-key").isLocked());
        // The test thread still holds the lock, so the other thread gives up after 50 ms.
        assertFalse(inOtherThread(() -> distributed.tryLock(50, TimeUnit.MILLISECONDS)));
        distributed.unlock();
        assertFalse(distributed.isLocked());
        // Once the other thread holds it, the test thread sees it locked but not by itself.
        // forceUnlock is needed to free it from here.
        assertTrue(inOtherThread(() -> distributed.tryLock()));
        assertTrue(distributed.isLocked());
        assertFalse(distributed.isLockedByCurrentThread());
        distributed.forceUnlock();
        assertFalse(member.getLock("distributed-key").isLocked());
    }

    @Test
    void persistentLocksWithTheDefaultClientConfigAndTheHookShutsTheClientDown() {
        // Turns on persistent locks and moves the xml row out of its group, so the provider builds
        // a client without the XML config. The finally block puts both rows back.
        TestDBAccess.run(
                "UPDATE Five9App.cluster_properties SET value = 'true' WHERE cluster_fk = 9401 AND name = 'always_use_persistent_lock'",
                "UPDATE Five9App.cluster_properties SET grp = 'off' WHERE cluster_fk = 9401 AND name = 'xml'");
        // A snapshot of the existing clients; the difference after creation is the one client this
        // factory made.
        Set<HazelcastInstance> clients = new HashSet<>(HazelcastClient.getAllHazelcastClients());
        List<Runnable> ownHooks = new ArrayList<>();
        try {
            IDistributedLockFactory persistent = new FactoryProvider(farmManager).createDistributedLockFactory(ownHooks::add);
            Set<HazelcastInstance> newClients = new HashSet<>(HazelcastClient.getAllHazelcastClients());
            newClients.removeAll(clients);
            assertEquals(1, newClients.size());

            // In persistent mode the lock is the member's ILock named by the key, and the lock map
            // stays unlocked.
            LockUtils.doUnderLock(persistent.getF9Lock("persistent-key"), () -> {
                assertTrue(member.getLock("persistent-key").isLocked());
                assertFalse(lockMap().isLocked("persistent-key"));
            });
            assertFalse(member.getLock("persistent-key").isLocked());

            assertEquals(1, ownHooks.size());
            // Running the single registered hook stops the new client, as its lifecycle check
            // shows.
            ownHooks.get(0).run();
            assertFalse(newClients.iterator().next().getLifecycleService().isRunning());
        } finally {
            TestDBAccess.run(
                    "UPDATE Five9App.cluster_properties SET value = 'false' WHERE cluster_fk = 9401 AND name = 'always_use_persistent_lock'",
                    "UPDATE Five9App.cluster_properties SET grp = 'freedom.hazelcast.client.conf' WHERE cluster_fk = 9401 AND name = 'xml'");
        }
    }

    @Test
    void lockUtilsRunUnderTheLockOrThrowWhenAnotherHolderKeepsIt() {
        IF9Lock lock = factory.getF9Lock("utils-key");
        // executeUnderLock returns the callable's result. Inside the callable the map key is
        // locked, and afterwards it is free again.
        assertEquals("done", LockUtils.executeUnderLock(lock, () -> lockMap().isLocked("utils-key") ? "done" : "not locked"));
        assertFalse(lockMap().isLocked("utils-key"));
        List<Boolean> ran = new ArrayList<>();
        LockUtils.doUnderLock(lock, () -> ran.add(lockMap().isLocked("utils-key")));
        assertEquals(List.of(true), ran);
        // lockOrThrow returns the same lock and leaves it held, which is why it is unlocked next.
        assertSame(lock, LockUtils.lockOrThrow(lock));
        lock.unlock();

        // The member locks the key for its own thread, so the factory's lock for the same key
        // cannot be acquired within its wait timeout.
        lockMap().lock("utils-key");
        try {
            F9RuntimeException e = assertThrows(F9RuntimeException.class, () -> LockUtils.lockOrThrow(factory.getF9Lock("utils-key")));
            assertEquals(F9ExceptionCode.UNABLE_TO_ACQUIRE_DISTRIBUTED_LOCK, e.getExceptionCode());
            // doUnderLock throws before running the action, so ran still holds only the earlier
            // entry.
            assertThrows(F9RuntimeException.class, () -> LockUtils.doUnderLock(lock, () -> ran.add(false)));
            assertEquals(1, ran.size());
        } finally {
            lockMap().unlock("utils-key");
        }
    }

    @Test
    void longLockManagersLockReleaseAndTellTheOwner() throws Exception {
        ILongLockManager first = factory.createLongLockManager();
        ILongLockManager second = factory.createLongLockManager(Clock.systemUTC());
        ILongLockManager third = factory.createLongLockManager(5, TimeUnit.SECONDS);
        // timingOut limits its operations to 200 ms, and third defaults to 5 seconds; first and
        // second use the no-limit-argument defaults.
        ILongLockManager timingOut = factory.createLongLockManager(Clock.systemUTC(), 200, TimeUnit.MILLISECONDS);
        try {
            assertEquals(Owner.NONE, first.whoOwns("long-key"));
            assertEquals(LockResult.SUCCESS, first.tryLock("long-key"));
            // A repeated tryLock by the owning manager reports LOCKED_BY_CURRENT_INSTANCE rather
            // than SUCCESS.
            assertEquals(LockResult.LOCKED_BY_CURRENT_INSTANCE, first.tryLock("long-key"));
            assertEquals(LockResult.LOCKED_BY_ANOTHER_INSTANCE, second.tryLock("long-key"));
            assertEquals(Owner.CURRENT_MANAGER_INSTANCE, first.whoOwns("long-key"));
            assertEquals(Owner.ANOTHER_MANAGER_INSTANCE, second.whoOwns("long-key", 5, TimeUnit.SECONDS));
            assertEquals(LockResult.LOCKED_BY_ANOTHER_INSTANCE, timingOut.tryLock("long-key"));
            // While timingOut is still inside this one-second attempt, its own whoOwns call 200 ms
            // later answers OPERATION_TIMEOUT instead of naming an owner.
            CompletableFuture<LockResult> busy = CompletableFuture.supplyAsync(() -> timingOut.tryLockTime("long-key", 1, TimeUnit.SECONDS));
            Thread.sleep(200);
            assertEquals(Owner.OPERATION_TIMEOUT, timingOut.whoOwns("long-key"));
            assertEquals(LockResult.LOCKED_BY_ANOTHER_INSTANCE, busy.join());
            // A manager that does not own the key cannot release it.
            assertEquals(ReleaseResult.LOCKED_BY_ANOTHER_INSTANCE, second.release("long-key"));
            for (int i = 0; i < 10; i++) {
                // the wait for the task outlasts the attempt, so a contended attempt ends in its own result
                assertEquals(LockResult.LOCKED_BY_ANOTHER_INSTANCE, second.tryLockTime("long-key", 100, TimeUnit.MILLISECONDS));
            }

            // first releases after 300 ms while third waits up to 5 seconds below, so third's
            // attempt succeeds once the key is free.
            CompletableFuture<ReleaseResult> release = CompletableFuture.supplyAsync(() -> {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return first.release("long-key");
            });
            assertEquals(LockResult.SUCCESS, third.tryLockTime("long-key", 5, TimeUnit.SECONDS));
            assertEquals(ReleaseResult.SUCCESS, release.get());
            assertEquals(Owner.ANOTHER_MANAGER_INSTANCE, first.whoOwns("long-key"));

            // With true, second releases the key even though third holds it, as the NONE that
            // follows shows.
            assertEquals(ReleaseResult.SUCCESS, second.release("long-key", true));
            assertEquals(Owner.NONE, third.whoOwns("long-key"));
            assertEquals(LockResult.SUCCESS, second.tryLock("long-key", 5, TimeUnit.SECONDS));
            assertEquals(ReleaseResult.SUCCESS, second.release("long-key", false, 5, TimeUnit.SECONDS));
            // Long locks leave no ILock of the key locked on the member.
            assertFalse(member.getLock("long-key").isLocked());
        } finally {
            // Every manager is shut down even when an assertion fails.
            List.of(first, second, third, timingOut).forEach(ILongLockManager::shutdown);
        }
    }

    @Test
    void localLockFactoryStartsAnEmbeddedMemberWithTheTypeTimeouts() throws Exception {
        // A snapshot of the running instances; the new one after creation is the embedded member
        // the local factory started.
        Set<HazelcastInstance> instances = new HashSet<>(Hazelcast.getAllHazelcastInstances());
        List<Runnable> ownHooks = new ArrayList<>();
        ILocalLockFactory local = new FactoryProvider(farmManager).createLocalLockFactory(ClusterRole.HAZELCAST, ownHooks::add);
        try {
            Set<HazelcastInstance> newInstances = new HashSet<>(Hazelcast.getAllHazelcastInstances());
            newInstances.removeAll(instances);
            HazelcastInstance embedded = newInstances.iterator().next();
            // The embedded member is named with the cluster id 9401, listens on the port the test
            // expects, and has no other members.
            assertTrue(embedded.getName().startsWith("HZ_9401_"));
            assertEquals(5778, embedded.getCluster().getLocalMember().getAddress().getPort());
            assertEquals(1, embedded.getCluster().getMembers().size());

            IF9Lock lock = local.getLock("local-key", LocalLockType.GENERIC);
            assertTrue(lock.lock());
            long start = System.currentTimeMillis();
            // The GENERIC wait timeout of 150 makes the other thread's attempt return false well
            // under a second, without an exception.
            assertFalse(inOtherThread(() -> local.getLock("local-key", LocalLockType.GENERIC).lock()));
            assertTrue(System.currentTimeMillis() - start < 1000);
            lock.unlock();
            assertTrue(inOtherThread(() -> local.getLock("local-key", LocalLockType.GENERIC).lock()));

            // This lock is never unlocked. The other thread still gets it within five seconds,
            // which relies on the CREATE_JMS_ENDPOINT lease timeout of 500 ending the hold.
            assertTrue(local.getLock("leased-key", LocalLockType.CREATE_JMS_ENDPOINT).lock());
            start = System.currentTimeMillis();
            assertTrue(inOtherThread(() -> local.getLock("leased-key", LocalLockType.CREATE_JMS_ENDPOINT).lock()));
            assertTrue(System.currentTimeMillis() - start < 5000);
        } finally {
            // The hooks stop the embedded member; the check after the finally block confirms that
            // no HZ_9401_ instance is left.
            ownHooks.forEach(Runnable::run);
        }
        assertFalse(Hazelcast.getAllHazelcastInstances().stream().anyMatch(i -> i.getName().startsWith("HZ_9401_")));
    }

    @Test
    void configurationErrorsAreReported() {
        FactoryProvider provider = new FactoryProvider(farmManager);
        Consumer<Runnable> hook = hooks::add;
        // Each case breaks one row, expects creation to fail with the given message text, and
        // restores the row before the next case.
        assertError("this jvm isn't in any cluster", () -> provider.createDistributedLockFactory(hook),
                "UPDATE Five9App.cluster_member SET cluster_fk = NULL WHERE id = 9401",
                "UPDATE Five9App.cluster_member SET cluster_fk = 9401 WHERE id = 9401");
        assertError("linked only with one farm, but is linked to 2", () -> provider.createDistributedLockFactory(hook),
                "INSERT INTO Five9App.farm_cluster (farm_fk, cluster_fk) VALUES (9402, 9401)",
                "DELETE FROM Five9App.farm_cluster WHERE farm_fk = 9402");
        assertError("cluster in farm 9401 with role", () -> provider.createDistributedLockFactory(hook),
                "UPDATE Five9App.cluster SET cluster_role_fk = 3 WHERE id = 9401",
                "UPDATE Five9App.cluster SET cluster_role_fk = 4 WHERE id = 9401");
        assertError("Unable to read DistributedLockFactoryConfig", () -> provider.createDistributedLockFactory(hook),
                "UPDATE Five9App.cluster_properties SET value = 'x' WHERE cluster_fk = 9401 AND name = 'wait_timeout'",
                "UPDATE Five9App.cluster_properties SET value = '300' WHERE cluster_fk = 9401 AND name = 'wait_timeout'");
        assertError("Unable to read LocalLockFactoryConfig", () -> provider.createLocalLockFactory(ClusterRole.HAZELCAST, hook),
                "UPDATE Five9App.cluster_properties SET value = 'x' WHERE cluster_fk = 9401 AND name = 'CREATE_JMS_ENDPOINT.lease_timeout'",
                "UPDATE Five9App.cluster_properties SET value = '500' WHERE cluster_fk = 9401 AND name = 'CREATE_JMS_ENDPOINT.lease_timeout'");
        assertEquals(1, hooks.size());
    }

    /**
     * restoreSql runs in finally even when the assertion fails, so later tests see the original
     * rows. The failure message shows the actual exception text.
     */
    private static void assertError(String message, Runnable action, String breakSql, String restoreSql) {
        TestDBAccess.run(breakSql);
        try {
            F9RuntimeException e = assertThrows(F9RuntimeException.class, action::run);
            assertTrue(e.getMessage().contains(message), e.getMessage());
        } finally {
            TestDBAccess.run(restoreSql);
        }
    }
}
