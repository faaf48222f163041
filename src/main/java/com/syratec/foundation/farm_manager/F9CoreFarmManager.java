package com.syratec.foundation.farm_manager;

import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.db.F9DBAccess;
import com.syratec.foundation.farm_manager.cluster.ConfigDAO;
import com.syratec.foundation.farm_manager.domain.Domain;
import com.syratec.foundation.farm_manager.domain.DomainDAO;
import com.syratec.foundation.farm_manager.farm.Cluster;
import com.syratec.foundation.farm_manager.farm.ClusterMember;
import com.syratec.foundation.farm_manager.farm.ClusterRole;
import com.syratec.foundation.farm_manager.farm.Farm;
import com.syratec.foundation.farm_manager.farm.FarmDAO;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides access to Farm Manager functionality
 */
public class F9CoreFarmManager {

    private final FarmDAO farmDAO;

    private final DomainDAO domainDAO;

    private final ConfigDAO configDAO;


    /**
     * Each DAO gets its own config and its own NamedRateLimiters. The same call name in two DAOs
     * is limited separately.
     */
    public F9CoreFarmManager(F9DBAccess dbAccess, F9CoreFarmManagerConfig config) {
        farmDAO = new FarmDAO(dbAccess, config.getFarmDAORateLimitConfig());
        domainDAO = new DomainDAO(dbAccess, config.getDomainDAORateLimitConfig());
        configDAO = new ConfigDAO(dbAccess, config.getConfigDAORateLimitConfig());
    }

    /**
     * Returns the FarmDAO used to obtain hardware farm & cluster related data
     */
    public FarmDAO getFarmDAO() {
        return this.farmDAO;
    }

    /**
     * Returns the DomainDAO used to obtain domain related data
     */
    public DomainDAO getDomainDAO() {
        return this.domainDAO;
    }


    /**
     * Returns the ConfigDAO used to obtain configuration (properties) database
     */
    public ConfigDAO getConfigDAO() {
        return configDAO;
    }

