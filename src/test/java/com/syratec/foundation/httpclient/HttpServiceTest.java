/*
 * Runs against the example application with connect and read timeouts of 500 ms and one echo
 * server shared by all tests. It checks how HttpService and F9HttpClient build requests, which
 * parts of a config or request entity reach the server, how a null config and a 404 fail, and that
 * both timeouts from the settings take effect.
 */
package com.syratec.foundation.httpclient;

import com.syratec.example.ExampleApplication;
import com.syratec.foundation.SccAppContextUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.RequestEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 500 ms is below the echo server's 2 s delay on /slow, so the read timeout fires there.
 */
@SpringBootTest(classes = ExampleApplication.class, properties = {"http.connection.timeOut=500", "http.connection.readTimeOut=500"})
class HttpServiceTest {

    // "user:pw"
    private static final String AUTH = "auth=Basic dXNlcjpwdw==";
    private static EchoServer server;

    @Autowired
    private F9HttpClient f9HttpClient;
    @Autowired
    private RestTemplateBuilder restTemplateBuilder;
    @Autowired
    private ReadTimeoutRestTemplateCustomizersChain customizersChain;

    @BeforeAll
    static void startServer() throws Exception {
        server = new EchoServer();
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @Test
    void callsSendBasicAuthMergedWithTheRequestHeaders() {
        HttpService httpService = SccAppContextUtil.getHttpService();
        // The template's {id} is filled from the trailing arguments, 7 below, and user and pw
        // become a Basic Authorization header.
        HttpConfig config = new HttpConfig(server.url("/items/{id}"), "user", "pw");
        HttpHeaders headers = new HttpHeaders();
        headers.add("X-Test", "t1");
        HttpEntity<String> entity = new HttpEntity<>("b1", headers);
        RequestEntity<String> request = RequestEntity.post(URI.create(server.url("/other"))).header("X-Test", "t2").body("b2");

        assertEquals("GET /items/7 " + AUTH + " x=null body=", httpService.invokeGet(config, String.class, 7).getBody());
        assertEquals("DELETE /items/7 " + AUTH + " x=null body=", httpService.invokeDelete(config, String.class, 7).getBody());
        // The entity's X-Test header arrives beside the Authorization header, so the two sets of
        // headers are merged.
        assertEquals("PATCH /items/7 " + AUTH + " x=t1 body=b1", httpService.invokePatch(config, String.class, entity, 7).getBody());
        assertEquals("PUT /items/7 " + AUTH + " x=t1 body=b1", httpService.invokePut(config, String.class, entity, 7).getBody());
        // the config's URL and the method called count, not the request entity's
        assertEquals("POST /items/7 " + AUTH + " x=t2 body=b2", httpService.invokePost(config, String.class, request, 7).getBody());
        // without both user and password the entity goes as given
        assertEquals("PUT /items/8 auth=null x=t1 body=b1",
                httpService.invokeHttp(new HttpConfig(server.url("/items/8"), "user", null), HttpMethod.PUT, String.class, entity).getBody());
        // invokeRest sends the request entity as it is, to its own URI and with no Authorization
        // header.
        assertEquals("POST /other auth=null x=t2 body=b2", httpService.invokeRest(request, String.class).getBody());
        // a URI already encoded goes as it is
        assertEquals("GET /a%20b?q=x%26y auth=null x=null body=",
                httpService.invokeRest(RequestEntity.get(URI.create(server.url("/a%20b?q=x%26y"))).build(), String.class).getBody());
        // Several template variables are filled in order: 9 for id and a for sub.
        assertEquals("GET /items/9/a auth=null x=null body=",
                f9HttpClient.invokeHttpSvc(server.url("/items/{id}/{sub}"), HttpMethod.GET, null, String.class, 9, "a").getBody());
    }

    @Test
    void nullConfigAndErrorAnswersFail() {
        HttpService httpService = SccAppContextUtil.getHttpService();
        // The exact message is asserted, so changing that text in the service breaks this test.
        NullPointerException e = assertThrows(NullPointerException.class, () -> httpService.invokeGet(null, String.class));
        assertEquals("URL is missing.  HttpConfig must not be null.", e.getMessage());
        // A 404 from /missing is expected as the NotFound subclass of HttpClientErrorException; a
        // null request entity is accepted.
        assertThrows(HttpClientErrorException.NotFound.class,
                () -> httpService.invokePost(new HttpConfig(server.url("/missing"), "user", "pw"), String.class, null));
    }

    @Test
    void connectAndReadTimeoutsFromTheSettings() throws Exception {
        // the read timeout: a RestTemplate built with the chain, as ServiceClient builds it, against a slow server
        RestTemplate restTemplate = restTemplateBuilder.customizers(customizersChain.getCustomizers()).build();
        // The cause must be a SocketTimeoutException, which tells a read timeout apart from a
        // failed connect.
        ResourceAccessException e = assertThrows(ResourceAccessException.class, () -> restTemplate.getForObject(server.url("/slow"), String.class));
        assertTrue(e.getCause() instanceof SocketTimeoutException, e.toString());

        // the connect timeout: a server whose backlog is full takes no more connections
        List<Socket> sockets = new ArrayList<>();
        // Backlog 1 and no accept calls: once the queue is full further connects hang, and that is
        // what triggers the connect timeout.
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), full.getLocalPort());
            // Opens sockets until one times out after 200 ms, showing the queue is full, or until
            // 20 have been made; every socket is kept in the list so finally can close it.
            for (boolean connected = true; connected && sockets.size() < 20; ) {
                Socket socket = new Socket();
                sockets.add(socket);
                try {
                    socket.connect(address, 200);
                } catch (SocketTimeoutException ex) {
                    connected = false;
                }
            }
            // No user or password, so no auth header; the cause is expected to be the HTTP
            // client's ConnectTimeoutException, showing the 500 ms connect setting reached it.
            HttpConfig config = new HttpConfig("http://127.0.0.1:" + full.getLocalPort() + "/", null, null);
            e = assertThrows(ResourceAccessException.class, () -> SccAppContextUtil.getHttpService().invokeGet(config, String.class));
            assertTrue(e.getCause() instanceof ConnectTimeoutException, e.toString());
        } finally {
            // Closes every filler socket, including the one whose connect timed out.
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }
}
