/*
 * Wraps a single RestTemplate built once from the injected RestTemplateBuilder, so whatever
 * customizers that builder carries shape every request. HttpService sends calls through
 * invokeHttpSvc and also uses getRestTemplate directly for prebuilt RequestEntity calls.
 */
package com.syratec.foundation.httpclient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * An abstraction of Rest HTTP Client implementation.  For this version, we are using RestTemplate.
 */
@Service
public class F9HttpClient {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final RestTemplate restTemplate;

    public F9HttpClient(RestTemplateBuilder restTemplateBuilder) {
        logger.debug("Creating new restTemplate");
        restTemplate = restTemplateBuilder.build();
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    public <T> ResponseEntity<T> invokeHttpSvc(String url, HttpMethod method, HttpEntity< ?> requestEntity, Class<T> responseType, Object... uriVariables) {
        // A null or empty varargs array selects the exchange call without URI variables, so null
        // is never passed on. Otherwise the variables fill {placeholders} in order: "/items/{id}"
        // with 42 gives "/items/42".
        if(uriVariables == null || uriVariables.length == 0) {
            return restTemplate.exchange(url, method, requestEntity, responseType);
        } else {
            return restTemplate.exchange(url, method, requestEntity, responseType, uriVariables);
        }
    }
}
