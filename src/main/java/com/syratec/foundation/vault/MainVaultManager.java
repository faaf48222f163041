/*
 * Same operations as the tenant vault manager, but against the main vault: execute builds a
 * provider with createMain on the dao's connection, with no tenant id. Inputs go through
 * VaultManagerSerializerDeserializer to bytes before storing, and back after reading. Overloads
 * without aad pass null. There is no static convenience reader, and generateKey does not touch
 * domain_settings first.
 */
package com.syratec.foundation.vault;

import com.syratec.crypto.customer.vault.CustomerVaultProvider;
import com.syratec.crypto.customer.vault.CustomerVaultProviderFactory;
import com.syratec.crypto.customer.vault.VaultException;
import com.syratec.db.dao.F9JdbcDao;

import java.security.KeyStore;
import java.sql.SQLException;

public final class MainVaultManager implements IVaultManager {
    private final F9JdbcDao dao;

    /**
     * The caller owns the dao and its lifetime; this class never closes it.
     */
    public MainVaultManager(F9JdbcDao dao) {
        this.dao = dao;
    }

    private <T> T execute(CustomerVaultAction<T> action) {
        return dao.execute(connection -> {
            try {
                // A provider is created afresh on every call and bound to the connection that
                // dao.execute supplies.
                CustomerVaultProvider customerVault = CustomerVaultProviderFactory.createMain(() -> connection);
                return action.execute(customerVault);
            }
            catch(VaultException e) {
                // VaultException is wrapped in SQLException, with its cause kept.
                throw new SQLException(e);
            }
        });
    }

    @Override
    public long addSecret(String secret) {
        return addSecret(secret, null);
    }

    @Override
    public long addSecret(String secret, byte[] aad) {
        return execute(customerVault -> customerVault.addNewSecret(VaultManagerSerializerDeserializer.stringToBytes(secret), aad));
    }

    @Override
    public void updateSecret(long vaultId, String secret) {
        updateSecret(vaultId, secret, null);
    }

    @Override
    public void updateSecret(long vaultId, String secret, byte[] aad) {
        execute(customerVault -> {
            customerVault.updateSecret(vaultId, VaultManagerSerializerDeserializer.stringToBytes(secret), aad);
            return null;
        });
    }

    @Override
    public String getSecret(long vaultId) {
        return getSecret(vaultId, null);
    }

    @Override
    public String getSecret(long vaultId, byte[] aad) {
        // Null bytes from the vault give a null String.
        byte[] secret = execute(customerVault -> customerVault.getSecret(vaultId, aad));
        return VaultManagerSerializerDeserializer.bytesToString(secret);
    }

    @Override
    public long addKeyStore(KeyStore keyStore) {
        return addKeyStore(keyStore, null);
    }

    @Override
    public long addKeyStore(KeyStore keyStore, byte[] aad) {
        // keystoreToBytes rejects a non-PKCS12 keystore with IllegalArgumentException before
        // anything is stored.
        return execute(customerVault -> customerVault.addNewSecret(VaultManagerSerializerDeserializer.keystoreToBytes(keyStore), aad));
    }

    @Override
    public void updateKeyStore(long vaultId, KeyStore keyStore) {
        updateKeyStore(vaultId, keyStore, null);
    }

    @Override
    public void updateKeyStore(long vaultId, KeyStore keyStore, byte[] aad) {
        execute(customerVault -> {
            customerVault.updateSecret(vaultId, VaultManagerSerializerDeserializer.keystoreToBytes(keyStore), aad);
            return null;
        });
    }

    @Override
    public KeyStore getKeyStore(long vaultId) {
        return getKeyStore(vaultId, null);
    }

    @Override
    public KeyStore getKeyStore(long vaultId, byte[] aad) {
        // Null or empty stored bytes give a null KeyStore; a wrong leading marker throws
        // IllegalArgumentException.
        return execute(customerVault -> VaultManagerSerializerDeserializer.bytesToKeyStore(customerVault.getSecret(vaultId, aad)));
    }

    /**
     * Unlike the tenant version, this only asks the main vault to generate a data key under the
     * given master key name.
     */
    public void generateKey(String masterKeyName) {
        execute(customerVault -> {
            customerVault.generateNewDataKey(masterKeyName);
            return null;
        });
    }

    @FunctionalInterface
    private interface CustomerVaultAction<T> {
        T execute(CustomerVaultProvider customerVault) throws VaultException;
    }
}
