/*
 * Wraps one reactive WebClient, built once after injection over a fixed-size Reactor Netty
 * connection pool, and offers one helper per HTTP verb. Each helper sends the given string as the
 * body, merges the caller's headers, and returns a Mono of the response body decoded as the
 * requested type. customize must run before any helper, since webClient stays null until then.
 */
package com.syratec.foundation.asyncwebclient;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;

@Service
public class F9WebClient {
	private static final Logger LOG = LoggerFactory.getLogger(F9WebClient.class);

	private WebClient webClient;

	/**
	 * Passed to the pool as its acquire timeout in milliseconds, so 60000 means a request waits up
	 * to a minute for a free pooled connection.
	 */
	@Value("${http.connection.timeOut:60000}")
	int connectionTimeOut;

	/**
	 * Cap on open pooled connections; with the default, the 201st concurrent request waits for one
	 * of the 200 to be released.
	 */
	@Value("${http.connection.maxTotal:200}")
	int connectionsMaxTotal;

	@PostConstruct
	public void customize() {
		LOG.debug("Creating new WebClient");
		// Every request made through this bean shares this one pool, so the two settings above
		// apply across all verbs together.
		HttpClient client = HttpClient.create(ConnectionProvider.fixed("asyncHttpPool", connectionsMaxTotal, connectionTimeOut));
		ClientHttpConnector reactorClient = new ReactorClientHttpConnector(client);
		this.webClient =  WebClient.builder().clientConnector(reactorClient).build();
	}

	public <T> Mono<T> invokeWebClientDeleteSvc(String url, Class<T> responseType, String requestBody, HttpHeaders headers) {
		try {
			// DELETE has no body method in its spec type; the underlying spec supports one
			return ((WebClient.RequestBodySpec) webClient.delete()
					.uri(url))
					.body(BodyInserters.fromObject(requestBody))
					.headers(httpHeaders -> {
						// Map-style putAll, so a caller header replaces any value already set
						// under the same name.
						httpHeaders.putAll(headers);
					}).exchange()
					.flatMap(clientResponse -> clientResponse.bodyToMono(responseType));
		} catch (Exception ex) {
			// Only errors raised while building the request land here; failures during the
			// exchange arrive later as error signals in the Mono and are not logged.
			LOG.error(String.format("Failed to invoke HTTP service:  DELETE %s", url), ex);
			throw ex;
		}
	}

	public <T> Mono<T> invokeWebClientGetSvc(String url, Class<T> responseType, String requestBody, HttpHeaders headers) {
		try {
			// GET has no body method in its spec type; the underlying spec supports one
			return ((WebClient.RequestBodySpec) webClient.get()
					.uri(url))
					.body(BodyInserters.fromObject(requestBody))
					.headers(httpHeaders -> {
						httpHeaders.putAll(headers);
					}).exchange()
					.flatMap(clientResponse -> clientResponse.bodyToMono(responseType));
		} catch (Exception ex) {
			LOG.error(String.format("Failed to invoke HTTP service:  GET %s", url), ex);
			throw ex;
		}
	}

	public <T> Mono<T> invokeWebClientPatchSvc(String url, Class<T> responseType, String requestBody, HttpHeaders headers) {
		try {
			return webClient.patch()
					.uri(url)
					.body(BodyInserters.fromObject(requestBody))
					.headers(httpHeaders -> {
						httpHeaders.putAll(headers);
					}).exchange()
					.flatMap(clientResponse -> clientResponse.bodyToMono(responseType));
		} catch (Exception ex)
		{
			LOG.error(String.format("Failed to invoke HTTP service:  PATCH %s", url), ex);
			throw ex;
		}
	}

	public <T> Mono<T> invokeWebClientPostSvc(String url, Class<T> responseType, String requestBody, HttpHeaders headers) {
		try
		{
			return webClient.post()
					.uri(url)
					.body(BodyInserters.fromObject(requestBody))
					.headers(httpHeaders -> {
						httpHeaders.putAll(headers);
					}).exchange()
					.flatMap(clientResponse -> clientResponse.bodyToMono(responseType));
		} catch (Exception ex) {
			LOG.error(String.format("Failed to invoke HTTP service:  POST %s", url), ex);
			throw ex;
		}
	}

	public <T> Mono<T> invokeWebClientPutSvc(String url, Class<T> responseType, String requestBody, HttpHeaders headers) {
		try {
			return webClient.put()
					.uri(url)
					.body(BodyInserters.fromObject(requestBody))
					.headers(httpHeaders -> {
						httpHeaders.putAll(headers);
					})
					.exchange()
					.flatMap(clientResponse -> clientResponse.bodyToMono(responseType));
		} catch (Exception ex) {
			LOG.error(String.format("Failed to invoke HTTP service:  PUT %s", url), ex);
			throw ex;
		}
	}
}
