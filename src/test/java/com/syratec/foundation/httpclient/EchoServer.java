/*
 * Test helper serving HTTP on the loopback address at a port the system picks, so the HTTP client
 * tests can see exactly what their requests carried.
 */
package com.syratec.foundation.httpclient;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * An HTTP server on this machine answering each request with what it got:
 * "METHOD uri auth=Authorization x=X-Test body=body". Path /slow answers after 2 s, /missing with 404.
 */
public class EchoServer implements AutoCloseable {

    private final HttpServer server;

    public EchoServer() throws IOException {
        // Port 0 makes the system pick a free port, read back through getPort; backlog 0 leaves
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the 2 s sleep on /slow hold one handler thread without delaying other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // The body is read in full before answering; an empty body gives an empty string, so
            // those replies end with body=.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Absent headers print as null through %s, and the URI keeps its query and its encoded
            // form, as the tests expect.
            byte[] answer = String.format("%s %s auth=%s x=%s body=%s", exchange.getRequestMethod(), exchange.getRequestURI(),
                    exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestHeaders().getFirst("X-Test"), body)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // The length is sent ahead of the body, so it must be the byte count of the UTF-8
            // answer, not its character count.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the URL of the path on this server
     */
    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    @Override
    public void close() {
        // Delay 0 stops at once without waiting for open exchanges to finish.
        server.stop(0);
    }
}
