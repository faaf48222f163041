/*
 * Obtains fresh OAuth 2 tokens by POSTing a refresh_token grant to a client profile's token URL.
 * The client authenticates either with HTTP Basic credentials or with an RS256-signed JWT client
 * assertion built from the profile's key store. Each request runs inside a RetryTemplate whose
 * back-off policy stores a ServiceClientBackOffContext in the retry context; a failed attempt
 * writes the server's Retry-After delay into that context before throwing, and the policy reads it
 * before the next attempt. When retries run out, failures are turned into TokenClientException or
 * TokenException for the caller.
 */
package com.syratec.foundation.oauth2.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syratec.foundation.httpclient.ReadTimeoutRestTemplateCustomizersChain;
import com.syratec.foundation.oauth2.AuthenticationStrategy;
import com.syratec.foundation.oauth2.OAuth2Configuration;
import com.syratec.foundation.oauth2.exception.ClientErrorCode;
import com.syratec.foundation.oauth2.exception.TokenClientException;
import com.syratec.foundation.oauth2.exception.TokenException;
import com.syratec.foundation.oauth2.model.ClientProfile;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.io.Encoders;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryPolicy;
import org.springframework.retry.policy.AlwaysRetryPolicy;
import org.springframework.retry.policy.CompositeRetryPolicy;
import org.springframework.retry.policy.ExceptionClassifierRetryPolicy;
import org.springframework.retry.policy.NeverRetryPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestTemplate;

