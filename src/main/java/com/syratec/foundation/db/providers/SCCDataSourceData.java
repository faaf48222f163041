/*
 * Immutable value carrying one SCC tenant's host, port, schema and useMain flag. All fields are
 * final and set once in the constructor, and the port is kept as a string.
 */
package com.syratec.foundation.db.providers;

final class SCCDataSourceData {
    private final Long tenantId;
    private final String host;
    private final String port;
    private final String schema;
    private final boolean useMain;

    public SCCDataSourceData(Long tenantId, String host, String port, String schema, boolean useMain) {
        this.tenantId = tenantId;
        this.host = host;
        this.port = port;
        this.schema = schema;
        this.useMain = useMain;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getSchema() {
        return schema;
    }

    public boolean isUseMain() {
        return useMain;
    }
}
