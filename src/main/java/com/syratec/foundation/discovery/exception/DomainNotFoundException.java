package com.syratec.foundation.discovery.exception;

/**
 * This exception is thrown when the database do not contain the domain reference for
 * the get cluster end point operation.
 *
 */
public class DomainNotFoundException extends SccDiscoveryException {
    private static final long serialVersionUID = -4451645774110964652L;

    public DomainNotFoundException(long domainId, String serviceKey) {
        // %d prints the long domainId as a decimal number; a null serviceKey prints as "null"
        // instead of failing.
        super(String.format("Domain not found for domainId[%d] serviceKey[%s]",
                domainId, serviceKey));
    }
}
