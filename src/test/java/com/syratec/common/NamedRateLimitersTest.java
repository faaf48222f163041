/*
 * Tests the named rate limiters through DomainDAO against a test database that is started once for
 * the class and shut down after all tests. The first test expects an immediate second call to fail
 * with TooHighCallRateException under the default config. The second test shows that, once the
 * DomainDAO limit is disabled, five back-to-back calls all pass.
 */
package com.syratec.common;

import com.syratec.foundation.db.F9DBAccess;
import com.syratec.foundation.db.TestDBAccess;
import com.syratec.foundation.farm_manager.F9CoreFarmManager;
import com.syratec.foundation.farm_manager.F9CoreFarmManagerConfig;
import com.syratec.foundation.farm_manager.domain.DomainDAO;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class NamedRateLimitersTest {

    private static F9DBAccess dbAccess;

    @BeforeAll
    static void setUp() {
        dbAccess = TestDBAccess.start();
    }

    @AfterAll
    static void tearDown() {
        dbAccess.shutdown();
    }

    @Test
    void callPastConfiguredRateThrows() {
        DomainDAO domainDAO = new F9CoreFarmManager(dbAccess, new F9CoreFarmManagerConfig()).getDomainDAO();
        domainDAO.getDomainsAssignedToFreedomFarm(3501);
        // Relies on the default config not allowing a second call this soon after the first.
        assertThrows(NamedRateLimiters.TooHighCallRateException.class, () -> domainDAO.getDomainsAssignedToFreedomFarm(3501));
    }

    @Test
    void disabledLimiterNeverThrows() {
        F9CoreFarmManagerConfig config = new F9CoreFarmManagerConfig();
        config.getDomainDAORateLimitConfig().setEnabled(false);
        DomainDAO domainDAO = new F9CoreFarmManager(dbAccess, config).getDomainDAO();
        for (int i = 0; i < 5; i++) {
            domainDAO.getDomainsAssignedToFreedomFarm(3501);
        }
    }
}