@Component
public class ServiceClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceClient.class);

    /**
     * Passed as the key password in getKey, so the signing key entry must be readable with an
     * empty password.
     */
    private static final char[] EMPTY_PASSWORD = new char[0];

    /**
     * Shared static mapper used only to read HTTP 400 response bodies into maps.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The classifier in createRetryPolicy returns one of these two shared policies per exception,
     * so they are never mutated per call.
     */
    private static final RetryPolicy neverRetryPolicy = new NeverRetryPolicy();
    private static final RetryPolicy alwaysRetryPolicy = new AlwaysRetryPolicy();

    /**
     * Built once in the constructor with the read-timeout customizers and reused for every token
     * request.
     */
    private final RestTemplate restTemplate;

    /**
     * Field injection means this is still null while the constructor runs, which is why the retry
     * setup happens in initialize rather than in the constructor.
     */
    @Autowired
    private OAuth2Configuration configuration;

    private RetryTemplate retryTemplate;

    public ServiceClient(RestTemplateBuilder restTemplateBuilder,
                         ReadTimeoutRestTemplateCustomizersChain customizersChain) {
        restTemplate = restTemplateBuilder.customizers(customizersChain.getCustomizers()).build();
    }

    /**
     * Runs after injection, so configuration is available to createRetryPolicy; refreshToken must
     * not be called before this has run.
     */
    @PostConstruct
    public void initialize() {
        retryTemplate = new RetryTemplate();
        retryTemplate.setBackOffPolicy(new ServiceClientBackOffPolicy());
        retryTemplate.setRetryPolicy(createRetryPolicy());
        // Makes the exception from the final attempt reach refreshToken's catch blocks, where it
        // is mapped to a token exception.
        retryTemplate.setThrowLastExceptionOnExhausted(true);
    }

    /**
     * The composite is pessimistic by default, so another attempt happens only if both the
     * attempt-count limit and the exception classifier allow it.
     */
    private CompositeRetryPolicy createRetryPolicy() {
        // The configured value is passed to SimpleRetryPolicy as its maximum attempt count.
        SimpleRetryPolicy maxRetriesPolicy = new SimpleRetryPolicy(configuration.getTokenClientMaxRetries());
        ExceptionClassifierRetryPolicy exceptionClassifierPolicy = new ExceptionClassifierRetryPolicy();
        // Chooses per exception: retryable failures get the always-retry policy, so only the count
        // limit ends them; others get never-retry and stop at once.
        exceptionClassifierPolicy.setExceptionClassifier((throwable) -> {
            return shouldRetry(throwable) ? alwaysRetryPolicy : neverRetryPolicy;
        });

        CompositeRetryPolicy compositePolicy = new CompositeRetryPolicy();
        compositePolicy.setPolicies(new RetryPolicy[]{maxRetriesPolicy, exceptionClassifierPolicy});

        return compositePolicy;
    }

    /**
     * Decides which failures from doRefreshToken are worth another attempt; anything not listed
     * here, such as IllegalStateException or key store errors, fails on the first try.
     */
    private boolean shouldRetry(Throwable t) {
        if (t instanceof ServiceClientException) {
            ServiceClientException serviceClientException = (ServiceClientException) t;
            int statusCode = serviceClientException.getStatusCode();
            // Example: a 503 is retried, a 400 with error temporarily_unavailable is retried, but
            // a 400 with any other error code or a 401 is not.
            return (ClientErrorCode.TEMPORARILY_UNAVAILABLE == serviceClientException.getErrorCode()
                    || (statusCode != HttpStatus.BAD_REQUEST.value() && statusCode != HttpStatus.UNAUTHORIZED.value()));
        } else {
            // Network-level failures from RestTemplate, such as connection or read timeouts, are
            // retried.
            return t instanceof ResourceAccessException;
        }
    }

    /**
     * Fails with IllegalArgumentException on an empty key store; with several entries it logs a
     * warning and uses whichever alias the store enumerates first.
     */
    private String getDefaultAlias(KeyStore keyStore) throws KeyStoreException {
        Enumeration<String> aliases = keyStore.aliases();
        if (!aliases.hasMoreElements()) {
            throw new IllegalArgumentException("KeyStore has no elements");
        }

        String result = aliases.nextElement();
        if (aliases.hasMoreElements()) {
            LOGGER.warn("KeyStore has multiple elements");
        }
        return result;
    }

    private Certificate getCertificate(String alias, KeyStore keyStore) throws KeyStoreException {
        return keyStore.getCertificate(alias);
    }

    private Key getKey(String alias, KeyStore keyStore) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        return keyStore.getKey(alias, EMPTY_PASSWORD);
    }

    /**
     * Builds the signed JWT client assertion; the token URL is passed as the audience and the
     * client id is both issuer and subject.
     */
    private String createMsAzureClientAssertion(String clientId,
                                                String audience,
                                                int clockSkewInSeconds,
                                                KeyStore signingKeyStore) throws GeneralSecurityException {
        String defaultAlias = getDefaultAlias(signingKeyStore);
        Certificate signingCertificate = getCertificate(defaultAlias, signingKeyStore);
        Key signingKey = getKey(defaultAlias, signingKeyStore);

        // Example: with a clock skew of 300 seconds the assertion is valid from five minutes
        // before now to five minutes after, a ten-minute window.
        Instant now = Instant.now();
        // NBF and expired dates are shifted by the clock skew to some time before and after respectively
        Date notBefore = new Date(now.minus(clockSkewInSeconds, ChronoUnit.SECONDS).toEpochMilli());
        Date notAfter = new Date(now.plus(clockSkewInSeconds, ChronoUnit.SECONDS).toEpochMilli());

        // The x5t header carries the Base64 form of the SHA-1 digest of the DER-encoded signing
        // certificate, identifying which certificate's key signed the token.
        byte[] certificateDigestBytes = DigestUtils.sha1(signingCertificate.getEncoded());
        String certificateDigest = Base64.getEncoder().encodeToString(certificateDigestBytes);
        // A random UUID is used as the token id, so every attempt, including retries, produces a
        // distinct assertion.
        JwtBuilder builder = Jwts
                .builder()
                .setHeaderParam("x5t", certificateDigest)
                .setSubject(clientId)
                .setAudience(audience)
                .setIssuer(clientId)
                .setId(UUID.randomUUID().toString())
                .setExpiration(notAfter)
                .setNotBefore(notBefore)
                .signWith(signingKey, SignatureAlgorithm.RS256);

        // The JWT segments are encoded with the standard Base64 encoder supplied here instead of
        // the builder's default.
        return builder.base64UrlEncodeWith(Encoders.BASE64).compact();
    }

    /**
     * Returns an empty map for a null body or a body that fails to parse, so the caller's lookups
     * just yield null fields instead of throwing.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> parseErrorResponse(String responseBody) {
        try {
            if (responseBody != null) {
                return objectMapper.readerFor(HashMap.class).readValue(responseBody);
            }
        } catch (Exception parseExc) {
            LOGGER.error(parseExc.getMessage(), parseExc);
        }

        return Collections.emptyMap();
    }

    /**
     * Reads Retry-After as a whole number of seconds and returns milliseconds; a missing header,
     * missing headers or a non-numeric value gives null.
     */
    private Long getRetryDelayValue(HttpHeaders headers) {
        if (headers == null) {
            return null;
        }

        Long retryAfter = null;
        String retryAfterString = headers.getFirst(HttpHeaders.RETRY_AFTER);
        if (retryAfterString != null) {
            try {
                retryAfter = Long.parseLong(retryAfterString);
            } catch (NumberFormatException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

        // Example: a header value of 5 becomes 5000 milliseconds.
        return retryAfter != null ? retryAfter * 1000 : null;
    }

    /**
     * Performs one attempt; the RetryTemplate calls it repeatedly with the same retryContext,
     * whose retry count is logged.
     */
    private TokenResponse doRefreshToken(ClientProfile clientProfile,
                                         String refreshToken,
                                         RetryContext retryContext) throws Exception {
        try {
            LOGGER.debug("Before token refresh, attempt {}", retryContext.getRetryCount());
            // Captured before sending, so the computed expiration errs on the early side by the
            // request's round-trip time.
            Instant requestTime = Instant.now();

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            MultiValueMap<String, Object> parameters = new LinkedMultiValueMap<>();
            parameters.add("refresh_token", refreshToken);
            parameters.add("grant_type", "refresh_token");
            // Any strategy other than these two throws IllegalArgumentException, which shouldRetry
            // does not retry.
            if (clientProfile.getAuthenticationStrategy() == AuthenticationStrategy.MS_AZURE_CERTIFICATE) {
                String clientAssertion = createMsAzureClientAssertion(clientProfile.getClientId(),
                        clientProfile.getTokenUrl(),
                        configuration.getClockSkew(),
                        clientProfile.getSigningKeyStore());

                // For certificate authentication the client id goes in the form body next to the
                // assertion, since no Basic header is sent.
                parameters.add("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
                parameters.add("client_assertion", clientAssertion);
                parameters.add("client_id", clientProfile.getClientId());
            } else if (clientProfile.getAuthenticationStrategy() == AuthenticationStrategy.BASIC) {
                // For Basic authentication the credentials go only in the Authorization header and
                // the body carries just the grant parameters.
                headers.setBasicAuth(clientProfile.getClientId(), clientProfile.getClientSecret());
            } else {
                throw new IllegalArgumentException("Unsupported authentication strategy: " + clientProfile.getAuthenticationStrategy());
            }

            HttpEntity<?> entity = new HttpEntity<>(parameters, headers);

            ResponseEntity<SuccessfulTokenResponse> responseEntity = restTemplate.exchange(clientProfile.getTokenUrl(),
                    HttpMethod.POST, entity, SuccessfulTokenResponse.class);
            // Any success status other than 200 is treated as a failure and is not retried.
            if (responseEntity.getStatusCode() != HttpStatus.OK) {
                throw new IllegalStateException("Unexpected response code: " + responseEntity.getStatusCodeValue());
            }

            SuccessfulTokenResponse tokenResponse = responseEntity.getBody();
            if (tokenResponse == null) {
                throw new IllegalStateException("Response is empty");
            }

            String updatedAccessToken = tokenResponse.getAccessToken();
            String updatedRefreshToken = tokenResponse.getRefreshToken();

            // Stays null when the response has no expires_in; otherwise, e.g. expires_in 3600
            // gives requestTime plus one hour.
            Instant expirationTime = null;
            Integer tokenLifeTime = tokenResponse.getExpiresIn();
            if (tokenLifeTime != null) {
                expirationTime = requestTime.plus(tokenLifeTime, ChronoUnit.SECONDS);
            }

            LOGGER.debug("Token has been refreshed, updated expiration time is {}", expirationTime);
            return new TokenResponse(expirationTime, updatedAccessToken, updatedRefreshToken);
        } catch (RestClientResponseException e) {
            Long retryDelay = getRetryDelayValue(e.getResponseHeaders());
            // Written on every error response, so a missing header resets the delay to null and
            // the back-off falls back to its own doubling default.
            ServiceClientBackOffContext.getBackOffContext(retryContext).setDelay(retryDelay);

            if (retryDelay != null) {
                LOGGER.debug("Server requested retry delay {}", retryDelay);
            }

            ClientErrorCode errorCode = null;
            String errorString = null;
            String errorDescription = null;
            String errorUri = null;

            // Only 400 bodies are parsed for the OAuth error fields; for other statuses errorCode
            // stays null.
            if (e.getRawStatusCode() == HttpStatus.BAD_REQUEST.value()) {
                String responseBodyString = e.getResponseBodyAsString();
                Map<String, Object> errorResponse = parseErrorResponse(responseBodyString);
                errorString = (String) errorResponse.get("error");
                errorCode = ClientErrorCode.fromString(errorString);
                errorDescription = (String) errorResponse.get("error_description");
                errorUri = (String) errorResponse.get("error_uri");
            }

            LOGGER.error("Error refreshing token: [{}], response status code is [{}], error description is [{}], errror URI is [{}]",
                    errorString, e.getRawStatusCode(), errorDescription, errorUri);
            LOGGER.debug("Server response body: [{}]", e.getResponseBodyAsString());
            // Carries the status and parsed error code that shouldRetry and refreshToken inspect.
            throw new ServiceClientException(e, e.getRawStatusCode(), errorCode);
        }
    }

    /**
     * Sends POST request with refresh_token grant_type, method is thread safe
     *
     * @param refreshToken         refresh token
     * @param clientProfile        client information, could be shared between multiple calls
     * @return refreshed token information, maybe updated expiration time, access token and refresh token
     */
    public TokenResponse refreshToken(ClientProfile clientProfile, String refreshToken) throws TokenException {
        LOGGER.debug("Refreshing OAuth 2 token");
        try {
            // Each call gets its own retry context and back-off context, so no delay state is
            // shared between concurrent refreshes.
            return retryTemplate.execute((retryContext) -> doRefreshToken(clientProfile, refreshToken, retryContext));
        } catch (ServiceClientException e) {
            LOGGER.error(e.getMessage(), e);
            if (e.getErrorCode() != null) {
                throw new TokenClientException(e.getMessage(), e, e.getErrorCode());
            } else {
                throw new TokenException(e.getMessage(), e);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new TokenException(e.getMessage(), e);
        }
    }
}
