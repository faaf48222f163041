package com.syratec.example;

import com.syratec.foundation.SccFoundation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.EventListener;

/**
 * A Spring Boot service that loads the SCC foundation; its DB access comes from the foundation, not from spring.datasource.
 */
@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
@Import(SccFoundation.class)
public class ExampleApplication {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) throws InterruptedException {
        SpringApplication.run(ExampleApplication.class, args);
        // serves until stopped: Ctrl-C closes the context
        Thread.currentThread().join();
    }

    @EventListener(ApplicationReadyEvent.class)
    public void ready() {
        LOGGER.info("SCC foundation context is up");
    }
}
