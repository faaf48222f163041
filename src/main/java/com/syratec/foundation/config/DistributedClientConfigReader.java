/*
 * Assembles the Hazelcast client configuration for one Hazelcast cluster and data center.
 * readConfig starts from an XML config stored in the farm manager, or a plain ClientConfig when
 * none is stored. It then merges the client property group over the config's properties and
 * finally points the client at the hosts recorded as members of that cluster.
 */
package com.syratec.foundation.config;

import com.syratec.foundation.farm_manager.F9CoreFarmManager;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.client.config.ClientNetworkConfig;
import com.hazelcast.client.config.XmlClientConfigBuilder;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@RequiredArgsConstructor
public class DistributedClientConfigReader {

    private static final Logger LOG = LogManager.getLogger(DistributedClientConfigReader.class);

    final static String HAZELCAST_CLIENT_PROP_GROUP = "freedom.hazelcast.client";
    final static String HAZELCAST_XML_VARIABLES_PROP_GROUP = "freedom.hazelcast.client.xmlvariables";

    /**
     * Group and key under which the whole client XML document is stored; the xmlvariables group
     * above supplies the values substituted into that XML while it is parsed.
     */
    final static String HAZELCAST_CLIENT_CONF_GROUP = "freedom.hazelcast.client.conf";
    final static String HAZELCAST_CLIENT_CONFIG_XML_PROPERTY = "xml";

    @NonNull
    private final F9CoreFarmManager farmManager;

    private final long hazelcastClusterId;

    private final long datacenterId;

    public ClientConfig readConfig() {
        ClientConfig config = this.getBaseConfig();
        this.applyProperties(config);
        ClientNetworkConfig networkConfig = config.getNetworkConfig();
        // This step runs last and replaces the address list, so any addresses written in the XML
        // are overwritten by the members recorded for the cluster.
        networkConfig.setAddresses(this.getHazelcastNodesAdresses());
        return config;
    }

    private void applyProperties(ClientConfig config) {
        var keyValuePairs = this.farmManager.getConfigDAO().getProperties(this.hazelcastClusterId, this.datacenterId, HAZELCAST_CLIENT_PROP_GROUP);
        Properties properties = config.getProperties();
        // Stored properties win over any properties of the same name already set by the XML.
        properties.putAll(keyValuePairs);
        LOG.info("additional properties: {}", properties);

        config.setProperties(properties);
    }

    private ClientConfig getBaseConfig() {
        var producer = new XmlConfigProducer(this.farmManager);
        return producer.produce(
                this.hazelcastClusterId,
                this.datacenterId,
                HAZELCAST_CLIENT_CONF_GROUP,
                HAZELCAST_CLIENT_CONFIG_XML_PROPERTY,
                HAZELCAST_XML_VARIABLES_PROP_GROUP,
                (xmlData, xmlProperties) -> {
                    XmlClientConfigBuilder xmlBuilder = new XmlClientConfigBuilder(xmlData);
                    xmlBuilder.setProperties(xmlProperties);
                    return xmlBuilder.build();
                },
                () -> new ClientConfig());
    }

    private List<String> getHazelcastNodesAdresses() {
        return this.farmManager.getFarmDAO().findClusterMembersByClusterId(this.hazelcastClusterId).stream().map(m -> {
            // A member with host h1 and port 5701 becomes "h1:5701"; a member without a port
            // contributes only its host, leaving the port choice to the client.
            if (m.getPort() != null) {
                return m.getHost() + ":" + m.getPort();
            }
            return m.getHost();
        }).collect(Collectors.toList());
    }

}
