// Stand-in for the maker's DB library: an SCC tenant as SCIM.tenants holds it.
package com.syratec.db.model;

public class Five9TenantInfo {

    private final long five9domainid;

    public Five9TenantInfo(long five9domainid) {
        this.five9domainid = five9domainid;
    }

    /**
     * @return the id of the VCC domain of the tenant
     */
    public long getFive9domainid() {
        return five9domainid;
    }
}
