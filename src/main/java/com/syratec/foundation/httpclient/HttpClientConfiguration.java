/*
 * Binds HTTP client limits from the http.connection.* properties. Connect and read timeouts
 * default to 60000 ms, and pooled connections default to 200 both per route and in total. The
 * customizers in this package read these values through the getters.
 */
package com.syratec.foundation.httpclient;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HttpClientConfiguration {

    @Value("${http.connection.timeOut:60000}")
    int connectionTimeOut;

    @Value("${http.connection.readTimeOut:60000}")
    int readTimeOut;

    @Value("${http.connection.maxPerRoute:200}")
    int connectionsMaxPerRoute;

    @Value("${http.connection.maxTotal:200}")
    int connectionsMaxTotal;

    public int getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    public int getConnectionsMaxPerRoute() {
        return connectionsMaxPerRoute;
    }

    public int getConnectionsMaxTotal() {
        return connectionsMaxTotal;
    }

}
