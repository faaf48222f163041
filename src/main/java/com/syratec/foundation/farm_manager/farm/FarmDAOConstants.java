/*
 * Defines named, parameterised read queries that look up cluster members, clusters and farms, each
 * built once as a static constant. Four queries share one cluster_member column list and differ
 * only in their joins and WHERE clause. The other two read the farm_cluster link table in opposite
 * directions. Every query goes through createQuery, so all of them carry the same row limit,
 * entity type and primary-preferred read preference. Parameters are written in the SQL as :[name]
 * and declared with a matching template and JDBC type.
 */
package com.syratec.foundation.farm_manager.farm;

import com.syratec.foundation.db.Query;
import com.syratec.foundation.db.QueryParamTemplate;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FarmDAOConstants {
    private FarmDAOConstants() {}

    /**
     * Ends with a space so that the JOIN and WHERE clauses appended to it stay separate tokens;
     * every query built on it returns these five columns.
     */
    private static final String LOAD_CLUSTER_MEMBERS_SQL =
    "SELECT cm.id, cm.host, cm.port, cm.cluster_fk, cm.data_center_fk " +
    "FROM cluster_member cm ";

    /**
     * A whole array of host strings is bound to the single IN placeholder.
     */
    public static final Query LOAD_CLUSTER_MEMBER_BY_ADDRESS_QUERY = createQuery(
            "f9core_loadClusterMemberByAddress",
            LOAD_CLUSTER_MEMBERS_SQL + "WHERE cm.host in (:[addresses])",
            Collections.singletonList(new QueryParamTemplate("addresses", Types.ARRAY)));

    /**
     * The role placeholder appears twice but is declared once, so one value is compared against
     * both the full name and the short name.
     */
    public static final Query LOAD_CLUSTER_MEMBER_BY_ADDRESS_AND_ROLE_NAME_QUERY = createQuery(
            "f9core_loadClusterMemberByAddressAndRoleName",
            LOAD_CLUSTER_MEMBERS_SQL +
            "JOIN cluster c on c.id = cm.cluster_fk " +
            "JOIN cluster_role cr on cr.id = c.cluster_role_fk " +
            "WHERE cm.host in (:[addresses]) and (cr.name = :[role] or cr.short_name = :[role])",
            Arrays.asList(
                    new QueryParamTemplate("addresses", Types.ARRAY),
                    new QueryParamTemplate("role", Types.VARCHAR)));

    /**
     * Filters on the cluster's role foreign key directly, so, unlike the by-name variant, it needs
     * no join to cluster_role.
     */
    public static final Query LOAD_CLUSTER_MEMBER_BY_ADDRESS_AND_ROLE_ID_QUERY = createQuery(
            "f9core_loadClusterMemberByAddressAndRoleId",
            LOAD_CLUSTER_MEMBERS_SQL +
            "JOIN cluster c on c.id = cm.cluster_fk " +
            "WHERE cm.host in (:[addresses]) and c.cluster_role_fk = :[roleId]",
            Arrays.asList(
                    new QueryParamTemplate("addresses", Types.ARRAY),
                    new QueryParamTemplate("roleId", Types.BIGINT)));

    public static final Query LOAD_CLUSTER_MEMBERS_BY_CLUSTER_ID_QUERY = createQuery(
            "f9core_loadClusterMembersByClusterId",
            LOAD_CLUSTER_MEMBERS_SQL + "WHERE cm.cluster_fk = :[clusterId]",
            Collections.singletonList(new QueryParamTemplate("clusterId", Types.BIGINT)));

    /**
     * Returns one row per farm_cluster link, so a cluster linked to three farms yields three ids.
     */
    public static final Query LOAD_FARMS_BY_CLUSTER_ID_QUERY = createQuery(
            "f9core_loadFarmsByClusterId",
            "SELECT f.id " +
            "FROM farm f " +
            "JOIN farm_cluster fc on fc.farm_fk = f.id " +
            "WHERE fc.cluster_fk = :[clusterId]",
            Collections.singletonList(new QueryParamTemplate("clusterId", Types.BIGINT)));

    /**
     * The role columns are aliased so that their names do not clash with the cluster's own id
     * column.
     */
    public static final Query LOAD_CLUSTERS_BY_FARM_ID_QUERY = createQuery(
            "f9core_loadClustersByFarmId",
            "SELECT c.id, " +
            "       cr.id as role_id, " +
            "       cr.name as role_name, " +
            "       cr.short_name as role_short_name " +
            "FROM cluster c " +
            "JOIN farm_cluster fc on fc.cluster_fk = c.id " +
            "JOIN cluster_role cr on cr.id = c.cluster_role_fk " +
            "WHERE fc.farm_fk = :[farmId]",
            Collections.singletonList(new QueryParamTemplate("farmId", Types.BIGINT)));

    private static Query createQuery(String name, String sql, List<QueryParamTemplate> paramTemplates) {
        return new Query.Builder()
                .name(name)
                .sql(sql)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .readPreference(ReadPreference.PRIMARY_PREFERRED)
                .paramTemplates(paramTemplates)
                .build();
    }
}
