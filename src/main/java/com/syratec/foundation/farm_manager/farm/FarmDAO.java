/*
 * Looks up farms, clusters and cluster members with named queries run through F9DBAccess, and
 * turns each row into one of this package's immutable value objects. Every public method first
 * calls the rate limiter under its own name and then runs its query. Lookups that return sets
 * collect the rows into a HashSet inside the execute callback, while member lookups by address use
 * a single-row select wrapped in an Optional. Both role overloads use the same limiter name.
 */
package com.syratec.foundation.farm_manager.farm;

import com.syratec.common.NamedRateLimiters;
import com.syratec.common.RateLimiterConfig;
import com.syratec.foundation.db.F9DBAccess;
import com.syratec.foundation.db.Query;
import com.syratec.foundation.db.RowData;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reads hardware farms, their clusters and cluster members.
 */
public class FarmDAO {

    private final F9DBAccess dbAccess;
    private final NamedRateLimiters rateLimiters;

    public FarmDAO(F9DBAccess dbAccess, RateLimiterConfig rateLimiterConfig) {
        this.dbAccess = dbAccess;
        this.rateLimiters = new NamedRateLimiters(rateLimiterConfig);
    }

    /**
     * Finds the cluster member whose host is one of the given addresses
     */
    public Optional<ClusterMember> findClusterMemberByAddress(Set<InetAddress> addresses) {
        // Called before any parameter is built or the database is touched.
        rateLimiters.tryAcquire("findClusterMemberByAddress");

        Map<String, Object> params = new HashMap<>();
        params.put("addresses", toHostAddresses(addresses));
        return findClusterMember(FarmDAOConstants.LOAD_CLUSTER_MEMBER_BY_ADDRESS_QUERY, params);
    }

    /**
     * Finds the cluster member whose host is one of the given addresses and whose cluster has the role
     * of the given name or short name
     */
    public Optional<ClusterMember> findClusterMemberByAddressAndRole(Set<InetAddress> addresses, String role) {
        rateLimiters.tryAcquire("findClusterMemberByAddressAndRole");

        Map<String, Object> params = new HashMap<>();
        params.put("addresses", toHostAddresses(addresses));
        // The role text is bound as given; by this method's contract it may match either the
        // role's name or its short name.
        params.put("role", role);
        return findClusterMember(FarmDAOConstants.LOAD_CLUSTER_MEMBER_BY_ADDRESS_AND_ROLE_NAME_QUERY, params);
    }

    /**
     * Finds the cluster member whose host is one of the given addresses and whose cluster has the given role
     */
    public Optional<ClusterMember> findClusterMemberByAddressAndRole(Set<InetAddress> addresses, ClusterRole role) {
        // Uses the same limiter name as the String overload.
        rateLimiters.tryAcquire("findClusterMemberByAddressAndRole");

        Map<String, Object> params = new HashMap<>();
        params.put("addresses", toHostAddresses(addresses));
        // Only the role id is bound, so a ClusterRole with the right id matches whatever its names
        // are.
        params.put("roleId", role.getId());
        return findClusterMember(FarmDAOConstants.LOAD_CLUSTER_MEMBER_BY_ADDRESS_AND_ROLE_ID_QUERY, params);
    }

    public Set<ClusterMember> findClusterMembersByClusterId(long clusterId) {
        rateLimiters.tryAcquire("findClusterMembersByClusterId");

        // Rows are collected inside the callback and the filled set is returned through execute.
        // ClusterMember does not override equals, so each row stays a separate element, and no
        // rows give an empty set.
        return dbAccess.execute(null, sqlDataEntity -> {
            Set<ClusterMember> members = new HashSet<>();
            sqlDataEntity.select(
                    FarmDAOConstants.LOAD_CLUSTER_MEMBERS_BY_CLUSTER_ID_QUERY,
                    "clusterId", clusterId,
                    data -> members.add(createClusterMember(data)));
            return members;
        });
    }

    public Set<Farm> findFarmsByClusterId(long clusterId) {
        rateLimiters.tryAcquire("findFarmsByClusterId");

        return dbAccess.execute(null, sqlDataEntity -> {
            Set<Farm> farms = new HashSet<>();
            sqlDataEntity.select(
                    FarmDAOConstants.LOAD_FARMS_BY_CLUSTER_ID_QUERY,
                    "clusterId", clusterId,
                    data -> farms.add(new Farm(data.getLong("id"))));
            return farms;
        });
    }

    public Set<Cluster> findClustersByFarmId(long farmId) {
        rateLimiters.tryAcquire("findClustersByFarmId");

        return dbAccess.execute(null, sqlDataEntity -> {
            Set<Cluster> clusters = new HashSet<>();
            // Each cluster gets a new ClusterRole built from the joined role columns, so two
            // clusters with the same role hold distinct role objects and never the HAZELCAST
            // constant.
            sqlDataEntity.select(
                    FarmDAOConstants.LOAD_CLUSTERS_BY_FARM_ID_QUERY,
                    "farmId", farmId,
                    data -> clusters.add(new Cluster(data.getLong("id"),
                            new ClusterRole(data.getLong("role_id"), data.getString("role_name"), data.getString("role_short_name")))));
            return clusters;
        });
    }

    private Optional<ClusterMember> findClusterMember(Query query, Map<String, Object> params) {
        // A null result from singletonSelect becomes Optional.empty().
        return Optional.ofNullable(dbAccess.execute(null, sqlDataEntity ->
                sqlDataEntity.singletonSelect(query, params, this::createClusterMember)));
    }

    private List<String> toHostAddresses(Set<InetAddress> addresses) {
        // getHostAddress returns the literal IP, so no DNS lookup happens here.
        return addresses.stream().map(InetAddress::getHostAddress).collect(Collectors.toList());
    }

    private ClusterMember createClusterMember(RowData data) {
        long id = data.getLong("id");
        String host = data.getString("host");

        // wasNull takes no column, so it must come right after the read it checks; reordering
        // these reads would attach each null check to the wrong column. A NULL port gives a null
        // Integer.
        int port = data.getInt("port");
        Integer memberPort = data.wasNull() ? null : port;

        long clusterId = data.getLong("cluster_fk");
        // A NULL cluster_fk gives OptionalLong.empty(); any other value gives the id that was
        // read. data_center_fk below is handled the same way.
        OptionalLong memberClusterId = data.wasNull() ? OptionalLong.empty() : OptionalLong.of(clusterId);

        long dataCenterId = data.getLong("data_center_fk");
        OptionalLong memberDataCenterId = data.wasNull() ? OptionalLong.empty() : OptionalLong.of(dataCenterId);

        return new ClusterMember(id, host, memberPort, memberClusterId, memberDataCenterId);
    }
}
