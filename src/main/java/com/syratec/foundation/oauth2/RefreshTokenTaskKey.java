/*
 * An immutable pair of tenant id and token id used as a map key for refreshes in progress. equals
 * and hashCode compare the boxed ids through Objects, so either id may be null, and two null ids
 * count as equal.
 */
package com.syratec.foundation.oauth2;

import java.util.Objects;

/**
 * The key of a token refresh in progress: tenant and token.
 */
final class RefreshTokenTaskKey {
    private final Long tenantId;
    private final Long tokenId;

    RefreshTokenTaskKey(final Long tenantId, final Long tokenId) {
        this.tenantId = tenantId;
        this.tokenId = tokenId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RefreshTokenTaskKey)) {
            return false;
        }
        RefreshTokenTaskKey that = (RefreshTokenTaskKey) o;
        return Objects.equals(tenantId, that.tenantId) && Objects.equals(tokenId, that.tokenId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, tokenId);
    }
}
