package com.syratec.foundation.discovery.exception;

/**
 * This exception is thrown when the database do not contain an enabled SCC cluster endpoint
 * for the domain and service key of the get cluster end point operation.
 *
 */
public class EndpointNotFoundException extends SccDiscoveryException {
    private static final long serialVersionUID = -882023583514517062L;

    /**
     * Unchecked like its parent, so callers need no throws clause. Unlike DomainNotFoundException,
     * the message also tells operators where to check.
     */
    public EndpointNotFoundException(long domainId, String serviceKey) {
        super(String.format("SCC cluster endpoint not found for domainId[%d] serviceKey[%s]. Please check the cluster configuration in SAT tool for this tenant.",
                domainId, serviceKey));
    }
}
