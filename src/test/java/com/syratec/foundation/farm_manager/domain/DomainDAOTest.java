/*
 * Checks DomainDAO's answers about where domains run: which data center is active after failover
 * operations, the API and UI addresses and farm found there, which domains belong to a text or
 * main farm, and which features a domain's partition has. setUp writes a primary and a backup data
 * center with a farm in each, four domains in different failover states and a history of HA
 * operations, then builds the manager with a 1000 ms acquire timeout on the DAO's rate limit.
 * Every test reads this shared data.
 */
package com.syratec.foundation.farm_manager.domain;

import com.syratec.foundation.db.F9DBAccess;
import com.syratec.foundation.db.TestDBAccess;
import com.syratec.foundation.farm_manager.F9CoreFarmManager;
import com.syratec.foundation.farm_manager.F9CoreFarmManagerConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class DomainDAOTest {

    private static F9DBAccess dbAccess;
    private static F9CoreFarmManager farmManager;
    private static DomainDAO domainDAO;

    @BeforeAll
    static void setUp() {
        deleteRows();
        // DC 3201 is the primary DC (domain host 3201), DC 3202 the backup DC (domain host 3202).
        // Freedom farm 3201 (UI and API clusters in DC 3201), its backup farm 3202 (UI and API clusters in DC 3202).
        // Domains: 3201 never failed over, 3202 failed over to backup, 3203 failed over and back to primary,
        // 3204 has its BDC text farm on 3203 but runs on its PDC.
        TestDBAccess.run(
                "INSERT INTO Five9App.data_center (id, name) VALUES (3201, 'pdc'), (3202, 'bdc')",
                "INSERT INTO Five9App.provider (id, data_center_fk) VALUES (3201, 3201), (3202, 3202)",
                "INSERT INTO Five9App.host (id, provider_fk) VALUES (3201, 3201), (3202, 3202)",
                "INSERT INTO Five9App.domain_host (id, host_fk) VALUES (3201, 3201), (3202, 3202)",
                "INSERT INTO Five9App.farm (id, name, bdc_farm_fk) VALUES (3201, 'freedom', NULL), (3202, 'freedom-bdc', 3201), "
                        + "(3203, 'text', NULL), (3204, 'text-other', NULL)",
                "INSERT INTO Five9App.cluster (id, cluster_role_fk, virtual_host, port) VALUES "
                        + "(3201, 2, 'ui.pdc', 8080), (3202, 3, 'api.pdc', 8443), (3203, 2, 'ui.bdc', 8080), (3204, 3, 'api.bdc', 8443)",
                "INSERT INTO Five9App.farm_cluster (farm_fk, cluster_fk) VALUES (3201, 3201), (3201, 3202), (3202, 3203), (3202, 3204)",
                "INSERT INTO Five9App.cluster_member (id, cluster_fk, data_center_fk, host) VALUES "
                        + "(3201, 3201, 3201, 'ui1.pdc'), (3202, 3202, 3201, 'api1.pdc'), (3203, 3203, 3202, 'ui1.bdc'), (3204, 3204, 3202, 'api1.bdc')",
                "INSERT INTO Five9App.domain (id, name, domain_host_fk, bkp_domain_host_fk, pdc_text_farm_fk, bdc_text_farm_fk, farm_fk) VALUES "
                        + "(3201, 'on-pdc', 3201, NULL, 3203, NULL, 3201), (3202, 'failed-over', 3201, 3202, 3204, 3203, 3201), "
                        + "(3203, 'back-on-pdc', 3201, 3202, 3203, 3204, 3201), (3204, 'bdc-text', 3201, NULL, 3204, 3203, NULL)",
                "INSERT INTO Five9App.ha_operation_types (ordinal, name) VALUES (3201, 'FAILOVER_TO_BACKUP'), (3202, 'FAILOVER_TO_PRIMARY')",
                "INSERT INTO Five9App.ha_operations (id, ha_operation_type_fk, timestamp_ms) VALUES (3201, 3201, 1000), (3202, 3201, 1000), (3203, 3202, 2000)",
                "INSERT INTO Five9App.ha_operation_domains (operation_fk, domain_fk) VALUES (3201, 3202), (3202, 3203), (3203, 3203)",
                "INSERT IGNORE INTO Five9App.tenant_feature (id, name) VALUES (14, 'Call Recording'), (100, 'Avaya')",
                "INSERT INTO Five9App.partition_domains (domain_fk, partition_fk) VALUES (3201, 3201)",
                "INSERT INTO Five9App.partition_tenant_features (partition_fk, tenant_feature_fk) VALUES (3201, 14), (3201, 100)");
        dbAccess = TestDBAccess.start();
        F9CoreFarmManagerConfig config = new F9CoreFarmManagerConfig();
        config.getDomainDAORateLimitConfig().setAcquireTimeoutMs(1000);
        farmManager = new F9CoreFarmManager(dbAccess, config);
        domainDAO = farmManager.getDomainDAO();
    }

    @AfterAll
    static void tearDown() {
        dbAccess.shutdown();
        deleteRows();
    }

    private static void deleteRows() {
        TestDBAccess.run(
                "DELETE FROM Five9App.data_center WHERE id IN (3201, 3202)",
                "DELETE FROM Five9App.provider WHERE id IN (3201, 3202)",
                "DELETE FROM Five9App.host WHERE id IN (3201, 3202)",
                "DELETE FROM Five9App.domain_host WHERE id IN (3201, 3202)",
                "DELETE FROM Five9App.farm WHERE id BETWEEN 3201 AND 3204",
                "DELETE FROM Five9App.cluster WHERE id BETWEEN 3201 AND 3204",
                "DELETE FROM Five9App.farm_cluster WHERE farm_fk IN (3201, 3202)",
                "DELETE FROM Five9App.cluster_member WHERE id BETWEEN 3201 AND 3204",
                "DELETE FROM Five9App.domain WHERE id BETWEEN 3201 AND 3204",
                "DELETE FROM Five9App.ha_operation_types WHERE ordinal IN (3201, 3202)",
                "DELETE FROM Five9App.ha_operations WHERE id BETWEEN 3201 AND 3203",
                "DELETE FROM Five9App.ha_operation_domains WHERE operation_fk BETWEEN 3201 AND 3203",
                "DELETE FROM Five9App.partition_domains WHERE domain_fk = 3201",
                "DELETE FROM Five9App.partition_tenant_features WHERE partition_fk = 3201");
    }

    /**
     * Reduces domains to their ids so assertions compare sets of ids, independent of order and of
     * how Domain defines equality.
     */
    private static Set<Long> ids(Set<Domain> domains) {
        return domains.stream().map(Domain::getId).collect(Collectors.toSet());
    }

    @Test
    void activeDataCenterFollowsHaOperations() {
        // Domain 3201 has no HA operation and stays on DC 3201; 3202's only operation is a
        // failover to backup, giving DC 3202; 3203 had a failover to backup at time 1000 and one
        // to primary at 2000, and the expected 3201 shows the later operation decides. An unknown
        // domain gives null.
        assertEquals(3201L, domainDAO.getDomainActiveDC(3201));
        assertEquals(3202L, domainDAO.getDomainActiveDC(3202));
        assertEquals(3201L, domainDAO.getDomainActiveDC(3203));
        assertNull(domainDAO.getDomainActiveDC(3299));
    }

    @Test
    void metadataOfActiveDataCenter() {
        // On the primary DC the addresses are the virtual host and port of farm 3201's API and UI
        // clusters, joined as host:port.
        DomainMetadata onPdc = domainDAO.getDomainActiveDCMetadata(3201);
        assertEquals("api.pdc:8443", onPdc.getApiHostUrl());
        assertEquals("ui.pdc:8080", onPdc.getUiHostUrl());
        assertEquals(3201L, onPdc.getFarmId());

        // For the failed-over domain the expected farm is 3202, which holds the clusters with
        // members in DC 3202 and lists 3201 as its bdc_farm_fk.
        DomainMetadata failedOver = domainDAO.getDomainActiveDCMetadata(3202);
        assertEquals("api.bdc:8443", failedOver.getApiHostUrl());
        assertEquals("ui.bdc:8080", failedOver.getUiHostUrl());
        assertEquals(3202L, failedOver.getFarmId());
        assertEquals(3202L, failedOver.getDatacenterId());

        // DC 3299 has no members of the domain's clusters, so metadata still comes back, with null
        // addresses and farm.
        DomainMetadata noClusters = domainDAO.getDomainMetadata(3201, 3299);
        assertNull(noClusters.getApiHostUrl());
        assertNull(noClusters.getFarmId());
    }

    @Test
    void domainsAssignedToFarms() {
        // All four domains name farm 3203 as PDC or BDC text farm, but only three are expected as
        // currently assigned: 3204 names 3203 only as its BDC text farm and has no failover, so it
        // runs on its PDC text farm 3204.
        assertEquals(Set.of(3201L, 3202L, 3203L, 3204L), ids(domainDAO.getDomainsAssignedToTextFarm(3203)));
        assertEquals(Set.of(3201L, 3202L, 3203L), ids(farmManager.getDomainsCurrentlyAssignedToTextFarm(3203)));
        // Domain 3204 has a NULL farm_fk, so only the other three belong to farm 3201.
        assertEquals(Set.of(3201L, 3202L, 3203L), ids(domainDAO.getDomainsAssignedToFreedomFarm(3201)));
        Domain failedOver = domainDAO.getDomainsAssignedToFreedomFarm(3201).stream().filter(d -> d.getId() == 3202).findFirst().orElseThrow();
        // The failed-over domain's active DC and active domain host both point at the backup,
        // 3202.
        assertEquals(3202L, failedOver.getActiveDCId());
        assertEquals(3202L, failedOver.getActiveDomainHostId());
    }

    @Test
    void loadsDomainsFeatures() {
        // Partition 3201 holds domain 3201 and features 14 and 100, which the test expects to map
        // to these two DomainFeature constants.
        DomainFeatures features = domainDAO.loadDomainsFeatures().stream().filter(d -> d.getDomainId() == 3201).findFirst().orElseThrow();
        assertEquals(Set.of(DomainFeature.VERINT_CALL_RECORDING, DomainFeature.AVAYA), features.getFeatures());
    }
}
