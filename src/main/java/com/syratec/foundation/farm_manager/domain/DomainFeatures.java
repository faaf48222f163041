/*
 * Ties a set of features to one domain id. The set starts empty and getFeatures returns the live
 * set, so callers add features through it.
 */
package com.syratec.foundation.farm_manager.domain;

import java.util.HashSet;
import java.util.Set;

/**
 * The features enabled for a domain.
 */
public class DomainFeatures {
    private final long domainId;
    private final Set<DomainFeature> features = new HashSet<>();

    public DomainFeatures(long domainId) {
        this.domainId = domainId;
    }

    public long getDomainId() {
        return domainId;
    }

    public Set<DomainFeature> getFeatures() {
        return features;
    }
}
