package com.syratec.foundation.discovery.impl;

import com.syratec.foundation.discovery.ISccCacheableMap;
import com.syratec.foundation.discovery.ISccDiscoveryService;
import com.syratec.foundation.discovery.info.VirtualEndpoint;
import com.syratec.foundation.model.EndpointKey;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SCC uses the database to resolve the cluster virtual endpoint of a domain service.
 * The Endpoint will be cached for the specified time.
 *
 */
public class SccCacheableMapImpl implements ISccCacheableMap<VirtualEndpoint> {
    /**
     * Entries are keyed by domain id and service key. Each entry expires expiredSeconds after it
     * is loaded, and the cache holds at most maxNumOfEntry entries.
     */
    private LoadingCache<EndpointKey, VirtualEndpoint> hostMap;
    private final static Logger LOGGER = LoggerFactory.getLogger(SccCacheableMapImpl.class);
    private ISccDiscoveryService sccDiscoverySvc = new SccServiceDiscoveryClient();

    public SccCacheableMapImpl(int expiredSeconds, int maxNumOfEntry) {
        // concurrencyLevel(4) only hints at how many threads update the cache at once. It does not
        // limit readers.
        this.hostMap = CacheBuilder.newBuilder().concurrencyLevel(4).maximumSize(maxNumOfEntry)
                .expireAfterWrite(expiredSeconds, TimeUnit.SECONDS)
                .build(
                        new CacheLoader<EndpointKey, VirtualEndpoint>() {
                            @Override
                            public VirtualEndpoint load(EndpointKey key)
                                    throws Exception {
                                return createHost(key);
                            }
                        });
    }


    @Override
    public VirtualEndpoint getCachedVirtualEndpoint(Long domainId, String serviceKey) {
        // The third key argument is always the empty string here, so keys from this method differ
        // only in domain id and service key.
        final EndpointKey key  = new EndpointKey(domainId, serviceKey, "");
        return getClusterEndpointByKey(key);
    }

    /**
     * This method will fetching the endpoint entry from cache.
     * If the entry is not cached then it will cache it.
     *
     * @param key The domain and service key of the endpoint.
     * @return The cached endpoint, or null if it could not be loaded.
     */
    private VirtualEndpoint getClusterEndpointByKey(EndpointKey key) {
        VirtualEndpoint endpoint = null;
        try {
            // Guava does not store a failed load, so the next call queries the database again. The
            // failure is logged and null is returned.
            endpoint = hostMap.get(key);
        } catch (Exception ex) {
            LOGGER.error(String.format("Exception in retrieving the SCC cluster enpoint for domainId-serviceKey[%s]", key), ex);
        }
        return endpoint;
    }

    /**
     * Loads the virtual endpoint for a cache entry that is not present yet.
     *
     * @param epKey The domain and service key of the endpoint.
     * @return The virtual endpoint for the domain SCC service.
     */
    private VirtualEndpoint createHost(EndpointKey epKey) {

        LOGGER.debug("{} - Adding new virtual endpoint for entry[{}]", Thread.currentThread().getName(), epKey);

        // Throws EndpointNotFoundException when nothing matches instead of returning null. Guava
        // rejects null from a loader anyway.
        return sccDiscoverySvc.getClusterEndpointByDomainId(epKey.getDomainId(), epKey.getServiceKey());
    }
}
