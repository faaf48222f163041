/*
 * Builds the Hazelcast member configuration for an embedded instance that serves local locks in
 * one cluster role. readConfig runs three steps in a fixed order. First it takes the stored XML
 * config or a default one. Next it forces a per-JVM group and instance name, a minimum cluster
 * size of one and no multicast join. Last it merges the stored property group. Because properties
 * come last, a stored property can override the forced minimum cluster size, while the group name,
 * instance name and multicast setting keep their forced values.
 */
package com.syratec.foundation.config;

import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.farm_manager.F9CoreFarmManager;
import com.syratec.foundation.farm_manager.farm.ClusterRole;
import com.hazelcast.config.Config;
import com.hazelcast.config.GroupConfig;
import com.hazelcast.config.XmlConfigBuilder;

import java.time.Clock;
import java.util.Properties;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@RequiredArgsConstructor
public class LocalConfigReader {

    private static final Logger LOG = LogManager.getLogger(LocalConfigReader.class);

    final static String LOCAL_HAZELCAST_CONF_GROUP = "freedom.hazelcast.local.conf";
    final static String LOCAL_HAZELCAST_XML_VARIABLES_PROP_GROUP = "freedom.hazelcast.local.xmlvariables";
    final static String LOCAL_HAZELCAST_PROP_GROUP = "freedom.hazelcast.local";
    final static String LOCAL_HAZELCAST_XML_CONFIG_PROPERTY = "xml";
    final static String INITIAL_MIN_CLUSTER_SIZE_PROPERTY = "hazelcast.initial.min.cluster.size";
    final static String INITIAL_MIN_CLUSTER_SIZE_PROPERTY_VALUE = "1";

    /**
     * Used only when no XML config is stored; an XML config keeps whatever port it declares.
     */
    final static int DEFAULT_LOCAL_LOCK_PORT = 5778;

    @NonNull
    private final F9CoreFarmManager farmManager;

    @NonNull
    private final ClusterRole clusterRole;

    private final long localClusterId;

    private final long datacenterId;

    public Config readConfig() {
        Config config = this.getBaseLocalConfig();
        this.applyHardcodedConfiguration(config);
        this.applyProperties(config);
        return config;
    }

    private void applyHardcodedConfiguration(Config config) {
        // A minimum of one lets the member start without waiting for others to join.
        config.setProperty(INITIAL_MIN_CLUSTER_SIZE_PROPERTY, INITIAL_MIN_CLUSTER_SIZE_PROPERTY_VALUE);
        String localInstanceId = this.createUniqueServiceName(this.clusterRole);
        // Hazelcast members only form a cluster with others of the same group name, and this name
        // differs per JVM and per call, so the instance stays on its own.
        config.setGroupConfig(new GroupConfig(localInstanceId));
        config.setInstanceName(localInstanceId);
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        LOG.info("applied the hardcoded configuration and set localInstanceId: {}", localInstanceId);
    }

    private String createUniqueServiceName(ClusterRole clusterRole) {
        var clusterMemeber = this.farmManager.getThisJVMClusterMemberByRole(clusterRole)
                .orElseThrow(() -> new F9RuntimeException("Configuration problem: could not find a cluster member of type " + clusterRole.getName() + " on this JVM"));
        // The name has the form shortName_memberId_host_millis; for example, a member with id 7 on
        // host node1 gives "<short>_7_node1_<millis>". The clock part keeps two configs built in
        // the same JVM from sharing a name unless both are created in the same millisecond.
        return clusterRole.getShortName()
                +
                "_" + clusterMemeber.getId() + "_" + clusterMemeber.getHost()
                +
                "_" + Clock.systemDefaultZone().millis();
    }

    private Config getBaseLocalConfig() {
        var producer = new XmlConfigProducer(this.farmManager);
        return producer.produce(
                this.localClusterId,
                this.datacenterId,
                LOCAL_HAZELCAST_CONF_GROUP,
                LOCAL_HAZELCAST_XML_CONFIG_PROPERTY,
                LOCAL_HAZELCAST_XML_VARIABLES_PROP_GROUP,
                (xmlData, xmlProperties) -> {
                    XmlConfigBuilder xmlBuilder = new XmlConfigBuilder(xmlData);
                    xmlBuilder.setProperties(xmlProperties);
                    return xmlBuilder.build();
                },
                () -> {
                    Config config = new Config();
                    this.applyDefaultPort(config);
                    return config;
                });
    }

    private void applyProperties(Config config) {
        var keyValuePairs = this.farmManager.getConfigDAO().getProperties(this.localClusterId, this.datacenterId, LOCAL_HAZELCAST_PROP_GROUP);
        Properties properties = config.getProperties();
        properties.putAll(keyValuePairs);
        LOG.info("additional properties: {}", properties);

        config.setProperties(properties);
    }

    private void applyDefaultPort(Config config) {
        config.getNetworkConfig().setPort(DEFAULT_LOCAL_LOCK_PORT);
    }
}
