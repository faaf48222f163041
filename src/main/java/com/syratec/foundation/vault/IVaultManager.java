/*
 * Contract for storing secrets as strings and keystores in a vault. Adding returns a long id,
 * which update and get take. Every method has an overload with an extra aad byte array; the
 * shorter form passes null in both implementations.
 */
package com.syratec.foundation.vault;

import java.security.KeyStore;

public interface IVaultManager {
    long addSecret(String secret);
    long addSecret(String secret, byte[] aad);

    long addKeyStore(KeyStore keyStore);
    long addKeyStore(KeyStore keyStore, byte[] aad);

    void updateSecret(long vaultId, String secret);
    void updateSecret(long vaultId, String secret, byte[] aad);

    void updateKeyStore(long vaultId, KeyStore keyStore);
    void updateKeyStore(long vaultId, KeyStore keyStore, byte[] aad);

    String getSecret(long vaultId);
    String getSecret(long vaultId, byte[] aad);

    KeyStore getKeyStore(long vaultId);
    KeyStore getKeyStore(long vaultId, byte[] aad);

}
