/*
 * Holds shared settings and prebuilt Query objects that read data-source and tenant database
 * details. Each public query is created once, when the class loads, by a private factory method.
 * That method pairs a named SQL string with parameter templates typed through java.sql.Types and
 * with the entity type whose database the query runs against. The SQL text marks parameters as
 * :[name], and each marker matches one template built in the same factory. Most queries target
 * EntityType.VCC_MAIN_RO; the two SCC queries use EntityType.SCC_DB.
 */
package com.syratec.foundation.db;

import com.syratec.foundation.db.data.EntityType;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Constants {

    /**
     * The private constructor blocks instances, so only the static members are used.
     */
    private Constants() {
    }

    public static final int ALLOW_UTF8_STORAGE = 50;
    public static final String DEFAULT_DB_CHAR_ENCODING = "utf8";
    public static final String LEGACY_DB_CHAR_ENCODING = "latin1";

    public static final String DEFAULT_MAIN_DB_CATALOG_NAME = "Five9App";
    public static final String DEFAULT_SCC_MAIN_DB_CATALOG_NAME = "SCIM";

    // @formatter:off
    public static final Query LOAD_TENANT_DATASOURCES_QUERY = createLoadTenantDataSourcesQuery();
    // @formatter:on
    private static Query createLoadTenantDataSourcesQuery() {
        // One BIGINT template, named to match the :[allowUtf8Storage] marker in the SQL;
        // Collections.singletonList makes it an immutable one-element list.
        List<QueryParamTemplate> paramTemplates = Collections.singletonList(new QueryParamTemplate("allowUtf8Storage", Types.BIGINT));

        // The SQL field is declared below but is a compile-time constant built only from literals,
        // so the compiler inlines its text here; if it were computed at runtime, this earlier
        // static initializer would read null.
        return new Query.Builder()
                .name("loadTenantDataSourcesQuery")
                .sql(LOAD_TENANT_DATASOURCES_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .paramTemplates(paramTemplates)
                .build();
    }
    /**
     * Returns one row for each partition_domains row of a tenant whose lowest flags bit is clear,
     * joined to each extents row of the tenant's account. ALLOW_UTF8_STORAGE shifts extents.flags
     * right by the parameter and keeps the low bit: with flags 12 (binary 1100), a shift of 2
     * gives 1 and a shift of 1 gives 0.
     */
    private static final String LOAD_TENANT_DATASOURCES_SQL = " SELECT "
            + " pd.domain_fk AS ID, ds_name AS DS_NAME, db_name AS DB_NAME, 1 & (e.flags>>:[allowUtf8Storage]) as ALLOW_UTF8_STORAGE "
            + " FROM tenant t"
            + "    inner join partition_domains pd on t.id = pd.partition_fk"
            + "    inner join extents e on t.account_fk=e.account_fk WHERE t.flags & 1 = 0";

    // @formatter:off
    public static final Query LOAD_DATASOURCES_QUERY = createLoadDataSourcesQuery();
    // @formatter:on
    private static Query createLoadDataSourcesQuery() {
        // The single BIGINT template binds the data center filter in the WHERE clause.
        List<QueryParamTemplate> paramTemplates = Collections.singletonList(new QueryParamTemplate("dataCenterId", Types.BIGINT));

        return new Query.Builder()
                .name("loadDataSourcesQuery")
                .sql(LOAD_DATASOURCES_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .paramTemplates(paramTemplates)
                .build();
    }
    /**
     * db_server is joined on either the primary or the backup server id, so a data source with a
     * matching backup yields two rows, one per host, and both rows carry the role from
     * primary_db_server.
     */
    private static final String LOAD_DATASOURCES_SQL = "SELECT "
            + " data_center_fk as DC_ID, data_source.id AS DS_ID, data_source.name AS DS_NAME, db_server.host AS DB_HOST, db_server.port as DB_PORT, db_server_role.name as DB_ROLE"
            + " FROM data_source"
            + "    inner join primary_db_server on data_source.primary_db_server_fk=primary_db_server.db_server_fk"
            + "    inner join db_server on (primary_db_server.db_server_fk=db_server.id or primary_db_server.backup_db_server_fk=db_server.id )"
            + "    inner join db_server_role on db_server_role.id=primary_db_server.db_server_role_fk"
            + " WHERE  data_center_fk = :[dataCenterId]";


    // @formatter:off
    @Deprecated
    public static final Query LOAD_DC_DATASOURCES_QUERY = createLoadDCDataSourcesQuery();
    // @formatter:on
    private static Query createLoadDCDataSourcesQuery() {
        // This template is named DC_ID, not dataCenterId as in the query above, so callers must
        // pass the parameter under this exact name.
        List<QueryParamTemplate> paramTemplates = Collections.singletonList(new QueryParamTemplate("DC_ID", Types.BIGINT));

        return new Query.Builder()
                .name("loadDCDataSourcesQuery")
                .sql(LOAD_DC_DATASOURCES_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .paramTemplates(paramTemplates)
                .build();
    }
    /**
     * Matches only the primary server of each data source in the given data center, with no role
     * or backup; DISTINCT drops repeated name, host and port triples.
     */
    private static final String LOAD_DC_DATASOURCES_SQL = "SELECT distinct ds.name AS DS_NAME, s.host AS DB_HOST, s.port as DB_PORT FROM  data_source ds, db_server s WHERE ds.primary_db_server_fk = s.id AND s.data_center_fk=:[DC_ID]";

    /** The name of the customer main database property. **/
    @Deprecated
    public static final String CUSTOMER_DB_NAME = "customerDB-databaseName";

    /** The name of the customer datasource name property. **/
    @Deprecated
    public static final String CUSTOMER_DB_DATA_SOURCE_NAME = "customerDB-dataSourceName";

    /** Config setting used for internal data source wait for replication. */
    @Deprecated
    public static final String WAIT_FOR_DB_REPLICATION_DELAY_CONFIG = "WAIT_FOR_DB_REPLICATION_DELAY_CONFIG";

    // @formatter:off
    @Deprecated
    public static final Query LOAD_TENANT_DB_QUERY = createLoadTenantDBQuery();
    // @formatter:on
    private static Query createLoadTenantDBQuery() {
        List<QueryParamTemplate> paramTemplates = Collections.singletonList(new QueryParamTemplate("id", Types.BIGINT));

        return new Query.Builder()
                .name("loadTenantDBQuery")
                .sql(LOAD_TENANT_DB_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .paramTemplates(paramTemplates)
                .build();
    }
    private static final String LOAD_TENANT_DB_SQL = "SELECT dbAccessId FROM tenants WHERE id = :[id]";

    // @formatter:off
    @Deprecated
    public static final Query LOAD_SCC_TENANTS_DB_QUERY = createLoadSccTenantsDBQuery();
    // @formatter:on
    private static Query createLoadSccTenantsDBQuery() {
        // No parameters, so the template list is empty and immutable.
        List<QueryParamTemplate> paramTemplates = Collections.emptyList();

        return new Query.Builder()
                .name("loadSccTenantsDBQuery")
                .sql(LOAD_SCC_TENANTS_DB_SQL)
                .limit(-1)
                .entityType(EntityType.SCC_DB)
                .paramTemplates(paramTemplates)
                .build();
    }
    /**
     * WHERE false filters out every row, so the result is always empty; the statement defines only
     * four column aliases, all NULL.
     */
    private static final String LOAD_SCC_TENANTS_DB_SQL = "select NULL as id, NULL as five9domainid, NULL as name, NULL as dbAccessId from dual where false";

    // @formatter:off
    @Deprecated
    public static final Query LOAD_SCC_ACCESS_DB_QUERY = createLoadSccAccessDBQuery();
    // @formatter:on
    private static Query createLoadSccAccessDBQuery() {
        List<QueryParamTemplate> paramTemplates = Collections.emptyList();

        return new Query.Builder()
                .name("loadSccAccessDBQuery")
                .sql(LOAD_SCC_ACCESS_DB_SQL)
                .limit(-1)
                .entityType(EntityType.SCC_DB)
                .paramTemplates(paramTemplates)
                .build();
    }
    /**
     * Follows the same pattern with sixteen NULL columns, so this result is also always empty.
     */
    private static final String LOAD_SCC_ACCESS_DB_SQL = "SELECT NULL as id, NULL as dbAccessId, NULL as masterURI, NULL as backupURI, NULL as dbUsername, NULL as dbPassword," +
                                                            "NULL as maxActive, NULL as maxIdle, NULL as initialSize, NULL as maxWait, NULL as minIdle, NULL as useWrite," +
                                                            "NULL as useRead, NULL as useReports, NULL as masterLocation, NULL as removeAbandonedTimeout from dual WHERE false";

    // @formatter:off
    @Deprecated
    public static final Query LOAD_CUSTOMER_DB_CHAR_ENC_FLAG_QUERY = createLoadCustomerDBCharEncodingFlagQuery();
    // @formatter:on
    private static Query createLoadCustomerDBCharEncodingFlagQuery() {
        // Arrays.asList keeps this order: the shift count, then dbName and dsName, each named
        // after a marker in the SQL.
        List<QueryParamTemplate> paramTemplates = Arrays.asList(
                new QueryParamTemplate("allowUtf8Storage", Types.BIGINT),
                new QueryParamTemplate("dbName", Types.VARCHAR),
                new QueryParamTemplate("dsName", Types.VARCHAR));

        return new Query.Builder()
                .name("loadCustomerDBCharEncodingFlagQuery")
                .sql(LOAD_CUSTOMER_DB_CHAR_ENCODING_FLAG_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .paramTemplates(paramTemplates)
                .build();
    }
    /**
     * Applies the same bit test as the tenant data-source query, limited to tenants matched by
     * database and data-source name; an account with several extents rows yields several rows.
     */
    private static final String LOAD_CUSTOMER_DB_CHAR_ENCODING_FLAG_SQL = "SELECT 1 & (e.flags>>:[allowUtf8Storage]) AS ALLOW_UTF8_STORAGE FROM extents e "
            + "INNER join tenant t on t.account_fk=e.account_fk "
            + "WHERE t.db_name = :[dbName] and t.ds_name = :[dsName]";
}