    /**
     * Returns the cluster member information for the cluster member running on the current OS / JVM
     */
    public Optional<ClusterMember> getThisJVMClusterMember() {
        // Collects every non-loopback address, IPv4 and IPv6, on every interface. Interfaces that
        // are down are not excluded. The DAO matches the member against this whole set.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            Set<InetAddress> hostAddresses = new HashSet<>();

            while (interfaces.hasMoreElements()) {
                NetworkInterface netIf = interfaces.nextElement();
                // Loopback addresses are alike on every host, so they cannot tell this host's
                // member apart.
                if (!netIf.isLoopback()) {
                    hostAddresses.addAll(
                            netIf.getInterfaceAddresses().stream()
                                    .map(InterfaceAddress::getAddress)
                                    .collect(Collectors.toSet())
                    );
                }
            }

            return getFarmDAO().findClusterMemberByAddress(hostAddresses);
        } catch (SocketException e) {
            // Wrapped so callers need not declare SocketException.
            throw new F9RuntimeException(e);
        }
    }

    /**
     * Returns the cluster member information for the cluster member running on the current OS / JVM
     * by role name or shortName
     */
    @Deprecated
    public Optional<ClusterMember> getThisJVMClusterMemberByRole(String role) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            Set<InetAddress> hostAddresses = new HashSet<>();

            while (interfaces.hasMoreElements()) {
                NetworkInterface netIf = interfaces.nextElement();
                if (!netIf.isLoopback()) {
                    hostAddresses.addAll(
                            netIf.getInterfaceAddresses().stream()
                                    .map(InterfaceAddress::getAddress)
                                    .collect(Collectors.toSet())
                    );
                }
            }

            // The role string is passed to the DAO unchanged.
            return getFarmDAO().findClusterMemberByAddressAndRole(hostAddresses,role);
        } catch (SocketException e) {
            throw new F9RuntimeException(e);
        }
    }

    /**
     * Returns the cluster member information for the cluster member running on the current OS / JVM
     * by role
     *
     * @param role ClusterRole
     */
    public Optional<ClusterMember> getThisJVMClusterMemberByRole(ClusterRole role) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            Set<InetAddress> hostAddresses = new HashSet<>();

            while (interfaces.hasMoreElements()) {
                NetworkInterface netIf = interfaces.nextElement();
                if (!netIf.isLoopback()) {
                    hostAddresses.addAll(
                            netIf.getInterfaceAddresses().stream()
                                    .map(InterfaceAddress::getAddress)
                                    .collect(Collectors.toSet())
                    );
                }
            }

            return getFarmDAO().findClusterMemberByAddressAndRole(hostAddresses,role);
        } catch (SocketException e) {
            throw new F9RuntimeException(e);
        }
    }

    /**
     * Returns the set of Farms that host the calling JVM process
     */
    public Set<Farm> getCurrentHostFarms() throws SocketException {

        // Socket failures arrive here as F9RuntimeException, not as the declared SocketException.
        Optional<ClusterMember> hostClusterMember = getThisJVMClusterMember();

        // Both "no member found for this host" and "member not in any cluster" give an empty set,
        // not an exception.
        boolean assignedToCluster = hostClusterMember.isPresent() && hostClusterMember.get().getClusterId().isPresent();

        return assignedToCluster ? farmDAO.findFarmsByClusterId(hostClusterMember.get().getClusterId().getAsLong()) : Collections.emptySet();
    }

    /**
     * Returns the list of domains currently hosted on the specified text farm
     */
    public Set<Domain> getDomainsCurrentlyAssignedToTextFarm(long farmId) {
        // Keeps a domain only when "active on its PDC host" equals "this farm is its PDC text
        // farm". For example, a domain whose active host equals its PDC host is listed only under
        // its PDC text farm. A domain active elsewhere is listed under every other farm the DAO
        // returns, but not under its PDC text farm.
        return domainDAO.getDomainsAssignedToTextFarm(farmId).stream().filter(domain -> {
            // A missing PDC host id or a null active host counts as not on PDC.
            boolean isOnPDC = domain.getPdcDomainHostId().isPresent() &&
                    domain.getActiveDomainHostId() != null &&
                    domain.getPdcDomainHostId().getAsLong() == domain.getActiveDomainHostId();
            boolean isPDCTextFarm = domain.getPdcTextFarmId().isPresent() && domain.getPdcTextFarmId().getAsLong() == farmId;
            return isOnPDC == isPDCTextFarm;
        }).collect(Collectors.toSet());
    }

    /**
     * Returns a single Cluster configured with the given role for the given farm, if we happen to know that such cluster exists.
     * Return empty, otherwise, which usually means that there is no such cluster.
     *
     * @param farmId The Farm to be searched for Clusters.
     * @param role The Role the Cluster provides.
     * @return Cluster or nothing.
     */
    @Deprecated
    public Optional<Cluster> findClusterByRole(long farmId, String role) {
        // Case-insensitive match on either the role name or its short name. If several clusters
        // match, the first in DAO order wins.
        return farmDAO.findClustersByFarmId(farmId).stream()
                .filter(cluster -> cluster.getRole().getName().equalsIgnoreCase(role) || cluster.getRole().getShortName().equalsIgnoreCase(role))
                .findFirst();
    }

    /**
     * Returns a single Cluster configured with the given role for the given farm, if we happen to know that such cluster exists.
     * Return empty, otherwise, which usually means that there is no such cluster.
     *
     * @param farmId The Farm to be searched for Clusters.
     * @param role The Role the Cluster provides.
     * @return Cluster or nothing.
     */
    public Optional<Cluster> findClusterByRole(long farmId, ClusterRole role) {
        // Matches by role id only. Name and short name are ignored here.
        return farmDAO.findClustersByFarmId(farmId).stream()
                .filter(cluster -> cluster.getRole().getId() == role.getId())
                .findFirst();
    }

}
