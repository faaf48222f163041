/*
 * Sends HTTP requests through F9HttpClient and adds a Basic Authorization header when the config
 * reports login info. Each verb method forwards to invokeHttp. invokeHttp merges that header into
 * the caller's entity, keeping the body and, for a RequestEntity, also its method, URL and type.
 * It then calls invokeHttpSvc with the config URL, and on failure it logs and rethrows. Encoded
 * credentials are cached in a concurrent map keyed by user:password, which every thread using this
 * bean shares.
 */
package com.syratec.foundation.httpclient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class HttpService {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Maps the plain "user:password" string to its Base64 form. Only computeIfAbsent writes to it
     * and nothing removes entries, so it keeps one entry per distinct credential pair.
     */
    private final Map<String, String> basicAuthCredMap = new ConcurrentHashMap<>();

    private F9HttpClient f9HttpClient;

    public HttpService(F9HttpClient f9HttpClient) {
        this.f9HttpClient = f9HttpClient;
    }

    /**
     * GET and DELETE send no body; the null entity lets invokeHttp build one only when auth
     * headers are needed.
     */
    public <T> ResponseEntity<T> invokeGet(HttpConfig httpConfig, Class<T> responseType, Object... uriVariables) {
        return invokeHttp(httpConfig, HttpMethod.GET, responseType, null, uriVariables);
    }

    public <T> ResponseEntity<T> invokeDelete(HttpConfig httpConfig, Class<T> responseType, Object... uriVariables) {
        return invokeHttp(httpConfig, HttpMethod.DELETE, responseType, null, uriVariables);
    }

    public <T> ResponseEntity<T> invokePatch(HttpConfig httpConfig, Class<T> responseType, HttpEntity reqEntity, Object... uriVariables) {
        return invokeHttp(httpConfig, HttpMethod.PATCH, responseType, reqEntity, uriVariables);
    }

    public <T> ResponseEntity<T> invokePost(HttpConfig httpConfig, Class<T> responseType, HttpEntity reqEntity, Object... uriVariables) {
        return invokeHttp(httpConfig, HttpMethod.POST, responseType, reqEntity, uriVariables);
    }

    public <T> ResponseEntity<T> invokePut(HttpConfig httpConfig, Class<T> responseType, HttpEntity reqEntity, Object... uriVariables) {
        return invokeHttp(httpConfig, HttpMethod.PUT, responseType, reqEntity, uriVariables);
    }

    public <T> ResponseEntity<T> invokeHttp(HttpConfig httpConfig, HttpMethod method, Class<T> responseType, HttpEntity reqEntity, Object... uriVariables) {
        if(httpConfig == null) {
            throw new NullPointerException("URL is missing.  HttpConfig must not be null.");
        }
        // Starts from the caller's entity, so without login info it is sent unchanged, possibly as
        // null.
        HttpEntity<?> combinedEntity = reqEntity;
        if(httpConfig.hasLoginInfo()) {
            HttpHeaders httpHeaders = getBasicAuth(httpConfig);

            // Without a caller entity, the request carries only the auth header and no body.
            if(combinedEntity == null) {
                combinedEntity = new HttpEntity(httpHeaders);  // create new http entity if one doesn't exist.
            } else {
                // Caller headers go in first and auth headers second, so putAll replaces any
                // Authorization header the caller set with the Basic one.
                HttpHeaders combinedHeaders = new HttpHeaders();
                combinedHeaders.putAll(reqEntity.getHeaders());
                combinedHeaders.putAll(httpHeaders);
                // A RequestEntity is rebuilt as a RequestEntity so its method, URL and type
                // survive; a plain HttpEntity keeps only its body and the merged headers.
                if (reqEntity instanceof RequestEntity) {
                    RequestEntity<?> entity = (RequestEntity<?>) reqEntity;
                    combinedEntity = new RequestEntity(entity.getBody(), combinedHeaders, entity.getMethod(), entity.getUrl(), entity.getType());
                } else {
                    combinedEntity = new HttpEntity(reqEntity.getBody(), combinedHeaders);
                }
            }
        }
        try {
            // Uses the config URL, not any URL inside a RequestEntity, and passes the varargs
            // through for placeholder expansion.
            return f9HttpClient.invokeHttpSvc(httpConfig.getUrl(), method, combinedEntity, responseType, uriVariables);
        } catch (Exception ex) {
            // The log holds only the method and the configured URL; the same exception is
            // rethrown, so callers still see the original failure.
            logger.error(String.format("Failed to invoke HTTP service:  %s %s", method.toString(), httpConfig.getUrl()), ex);
            throw ex;
        }
    }

    /**
     * Skips HttpConfig and auth entirely, because the RequestEntity already carries method, URL
     * and headers; it goes straight to the shared RestTemplate.
     */
    public <T> ResponseEntity<T> invokeRest(RequestEntity<?> requestEntity, Class<T> responseType) {
        try {
            return f9HttpClient.getRestTemplate().exchange(requestEntity, responseType);
        } catch (Exception ex) {
            logger.error(String.format("Failed to invoke HTTP service:  %s %s", requestEntity.getMethod().toString(), requestEntity.getUrl().toString()), ex);
            throw ex;
        }
    }

    private HttpHeaders getBasicAuth(HttpConfig httpConfig) {
        HttpHeaders headers = new HttpHeaders();
        // computeIfAbsent encodes each credential pair only once and later calls reuse the string.
        // Example: user "a" and password "b" give key "a:b" and header "Basic YTpi".
        String base64Creds = basicAuthCredMap.computeIfAbsent(getBasicAuthKey(httpConfig), s -> getBasicAuthCred(httpConfig));
        headers.add("Authorization", "Basic " + base64Creds);
        return headers;
    }

    /**
     * Uses the same format as the encoded credential, so the cache key is the raw user:password; a
     * null part prints as "null".
     */
    private String getBasicAuthKey(HttpConfig httpConfig) {
        String userName = httpConfig.getUserName();
        String password = httpConfig.getPassword();
        return String.format("%s:%s", userName, password);
    }

    private String getBasicAuthCred(HttpConfig httpConfig) {
        String userName = httpConfig.getUserName();
        String password = httpConfig.getPassword();
        String credential = String.format("%s:%s", userName, password);
        byte[] credBytes = credential.getBytes();
        byte[] base64CredBytes = Base64.encodeBase64(credBytes);
        return new String(base64CredBytes);
    }
}
