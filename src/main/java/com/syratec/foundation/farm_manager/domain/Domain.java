/*
 * A mutable holder for one domain, filled field by field through setters. It holds the domain's id
 * and name, its active data center and host, and its pdc, bdc and freedom farm and host ids.
 * Equality, hashing and the string form cover every field.
 */
package com.syratec.foundation.farm_manager.domain;

import java.util.Objects;
import java.util.OptionalLong;

/**
 * Represents a single domain, encapsulating both static properties (id, name) and dynamic (active datacenter, failover
 * farms).
 */
public class Domain {
    private long id;
    private String name;

    /**
     * The active data center and host use a boxed Long where null means unset, while the fields
     * below use OptionalLong; DomainDAO maps a SQL NULL to null here and to OptionalLong.empty()
     * below.
     */
    private Long activeDCId;
    private Long activeDomainHostId; // active domain host in the active DC

    /**
     * These OptionalLong fields hold null, not an empty OptionalLong, until a setter runs, so a
     * Domain built without every setter can return null from these getters.
     */
    private OptionalLong pdcTextFarmId;
    private OptionalLong bdcTextFarmId;
    private OptionalLong pdcDomainHostId;
    private OptionalLong bdcDomainHostId;

    private OptionalLong freedomFarmId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getActiveDCId() {
        return activeDCId;
    }

    public void setActiveDCId(Long activeDCId) {
        this.activeDCId = activeDCId;
    }

    public Long getActiveDomainHostId() {
        return activeDomainHostId;
    }

    public void setActiveDomainHostId(Long activeDomainHostId) {
        this.activeDomainHostId = activeDomainHostId;
    }

    public OptionalLong getPdcTextFarmId() {
        return pdcTextFarmId;
    }

    public void setPdcTextFarmId(OptionalLong pdcTextFarmId) {
        this.pdcTextFarmId = pdcTextFarmId;
    }

    public OptionalLong getBdcTextFarmId() {
        return bdcTextFarmId;
    }

    public void setBdcTextFarmId(OptionalLong bdcTextFarmId) {
        this.bdcTextFarmId = bdcTextFarmId;
    }

    public OptionalLong getPdcDomainHostId() {
        return pdcDomainHostId;
    }

    public void setPdcDomainHostId(OptionalLong pdcDomainHostId) {
        this.pdcDomainHostId = pdcDomainHostId;
    }

    public OptionalLong getBdcDomainHostId() {
        return bdcDomainHostId;
    }

    public void setBdcDomainHostId(OptionalLong bdcDomainHostId) {
        this.bdcDomainHostId = bdcDomainHostId;
    }

    public OptionalLong getFreedomFarmId() {
        return freedomFarmId;
    }

    public void setFreedomFarmId(OptionalLong freedomFarmId) {
        this.freedomFarmId = freedomFarmId;
    }

    /**
     * Compares every field, so two Domains with the same id but different farm or host assignments
     * are unequal and can both sit in one HashSet.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Domain domain = (Domain) o;
        return id == domain.id && Objects.equals(name, domain.name) && Objects.equals(activeDCId, domain.activeDCId) && Objects.equals(activeDomainHostId, domain.activeDomainHostId) && Objects.equals(pdcTextFarmId, domain.pdcTextFarmId) && Objects.equals(bdcTextFarmId, domain.bdcTextFarmId) && Objects.equals(pdcDomainHostId, domain.pdcDomainHostId) && Objects.equals(bdcDomainHostId, domain.bdcDomainHostId) && Objects.equals(freedomFarmId, domain.freedomFarmId);
    }

    /**
     * The hash depends on mutable fields, so a Domain must not be changed while it sits in a
     * hash-based set or map, such as the sets DomainDAO returns; otherwise it can no longer be
     * found there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name, activeDCId, activeDomainHostId, pdcTextFarmId, bdcTextFarmId, pdcDomainHostId, bdcDomainHostId, freedomFarmId);
    }

    /**
     * The OptionalLong fields print in their own toString form, such as OptionalLong[5] or
     * OptionalLong.empty.
     */
    @Override
    public String toString() {
        return "Domain{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", activeDCId=" + activeDCId +
                ", activeDomainHostId=" + activeDomainHostId +
                ", pdcTextFarmId=" + pdcTextFarmId +
                ", bdcTextFarmId=" + bdcTextFarmId +
                ", pdcDomainHostId=" + pdcDomainHostId +
                ", bdcDomainHostId=" + bdcDomainHostId +
                ", freedomFarmId=" + freedomFarmId +
                '}';
    }
}
