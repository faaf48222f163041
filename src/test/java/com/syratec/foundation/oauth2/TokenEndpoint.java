/*
 * Runs a JDK HttpServer on a free local port whose /token handler records each request's
 * Authorization header and decoded form parameters, waits delayMillis, then answers with the next
 * queued status, Retry-After and body triple. The constructor loads the PKCS12 keystore resource,
 * starts the server and only then writes the DB and vault rows, because the client profile rows
 * store url(), which needs the bound port. Tests queue answers, set a delay, inspect requests,
 * call reset between cases and close the endpoint to stop the server.
 */
package com.syratec.foundation.oauth2;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.vault.CustomerVaultManager;
import com.syratec.foundation.vault.MainVaultManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * The sign-in service's token endpoint for the OAuth2 tests (a JDK HttpServer answering queued answers,
 * 400 invalid_request when none is queued), and the rows the tests work on: tenants 8001 and 8002 on the
 * SCC tenant schema, a BASIC client profile with its secret in the tenant's vault, an MS Azure certificate
 * profile with its keystore in the main vault, and tokens.
 */
public final class TokenEndpoint implements AutoCloseable {

    public static final long TENANT = 8001;
    public static final long OTHER_TENANT = 8002;
    public static final long BASIC_PROFILE = 8001;
    public static final long AZURE_PROFILE = 8002;

    /** A request received: its Authorization header and form parameters. */
    public static final class Request {
        public final String authorization;
        public final Map<String, String> params;

        Request(String authorization, Map<String, String> params) {
            this.authorization = authorization;
            this.params = params;
        }
    }

    /**
     * Handler threads add to this list while the test thread reads it, hence the copy-on-write
     * list.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Each entry is {status, Retry-After value or null, body}, in the form ok and error build; the
     * handler polls one per request.
     */
    public final Queue<String[]> answers = new ConcurrentLinkedQueue<>();
    /**
     * Set by the test thread and read by handler threads, hence volatile.
     */
    public volatile long delayMillis;
    public final KeyStore keyStore;
    private final HttpServer server;

    public TokenEndpoint() throws Exception {
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = TokenEndpoint.class.getResourceAsStream("client.p12")) {
            // The keystore resource is opened with an empty password.
            keyStore.load(in, new char[0]);
        }
        // Port 0 lets the system pick a free port; url() reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", this::answer);
        // A cached pool lets a delayed request wait without holding up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        addRows();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
    }

    /** A 200 answer issuing the access token, refresh token "refresh-" + access token, for an hour. */
    public static String[] ok(String accessToken) {
        return new String[]{"200", null, "{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"refresh-" + accessToken + "\",\"expires_in\":3600}"};
    }

    public static String[] error(int status, String retryAfter, String error) {
        // A null error gives an empty body, which answer sends with length -1, meaning no response
        // body.
        return new String[]{String.valueOf(status), retryAfter, error == null ? "" : "{\"error\":\"" + error + "\"}"};
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        // Splitting on '=' with limit 2 keeps values that themselves contain '=' whole. A pair
        // without '=' maps to "", and a repeated name keeps its last value.
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        requests.add(new Request(exchange.getRequestHeaders().getFirst("Authorization"), params));
        try {
            // The request is recorded before the delay, so a test can see it while the answer is
            // still pending; a delay of 0 returns at once.
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String[] answer = answers.poll();
        if (answer == null) {
            answer = error(400, null, "invalid_request");
        }
        byte[] body = answer[2].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        if (answer[1] != null) {
            exchange.getResponseHeaders().add("Retry-After", answer[1]);
        }
        exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void addRows() {
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getVccMainDao(0)) {
            // INSERT IGNORE keeps rows from earlier runs. Both tenants use the same tenant schema
            // connection on server 8001.
            dao.update("INSERT IGNORE INTO SCIM.tenants VALUES (8001, 8001), (8002, 8002)");
            dao.update("INSERT IGNORE INTO SCIM.tenants_db_connections VALUES (8001, 'scc_tenant_1', 8001), (8002, 'scc_tenant_1', 8001)");
            dao.update("INSERT IGNORE INTO SCIM.db_servers VALUES (8001, 8001, 1, '127.0.0.1', 3306)");
        }
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccDao(TENANT, DBConnType.WRITE_CONN)) {
            CustomerVaultManager vault = new CustomerVaultManager(TENANT, dao);
            vault.generateKey("test-master-key");
            MainVaultManager mainVault = new MainVaultManager(dao);
            mainVault.generateKey("test-master-key");
            // REPLACE rewrites the token URL on every run, because the server's port changes each
            // time.
            dao.update("REPLACE INTO oauth_client_profiles VALUES (8001, 'client-basic', ?), (8002, 'client-azure', ?)", url(), url());
            // The old credentials are deleted so the new rows point at the secret and keystore
            // just added to the vaults.
            dao.update("DELETE FROM oauth_client_credentials WHERE client_profile_id IN (8001, 8002)");
            // The BASIC secret goes into the tenant vault, and the certificate profile's keystore
            // goes into the main vault with no tenant.
            dao.update("INSERT INTO oauth_client_credentials (client_profile_id, tenant_id, strategy, vault_id, version) VALUES (8001, 8001, 'BASIC', ?, 0), (8002, NULL, 'MS_AZURE_CERTIFICATE', ?, 0)",
                    vault.addSecret("basic-secret"), mainVault.addKeyStore(keyStore));
        }
    }

    /** Adds (or replaces) a token of {@link #TENANT}, its tokens in the tenant's vault. */
    public void addToken(long tokenId, long profileId, String accessToken, String refreshToken, long expiresInSeconds) {
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getSccDao(TENANT, DBConnType.WRITE_CONN)) {
            CustomerVaultManager vault = new CustomerVaultManager(TENANT, dao);
            // The access token expires expiresInSeconds from now; 0 or a negative value gives an
            // already expired token. Both tokens are stored as new vault secrets, and only their
            // ids go into the row.
            dao.update("REPLACE INTO oauth_tokens (id, tenant_id, client_profile_id, access_token_expires, access_token_vault_id, refresh_token_vault_id, username)"
                    + " VALUES (?, ?, ?, ?, ?, ?, 'user')", tokenId, TENANT, profileId,
                    Timestamp.from(Instant.now().plusSeconds(expiresInSeconds)), vault.addSecret(accessToken), vault.addSecret(refreshToken));
        }
    }

    /**
     * Clears recorded requests, queued answers and the delay, so one test's leftovers do not reach
     * the next.
     */
    public void reset() {
        requests.clear();
        answers.clear();
        delayMillis = 0;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
