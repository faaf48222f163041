/*
 * Builds the RabbitMQ client objects that producer and consumer connections share.
 * getRabbitMQConfig reads the rabbitmq section of the application settings,
 * prepareConnectionFactory turns its host, port and credentials into a caching connection factory,
 * and prepareConnectionSettings applies cache sizes, automatic recovery and an optional channel
 * limit. createRabbitAdmin wraps a factory with a template that converts bodies to and from JSON.
 * The listener flag only changes the CONSUMER or PRODUCER label in log lines.
 */
package com.syratec.foundation.rmq;

import com.syratec.foundation.SccAppConfig;
import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.util.Assert;

/**
 * Base class for RabbitMQ connections instances
 */
public abstract class RabbitMqMessenger {
    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMqMessenger.class);

    /**
     * Retrieve the RabbitMQ configuration
     * @param bListenerMode - whether the connection is for a consumer (otherwise a producer)
     * @return {@link SccAppConfig}
     */
    protected SccAppConfig getRabbitMQConfig(boolean bListenerMode) {
        LOGGER.debug("Creating RMQ {} connection factory...", getMessengerType(bListenerMode));
        SccAppConfigService sccAppCfgSvc = SccAppContextUtil.getAppConfigService();
        SccAppConfig svcConfig = sccAppCfgSvc.getAppSettings();
        SccAppConfig rabbitmqCfg = svcConfig.getHMObject("rabbitmq");
        // Fails with IllegalArgumentException when the section is absent.
        Assert.notNull(rabbitmqCfg, "app.rabbitmq property must not be null");
        return rabbitmqCfg;
    }

    protected CachingConnectionFactory prepareConnectionFactory(SccAppConfig rabbitmqCfg, boolean bListenerMode) {
        LOGGER.debug("Creating RMQ {} connection factory, retrieving RabbitMQ configuration...",
            getMessengerType(bListenerMode));

        // Host defaults to localhost and port to 5672; user and password get no default here.
        String host = rabbitmqCfg.getString("host", "localhost");
        int port = rabbitmqCfg.getInt("port", 5672);
        String user = rabbitmqCfg.getString("user");
        String pw = rabbitmqCfg.getString("password");

        CachingConnectionFactory connectionFactory;

        // Old format
        boolean usedOldFormat = !host.matches("^.+:\\d+");
        if (usedOldFormat) {
            LOGGER.debug("Creating RMQ using old format with host {} and port {}", host, port);
            connectionFactory = new CachingConnectionFactory(host);
            connectionFactory.setPort(port);
        } else {
            connectionFactory = new CachingConnectionFactory();
            connectionFactory.setAddresses(host);
        }
        connectionFactory.setUsername(user);
        connectionFactory.setPassword(pw);

        prepareConnectionSettings(rabbitmqCfg, connectionFactory);

        LOGGER.debug("Creating RMQ {} connection factory completed!", getMessengerType(bListenerMode));
        return connectionFactory;
    }

    protected void prepareConnectionSettings(SccAppConfig rabbitmqCfg, CachingConnectionFactory connectionFactory) {
        // CONNECTION mode caches whole connections, up to connCacheSize, each with its own channel
        // cache of chnlCacheSize.
        connectionFactory.setCacheMode(CachingConnectionFactory.CacheMode.CONNECTION);
        int connCacheSize = rabbitmqCfg.getInt("conn_cache_size", ConnectionType.CONN_CACHE_SIZE);
        int chnlCacheSize = rabbitmqCfg.getInt("chnl_cache_size", ConnectionType.CHNL_CACHE_SIZE);

        connectionFactory.setConnectionCacheSize(connCacheSize);
        connectionFactory.setChannelCacheSize(chnlCacheSize);

        // Enables the underlying client's automatic recovery of dropped connections.
        connectionFactory.getRabbitConnectionFactory().setAutomaticRecoveryEnabled(true);

        // a negative value keeps the client's default channel max
        int requestedChannelMax = rabbitmqCfg.getInt("channel_max", -1);
        // Any value from zero up is applied to the client factory.
        if (requestedChannelMax >= 0) {
            connectionFactory.getRabbitConnectionFactory().setRequestedChannelMax(requestedChannelMax);
        }
    }

    protected CachingConnectionFactory createConnectionFactory(boolean bListenerMode) {
        return prepareConnectionFactory(getRabbitMQConfig(bListenerMode), bListenerMode);
    }

    protected RabbitAdmin createRabbitAdmin(ConnectionFactory connectionFactory, boolean bListenerMode) {
        LOGGER.debug("Creating {} RMQ client...", getMessengerType(bListenerMode));
        RabbitAdmin rabbitAdmin = new RabbitAdmin(connectionFactory);
        // Bodies sent through this template are serialized as JSON by Jackson, and received ones
        // are read back the same way.
        rabbitAdmin.getRabbitTemplate()
            .setMessageConverter(new Jackson2JsonMessageConverter());
        return rabbitAdmin;
    }

    protected String getMessengerType(boolean bListenerMode) {
        return bListenerMode ? ConnectionType.CONSUMER.toString() : ConnectionType.PRODUCER.toString();
    }
}
