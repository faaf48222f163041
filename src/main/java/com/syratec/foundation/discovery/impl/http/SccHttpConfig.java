/*
 * Carries a service key, tenant id and domain id alongside the URL and credentials passed to the
 * parent config; SccHttpService turns the service key and tenant id into a base URL placed in
 * front of that URL.
 */
package com.syratec.foundation.discovery.impl.http;

import com.syratec.foundation.httpclient.HttpConfig;

public class SccHttpConfig extends HttpConfig {
    private String serviceKey;
    private Long tenantId;
    private Long domainId;

    public SccHttpConfig(String serviceKey, Long tenantId, Long domainId, String url, String userName, String password) {
        super(url, userName, password);
        this.serviceKey = serviceKey;
        this.tenantId = tenantId;
        this.domainId = domainId;
    }

    public String getServiceKey() { return serviceKey; }

    public Long getTenantId() { return tenantId; }

    public Long getDomainId() { return domainId; }
}
