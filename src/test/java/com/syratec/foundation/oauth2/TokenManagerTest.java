/*
 * Checks how TokenManager refreshes OAuth2 tokens. Each test seeds a token through TokenEndpoint,
 * queues the answers that endpoint will give, calls getToken or refreshToken on the bean from the
 * running example application, and then inspects the returned token and the requests the endpoint
 * recorded. The context, endpoint and manager are created once and shared in static fields, and
 * the endpoint is reset before each test so recorded requests and queued answers never carry over.
 * The tests cover refresh with a client secret and with a signed assertion, a token already
 * changed in storage, concurrent callers, and error mapping with retries.
 */
package com.syratec.foundation.oauth2;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.example.ExampleApplication;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.oauth2.exception.ClientErrorCode;
import com.syratec.foundation.oauth2.exception.TokenClientException;
import com.syratec.foundation.oauth2.exception.TokenException;
import com.syratec.foundation.oauth2.model.Token;
import com.syratec.foundation.vault.CustomerVaultManager;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Decoders;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import static com.syratec.foundation.oauth2.TokenEndpoint.AZURE_PROFILE;
import static com.syratec.foundation.oauth2.TokenEndpoint.BASIC_PROFILE;
import static com.syratec.foundation.oauth2.TokenEndpoint.TENANT;
import static com.syratec.foundation.oauth2.TokenEndpoint.error;
import static com.syratec.foundation.oauth2.TokenEndpoint.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TokenManagerTest {

    private static ConfigurableApplicationContext context;
    private static TokenEndpoint endpoint;
    private static TokenManager tokenManager;

    @BeforeAll
    static void start() throws Exception {
        context = SpringApplication.run(ExampleApplication.class);
        endpoint = new TokenEndpoint();
        tokenManager = context.getBean(TokenManager.class);
    }

    @AfterAll
    static void stop() {
        endpoint.close();
        context.close();
    }

    @BeforeEach
    void clear() {
        // Clears what the endpoint recorded and queued, so the request counts asserted in each
        // test start from zero.
        endpoint.reset();
    }

    @Test
    void expiringBasicTokenIsRefreshedWithTheClientSecretAndSaved() throws Exception {
        // A lifetime argument of 60 is short enough that getToken refreshes the token, while 3600
        // in the next test is not; the one queued answer is what that refresh receives.
        endpoint.addToken(8001, BASIC_PROFILE, "access-0", "refresh-0", 60);
        endpoint.answers.add(ok("access-1"));

        Token token = tokenManager.getToken(TENANT, 8001);
        assertEquals("access-1", token.getAccessTokenValue());
        assertTrue(token.isRefreshed());
        // The new expiry lies within 10 s of now plus 3600 s, so it comes from the answer and not
        // from the seeded 60.
        assertTrue(Duration.between(Instant.now().plusSeconds(3600), token.getExpirationTime()).abs().getSeconds() < 10);
        assertEquals(1, endpoint.requests.size());
        TokenEndpoint.Request request = endpoint.requests.get(0);
        // The client-secret profile authenticates with HTTP Basic: client id and secret joined by
        // a colon and Base64 encoded, exactly as the expected header is built here.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("client-basic:basic-secret".getBytes(StandardCharsets.UTF_8)), request.authorization);
        assertEquals("refresh_token", request.params.get("grant_type"));
        assertEquals("refresh-0", request.params.get("refresh_token"));

        // A second getToken reads the saved token: same access value, isRefreshed false, an expiry
        // within 1 s of the first, and still one request, so no second refresh happened.
        Token saved = tokenManager.getToken(TENANT, 8001);
        assertEquals("access-1", saved.getAccessTokenValue());
        assertFalse(saved.isRefreshed());
        assertTrue(Duration.between(token.getExpirationTime(), saved.getExpirationTime()).abs().toMillis() < 1000);
        // The vault now holds the refresh token that came with the answer, and the token records
        // its vault id.
        assertEquals("refresh-access-1", CustomerVaultManager.getSecret(TENANT, saved.getRefreshTokenVaultId()));
        assertEquals(1, endpoint.requests.size());

        // Handing back the token object this test already refreshed yields null.
        assertNull(tokenManager.refreshToken(token));
    }

    @Test
    void tokenAlreadyUpdatedInTheDbIsReturnedAsItIs() throws Exception {
        endpoint.addToken(8002, BASIC_PROFILE, "access-0", "refresh-0", 3600);
        Token token = tokenManager.getToken(TENANT, 8002);
        assertEquals("access-0", token.getAccessTokenValue());
        // Writes a new access value straight into the vault under the token's access vault id,
        // simulating an update made elsewhere; the write connection is closed by the try block.
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccDao(TENANT, DBConnType.WRITE_CONN)) {
            new CustomerVaultManager(TENANT, dao).updateSecret(token.getAccessTokenVaultId(), "access-elsewhere");
        }

        // refreshToken returns the token as stored, with the value written above and isRefreshed
        // false, and sends no request to the endpoint.
        Token refreshed = tokenManager.refreshToken(token);
        assertEquals("access-elsewhere", refreshed.getAccessTokenValue());
        assertFalse(refreshed.isRefreshed());
        assertEquals(0, endpoint.requests.size());
    }

    @Test
    void azureCertificateProfileSendsAClientAssertionSignedWithItsKeystore() throws Exception {
        endpoint.addToken(8003, AZURE_PROFILE, "access-0", "refresh-0", 60);
        endpoint.answers.add(ok("access-azure"));

        assertEquals("access-azure", tokenManager.getToken(TENANT, 8003).getAccessTokenValue());
        TokenEndpoint.Request request = endpoint.requests.get(0);
        // No Authorization header: this profile proves the client's identity with a signed JWT
        // sent as form parameters instead of a secret.
        assertNull(request.authorization);
        assertEquals("client-azure", request.params.get("client_id"));
        assertEquals("urn:ietf:params:oauth:client-assertion-type:jwt-bearer", request.params.get("client_assertion_type"));
        // the assertion is encoded with plain Base64, which the sign-in service reads as well
        Claims claims = Jwts.parserBuilder().base64UrlDecodeWith(Decoders.BASE64)
                .setSigningKey(endpoint.keyStore.getCertificate("client").getPublicKey()).build().parseClaimsJws(request.params.get("client_assertion")).getBody();
        // Subject and issuer are both the client id and the audience is the endpoint URL; the
        // parse above already fails if the signature does not match the public key of the keystore
        // entry "client".
        assertEquals("client-azure", claims.getSubject());
        assertEquals("client-azure", claims.getIssuer());
        assertEquals(endpoint.url(), claims.getAudience());
    }

    @Test
    void concurrentRefreshesOfOneTokenRunOnce() throws Exception {
        endpoint.addToken(8004, BASIC_PROFILE, "access-0", "refresh-0", 60);
        endpoint.answers.add(ok("access-once"));
        // A delayMillis of 500 keeps the single refresh in progress long enough for the other
        // callers to arrive while it runs.
        endpoint.delayMillis = 500;

        ExecutorService executor = Executors.newFixedThreadPool(8);
        try {
            Callable<Token> get = () -> tokenManager.getToken(TENANT, 8004);
            // invokeAll starts eight identical getToken calls and waits for all of them; each must
            // see access-once, and the single recorded request below shows they shared one
            // refresh.
            for (Future<Token> token : executor.invokeAll(Collections.nCopies(8, get))) {
                assertEquals("access-once", token.get().getAccessTokenValue());
            }
        } finally {
            executor.shutdown();
        }
        assertEquals(1, endpoint.requests.size());
    }

    @Test
    void errorAnswersBecomeTokenExceptionsAndTemporaryOnesAreRetried() throws Exception {
        endpoint.addToken(8005, BASIC_PROFILE, "access-0", "refresh-0", 60);
        // A 400 with invalid_grant maps to a TokenClientException carrying INVALID_GRANT and is
        // not retried, leaving one request.
        endpoint.answers.add(error(400, null, "invalid_grant"));
        TokenClientException clientException = assertThrows(TokenClientException.class, () -> tokenManager.getToken(TENANT, 8005));
        assertEquals(ClientErrorCode.INVALID_GRANT, clientException.getErrorCode());
        assertEquals(1, endpoint.requests.size());

        // temporary: retried after the delay the endpoint asks for
        endpoint.answers.add(error(400, "1", "temporarily_unavailable"));
        // The temporary answer passes "1" and the call then takes at least 1000 ms, so the value
        // is waited out in seconds; the retry's answer succeeds, taking the count from 1 to 3.
        endpoint.answers.add(ok("access-late"));
        long started = System.nanoTime();
        assertEquals("access-late", tokenManager.getToken(TENANT, 8005).getAccessTokenValue());
        assertTrue(Duration.ofNanos(System.nanoTime() - started).toMillis() >= 1000);
        assertEquals(3, endpoint.requests.size());

        // up to tokenClientMaxRetries attempts
        endpoint.addToken(8005, BASIC_PROFILE, "access-0", "refresh-0", 60);
        // Four 503 answers with no error code are queued for a token seeded again with a short
        // lifetime.
        List<String[]> unavailable = Collections.nCopies(4, error(503, null, null));
        endpoint.answers.addAll(unavailable);
        // The result is a plain TokenException, not the client kind, after three more requests (6
        // minus the earlier 3), so only three of the four 503 answers are used.
        TokenException exception = assertThrows(TokenException.class, () -> tokenManager.getToken(TENANT, 8005));
        assertFalse(exception instanceof TokenClientException);
        assertEquals(6, endpoint.requests.size());
    }
}
