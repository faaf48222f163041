/*
 * Mutable holder for everything F9DBAccess needs: the provider config, the factory config, and a
 * key file path for password decryption. For each of the VCC and SCC sides it also holds an enable
 * flag and a manager config. F9DBAccess reads it once in its constructor and changes the password
 * properties inside it in place.
 */
package com.syratec.foundation.db;

import com.syratec.foundation.db.providers.DataSourceProviderConfig;
import com.syratec.foundation.db.providers.SCCDataSourceManagerConfig;
import com.syratec.foundation.db.providers.VCCDataSourceManagerConfig;

/**
 * A model of config settings for {@link F9DBAccess} instance.
 */
public class F9DBAccessConfig {

    private DataSourceProviderConfig dataSourceProviderConfig;
    /**
     * Created eagerly, so building this config already loads the default properties resource;
     * setting a replacement later does not undo that load.
     */
    private DataSourceFactoryConfig dataSourceFactoryConfig = new DataSourceFactoryConfig();

    /**
     * Both flags default to false. When a flag is true, its matching manager config must be set,
     * or F9DBAccess construction fails.
     */
    private boolean vccDBAccessEnabled;
    private VCCDataSourceManagerConfig vccDataSourceManagerConfig;

    private boolean sccDBAccessEnabled;
    /**
     * Used to build the PasswordDecryptor that decrypts every configured password.
     */
    private String keyFilePath;
    private SCCDataSourceManagerConfig sccDataSourceManagerConfig;


    public DataSourceFactoryConfig getDataSourceFactoryConfig() {
        return dataSourceFactoryConfig;
    }

    /**
     * With null here, F9DBAccess skips decrypting the factory defaults and passes the null on to
     * DataSourceFactory.
     */
    public void setDataSourceFactoryConfig(DataSourceFactoryConfig dataSourceFactoryConfig) {
        this.dataSourceFactoryConfig = dataSourceFactoryConfig;
    }

    public String getKeyFilePath() {
        return keyFilePath;
    }

    public void setKeyFilePath(String keyFilePath) {
        this.keyFilePath = keyFilePath;
    }

    /**
     * Passed unchanged to the DataSourceProvider constructor.
     */
    public DataSourceProviderConfig getDataSourceProviderConfig() {
        return dataSourceProviderConfig;
    }

    public void setDataSourceProviderConfig(DataSourceProviderConfig dataSourceProviderConfig) {
        this.dataSourceProviderConfig = dataSourceProviderConfig;
    }

    public boolean isVccDBAccessEnabled() {
        return vccDBAccessEnabled;
    }

    public void setVccDBAccessEnabled(boolean vccDBAccessEnabled) {
        this.vccDBAccessEnabled = vccDBAccessEnabled;
    }

    public VCCDataSourceManagerConfig getVccDataSourceManagerConfig() {
        return vccDataSourceManagerConfig;
    }

    public void setVccDataSourceManagerConfig(VCCDataSourceManagerConfig vccDataSourceManagerConfig) {
        this.vccDataSourceManagerConfig = vccDataSourceManagerConfig;
    }

    public boolean isSccDBAccessEnabled() {
        return sccDBAccessEnabled;
    }

    public void setSccDBAccessEnabled(boolean sccDBAccessEnabled) {
        this.sccDBAccessEnabled = sccDBAccessEnabled;
    }

    public SCCDataSourceManagerConfig getSccDataSourceManagerConfig() {
        return sccDataSourceManagerConfig;
    }

    public void setSccDataSourceManagerConfig(SCCDataSourceManagerConfig sccDataSourceManagerConfig) {
        this.sccDataSourceManagerConfig = sccDataSourceManagerConfig;
    }

    @Override
    public String toString() {
        return "F9DBAccessConfig{" +
                "dataSourceProviderConfig=" + dataSourceProviderConfig +
                ", dataSourceFactoryConfig=" + dataSourceFactoryConfig +
                ", vccDBAccessEnabled=" + vccDBAccessEnabled +
                ", vccDataSourceManagerConfig=" + vccDataSourceManagerConfig +
                ", sccDBAccessEnabled=" + sccDBAccessEnabled +
                ", sccDataSourceManagerConfig=" + sccDataSourceManagerConfig +
                ", keyFilePath=" + keyFilePath +
                '}';
    }
}
