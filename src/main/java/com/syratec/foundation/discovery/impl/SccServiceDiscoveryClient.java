/*
 * Resolves, from the main database, the enabled SCC cluster virtual endpoint that serves a
 * domain's service key, and reads the cloud environment settings linked to a domain. Endpoint
 * lookup runs two queries in order: the first picks the data center of the domain's current host,
 * and the second finds the enabled cluster for that service key in that data center, across the
 * domain's primary and backup text farms. The tenant entry point maps a tenant to its domain and
 * then follows the same path, and SccCacheableMapImpl calls this class from its cache loader. Each
 * method opens its own DAO and closes it before returning, so calls share no state.
 */
package com.syratec.foundation.discovery.impl;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.model.Five9TenantInfo;
import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.discovery.ISccDiscoveryService;
import com.syratec.foundation.discovery.exception.EndpointNotFoundException;
import com.syratec.foundation.discovery.info.CloudConnectionConfiguration;
import com.syratec.foundation.discovery.info.VirtualEndpoint;
import com.syratec.foundation.model.EndpointKey;
import com.syratec.foundation.vault.IVaultManager;
import com.syratec.foundation.vault.MainVaultManager;
import com.google.common.primitives.Longs;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SccServiceDiscoveryClient implements ISccDiscoveryService {


    /**
     * this SQL will return the id of the data center for the domainId
     * It is used with getClusterEndpointByDomainId(long domainId, String serviceKey) method
     * The return column will mapped to data center id and used in second query.
     * <p>
     * The primary domain host is used when the domain has no backup host, when it has no HA operation,
     * or when its latest HA operation is a TO_PRIMARY one or has no timestamp. Otherwise the backup host is used.
     */
    public static final String SQL_GET_CLUSTER_ENDPOINT_DC_ID = "SELECT pr.data_center_fk as data_center_id " +
            "  FROM domain d " +
            "  LEFT JOIN domain_host dh ON " +
            "     CASE WHEN d.bkp_domain_host_fk is null " +
            "         THEN d.domain_host_fk " +
            "         WHEN coalesce(( SELECT case WHEN ot.name like '%TO_PRIMARY' " +
            "             THEN 1 WHEN o.timestamp_ms is null " +
            "             THEN 1 ELSE -1 " +
            "             END " +
            "             FROM ha_operations as o " +
            "                     INNER JOIN ha_operation_domains as hod ON hod.operation_fk=o.id " +
            "                     INNER JOIN ha_operation_types as ot ON ot.ordinal = o.ha_operation_type_fk " +
            "             WHERE hod.domain_fk=d.id " +
            "             ORDER BY o.timestamp_ms desc limit 1), 1) = 1 " +
            "             THEN d.domain_host_fk ELSE d.bkp_domain_host_fk end = dh.id " +
            "  LEFT JOIN host h on h.id = dh.host_fk " +
            "  LEFT JOIN provider pr on pr.id=h.provider_fk " +
            "  WHERE d.id = ? ";

    /**
     * Six positional parameters are bound in the order service key, domain id, data center id,
     * once for each half of the UNION. The first half joins clusters through the domain's primary
     * text farm and the second through its backup text farm. UNION drops duplicate rows, so a
     * cluster reachable through both farms appears once.
     */
    public static final String SQL_GET_CLUSTER_ENDPOINT_DETAILS = "SELECT  c.id, cr.name servicename, f.name farm, c.virtual_host, c.virtual_ip, c.port" +
            "  FROM cluster c" +
            "   JOIN cluster_role cr ON c.cluster_role_fk = cr.id" +
            "   JOIN cluster_member cm ON cm.cluster_fk = c.id" +
            "   JOIN farm_cluster fc ON c.id = fc.cluster_fk" +
            "   JOIN domain d ON fc.farm_fk = d.pdc_text_farm_fk" +
            "   JOIN farm f ON f.id = fc.farm_fk" +
            "  WHERE cr.short_name = ?" +
            "        AND c.state = 'enabled'" +
            "        AND d.id = ?" +
            "        AND cm.data_center_fk = ?" +
            " UNION SELECT c.id, cr.name servicename, f.name farm, c.virtual_host, c.virtual_ip, c.port" +
            "  FROM cluster c" +
            "   JOIN cluster_role cr ON c.cluster_role_fk = cr.id" +
            "   JOIN cluster_member cm ON cm.cluster_fk = c.id" +
            "   JOIN farm_cluster fc ON c.id = fc.cluster_fk" +
            "   JOIN domain d ON fc.farm_fk = d.bdc_text_farm_fk" +
            "   JOIN farm f ON f.id = fc.farm_fk" +
            "  WHERE cr.short_name = ?" +
            "        AND c.state = 'enabled'" +
            "        AND d.id = ?" +
            "        AND cm.data_center_fk = ?";

    /**
     * Reads a global property from the company_fk=0 rows rather than a per-domain setting, so it
     * takes no parameters.
     */
    private static final String SQL_GET_CLOUD_URL = "select cp.value as value from company_property cp where cp.company_fk=0 and cp.name='cloud.web.client_URL'";

    /**
     * The join keeps only cloud services with service_type_fk 2. The client secret is read as a
     * key (client_secret_fk) and resolved through the vault, not from this row.
     */
    private static final String SQL_GET_DOMAIN_CLOUD_CONFIG =
            "SELECT ce.id as cloud_env_id, ce.name as cloud_env_name, ce.service_uri, ce.auth_uri, cs.service_type_fk as cloud_srv_type, cat.name as auth_type, cs.id as service_id, cs.client_id, cs.client_secret_fk " +
                    " FROM cloud_env ce inner join cloud_auth_type cat on (ce.cloud_auth_type_fk = cat.id) inner join cloud_service cs on (cs.cloud_env_fk = ce.id and cs.service_type_fk = 2 ) " +
                    " where ce.id = ?";


    /**
     * The version column joins the environment's entity_version with the service's entity_version
     * into one string, so it changes when either of them changes.
     */
    private static final String SQL_CLOUD_ENV_BY_ID =
            "SELECT ce.id as cloud_env_id, concat(ce.entity_version, cs.entity_version) as version " +
                    " FROM domain d inner join cloud_env ce on (ce.id = d.cloud_env_fk) " +
                    " inner join cloud_service cs on (cs.cloud_env_fk = ce.id and cs.service_type_fk = 2 ) where d.id = ?";

    private static final Logger LOGGER = LoggerFactory.getLogger(SccServiceDiscoveryClient.class);

    @Override
    public VirtualEndpoint getClusterEndpointByDomainId(Long domainId, String serviceKey) {
        // Only the domain id and service key are set, which is all the private overload and its
        // queries read.
        EndpointKey epKey = new EndpointKey();
        epKey.setDomainId(domainId);
        epKey.setServiceKey(serviceKey);
        return getClusterEndpointByDomainId(epKey);
    }

    @Override
    public VirtualEndpoint getClusterEndpointByTenantId(Long tenantId, String serviceKey) {

        // The tenant's domain id is parsed with Long.valueOf and then resolved exactly like a
        // direct domain lookup.
        Five9TenantInfo tenantInfo = SccTenantInfoManager.getInstance().getTenantInfo(tenantId);
        return getClusterEndpointByDomainId(Long.valueOf(tenantInfo.getFive9domainid()), serviceKey);
    }

    private long getDataCenterId(EndpointKey epKey) {
        // -1 means the query failed. It cannot come from a SQL NULL, because JDBC getLong returns
        // 0 for NULL, so a domain with no resolvable host yields 0 and goes on to the second
        // query.
        long datacenterId = -1;

        // Every method opens the main DAO with UNKNOWN_TENANT, because these tables are looked up
        // by domain or environment id and not per tenant. Try-with-resources closes the DAO on
        // every path.
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getVccMainDao(F9JdbcDao.UNKNOWN_TENANT)) {
            datacenterId = dao.queryForObject(SQL_GET_CLUSTER_ENDPOINT_DC_ID,
                    new Object[]{epKey.getDomainId()},
                    (rs, rowNum) -> rs.getLong("data_center_id"));

        } catch (Exception ex) {
            // Any failure is only logged here; the caller turns the -1 result into an
            // EndpointNotFoundException.
            LOGGER.error("Endpoint not found for {}", epKey, ex);
        }
        return datacenterId;
    }

    private VirtualEndpoint getClusterEndpointByDomainId(EndpointKey epKey) {

        long datacenterId = getDataCenterId(epKey);
        VirtualEndpoint endpoint = null;

        LOGGER.debug("Get SCC cluster endpoint for key[{}] datacenterId[{}]", epKey, datacenterId);

        // Stops before the second query so that a failed data center lookup never binds -1 as a
        // data center id.
        if (datacenterId == -1) {
            throw new EndpointNotFoundException(epKey.getDomainId(), epKey.toString());
        }
        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getVccMainDao(F9JdbcDao.UNKNOWN_TENANT)) {

            // The service key stored in the endpoint comes from the request key, while the service
            // name, farm, host, IP and port come from the matched cluster row.
            endpoint = dao.queryForObject(SQL_GET_CLUSTER_ENDPOINT_DETAILS,
                    new Object[]{epKey.getServiceKey(), epKey.getDomainId(), datacenterId,
                            epKey.getServiceKey(), epKey.getDomainId(), datacenterId},
                    (rs, rowNum) -> new VirtualEndpoint(
                            rs.getLong("id"),
                            epKey.getServiceKey(),
                            rs.getString("servicename"),
                            rs.getString("farm"),
                            rs.getString("virtual_host"),
                            rs.getString("virtual_ip"),
                            rs.getInt("port")));

        } catch (Exception ex) {
            // A query exception is logged and leaves endpoint null, which the check below turns
            // into EndpointNotFoundException. Callers therefore see a single exception type for
            // both a missing row and a database error.
            LOGGER.error("Endpoint not found for {}", epKey, ex);
        }
        if (endpoint == null) {
            throw new EndpointNotFoundException(epKey.getDomainId(), epKey.toString());
        }
        return endpoint;
    }

    /**
     * Returns null when the property cannot be read, because the exception is logged and not
     * rethrown.
     */
    public String getCloudServicesBaseURL() {
        String url = null;

        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getVccMainDao(F9JdbcDao.UNKNOWN_TENANT)) {
            url = dao.queryForObject(SQL_GET_CLOUD_URL,
                    (rs, rowNum) -> rs.getString("value"));

        } catch (Exception ex) {
            LOGGER.error("Base cloud URL was not found", ex);
        }

        return url;
    }

    @Override
    public ImmutablePair<Long, String> getCloudEnvironmentById(Long domainId) {
        LOGGER.debug("Get cloud environment configuration id for domain [{}]", domainId);
        // Stays null if the domain has no cloud environment with a type-2 service or if the read
        // fails, so callers must handle a null pair.
        ImmutablePair<Long, String> result = null;

        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getVccMainDao(F9JdbcDao.UNKNOWN_TENANT)) {
            result = dao.queryForObject(SQL_CLOUD_ENV_BY_ID,
                    new Object[]{domainId},
                    (rs, rowNum) -> new ImmutablePair<>(rs.getLong("cloud_env_id"), rs.getString("version")));

        } catch (Exception ex) {
            LOGGER.error("getCloudEnvironmentById read exception for domain [{}]", domainId, ex);
        }
        return result;
    }

    @Override
    public CloudConnectionConfiguration getCloudConnectionConfiguration(Long environmentId) {
        LOGGER.debug("Get cloud environment configuration by id [{}]", environmentId);
        CloudConnectionConfiguration result = null;

        try (F9JdbcDao dao = SccAppContextUtil.getDBAccessService().getVccMainDao(F9JdbcDao.UNKNOWN_TENANT)) {
            // The vault is built on the same open DAO because the row mapper below calls it while
            // the result set is being read, before the DAO is closed.
            IVaultManager vault = new MainVaultManager(dao);
            result = dao.queryForObject(SQL_GET_DOMAIN_CLOUD_CONFIG,
                    new Object[]{environmentId},
                    (rs, rowNum) -> {
                        CloudConnectionConfiguration configuration = new CloudConnectionConfiguration();
                        configuration.setId(rs.getLong("cloud_env_id"));
                        configuration.setName(rs.getString("cloud_env_name"));
                        configuration.setServiceBaseURL(rs.getString("service_uri"));
                        configuration.setAuthBaseURL(rs.getString("auth_uri"));
                        configuration.setAuthenticationMethod(rs.getString("auth_type"));
                        configuration.setClientId(rs.getString("client_id"));
                        // The secret is looked up by its foreign key. The service id, as its
                        // 8-byte big-endian form from Longs.toByteArray, is passed as the second
                        // argument, so the same secret key under another service id is a different
                        // lookup.
                        configuration.setClientSecret(
                                vault.getSecret(rs.getLong("client_secret_fk"),
                                        Longs.toByteArray(rs.getLong("service_id"))));
                        return configuration;
                    });

        } catch (Exception ex) {
            // A failure in the query or in the vault call ends here, and the method returns null
            // instead of a partly filled configuration.
            LOGGER.error("CloudConnectionConfiguration read exception for environment [{}]", environmentId, ex);
        }
        return result;
    }
}
