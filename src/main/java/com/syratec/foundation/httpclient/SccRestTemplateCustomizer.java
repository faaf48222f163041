/*
 * Replaces a RestTemplate's request factory with one backed by a pooled Apache HttpClient, sized
 * from HttpClientConfiguration, and sets the connect timeout on it. The read timeout is applied
 * afterwards by the wrapper in ReadTimeoutRestTemplateCustomizersChain.
 */
package com.syratec.foundation.httpclient;

import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
class SccRestTemplateCustomizer implements RestTemplateCustomizer {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private HttpClientConfiguration httpClientConfiguration;

    @Override
    public void customize(RestTemplate restTemplate) {
        logger.debug("SccRestTemplateCustomizer.customize");

        // useSystemProperties lets JVM-level settings, such as proxy properties, feed into the
        // client being built.
        HttpClientBuilder clientBuilder = HttpClientBuilder.create().useSystemProperties();
        clientBuilder.setMaxConnTotal(httpClientConfiguration.getConnectionsMaxTotal());
        clientBuilder.setMaxConnPerRoute(httpClientConfiguration.getConnectionsMaxPerRoute());
        // Sets the process-wide http.maxConnections property to the same total before the client
        // is built; this affects the whole JVM, not only this template.
        System.setProperty("http.maxConnections", String.valueOf(httpClientConfiguration.getConnectionsMaxTotal()));

        // Each call builds a new client with its own connection pool, so every template customized
        // here gets a separate pool.
        restTemplate.setRequestFactory(new HttpComponentsClientHttpRequestFactory(clientBuilder.build()));

        HttpComponentsClientHttpRequestFactory rf = (HttpComponentsClientHttpRequestFactory) restTemplate.getRequestFactory();
        // Value is in milliseconds and defaults to 60000.
        rf.setConnectTimeout(httpClientConfiguration.getConnectionTimeOut());
    }

}
