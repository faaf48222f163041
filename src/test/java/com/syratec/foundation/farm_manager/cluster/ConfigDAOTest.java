/*
 * Checks ConfigDAO's reads of cluster_properties for cluster 3301, both for one data center alone
 * and merged with the rows whose data center is NULL, and the timed cache built on top of it. Rows
 * are inserted before the DB access starts and removed by cluster key before and after the tests.
 */
package com.syratec.foundation.farm_manager.cluster;

import com.syratec.foundation.db.F9DBAccess;
import com.syratec.foundation.db.TestDBAccess;
import com.syratec.foundation.farm_manager.F9CoreFarmManager;
import com.syratec.foundation.farm_manager.F9CoreFarmManagerConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConfigDAOTest {

    private static F9DBAccess dbAccess;
    private static ConfigDAO configDAO;

    @BeforeAll
    static void setUp() {
        deleteRows();
        // cluster 3301 in DC 3301: group g1 has a, b (b overrides a global b), a global-only c; group g2 has x
        TestDBAccess.run("INSERT INTO Five9App.cluster_properties (cluster_fk, data_center_fk, grp, name, value) VALUES "
                + "(3301, 3301, 'g1', 'a', '1'), (3301, 3301, 'g1', 'b', '2'), (3301, NULL, 'g1', 'b', 'global-b'), "
                + "(3301, NULL, 'g1', 'c', 'global-c'), (3301, 3302, 'g1', 'a', 'other-dc'), (3301, 3301, 'g2', 'x', 'y')");
        dbAccess = TestDBAccess.start();
        configDAO = new F9CoreFarmManager(dbAccess, new F9CoreFarmManagerConfig()).getConfigDAO();
    }

    @AfterAll
    static void tearDown() {
        dbAccess.shutdown();
        deleteRows();
    }

    private static void deleteRows() {
        TestDBAccess.run("DELETE FROM Five9App.cluster_properties WHERE cluster_fk = 3301");
    }

    @Test
    void readsDataCenterProperties() {
        // Data center reads take only rows of that exact data center: c, present only as a
        // NULL-data-center row, is absent, and the all-groups form nests a name-to-value map under
        // each group.
        assertEquals(Map.of("a", "1", "b", "2"), configDAO.getProperties(3301, 3301, "g1"));
        assertEquals(Map.of("g1", Map.of("a", "1", "b", "2"), "g2", Map.of("x", "y")), configDAO.getProperties(3301, 3301));
        assertEquals(Optional.of("other-dc"), configDAO.getProperty(3301, 3302, "g1", "a"));
        assertEquals(Optional.empty(), configDAO.getProperty(3301, 3301, "g1", "c"));
    }

    @Test
    void readsGlobalPropertiesWithDataCenterOverrides() {
        // Global reads merge the NULL-data-center rows with the data center's own, and the data
        // center's value wins: b is 2, not global-b.
        assertEquals(Map.of("a", "1", "b", "2", "c", "global-c"), configDAO.getGlobalProperties(3301, 3301, "g1"));
        assertEquals(Map.of("g1", Map.of("a", "1", "b", "2", "c", "global-c"), "g2", Map.of("x", "y")),
                configDAO.getGlobalProperties(3301, 3301));
        // DC 3301's override of b hides the global b from DC 3301 alone
        assertEquals(Map.of("b", "global-b", "c", "global-c"), configDAO.getGlobalProperties(3301, 3399, "g1"));
        assertEquals(Optional.of("2"), configDAO.getGlobalProperty(3301, 3301, "g1", "b"));
        // DC 3399 has no rows of its own, so it gets the global b unchanged; a name in neither set
        // gives an empty Optional.
        assertEquals(Optional.of("global-b"), configDAO.getGlobalProperty(3301, 3399, "g1", "b"));
        assertEquals(Optional.empty(), configDAO.getGlobalProperty(3301, 3301, "g1", "missing"));
    }

    @Test
    void cachedClusterConfigServesCachedValuesUntilTimeout() throws InterruptedException {
        // Cache timeout of 1500 ms for DC 3302, which has only its own a, so its global view adds
        // b and c from the NULL rows.
        ConfigurationHelper.CachedClusterConfig cached = new ConfigurationHelper.CachedClusterConfig(3301, 3302, configDAO, 1500);
        assertEquals(Map.of("g1", Map.of("a", "other-dc")), cached.getConfig());
        assertEquals(Map.of("g1", Map.of("a", "other-dc", "b", "global-b", "c", "global-c")), cached.getGlobalConfig());

        // The update changes the database, yet the next read still returns the cached value;
        // sleeping 1600 ms, just past the 1500 ms timeout, makes the following read load the new
        // value.
        TestDBAccess.run("UPDATE Five9App.cluster_properties SET value = 'changed' WHERE cluster_fk = 3301 AND data_center_fk = 3302");
        assertEquals("other-dc", cached.getConfig().get("g1").get("a"));
        Thread.sleep(1600);
        assertEquals("changed", cached.getConfig().get("g1").get("a"));
    }
}
