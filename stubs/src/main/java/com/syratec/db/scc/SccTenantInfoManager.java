// Stand-in for the maker's DB library: reads the SCC tenants from the SCC main database.
package com.syratec.db.scc;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.model.Five9TenantInfo;
import com.syratec.foundation.db.F9DBAccess;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;

public final class SccTenantInfoManager {

    private static final String SQL_GET_TENANT = "SELECT five9domainid FROM tenants WHERE id = ?";

    private static final SccTenantInfoManager INSTANCE = new SccTenantInfoManager();

    private volatile F9DBAccess dbAccess;

    private SccTenantInfoManager() {
    }

    public static SccTenantInfoManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the DB access the tenants are read through.
     */
    public void setDBAccess(F9DBAccess dbAccess) {
        this.dbAccess = dbAccess;
    }

    /**
     * @return the tenant, or null if there is no such tenant
     */
    public Five9TenantInfo getTenantInfo(long tenantId) {
        try (F9JdbcDao dao = new F9JdbcDao(dbAccess.getConnection(EntityType.SCC_DB, ReadPreference.PRIMARY_PREFERRED, null))) {
            return dao.queryForObject(SQL_GET_TENANT, new Object[]{tenantId},
                    (rs, rowNum) -> new Five9TenantInfo(rs.getLong("five9domainid")));
        }
    }
}
