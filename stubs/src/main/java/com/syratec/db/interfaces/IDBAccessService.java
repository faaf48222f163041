// Stand-in for the maker's DB library: hands out DAOs on the SCC and VCC databases.
package com.syratec.db.interfaces;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;

public interface IDBAccessService {

    /**
     * @return a DAO on the SCC database of the tenant; the caller closes it
     */
    F9JdbcDao getSccDao(long tenantId, DBConnType connType);

    /**
     * @return a DAO on the VCC main database; the caller closes it
     */
    F9JdbcDao getVccMainDao(long tenantId);
}
