/*
 * Checks TokenServiceWrapperFactory.wrap, which returns an object of the wrapped service's own
 * type through which the test calls the service. Each test seeds a token in TokenEndpoint, wraps a
 * Mailbox with it and calls through the wrapper. The two lambdas passed to wrap tell the factory
 * how to hand a token to the service and which exceptions count as authentication failures, here
 * only an HttpClientErrorException with status 401. The context and endpoint are created once and
 * shared, and each test uses its own token id.
 */
package com.syratec.foundation.oauth2.support;

import com.syratec.example.ExampleApplication;
import com.syratec.foundation.oauth2.TokenEndpoint;
import com.syratec.foundation.oauth2.model.Token;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import static com.syratec.foundation.oauth2.TokenEndpoint.BASIC_PROFILE;
import static com.syratec.foundation.oauth2.TokenEndpoint.TENANT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TokenServiceWrapperFactoryTest {

    private static ConfigurableApplicationContext context;
    private static TokenEndpoint endpoint;

    /** A service of the kind that is wrapped: it works with the token it is handed and is closeable. */
    public static class Mailbox implements AutoCloseable {
        /**
         * Set by the setter lambda in wrap; calls counts every read and fail, closed counts calls
         * to close.
         */
        Token token;
        int calls;
        int closed;

        /**
         * Succeeds only once the handed token carries access-new, so a first call made with
         * access-old fails with 401 and forces the wrapper to refresh and call again.
         */
        public String read() {
            calls++;
            if (!"access-new".equals(token.getAccessTokenValue())) {
                throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED);
            }
            return "mail for " + token.getUsername();
        }

        public String fail() {
            calls++;
            throw new IllegalStateException("mailbox is down");
        }

        @Override
        public void close() {
            closed++;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        context = SpringApplication.run(ExampleApplication.class);
        endpoint = new TokenEndpoint();
    }

    @AfterAll
    static void stop() {
        endpoint.close();
        context.close();
    }

    private Mailbox wrap(Mailbox mailbox, long tokenId) {
        // The setter stores the token in the mailbox's field; the predicate marks only a 401
        // client error as a reason to refresh and retry.
        return context.getBean(TokenServiceWrapperFactory.class).wrap(TENANT, tokenId, mailbox, (service, token) -> service.token = token,
                e -> e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.UNAUTHORIZED);
    }

    @Test
    void authenticationFailureIsRetriedWithARefreshedToken() {
        // A lifetime of 3600 means the wrapper first hands out access-old unrefreshed; only the
        // 401 from read triggers the refresh that answers access-new.
        endpoint.addToken(8101, BASIC_PROFILE, "access-old", "refresh-old", 3600);
        endpoint.answers.add(TokenEndpoint.ok("access-new"));
        Mailbox mailbox = new Mailbox();

        assertEquals("mail for user", wrap(mailbox, 8101).read());
        // Two calls, the failing one with access-old and the retry with access-new, and one
        // refresh request that used the seeded refresh-old.
        assertEquals(2, mailbox.calls);
        assertEquals(1, endpoint.requests.size());
        assertEquals("refresh-old", endpoint.requests.get(0).params.get("refresh_token"));
    }

    @Test
    void otherErrorsPropagateAtOnceAndClosePassesThrough() throws Exception {
        endpoint.addToken(8102, BASIC_PROFILE, "access-old", "refresh-old", 3600);
        Mailbox mailbox = new Mailbox();
        Mailbox wrapped = wrap(mailbox, 8102);

        // An IllegalStateException fails the predicate, so it propagates after a single call with
        // no refresh; close reaches the wrapped mailbox exactly once.
        assertThrows(IllegalStateException.class, wrapped::fail);
        assertEquals(1, mailbox.calls);
        wrapped.close();
        assertEquals(1, mailbox.closed);
    }
}
