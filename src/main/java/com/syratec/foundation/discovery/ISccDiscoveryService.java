package com.syratec.foundation.discovery;

import com.syratec.foundation.discovery.info.CloudConnectionConfiguration;
import com.syratec.foundation.discovery.info.VirtualEndpoint;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Resolves the SCC cluster endpoints and the cloud environment of a domain.
 */
public interface ISccDiscoveryService {

    /**
     * SccServiceDiscoveryClient throws EndpointNotFoundException from both endpoint lookups
     * instead of returning null.
     */
    VirtualEndpoint getClusterEndpointByDomainId(Long domainId, String serviceKey);

    VirtualEndpoint getClusterEndpointByTenantId(Long tenantId, String serviceKey);

    /**
     * @return the id and the version of the cloud environment of the domain
     */
    ImmutablePair<Long, String> getCloudEnvironmentById(Long domainId);

    /**
     * SccServiceDiscoveryClient returns null when the configuration cannot be read.
     */
    CloudConnectionConfiguration getCloudConnectionConfiguration(Long environmentId);
}
