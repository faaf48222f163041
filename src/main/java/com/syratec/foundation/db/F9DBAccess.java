/*
 * Builds the database access stack from one config and exposes it. The constructor first replaces
 * each configured password with its decrypted form. It then creates the provider, the factory, the
 * VCC and SCC managers that are enabled, and the SQLDataEntity that runs queries through the
 * provider. start, stop and shutdown pass straight to the provider, and execute runs a command
 * with a DBContext bound to the current thread.
 */
package com.syratec.foundation.db;

import com.syratec.foundation.common.exceptions.F9RuntimeException;
import com.syratec.foundation.db.data.EntityType;
import com.syratec.foundation.db.data.ReadPreference;
import com.syratec.foundation.db.providers.DataSourceProvider;
import com.syratec.foundation.db.providers.SCCDataSourceManager;
import com.syratec.foundation.db.providers.VCCDataSourceManager;

import java.sql.Connection;
import java.util.List;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The access entry point to the DB component.
 */
public class F9DBAccess {

    private static final Logger LOG = LogManager.getLogger(F9DBAccess.class);

    private F9DBAccessConfig config;
    private DataSourceProvider dataSourceProvider;
    private DataSourceFactory dataSourceFactory;
    private SQLDataEntity sqlDataEntity;

    public F9DBAccess(F9DBAccessConfig config) {
        this.config = config;
        // Decryption must run first because the factory and the managers are handed these same
        // config objects and must find plain passwords in them.
        decryptPassword();
        initInternals();
    }

    private void decryptPassword() {
        final String passwordProperty = "password";

        PasswordDecryptor passwordDecryptor = new PasswordDecryptor(config.getKeyFilePath());

        //decrypt factory config default properties
        if (config.getDataSourceFactoryConfig() != null) {
            DataSourceFactoryConfig dataSourceFactoryConfig = config.getDataSourceFactoryConfig();
            // Rewrites the password default in place, so the config now holds the decrypted value;
            // passing the same config to a second instance would feed an already decrypted value
            // to the decryptor.
            dataSourceFactoryConfig.getDefaultProperties().setProperty(passwordProperty,
                    passwordDecryptor.decryptPassword(dataSourceFactoryConfig.getDefaultProperties().getProperty(passwordProperty)));
        }

        //decrypt all datasources password
        if (config.getVccDataSourceManagerConfig() != null) {
            // Manager configs are decrypted whenever present, even if that side's access flag is
            // off.
            setDecryptedPassword(config.getVccDataSourceManagerConfig().getDataSourceConfigs(), passwordProperty, passwordDecryptor);
        }
        if (config.getSccDataSourceManagerConfig() != null) {
            setDecryptedPassword(config.getSccDataSourceManagerConfig().getDataSourceConfigs(), passwordProperty, passwordDecryptor);
        }

    }

    /**
     * Overwrites the password property inside each data source's own Properties object.
     */
    private void setDecryptedPassword(List<DataSourceConfig> dataSourceConfigs, String propertyName, PasswordDecryptor passwordDecryptor) {
        dataSourceConfigs.forEach(dataSourceConfig -> {
            dataSourceConfig.getProperties()
                    .setProperty(propertyName, passwordDecryptor.decryptPassword(dataSourceConfig.getProperties().getProperty(propertyName)));
        });
    }

    private void initInternals() {
        // The provider is built before the managers because each manager receives it and is then
        // registered back on it.
        dataSourceProvider = new DataSourceProvider(config.getDataSourceProviderConfig());

        dataSourceFactory = new DataSourceFactory(config.getDataSourceFactoryConfig());

        // An enabled side without its manager config stops construction with F9RuntimeException; a
        // disabled side gets no manager.
        if (config.isVccDBAccessEnabled()) {
            if (config.getVccDataSourceManagerConfig() == null) {
                throw new F9RuntimeException("Missing VCC Datasource manager configuration while VCC access is enabled");
            }
            dataSourceProvider.setVccDataSourceManager(new VCCDataSourceManager(config.getVccDataSourceManagerConfig(), dataSourceProvider, dataSourceFactory));
        }

        if (config.isSccDBAccessEnabled()) {
            if (config.getSccDataSourceManagerConfig() == null) {
                throw new F9RuntimeException("Missing SCC Datasource manager configuration while SCC access is enabled");
            }
            dataSourceProvider.setSccDataSourceManager(new SCCDataSourceManager(config.getSccDataSourceManagerConfig(), dataSourceProvider, dataSourceFactory));
        }

        // Created last, after the managers have been registered on the provider it wraps.
        sqlDataEntity = new SQLDataEntity(dataSourceProvider);
    }

    public void start() {
        dataSourceProvider.start();
    }

    public void stop() {
        dataSourceProvider.stop();
    }

    public void shutdown() {
        dataSourceProvider.shutdown();
    }

    public SQLDataEntity getSqlDataEntity() {
        return sqlDataEntity;
    }

    /**
     * The context is passed explicitly to the provider here rather than read from the thread.
     */
    public Connection getConnection(EntityType entityType, ReadPreference readPreference, DBContext context) {
        return dataSourceProvider.getConnection(entityType, readPreference, context);
    }

    /**
     * Saves the thread's current context and restores it in finally, so nested calls get the outer
     * context back; if none was set, the thread is left empty. Example: with outer context A and
     * inner context B, get() returns B during the inner command and A again afterward.
     */
    public <R> R execute(DBContext context, Function<SQLDataEntity, R> command) {
        DBContext oldContext = DBContext.get();
        DBContext.set(context);
        try {
            return command.apply(sqlDataEntity);
        } finally {
            DBContext.clear();
            if (oldContext != null) {
                DBContext.set(oldContext);
            }
        }
    }

}
