// Stand-in for the maker's DB library: serves IDBAccessService with connections of F9DBAccess.
package com.syratec.db.service;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.db.DBContext;
import com.syratec.foundation.db.F9DBAccess;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;

public class DBAccessService implements IDBAccessService {

    private final F9DBAccess dbAccess;

    public DBAccessService(F9DBAccess dbAccess) {
        this.dbAccess = dbAccess;
        SccTenantInfoManager.getInstance().setDBAccess(dbAccess);
    }

    @Override
    public F9JdbcDao getSccDao(long tenantId, DBConnType connType) {
        ReadPreference preference = connType == DBConnType.WRITE_CONN ? ReadPreference.PRIMARY : ReadPreference.PRIMARY_PREFERRED;
        return new F9JdbcDao(dbAccess.getConnection(EntityType.SCC_CUSTOMER_DB, preference, new DBContext(0L, tenantId)));
    }

    /**
     * The VCC main database is shared by all tenants.
     */
    @Override
    public F9JdbcDao getVccMainDao(long tenantId) {
        return new F9JdbcDao(dbAccess.getConnection(EntityType.VCC_MAIN_DB, ReadPreference.PRIMARY, null));
    }
}
