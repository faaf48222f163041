package com.syratec.foundation.discovery;

/**
 * A cache of the endpoints of the domain services.
 *
 * @param <T> The endpoint type
 */
public interface ISccCacheableMap<T> {

    /**
     * Returns the endpoint for the domain and service key, reusing a cached entry while it is
     * still valid.
     */
    T getCachedVirtualEndpoint(Long domainId, String serviceKey);
}
