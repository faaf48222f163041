/*
 * Hands out stored OAuth2 tokens and refreshes those near expiry, sharing one refresh task per
 * tenant and token key among concurrent callers. getToken reads the token and calls refreshToken
 * when fewer than clockSkew seconds remain. refreshToken registers a FutureTask in
 * activeRefreshTokenTasks with putIfAbsent. The thread that wins runs the task itself and then
 * removes the entry, while other threads wait on the same future for up to tokenRefreshWaitTime
 * seconds. A failure is rethrown as its cause when that is a RuntimeException or TokenException,
 * and otherwise wrapped in a TokenException.
 */
package com.syratec.foundation.oauth2;

import com.syratec.foundation.oauth2.client.ServiceClient;
import com.syratec.foundation.oauth2.dao.ClientProfileDao;
import com.syratec.foundation.oauth2.dao.TokenDao;
import com.syratec.foundation.oauth2.exception.TokenException;
import com.syratec.foundation.oauth2.model.Token;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TokenManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenManager.class);

    @Autowired
    private TokenDao tokenDao;
    @Autowired
    private ClientProfileDao clientProfileDao;
    @Autowired
    private ServiceClient serviceClient;
    @Autowired
    private OAuth2Configuration configuration;

    /**
     * Refreshes in progress, keyed by tenant and token id; an entry lives only while its owner
     * runs the task, or until a waiter times out.
     */
    private final Map<RefreshTokenTaskKey, Future<Token>> activeRefreshTokenTasks = new ConcurrentHashMap<>();

    private FutureTask<Token> createRefreshTokenTask(final Token token) {
        final RefreshTokenTask refreshTokenTask = new RefreshTokenTask(token, tokenDao, clientProfileDao, serviceClient);
        return new FutureTask<>(refreshTokenTask);
    }

    public Token getToken(final long tenantId, final long tokenId) throws TokenException {
        LOGGER.debug("Fetching token: {}", tokenId);
        Token token = tokenDao.getToken(tenantId, tokenId);
        // Tokens without an expiration time are returned as is and never refreshed here.
        if (token != null && token.getExpirationTime() != null) {
            // Seconds left, negative once expired; e.g. with clockSkew 300, a token expiring in
            // 120 seconds gives 120 < 300 and is refreshed.
            long timeToExpiration = Duration.between(Instant.now(), token.getExpirationTime()).getSeconds();
            if (timeToExpiration < configuration.getClockSkew()) {
                LOGGER.debug("Token has expired or is about to expire: {}", tokenId);
                // May become null if the row was deleted or the token was already refreshed.
                token = refreshToken(token);
            }
        }
        return token;
    }

    public Token refreshToken(final Token token) throws TokenException {
        final Long tokenId = token.getTokenId();
        // A token returned by an earlier refresh is marked refreshed, so passing it back yields
        // null instead of a second refresh.
        if (token.isRefreshed()) {
            LOGGER.debug("Token has been refreshed already, returning null: {}", tokenId);
            return null;
        }

        final RefreshTokenTaskKey cacheKey = new RefreshTokenTaskKey(token.getTenantId(), token.getTokenId());
        // Only a quick check; the putIfAbsent below settles races between threads that both see
        // null.
        Future<Token> future = activeRefreshTokenTasks.get(cacheKey);
        if (future == null) {
            boolean ownsTask = false;
            try {
                final FutureTask<Token> newFuture = createRefreshTokenTask(token);
                // putIfAbsent returns the existing future if another thread registered first, and
                // newFuture is then discarded without running.
                future = activeRefreshTokenTasks.putIfAbsent(cacheKey, newFuture);
                if (future == null) {
                    ownsTask = true;
                    future = newFuture;
                } else {
                    LOGGER.debug("Token is being refreshed in another thread, will wait for completion: {}", tokenId);
                }
                if (ownsTask) {
                    // Runs on the calling thread; FutureTask captures any exception, so run
                    // returns normally and the error surfaces in get below.
                    newFuture.run();
                }
            } finally {
                if (ownsTask) {
                    // Removed right after running so a later expiry starts a fresh task; a thread
                    // that already holds the future still gets its result.
                    activeRefreshTokenTasks.remove(cacheKey);
                }
            }
        }
        try {
            // For the owner the task is already done, so get returns at once; only waiting threads
            // can time out.
            return future.get(configuration.getTokenRefreshWaitTime(), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
            // Restores the interrupt flag, which was cleared when InterruptedException was thrown.
            Thread.currentThread().interrupt();
            throw new TokenException(e.getMessage(), e);
        } catch (ExecutionException e) {
            LOGGER.error(e.getMessage(), e);
            // Unwraps the task's own exception so callers see its original type.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            } else if (e.getCause() instanceof TokenException) {
                throw (TokenException) e.getCause();
            } else {
                throw new TokenException(e.getMessage(), e);
            }
        } catch (TimeoutException e) {
            // The two-argument remove drops the entry only if it still maps to this future, so a
            // newer task is left in place.
            activeRefreshTokenTasks.remove(cacheKey, future);
            LOGGER.error("Token refresh wait time exceeded: {}", e.getMessage(), e);
            // The TimeoutException is logged but not attached as the cause.
            throw new TokenException("Token refresh wait time exceeded");
        }
    }
}
