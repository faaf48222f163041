/*
 * Produces a configuration object of any type from an XML document kept in the farm manager's
 * config store. The public produce looks up the XML under a group and key for a cluster and data
 * center. The private overload then parses it with the caller's builder function, passing the
 * variables group as Properties. When nothing is stored, it falls back to the caller's default
 * supplier instead.
 */
package com.syratec.foundation.config;

import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.farm_manager.F9CoreFarmManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@RequiredArgsConstructor
public class XmlConfigProducer {

    private static final Logger LOG = LogManager.getLogger(XmlConfigProducer.class);

    @NonNull
    private F9CoreFarmManager farmManager;

    public <R> R produce(long clusterId,
                         long datacenterId,
                         String xmlConfigGroupName,
                         String xmlPropertyName,
                         String xmlVariablesGroupName,
                         BiFunction<InputStream, Properties, R> xmlConfigProducer,
                         Supplier<R> defaultConfigProducer) {
        Optional<String> configuration = this.farmManager.getConfigDAO().getProperty(
                clusterId,
                datacenterId,
                xmlConfigGroupName,
                xmlPropertyName);
        LOG.info("xml configuration: {}", configuration);

        // The variables group is read only on the XML path; the default path makes no further
        // store lookups.
        return this.produce(clusterId, datacenterId, configuration, xmlVariablesGroupName, xmlConfigProducer, defaultConfigProducer);
    }

    private <R> R produce(long clusterId,
                          long datacenterId,
                          Optional<String> xmlConfig,
                          String xmlVariablesGroupName,
                          BiFunction<InputStream, Properties, R> xmlConfigProducer,
                          Supplier<R> defaultConfigProducer) {
        if (xmlConfig.isPresent()) {
            try {
                // The stream is closed when the try block ends, so the builder must finish reading
                // it inside apply; the default charset turns the string into bytes.
                try (InputStream xmlData = IOUtils.toInputStream(xmlConfig.get(), Charset.defaultCharset())) {
                    var keyValuePairs = this.farmManager.getConfigDAO().getProperties(clusterId, datacenterId, xmlVariablesGroupName);
                    var properties = new Properties();
                    properties.putAll(keyValuePairs);
                    LOG.info("additional properties: {}", properties);

                    return xmlConfigProducer.apply(xmlData, properties);
                }
            }
            catch (IOException e) {
                LOG.catching(e);
                // An IOException, for example from closing the stream, is rethrown wrapped in the
                // unchecked F9RuntimeException, so produce declares no checked exceptions.
                throw new F9RuntimeException(e);
            }
        }
        LOG.info("client XML config was not found. Use default config.");
        return defaultConfigProducer.get();
    }

}
