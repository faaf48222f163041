/*
 * Reads domain data through F9DBAccess. Each public method first calls tryAcquire on a limiter
 * named after itself, then runs one query from DomainDAOConstants inside dbAccess.execute and maps
 * the rows. Domain-scoped reads pass a DBContext built from the domain id, while the farm and
 * feature reads pass null. getDomainActiveDCMetadata chains the active data center lookup into
 * getDomainMetadata. Rows become Domain, DomainMetadata or DomainFeatures objects, and each
 * nullable column is checked with wasNull right after it is read.
 */
package com.syratec.foundation.farm_manager.domain;

import com.syratec.common.NamedRateLimiters;
import com.syratec.common.RateLimiterConfig;
import com.syratec.foundation.db.DBContext;
import com.syratec.foundation.db.F9DBAccess;
import com.syratec.foundation.db.RowData;
import com.syratec.foundation.db.SQLDataEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;

public class DomainDAO {

    private final F9DBAccess dbAccess;
    private final NamedRateLimiters rateLimiters;

    public DomainDAO(F9DBAccess dbAccess, RateLimiterConfig rateLimiterConfig) {
        this.dbAccess = dbAccess;
        // Each DAO instance gets one NamedRateLimiters built from the given config, and the
        // methods draw on it by name.
        this.rateLimiters = new NamedRateLimiters(rateLimiterConfig);
    }

    public Long getDomainActiveDC(final long domainId) {

        rateLimiters.tryAcquire("getDomainActiveDC");

        // singletonSelect binds the id to the domainId placeholder and maps the single expected
        // row to its data_center_id.
        return dbAccess.execute(new DBContext(domainId), (SQLDataEntity sqlDataEntity) -> sqlDataEntity
                .singletonSelect(
                        DomainDAOConstants.LOAD_DOMAIN_ACTIVE_DATACENTER_QUERY,
                        "domainId", domainId,
                        data -> data.getLong("data_center_id")));
    }

    /**
     * Gets the active datacenter for the given domain, and returns the current metadata for that datacenter
     *
     * @param domainId - the given domain id
     * @return metadata for the domain in the active datacenter
     */
    public DomainMetadata getDomainActiveDCMetadata(final long domainId) {
        // One call here touches three named limiters: this one, then those of getDomainActiveDC
        // and getDomainMetadata.
        rateLimiters.tryAcquire("getDomainActiveDCMetadata");

        // getDomainActiveDC returns a Long that is unboxed into the long parameter, so a null
        // result throws NullPointerException here.
        return getDomainMetadata(domainId, getDomainActiveDC(domainId));
    }

    /**
     * Retrieves the domain metadata for the specified domain and active datacenter
     *
     * @param domainId    the ID of the domain
     * @param activeDCId  the ID of the active datacenter
     * @return the DomainMetadata object containing the retrieved information
     */
    public DomainMetadata getDomainMetadata(final long domainId, long activeDCId) {
        rateLimiters.tryAcquire("getDomainMetadata");

        final Map<String, Object> params = new HashMap<>();
        params.put("domainId", domainId);
        params.put("dcId", activeDCId);

        return dbAccess.execute(new DBContext(domainId), (SQLDataEntity sqlDataEntity) -> {
            DomainMetadata domainMetadata = new DomainMetadata();
            // Every row writes the farm id and data center id again, so with several rows the last
            // row's values remain.
            sqlDataEntity.select(
                    DomainDAOConstants.LOAD_DOMAIN_METADATA_QUERY,
                    params,
                    data -> {
                        long farmId = data.getLong("farmId");
                        // wasNull must directly follow the getLong it checks, since it reports on
                        // the last column read; a NULL farm becomes null instead of whatever
                        // getLong returned.
                        domainMetadata.setFarmId(data.wasNull() ? null : farmId);
                        domainMetadata.setDatacenterId(data.getLong("data_center_id"));
                        String hostRole = data.getString("role");
                        // A role other than API or UI is ignored, and a null role makes the String
                        // switch throw NullPointerException. Host and port are joined with a
                        // colon: host h1 and port 8443 give h1:8443.
                        switch (hostRole) {
                            case "API":
                                domainMetadata.setApiHostUrl(data.getString("host") + ":" + data.getString("port"));
                                break;
                            case "UI":
                                domainMetadata.setUiHostUrl(data.getString("host") + ":" + data.getString("port"));
                                break;
                        }
                    });
            return domainMetadata;
        });
    }

