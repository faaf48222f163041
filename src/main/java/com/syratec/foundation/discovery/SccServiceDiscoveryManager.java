package com.syratec.foundation.discovery;

import com.syratec.foundation.discovery.impl.SccServiceDiscoveryClient;
import com.syratec.foundation.discovery.info.VirtualEndpoint;

import org.springframework.stereotype.Service;

/**
 * The Spring service that resolves the SCC cluster endpoints of the tenants.
 */
@Service
public class SccServiceDiscoveryManager {
    /**
     * Builds its own client instead of using an injected one. Every call goes to the database,
     * with no caching.
     */
    private final ISccDiscoveryService sccDiscoverySvc = new SccServiceDiscoveryClient();

    /**
     * An EndpointNotFoundException from the client reaches the caller unchanged.
     */
    public VirtualEndpoint getClusterEndpointByTenantId(Long tenantId, String serviceKey) {
        return sccDiscoverySvc.getClusterEndpointByTenantId(tenantId, serviceKey);
    }
}
