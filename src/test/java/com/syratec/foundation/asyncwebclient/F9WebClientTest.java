/*
 * Calls each of F9WebClient's five verb methods against a local EchoServer. Each check expects the
 * answer body to echo the method, the path, the Authorization and X-Test headers and the request
 * body, and an error status from an unknown path still returns its body.
 */
package com.syratec.foundation.asyncwebclient;

import com.syratec.example.ExampleApplication;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.httpclient.EchoServer;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpHeaders;

import static org.junit.jupiter.api.Assertions.assertEquals;

class F9WebClientTest {

    @Test
    void callsSendTheBodyAndHeadersAndAnswerTheResponseBody() throws Exception {
        // Both resources close in reverse order, so the echo server stops before the context.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class);
             EchoServer server = new EchoServer()) {
            F9WebClient webClient = SccAppContextUtil.getWebClientService();
            HttpHeaders headers = new HttpHeaders();
            headers.add("X-Test", "t1");
            headers.add("Authorization", "Bearer abc");
            // The fixed middle part of every echo; for example, GET /items/1 with body b1 expects
            // "GET /items/1 auth=Bearer abc x=t1 body=b1".
            String sent = " auth=Bearer abc x=t1 body=";

            // block() waits for the asynchronous result so it can be compared directly.
            assertEquals("GET /items/1" + sent + "b1", webClient.invokeWebClientGetSvc(server.url("/items/1"), String.class, "b1", headers).block());
            assertEquals("POST /items" + sent + "{\"a\":2}", webClient.invokeWebClientPostSvc(server.url("/items"), String.class, "{\"a\":2}", headers).block());
            assertEquals("PUT /items/3" + sent + "b3", webClient.invokeWebClientPutSvc(server.url("/items/3"), String.class, "b3", headers).block());
            assertEquals("PATCH /items/4" + sent + "b4", webClient.invokeWebClientPatchSvc(server.url("/items/4"), String.class, "b4", headers).block());
            // The DELETE call also carries a request body, and the echo shows it.
            assertEquals("DELETE /items/5" + sent + "b5", webClient.invokeWebClientDeleteSvc(server.url("/items/5"), String.class, "b5", headers).block());
            // an error answer's body comes back as well
            assertEquals("POST /missing" + sent + "b6", webClient.invokeWebClientPostSvc(server.url("/missing"), String.class, "b6", headers).block());
        }
    }
}
