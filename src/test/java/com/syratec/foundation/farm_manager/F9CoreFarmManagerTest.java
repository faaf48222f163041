/*
 * Checks how F9CoreFarmManager finds the cluster member for this machine and the farms and
 * clusters around it. setUp writes a small farm layout in which one member's host is this
 * machine's own address, then builds a single manager over a started test DB access that all tests
 * share and only read from. tearDown shuts the access down and deletes the rows; the rows are also
 * deleted before inserting, so leftovers from an interrupted run don't collide with the plain
 * inserts.
 */
package com.syratec.foundation.farm_manager;

import com.syratec.foundation.db.F9DBAccess;
import com.syratec.foundation.db.TestDBAccess;
import com.syratec.foundation.farm_manager.farm.Cluster;
import com.syratec.foundation.farm_manager.farm.ClusterMember;
import com.syratec.foundation.farm_manager.farm.ClusterRole;
import com.syratec.foundation.farm_manager.farm.Farm;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class F9CoreFarmManagerTest {

    private static F9DBAccess dbAccess;
    private static F9CoreFarmManager farmManager;

    @BeforeAll
    static void setUp() throws Exception {
        deleteRows();
        String address = thisMachineAddress();
        // farm 3101 holds the Hazelcast cluster 3101 (this machine's member) and the API cluster 3102;
        // cluster 3101 also belongs to farm 3102
        TestDBAccess.run(
                "INSERT INTO Five9App.data_center (id, name) VALUES (3101, 'dc-3101')",
                "INSERT INTO Five9App.farm (id, name) VALUES (3101, 'farm-3101'), (3102, 'farm-3102')",
                "INSERT INTO Five9App.cluster (id, cluster_role_fk) VALUES (3101, 4), (3102, 3)",
                "INSERT INTO Five9App.farm_cluster (farm_fk, cluster_fk) VALUES (3101, 3101), (3101, 3102), (3102, 3101)",
                "INSERT INTO Five9App.cluster_member (id, cluster_fk, data_center_fk, host, port) VALUES "
                        + "(3101, 3101, 3101, '" + address + "', NULL), (3102, 3102, 3101, '10.255.31.2', 5701)");
        dbAccess = TestDBAccess.start();
        // Default settings; this one manager serves every test in the class.
        farmManager = new F9CoreFarmManager(dbAccess, new F9CoreFarmManagerConfig());
    }

    @AfterAll
    static void tearDown() {
        dbAccess.shutdown();
        deleteRows();
    }

    private static void deleteRows() {
        TestDBAccess.run(
                "DELETE FROM Five9App.data_center WHERE id = 3101",
                "DELETE FROM Five9App.farm WHERE id IN (3101, 3102)",
                "DELETE FROM Five9App.cluster WHERE id IN (3101, 3102)",
                "DELETE FROM Five9App.farm_cluster WHERE farm_fk IN (3101, 3102)",
                "DELETE FROM Five9App.cluster_member WHERE id IN (3101, 3102)");
    }

    /**
     * Takes the non-loopback addresses of all interfaces and prefers IPv4: the comparator maps
     * IPv4 to 0 and others to 1, so min returns an IPv4 address whenever one exists. A machine
     * with only loopback addresses makes orElseThrow fail setUp.
     */
    private static String thisMachineAddress() throws Exception {
        return Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(netIf -> Collections.list(netIf.getInetAddresses()).stream())
                .filter(address -> !address.isLoopbackAddress())
                .min(Comparator.comparing(address -> address instanceof Inet4Address ? 0 : 1))
                .map(InetAddress::getHostAddress)
                .orElseThrow();
    }

    @Test
    void findsThisJVMClusterMemberAndItsFarms() throws Exception {
        // The member is found by matching this machine's address; its port column was NULL, so
        // getPort is expected to be null rather than some default.
        ClusterMember member = farmManager.getThisJVMClusterMember().orElseThrow();
        assertEquals(3101, member.getId());
        assertEquals(thisMachineAddress(), member.getHost());
        assertNull(member.getPort());
        assertEquals(3101, member.getClusterId().getAsLong());
        assertEquals(3101, member.getDataCenterId().getAsLong());

        // Both farms come back because farm_cluster links cluster 3101 to farm 3101 and to farm
        // 3102.
        assertEquals(Set.of(3101L, 3102L), farmManager.getCurrentHostFarms().stream().map(Farm::getId).collect(Collectors.toSet()));

        ClusterMember other = farmManager.getFarmDAO().findClusterMembersByClusterId(3102).iterator().next();
        assertEquals("10.255.31.2:5701", other.getHost() + ":" + other.getPort());
    }

    @Test
    void findsThisJVMClusterMemberByRole() {
        // The role may be given as the enum, its full name or its short name; all three are
        // expected to resolve to cluster 3101, whose member is this machine.
        assertEquals(3101, farmManager.getThisJVMClusterMemberByRole(ClusterRole.HAZELCAST).orElseThrow().getId());
        assertEquals(3101, farmManager.getThisJVMClusterMemberByRole("Hazelcast").orElseThrow().getId());
        assertEquals(3101, farmManager.getThisJVMClusterMemberByRole("HZ").orElseThrow().getId());
        // this machine is no member of the farm's API cluster
        assertFalse(farmManager.getThisJVMClusterMemberByRole("API").isPresent());
    }

    @Test
    void findsClusterByRole() {
        // Role names match here regardless of case ('api', 'hazelcast'); LGN has no cluster in
        // farm 3101 and farm 3199 has no rows, so both give empty Optionals.
        Cluster hazelcast = farmManager.findClusterByRole(3101, ClusterRole.HAZELCAST).orElseThrow();
        assertEquals(3101, hazelcast.getId());
        assertEquals("HZ", hazelcast.getRole().getShortName());
        assertEquals(3102, farmManager.findClusterByRole(3101, "api").orElseThrow().getId());
        assertEquals(3101, farmManager.findClusterByRole(3101, "hazelcast").orElseThrow().getId());
        assertFalse(farmManager.findClusterByRole(3101, "LGN").isPresent());
        assertFalse(farmManager.findClusterByRole(3199, ClusterRole.HAZELCAST).isPresent());
    }
}
