package com.syratec.foundation.farm_manager.domain;

public class DomainStateCache {
    public void put(long domainId, DomainMetadata meta) {
        // Currently stores nothing.
    }
}
