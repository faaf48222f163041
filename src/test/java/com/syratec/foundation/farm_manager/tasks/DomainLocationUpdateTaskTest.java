/*
 * Runs DomainLocationUpdateTask on its own thread against a one-domain layout and checks that
 * start puts the domain's active data center metadata into a DomainStateCache and then keeps the
 * thread waiting until it is interrupted. The rows are written before the shared DB access starts
 * and removed after it shuts down; each test builds its own manager, DAO and cache.
 */
package com.syratec.foundation.farm_manager.tasks;

import com.syratec.core.task.spec.server.impl.TaskContext;
import com.syratec.foundation.db.F9DBAccess;
import com.syratec.foundation.db.TestDBAccess;
import com.syratec.foundation.farm_manager.F9CoreFarmManager;
import com.syratec.foundation.farm_manager.F9CoreFarmManagerConfig;
import com.syratec.foundation.farm_manager.domain.DomainMetadata;
import com.syratec.foundation.farm_manager.domain.DomainStateCache;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DomainLocationUpdateTaskTest {

    private static F9DBAccess dbAccess;

    @BeforeAll
    static void setUp() {
        deleteRows();
        // domain 3401 runs in DC 3401 on farm 3401, whose API cluster has a member there
        TestDBAccess.run(
                "INSERT INTO Five9App.provider (id, data_center_fk) VALUES (3401, 3401)",
                "INSERT INTO Five9App.host (id, provider_fk) VALUES (3401, 3401)",
                "INSERT INTO Five9App.domain_host (id, host_fk) VALUES (3401, 3401)",
                "INSERT INTO Five9App.domain (id, name, domain_host_fk, farm_fk) VALUES (3401, 'task-domain', 3401, 3401)",
                "INSERT INTO Five9App.farm (id, name) VALUES (3401, 'task-farm')",
                "INSERT INTO Five9App.cluster (id, cluster_role_fk, virtual_host, port) VALUES (3401, 3, 'api.task', 443)",
                "INSERT INTO Five9App.farm_cluster (farm_fk, cluster_fk) VALUES (3401, 3401)",
                "INSERT INTO Five9App.cluster_member (id, cluster_fk, data_center_fk, host) VALUES (3401, 3401, 3401, 'api1.task')");
        dbAccess = TestDBAccess.start();
    }

    @AfterAll
    static void tearDown() {
        dbAccess.shutdown();
        deleteRows();
    }

    private static void deleteRows() {
        TestDBAccess.run(
                "DELETE FROM Five9App.provider WHERE id = 3401",
                "DELETE FROM Five9App.host WHERE id = 3401",
                "DELETE FROM Five9App.domain_host WHERE id = 3401",
                "DELETE FROM Five9App.domain WHERE id = 3401",
                "DELETE FROM Five9App.farm WHERE id = 3401",
                "DELETE FROM Five9App.cluster WHERE id = 3401",
                "DELETE FROM Five9App.farm_cluster WHERE farm_fk = 3401",
                "DELETE FROM Five9App.cluster_member WHERE id = 3401");
    }

    @Test
    void startStoresActiveDCMetadataInCacheAndWaitsUntilInterrupted() throws Exception {
        DomainStateCache cache = new DomainStateCache();
        // Domain 3401's domain host leads through host and provider to data center 3401, where
        // cluster 3401 of farm 3401 has its member.
        DomainLocationUpdateTask task = new DomainLocationUpdateTask(3401,
                new F9CoreFarmManager(dbAccess, new F9CoreFarmManagerConfig()).getDomainDAO(), cache);
        TaskContext context = new TaskContext();
        task.init(context);
        // start blocks, so it runs on a separate thread while this one polls the cache.
        Thread runner = new Thread(() -> task.start(context));
        runner.start();

        // Polls every 100 ms for at most 100 rounds, about 10 s, and stops as soon as the task has
        // stored an entry.
        for (int i = 0; i < 100 && cache.get(3401) == null; i++) {
            Thread.sleep(100);
        }
        DomainMetadata metadata = cache.get(3401);
        assertEquals("api.task:443", metadata.getApiHostUrl());
        assertEquals(3401L, metadata.getFarmId());
        assertEquals(3401L, metadata.getDatacenterId());

        // Half a second after the entry appears the thread is expected to still be inside start;
        // after the interrupt, start must return within 5 s.
        runner.join(500);
        assertTrue(runner.isAlive(), "the task waits out its 15 minutes");
        runner.interrupt();
        runner.join(5000);
        assertFalse(runner.isAlive());
        // stop gets the same context that init and start were given.
        task.stop(context);
    }

    @Test
    void unknownDomainStoresNothingAndStillWaits() throws Exception {
        DomainStateCache cache = new DomainStateCache();
        // Domain 3499 has no rows; start is expected to store nothing yet block like a found
        // domain, and here the task gets no init call.
        DomainLocationUpdateTask task = new DomainLocationUpdateTask(3499,
                new F9CoreFarmManager(dbAccess, new F9CoreFarmManagerConfig()).getDomainDAO(), cache);
        Thread runner = new Thread(() -> task.start(new TaskContext()));
        runner.start();

        runner.join(1000);
        assertTrue(runner.isAlive());
        // Checked after the one-second join, so the task has had time to look the domain up.
        assertNull(cache.get(3499));
        runner.interrupt();
        runner.join(5000);
        assertFalse(runner.isAlive());
    }
}
