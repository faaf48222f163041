/*
 * Holds prebuilt read queries for domain data, each built once, when the class first loads, from
 * an SQL string and a list of typed named parameters. Two queries list a farm's domains along with
 * the host and data center serving each one. One query loads features per domain through
 * partitions, one finds LGN, UI and API cluster host, port, route key and version rows for a
 * domain in one data center, and one returns a single domain's active data center. Every query
 * uses the same entity type and primary-preferred reads, so callers pick a constant and bind its
 * parameters.
 */
package com.syratec.foundation.farm_manager.domain;

import com.syratec.foundation.db.Query;
import com.syratec.foundation.db.QueryParamTemplate;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DomainDAOConstants {
    private DomainDAOConstants() {}

    /**
     * Base select shared by the two farm queries, which append a WHERE clause. The join picks the
     * active host: with no backup host it is domain_host_fk. Otherwise the domain's newest
     * ha_operations row scores 1 if its type name matches '%TO_PRIMARY' or its timestamp is null,
     * else -1, and coalesce scores "no operation" as 1. A score of 1 picks domain_host_fk and any
     * other score picks bkp_domain_host_fk. Example: with a backup host set and a latest operation
     * of another type, the score is -1, so the backup host is used.
     */
    private static final String LOAD_DOMAINS_WITH_DC_SQL =
    "SELECT " +
    "d.id, " +
    "d.name, " +
    "d.domain_host_fk as pdc_domain_host_id, " +
    "d.bkp_domain_host_fk as bdc_domain_host_id, " +
    "d.pdc_text_farm_fk, " +
    "d.bdc_text_farm_fk, " +
    "d.farm_fk as freedom_farm_id, " +
    "dh.id as active_domain_host_id, " +
    "pr.data_center_fk as data_center_id " +
    "FROM domain d " +
    "LEFT JOIN domain_host dh ON " +
    "        CASE WHEN d.bkp_domain_host_fk is null " +
    "               THEN d.domain_host_fk " +
    "                WHEN coalesce(( SELECT case WHEN ot.name like '%TO_PRIMARY' " +
    "                                THEN 1 WHEN o.timestamp_ms is null " +
    "                                THEN 1 ELSE -1 " +
    "                                END " +
    "                                FROM ha_operations as o " +
    "                                                   INNER JOIN ha_operation_domains as hod ON hod.operation_fk=o.id " +
    "                                                   INNER JOIN ha_operation_types as ot ON ot.ordinal = o.ha_operation_type_fk " +
    "                               WHERE hod.domain_fk=d.id " +
    "                               ORDER BY o.timestamp_ms desc limit 1), 1) = 1 " +
    "                               THEN d.domain_host_fk ELSE d.bkp_domain_host_fk end = dh.id " +
    "LEFT JOIN host h on h.id = dh.host_fk " +
    "LEFT JOIN provider pr on pr.id=h.provider_fk";

    /**
     * Matches domains whose primary or backup text farm is the given farm; farmId is declared once
     * but used in both conditions.
     */
    private static final String LOAD_DOMAINS_ASSIGNED_TO_TEXT_FARM_SQL = LOAD_DOMAINS_WITH_DC_SQL + " WHERE " +
    " d.pdc_text_farm_fk = :[farmId] or d.bdc_text_farm_fk = :[farmId]";

    /**
     * Filters on the domain's farm_fk, which the base select returns as freedom_farm_id.
     */
    private static final String LOAD_ACTIVE_DOMAINS_ON_FARM_SQL = LOAD_DOMAINS_WITH_DC_SQL + " WHERE " +
    " d.farm_fk = :[farmId]";

    /**
     * The factory methods read SQL fields declared below them, which works only because each SQL
     * string is a compile-time constant that the compiler inlines. An SQL string built from a
     * method call or other non-constant value would still be null when its factory runs.
     */
    public static final Query LOAD_DOMAINS_ASSIGNED_TO_TEXT_FARM_QUERY = createLoadDomainsAssignedToTextFarmQuery();
    public static final Query LOAD_DOMAINS_ASSIGNED_TO_FREEDOM_FARM_QUERY = createLoadDomainsAssignedToFreedomFarmQuery();
    public static final Query LOAD_DOMAINS_FEATURES_QUERY = createLoadDomainsFeaturesQuery();
    public static final Query LOAD_DOMAIN_METADATA_QUERY = createLoadDomainMetadataQuery();
    public static final Query LOAD_DOMAIN_ACTIVE_DATACENTER_QUERY = createLoadDomainActiveDataCenterQuery();

    private static Query createLoadDomainsAssignedToFreedomFarmQuery() {
        List<QueryParamTemplate> paramTemplates = Collections.singletonList(new QueryParamTemplate("farmId", Types.BIGINT));
        return new Query.Builder()
                .name("f9core_loadDomainsAssignedToFreedomFarm")
                .sql(LOAD_ACTIVE_DOMAINS_ON_FARM_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .readPreference(ReadPreference.PRIMARY_PREFERRED)
                .paramTemplates(paramTemplates)
                .build();
    }

    private static Query createLoadDomainsAssignedToTextFarmQuery() {
        List<QueryParamTemplate> paramTemplates = Collections.singletonList(new QueryParamTemplate("farmId", Types.BIGINT));
        return new Query.Builder()
                .name("f9core_loadDomainsAssignedToTextFarm")
                .sql(LOAD_DOMAINS_ASSIGNED_TO_TEXT_FARM_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .readPreference(ReadPreference.PRIMARY_PREFERRED)
                .paramTemplates(paramTemplates)
                .build();
    }

    /**
     * Has no filter, so it covers all domains: each partition feature row is joined to every
     * domain in that partition. A domain therefore gets one row per feature of each of its
     * partitions, and because the joins are LEFT, a partition with no domains yields rows with a
     * null domainId.
     */
    private static final String LOAD_DOMAINS_FEATURES_SQL = "SELECT " +
        "pd.domain_fk as domainId, " +
        "pd.partition_fk as partitionId, " +
        "f.id as featureId, " +
        "f.name " +
        "FROM  partition_tenant_features ptf " +
        "LEFT JOIN partition_domains pd ON ptf.partition_fk = pd.partition_fk " +
        "LEFT JOIN tenant_feature f ON f.id = ptf.tenant_feature_fk ";

    private static Query createLoadDomainsFeaturesQuery() {
        // The SQL has no placeholders, so the template list is empty.
        List<QueryParamTemplate> paramTemplates = Collections.emptyList();
        return new Query.Builder()
                .name("f9core_loadDomainsFeatures")
                .sql(LOAD_DOMAINS_FEATURES_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .readPreference(ReadPreference.PRIMARY_PREFERRED)
                .paramTemplates(paramTemplates)
                .build();
    }

    /**
     * The UNION also drops duplicate rows. The first select takes clusters of the domain's own
     * farm, and the second takes clusters of farms whose bdc_farm_fk is the domain's farm,
     * reporting that farm's id as farmId. Both keep enabled LGN, UI or API clusters with enabled
     * members in data center dcId. These WHERE conditions also drop rows where a LEFT JOIN matched
     * nothing.
     */
    private static final String LOAD_DOMAIN_METADATA_SQL =
        "(SELECT c.virtual_host as host, " +
        "       c.port as port, " +
        "       c.route_key as routeKey, " +
        "       c.version as version, " +
        "       cr.short_name as role, " +
        "       cm.data_center_fk as data_center_id, " +
        "       dc.name as data_center_name, " +
        "       d.farm_fk as farmId " +
        "FROM domain d " +
        "       LEFT JOIN farm f on f.id = d.farm_fk " +
        "       LEFT JOIN farm_cluster fc on fc.farm_fk = f.id " +
        "       LEFT JOIN cluster c on c.id = fc.cluster_fk " +
        "       LEFT JOIN cluster_role cr on cr.id = c.cluster_role_fk " +
        "       LEFT JOIN cluster_member cm on cm.cluster_fk = c.id " +
        "       LEFT JOIN data_center dc on dc.id = cm.data_center_fk " +
        "WHERE d.id=:[domainId] and cr.short_name in ('LGN', 'UI', 'API') and c.state='enabled' " +
        "and cm.state='enabled' and cm.data_center_fk = :[dcId])" +
        "UNION " +
        "(SELECT c.virtual_host as host, " +
        "       c.port as port, " +
        "       c.route_key as routeKey, " +
        "       c.version as version, " +
        "       cr.short_name as role, " +
        "       cm.data_center_fk as data_center_id, " +
        "       dc.name as data_center_name," +
        "       f.id as farmId " +
        "FROM domain d " +
        "       LEFT JOIN farm f on f.bdc_farm_fk = d.farm_fk " +
        "       LEFT JOIN farm_cluster fc on fc.farm_fk = f.id " +
        "       LEFT JOIN cluster c on c.id = fc.cluster_fk " +
        "       LEFT JOIN cluster_role cr on cr.id = c.cluster_role_fk " +
        "       LEFT JOIN cluster_member cm on cm.cluster_fk = c.id " +
        "       LEFT JOIN data_center dc on dc.id = cm.data_center_fk " +
        "WHERE d.id=:[domainId] and cr.short_name in ('LGN', 'UI', 'API')  and c.state='enabled' " +
        "and cm.state='enabled' and cm.data_center_fk = :[dcId])";

    private static Query createLoadDomainMetadataQuery() {
        // The names and types must match the :[domainId] and :[dcId] placeholders, each of which
        // appears in both halves of the UNION.
        List<QueryParamTemplate> paramTemplates = Arrays.asList(
            new QueryParamTemplate("domainId", Types.BIGINT),
            new QueryParamTemplate("dcId", Types.BIGINT)
        );

        return new Query.Builder()
                .name("f9core_loadDomainMetatada")
                .sql(LOAD_DOMAIN_METADATA_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .readPreference(ReadPreference.PRIMARY_PREFERRED)
                .paramTemplates(paramTemplates)
                .build();
    }
    /**
     * Uses the same active-host choice as the base select, reduced to one domain's data center. It
     * returns null when the host or provider cannot be joined, and no row for an unknown domain
     * id.
     */
    private static final String LOAD_DOMAIN_ACTIVE_DATACENTER_SQL = "SELECT pr.data_center_fk as data_center_id " +
            "FROM domain d " +
            "LEFT JOIN domain_host dh ON " +
            "         CASE WHEN d.bkp_domain_host_fk is null" +
            "                THEN d.domain_host_fk " +
            "                 WHEN coalesce(( SELECT case WHEN ot.name like '%TO_PRIMARY' " +
            "                                 THEN 1 WHEN o.timestamp_ms is null " +
            "                                 THEN 1 ELSE -1 " +
            "                                 END " +
            "                                 FROM ha_operations as o        " +
            "                                                    INNER JOIN ha_operation_domains as hod ON hod.operation_fk=o.id " +
            "                                                    INNER JOIN ha_operation_types as ot ON ot.ordinal = o.ha_operation_type_fk " +
            "                                 WHERE hod.domain_fk=d.id " +
            "                                 ORDER BY o.timestamp_ms desc limit 1), 1) = 1" +
            "                                 THEN d.domain_host_fk ELSE d.bkp_domain_host_fk end = dh.id " +
            "LEFT JOIN host h on h.id = dh.host_fk " +
            "LEFT JOIN provider pr on pr.id=h.provider_fk " +
            "WHERE d.id=:[domainId]";
    private static Query createLoadDomainActiveDataCenterQuery() {
        List<QueryParamTemplate> paramTemplates = Collections.singletonList(new QueryParamTemplate("domainId", Types.BIGINT));
        return new Query.Builder()
                .name("f9core_loadDomainActiveDataCenter")
                .sql(LOAD_DOMAIN_ACTIVE_DATACENTER_SQL)
                .limit(-1)
                .entityType(EntityType.VCC_MAIN_RO)
                .readPreference(ReadPreference.PRIMARY_PREFERRED)
                .paramTemplates(paramTemplates)
                .build();
    }

}
