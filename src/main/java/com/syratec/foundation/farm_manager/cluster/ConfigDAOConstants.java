/*
 * Holds the fixed SQL reads of the cluster_properties table and wraps each one in a named Query
 * that is built once when the class is initialized. Each Query pairs an SQL string with parameter
 * templates whose names match the :[...] placeholders, and all of them share the same limit,
 * entity type and read preference settings. Three queries read rows for one exact data center. The
 * three global queries also take rows whose data center is null, and a data-center row replaces
 * the null-data-center row with the same group and name. Scope ranges from a whole cluster, to one
 * group, to one named value.
 */
package com.syratec.foundation.farm_manager.cluster;

import com.syratec.foundation.db.Query;
import com.syratec.foundation.db.QueryParamTemplate;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;

import java.sql.Types;
import java.util.Arrays;
import java.util.List;

public final class ConfigDAOConstants {

    /**
     * Only static Query constants live here, so no instance is ever created.
     */
    private ConfigDAOConstants() {}

    // cluster properties
    // bindings: clusterId, dcId, grpName, name
    private static final String LOAD_SINGLE_PROPERTY = "SELECT cp.value" +
            " FROM cluster_properties as cp" +
            " WHERE cp.cluster_fk = :[clusterId]" +
            " AND cp.data_center_fk = :[dcId] " +
            " AND cp.grp = :[grpName]" +
            " AND cp.name= :[name]";

    /**
     * Every SQL string here is a compile-time constant, so it is already set when this static
     * field is built during class initialization; a non-constant string declared below its Query
     * field would still be null at that point.
     */
    public static final Query LOAD_SINGLE_PROPERTY_QUERY = createLoadSingleProppertyQuery();

    private static Query createLoadSingleProppertyQuery() {
        // Each template name must match a :[...] placeholder in the SQL and carries the
        // java.sql.Types code for its value: ids are BIGINT, and group and property names are
        // VARCHAR.
        final List<QueryParamTemplate> paramTemplates = Arrays.asList(
                new QueryParamTemplate("clusterId", Types.BIGINT),
                new QueryParamTemplate("dcId", Types.BIGINT),
                new QueryParamTemplate("grpName", Types.VARCHAR),
                new QueryParamTemplate("name", Types.VARCHAR)
        );
        // Because the data center must match exactly, no row comes back when a property is set
        // only with a null data center; the global variant below covers that case.
        return new Query.Builder()
                .name("f9core_loadSingleClusterConfigProperty")
                .sql(LOAD_SINGLE_PROPERTY)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .readPreference(ReadPreference.PRIMARY_PREFERRED)
                .paramTemplates(paramTemplates)
                .build();
    }

    // cluster properties for formatted group
    // bindings: clusterId, dcId, grpName
    private static final String LOAD_CLUSTER_PROPERTY_GROUP = "SELECT cp.name, cp.value" +
            " FROM cluster_properties as cp" +
            " WHERE cp.cluster_fk = :[clusterId]" +
            " AND cp.data_center_fk = :[dcId] " +
            " AND cp.grp = :[grpName]";

    /**
     * Returns every name/value pair of one group for the given cluster and data center, with no
     * group column because the caller fixes the group.
     */
    public static final Query LOAD_CLUSTER_PROPERTY_GROUP_QUERY = createLoadClusterPropertyGroupQuery();

    private static Query createLoadClusterPropertyGroupQuery() {
        final List<QueryParamTemplate> paramTemplates = Arrays.asList(
                new QueryParamTemplate("clusterId", Types.BIGINT),
                new QueryParamTemplate("dcId", Types.BIGINT),
                new QueryParamTemplate("grpName", Types.VARCHAR)
        );
        return new Query.Builder()
                .name("f9core_loadClusterPropertyGroup")
                .sql(LOAD_CLUSTER_PROPERTY_GROUP)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .readPreference(ReadPreference.PRIMARY_PREFERRED)
                .paramTemplates(paramTemplates)
                .build();
    }

    // cluster properties
    // bindings: clusterId, dcId
    private static final String LOAD_CLUSTER_PROPERTIES = "SELECT " +
            "cp.grp as grpName, cp.name, cp.value" +
            " FROM cluster_properties as cp" +
            " WHERE cp.cluster_fk = :[clusterId]" +
            " AND cp.data_center_fk = :[dcId] ";

    /**
     * Returns every property of the cluster and data center, with grp aliased to grpName as the
     * result column label.
     */
    public static final Query LOAD_CLUSTER_PROPERTIES_QUERY = createLoadClusterPropertiesQuery();

    private static Query createLoadClusterPropertiesQuery() {
        final List<QueryParamTemplate> paramTemplates = Arrays.asList(
                new QueryParamTemplate("clusterId", Types.BIGINT),
                new QueryParamTemplate("dcId", Types.BIGINT)
        );
        return new Query.Builder()
                .name("f9core_loadClusterProperties")
                .sql(LOAD_CLUSTER_PROPERTIES)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .readPreference(ReadPreference.PRIMARY_PREFERRED)
                .paramTemplates(paramTemplates)
                .build();
    }


    // single global property with fallback
    // bindings: clusterId, dcId, grpName, name
    private static final String LOAD_SINGLE_GLOBAL_PROPERTY = "SELECT cp.value" +
            " FROM cluster_properties as cp " +
            " WHERE cp.cluster_fk = :[clusterId]" +
            " AND (cp.data_center_fk = :[dcId] OR cp.data_center_fk is null) " +
            " AND cp.grp = :[grpName]" +
            " AND cp.name= :[name] ORDER BY (cp.data_center_fk) DESC limit 1";

