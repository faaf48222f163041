/*
 * Mutable holder for a domain's farm id, data center id, and API and UI host URLs, with equality
 * based on all four values.
 */
package com.syratec.foundation.farm_manager.domain;

import java.util.Objects;

public class DomainMetadata {
    /**
     * Boxed, so a farm that was never set stays null, while datacenterId is primitive and defaults
     * to 0.
     */
    Long    farmId;
    long    datacenterId;
    String  apiHostUrl;
    String  uiHostUrl;

    public Long getFarmId() {
        return farmId;
    }

    public void setFarmId(Long farmId) {
        this.farmId = farmId;
    }

    public long getDatacenterId() {
        return datacenterId;
    }

    public void setDatacenterId(long datacenterId) {
        this.datacenterId = datacenterId;
    }

    public String getApiHostUrl() {
        return apiHostUrl;
    }

    public void setApiHostUrl(String apiHostUrl) {
        this.apiHostUrl = apiHostUrl;
    }

    public String getUiHostUrl() {
        return uiHostUrl;
    }

    public void setUiHostUrl(String uiHostUrl) {
        this.uiHostUrl = uiHostUrl;
    }

    /**
     * Objects.equals lets farm id and URL values be null on either side without throwing.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DomainMetadata that = (DomainMetadata) o;
        return Objects.equals(farmId, that.farmId) &&
                datacenterId == that.datacenterId &&
                Objects.equals(apiHostUrl, that.apiHostUrl) &&
                Objects.equals(uiHostUrl, that.uiHostUrl);
    }

    /**
     * Hashes the same four fields equals compares, so equal instances hash alike; changing a field
     * while the object sits in a hash-based collection makes it unfindable there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(farmId, datacenterId, apiHostUrl, uiHostUrl);
    }

    @Override
    public String toString() {
        return "DomainMetadata{" +
                "farmId=" + farmId +
                ", datacenterId=" + datacenterId +
                ", apiHostUrl='" + apiHostUrl + '\'' +
                ", uiHostUrl='" + uiHostUrl + '\'' +
                '}';
    }
}
