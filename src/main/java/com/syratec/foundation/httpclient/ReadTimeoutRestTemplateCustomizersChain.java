/*
 * Produces the ordered list of RestTemplateCustomizer beans. The SccRestTemplateCustomizer entry
 * is replaced by a wrapper that runs it and then sets the configured read timeout on the request
 * factory it installed. All other customizers pass through unchanged and keep their places.
 */
package com.syratec.foundation.httpclient;

import java.util.Collection;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Applies a customized ReadTimeout to Spring RestTemplate
 */
@Component
public class ReadTimeoutRestTemplateCustomizersChain {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReadTimeoutRestTemplateCustomizersChain.class);

    @Autowired
    private SccRestTemplateCustomizer defaultCustomizer;

    @Autowired
    private ObjectProvider<RestTemplateCustomizer> restTemplateCustomizersProvider;

    @Autowired
    private HttpClientConfiguration httpClientConfiguration;

    public Collection<RestTemplateCustomizer> getCustomizers() {

        // orderedStream follows the beans' Ordered or @Order ranking, and the wrapper takes the
        // replaced customizer's slot in that order.
        return restTemplateCustomizersProvider.orderedStream()
                .map(this::mapRestTemplateCustomizer)
                .collect(Collectors.toList());
    }

    private RestTemplateCustomizer mapRestTemplateCustomizer(final RestTemplateCustomizer customizer) {
        if (customizer instanceof SccRestTemplateCustomizer) {
            // The returned lambda ignores the matched instance and delegates to the injected
            // defaultCustomizer.
            return this::customize;
        }
        return customizer;
    }

    private void customize(RestTemplate restTemplate) {
        defaultCustomizer.customize(restTemplate);

        // Order matters: defaultCustomizer runs first because it swaps in the HttpComponents
        // request factory that the cast below expects; a read timeout set before it would be lost
        // along with the old factory.
        int readTimeOut = httpClientConfiguration.getReadTimeOut();
        LOGGER.debug("Applying custom read timeout configuration: {}", readTimeOut);
        ((HttpComponentsClientHttpRequestFactory) restTemplate.getRequestFactory()).setReadTimeout(readTimeOut);
    }

}