    /**
     * Both the data-center row and the null-data-center row can match, and ORDER BY data_center_fk
     * DESC with limit 1 keeps just one. Which one wins depends on where the database sorts NULL in
     * descending order: MySQL puts it last, and PostgreSQL puts it first by default. The limit 1
     * lives in the SQL itself, apart from the builder's limit setting.
     */
    public static final Query LOAD_SINGLE_GLOBAL_PROPERTY_QUERY = createLoadSingleGlobalProppertyQuery();

    private static Query createLoadSingleGlobalProppertyQuery() {
        final List<QueryParamTemplate> paramTemplates = Arrays.asList(
                new QueryParamTemplate("clusterId", Types.BIGINT),
                new QueryParamTemplate("dcId", Types.BIGINT),
                new QueryParamTemplate("grpName", Types.VARCHAR),
                new QueryParamTemplate("name", Types.VARCHAR)
        );
        return new Query.Builder()
                .name("f9core_loadSingleGlobalClusterConfigProperty")
                .sql(LOAD_SINGLE_GLOBAL_PROPERTY)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .readPreference(ReadPreference.PRIMARY_PREFERRED)
                .paramTemplates(paramTemplates)
                .build();
    }


    // cluster level global properties for formatted group
    // bindings: clusterId, dcId, grpName
    private static final String LOAD_CLUSTER_GLOBAL_PROPERTY_GROUP =
            "SELECT cp.name, cp.value" +
                    " FROM cluster_properties as cp" +
                    " WHERE cp.cluster_fk = :[clusterId]" +
                    " AND cp.data_center_fk = :[dcId]" +
                    " AND cp.grp = :[grpName]" +
                    " UNION " +
                    "SELECT cp.name, cp.value" +
                    " FROM cluster_properties as cp" +
                    " LEFT JOIN cluster_properties as cp1 ON" +
                    " (cp.id <> cp1.id" +
                    " AND cp1.cluster_fk = cp.cluster_fk" +
                    " AND cp1.data_center_fk = :[dcId]" +
                    " AND cp.grp = cp1.grp" +
                    " AND cp.name = cp1.name)" +
                    " WHERE cp.cluster_fk = :[clusterId]" +
                    " AND cp.data_center_fk is null" +
                    " AND cp1.value is null " +
                    " AND cp.grp = :[grpName]";

    /**
     * The first half of the UNION returns the group's rows for the data center. The second half
     * returns null-data-center rows of the group only where the LEFT JOIN finds no row with the
     * same group and name for that data center (cp1.value is null). Example: a global row
     * timeout=30 and a data-center-5 row timeout=10 give only timeout=10 with dcId 5, and
     * timeout=30 with dcId 7. UNION also drops duplicate name/value pairs.
     */
    public static final Query LOAD_CLUSTER_GLOBAL_PROPERTY_GROUP_QUERY = createLoadClusterGlobalPropertyGroupQuery();

    private static Query createLoadClusterGlobalPropertyGroupQuery() {
        final List<QueryParamTemplate> paramTemplates = Arrays.asList(
                new QueryParamTemplate("clusterId", Types.BIGINT),
                new QueryParamTemplate("dcId", Types.BIGINT),
                new QueryParamTemplate("grpName", Types.VARCHAR)
        );
        return new Query.Builder()
                .name("f9core_loadClusterConfigGlobalPropertyGroup")
                .sql(LOAD_CLUSTER_GLOBAL_PROPERTY_GROUP)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .readPreference(ReadPreference.PRIMARY_PREFERRED)
                .paramTemplates(paramTemplates)
                .build();
    }

    // cluster level global properties
    // bindings: clusterId, dcId
    private static final String LOAD_CLUSTER_GLOBAL_PROPERTIES =
            "SELECT " +
                    "cp.grp as grpName, cp.name, cp.value" +
                    " FROM cluster_properties as cp" +
                    " WHERE cp.cluster_fk = :[clusterId]" +
                    " AND cp.data_center_fk = :[dcId]" +
                    " UNION " +
                    "SELECT " +
                    "cp.grp as grpName, cp.name, cp.value" +
                    " FROM cluster_properties as cp" +
                    " LEFT JOIN cluster_properties as cp1 ON" +
                    " (cp.id <> cp1.id" +
                    " AND cp1.cluster_fk = cp.cluster_fk" +
                    " AND cp1.data_center_fk = :[dcId]" +
                    " AND cp.grp = cp1.grp" +
                    " AND cp.name = cp1.name)" +
                    " WHERE cp.cluster_fk = :[clusterId]" +
                    " AND cp.data_center_fk is null" +
                    " AND cp1.value is null ";

    /**
     * Uses the same override rule as the group query, but across every group of the cluster; cp1
     * is matched by group and name, so a data-center row hides only the global row with that exact
     * group and name.
     */
    public static final Query LOAD_CLUSTER_GLOBAL_PROPERTIES_QUERY = createLoadClusterGlobalPropertiesQuery();

    private static Query createLoadClusterGlobalPropertiesQuery() {
        final List<QueryParamTemplate> paramTemplates = Arrays.asList(
                new QueryParamTemplate("clusterId", Types.BIGINT),
                new QueryParamTemplate("dcId", Types.BIGINT)
        );
        return new Query.Builder()
                .name("f9core_loadClusterGlobalConfigProperties")
                .sql(LOAD_CLUSTER_GLOBAL_PROPERTIES)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .readPreference(ReadPreference.PRIMARY_PREFERRED)
                .paramTemplates(paramTemplates)
                .build();
    }
}
