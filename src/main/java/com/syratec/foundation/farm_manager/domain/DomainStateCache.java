/*
 * Thread-safe map from domain id to that domain's most recently stored metadata.
 */
package com.syratec.foundation.farm_manager.domain;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DomainStateCache {
    private final Map<Long, DomainMetadata> metadata = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap rejects null values, so a null meta throws NullPointerException.
     */
    public void put(long domainId, DomainMetadata meta) {
        metadata.put(domainId, meta);
    }

    public DomainMetadata get(long domainId) {
        return metadata.get(domainId);
    }
}
