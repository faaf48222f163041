/*
 * Starts the example Spring Boot application once for each too-small OAuth2 setting, passed as a
 * command-line argument. It checks that startup fails with an IllegalArgumentException at the root
 * of the cause chain, whose message says the value is under its minimum.
 */
package com.syratec.foundation.oauth2;

import com.syratec.example.ExampleApplication;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OAuth2ConfigurationTest {

    @Test
    void valuesUnderTheMinimumsAreRefused() {
        for (String setting : new String[]{"clockSkew=4", "tokenRefreshWaitTime=4", "tokenClientMaxRetries=0"}) {
            Throwable e = assertThrows(Exception.class, () -> SpringApplication.run(ExampleApplication.class, "--app.oauth2." + setting).close());
            Throwable cause = ExceptionUtils.getRootCause(e);
            assertTrue(cause instanceof IllegalArgumentException && cause.getMessage().contains("can not be less than"), setting + ": " + cause);
        }
    }
}
