/*
 * Routes GET, POST and PATCH calls through service discovery. Each public method turns its
 * SccHttpConfig into a plain HttpConfig via getConfig, then hands it to the matching HttpService
 * method, which adds basic auth and sends the request. getConfig asks the discovery manager for
 * the cluster endpoint of the config's tenant and service key, and puts that endpoint's base URL
 * in front of the configured URL.
 */
package com.syratec.foundation.discovery.impl.http;

import com.syratec.foundation.discovery.SccServiceDiscoveryManager;
import com.syratec.foundation.discovery.info.VirtualEndpoint;
import com.syratec.foundation.httpclient.F9HttpClient;
import com.syratec.foundation.httpclient.HttpConfig;
import com.syratec.foundation.httpclient.HttpService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class SccHttpService extends HttpService {

    /**
     * Field-injected, so it is set only after construction; getConfig depends on it and cannot run
     * before injection completes.
     */
    @Autowired
    private SccServiceDiscoveryManager sccDiscoveryService;

    public SccHttpService(F9HttpClient f9HttpClient) {
        super(f9HttpClient);
    }

    /**
     * Because SccHttpConfig extends HttpConfig, a call with an argument typed as SccHttpConfig
     * picks this more specific overload and so goes through discovery rather than straight to the
     * parent.
     */
    public <T> ResponseEntity<T> invokeGet(SccHttpConfig httpConfig, Class<T> responseType, Object... uriVariables) {
        return super.invokeGet(getConfig(httpConfig), responseType, uriVariables);
    }

    public <T> ResponseEntity<T> invokePost(SccHttpConfig httpConfig, Class<T> responseType, RequestEntity<Object> reqEntity, Object... uriVariables) {
        return super.invokePost(getConfig(httpConfig), responseType, reqEntity, uriVariables);
    }

    public <T> ResponseEntity<T> invokePatch(SccHttpConfig httpConfig, Class<T> responseType, RequestEntity<Object> reqEntity, Object... uriVariables) {
        return super.invokePatch(getConfig(httpConfig), responseType, reqEntity, uriVariables);
    }

    /**
     * Rejects a null config, a null key, or a key that is blank after trimming (for example "  ")
     * before any discovery lookup is made.
     */
    private HttpConfig getConfig(SccHttpConfig httpConfig) {
        if(httpConfig == null || httpConfig.getServiceKey() == null || httpConfig.getServiceKey().trim().isEmpty()) {
            throw new IllegalArgumentException("SccHttpConfig is missing a Service Key");
        }
        VirtualEndpoint endpoint = sccDiscoveryService.getClusterEndpointByTenantId(httpConfig.getTenantId(), httpConfig.getServiceKey());
        return new HttpConfig(endpoint.getBaseUrl() + httpConfig.getUrl(), httpConfig.getUserName(), httpConfig.getPassword());
    }
}