    public Set<Domain> getDomainsAssignedToTextFarm(long textFarmId) {
        rateLimiters.tryAcquire("getDomainsAssignedToTextFarm");

        // No DBContext is given for this read across domains, and the HashSet merges rows that
        // build equal Domains.
        return dbAccess.execute(null, sqlDataEntity -> {
            Set<Domain> domains = new HashSet<>();
            sqlDataEntity.select(
                    DomainDAOConstants.LOAD_DOMAINS_ASSIGNED_TO_TEXT_FARM_QUERY,
                    "farmId", textFarmId,
                    data -> domains.add(createDomain(data)));
            return domains;
        });
    }

    public Set<Domain> getDomainsAssignedToFreedomFarm(long freedomFarmId) {
        rateLimiters.tryAcquire("getDomainsAssignedToFreedomFarm");

        // Follows the same pattern as the text farm read, but with the freedom farm query and
        // placeholder value.
        return dbAccess.execute(null, sqlDataEntity -> {
            Set<Domain> domains = new HashSet<>();
            sqlDataEntity.select(
                    DomainDAOConstants.LOAD_DOMAINS_ASSIGNED_TO_FREEDOM_FARM_QUERY,
                    "farmId", freedomFarmId,
                    data -> domains.add(createDomain(data)));
            return domains;
        });
    }

    public Set<DomainFeatures> loadDomainsFeatures() {
        rateLimiters.tryAcquire("loadDomainsFeatures");

        // Rows fill this outer map, so the execute callback returns null. Example: rows (1,10),
        // (1,11) and (2,NULL) give two entries, domain 1 with two features and domain 2 with none;
        // a NULL feature id adds nothing, but computeIfAbsent has already created the domain.
        Map<Long, DomainFeatures> domains = new HashMap<>();
        dbAccess.execute(null, sqlDataEntity -> {
            sqlDataEntity.select(
                    DomainDAOConstants.LOAD_DOMAINS_FEATURES_QUERY,
                    Collections.emptyMap(),
                    data -> {
                        long domainId = data.getLong("domainId");
                        DomainFeatures domain = domains.computeIfAbsent(domainId, DomainFeatures::new);
                        long featureId = data.getLong("featureId");
                        if (!data.wasNull()) {
                            DomainFeature feature = DomainFeature.byId(featureId);
                            domain.getFeatures().add(feature);
                        }
                    });
            return null;
        });
        return new HashSet<>(domains.values());
    }

    /**
     * Maps one row to a Domain. A NULL active data center or host becomes null, and a NULL pdc,
     * bdc or freedom farm column becomes OptionalLong.empty(). Each wasNull check refers to the
     * column read just before it.
     */
    private Domain createDomain(RowData data) {
        Domain domain = new Domain();
        domain.setId(data.getLong("id"));
        domain.setName(data.getString("name"));
        long activeDCId = data.getLong("data_center_id");
        domain.setActiveDCId(data.wasNull() ? null : activeDCId);
        long activeDomainHostId = data.getLong("active_domain_host_id");
        domain.setActiveDomainHostId(data.wasNull() ? null : activeDomainHostId);

        long pdcDomainHostId = data.getLong("pdc_domain_host_id");
        domain.setPdcDomainHostId(data.wasNull() ? OptionalLong.empty() : OptionalLong.of(pdcDomainHostId));

        long bdcDomainHostId = data.getLong("bdc_domain_host_id");
        domain.setBdcDomainHostId(data.wasNull() ? OptionalLong.empty() : OptionalLong.of(bdcDomainHostId));

        long pdcTextFarmId = data.getLong("pdc_text_farm_fk");
        domain.setPdcTextFarmId(data.wasNull() ? OptionalLong.empty() : OptionalLong.of(pdcTextFarmId));

        long bdcTextFarmId = data.getLong("bdc_text_farm_fk");
        domain.setBdcTextFarmId(data.wasNull() ? OptionalLong.empty() : OptionalLong.of(bdcTextFarmId));

        long freedomFarmId = data.getLong("freedom_farm_id");
        domain.setFreedomFarmId(data.wasNull() ? OptionalLong.empty() : OptionalLong.of(freedomFarmId));

        return domain;
    }
}
