/*
 * Starts the example application once per case and checks FeatureManager.isEnabled with and
 * without an SDK key row in vcc_config, asserting on the captured log as well as on the returned
 * values. The key row is deleted before each case and again after the first, so the cases don't
 * depend on run order.
 */
package com.syratec.foundation.featuremanager;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.example.ExampleApplication;
import com.syratec.foundation.SccAppContextUtil;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SDK key is cached by the bean and the client made once, so each case starts its own context.
 * LaunchDarkly's service can't be reached here: with a key the client starts uninitialised.
 */
@ExtendWith(OutputCaptureExtension.class)
class FeatureManagerImplTest {

    /**
     * Removes only the key row, leaving the other vcc_config properties in place.
     */
    private static final String DELETE_KEY = "DELETE FROM vcc_config WHERE property_name = 'launch_darkly.sdk_key'";

    @Test
    void keyFromTheDbStartsTheClientWhichAnswersTheDefault(CapturedOutput output) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class)) {
            // The key is written after the context has started but before the bean is first
            // fetched and used below.
            try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getVccMainDao(F9JdbcDao.UNKNOWN_TENANT)) {
                dao.update(DELETE_KEY);
                dao.update("INSERT INTO vcc_config (property_name, property_value) VALUES ('launch_darkly.sdk_key', 'sdk-test-key')");
            }
            try {
                FeatureManager featureManager = context.getBean(FeatureManager.class);
                // The client is not initialised, so each call is expected to return the default it
                // was given, true then false.
                assertTrue(featureManager.isEnabled("test-flag", Map.of("tenant", "61"), true));
                assertFalse(featureManager.isEnabled("test-flag", Map.of("tenant", "61"), false));
            } finally {
                // Cleanup sits in finally so the key row is removed even when an assertion fails.
                try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getVccMainDao(F9JdbcDao.UNKNOWN_TENANT)) {
                    dao.update(DELETE_KEY);
                }
            }
        }
        // Checked after the context has closed: the key was found, the client timed out waiting to
        // initialise, and evaluation fell back to the default.
        assertTrue(output.getOut().contains("Timeout encountered waiting for LaunchDarkly client initialization"));
        assertTrue(output.getOut().contains("Evaluation called before client initialized for feature flag \"test-flag\""));
        assertFalse(output.getOut().contains("Launch Darkly SDK property is not specified"));
    }

    @Test
    void withoutKeyAnswersTheDefault(CapturedOutput output) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class)) {
            try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getVccMainDao(F9JdbcDao.UNKNOWN_TENANT)) {
                dao.update(DELETE_KEY);
            }
            FeatureManager featureManager = context.getBean(FeatureManager.class);
            // A null attribute map is accepted; without a key the expected log says the client is
            // null and the default is returned.
            assertTrue(featureManager.isEnabled("test-flag", null, true));
            assertFalse(featureManager.isEnabled("test-flag", null, false));
        }
        assertTrue(output.getOut().contains("Launch Darkly SDK property is not specified"));
        assertTrue(output.getOut().contains("Launch Darkly client is null, returning default value"));
    }
}
