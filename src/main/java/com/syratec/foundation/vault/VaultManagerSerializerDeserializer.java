/*
 * Converts vault payloads to and from byte arrays. Strings are stored as UTF-8; keystores are
 * stored as one type-marker byte followed by the PKCS12 store written with an empty password.
 * Reading checks the marker before loading the rest.
 */
package com.syratec.foundation.vault;

import com.syratec.crypto.customer.vault.VaultException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

/**
 * Intended to serialize / deserialize data before it is passed into {@link com.syratec.crypto.customer.vault.CustomerVaultProvider}.
 * Serialization and deserialization SHOULD ONLY be used within the VaultManager
 */
final class VaultManagerSerializerDeserializer {
    private static final String SUPPORTED_KEYSTORE_TYPE = "PKCS12";
    /**
     * Written as byte 0 of every serialized keystore; bytesToKeyStore refuses any other value.
     */
    private static final byte SUPPORTED_KEYSTORE_TYPE_MARKER = 0x1;
    /**
     * Both store and load use this empty password, so the two sides have to keep using the same
     * one.
     */
    private static final char[] EMPTY_KEYSTORE_PASSWORD = new char[0];

    private VaultManagerSerializerDeserializer() {
        // NOOP: hide
    }

    static byte[] stringToBytes(String secret) {
        return secret.getBytes(StandardCharsets.UTF_8);
    }
    static String bytesToString(byte[] bytes) {
        if(bytes == null) {
            return null;
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }


    static byte[] keystoreToBytes(KeyStore keyStore) throws VaultException {
        // Checked before serializing, because a marker exists only for PKCS12.
        if(!SUPPORTED_KEYSTORE_TYPE.equals(keyStore.getType())) {
            throw new IllegalArgumentException("Unsupported keystore type: " + keyStore.getType());
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(SUPPORTED_KEYSTORE_TYPE_MARKER);
            keyStore.store(baos, EMPTY_KEYSTORE_PASSWORD);
            baos.close();
            return baos.toByteArray();

        }
        catch(Exception e) {
            // Store errors are rethrown as VaultException with the original as cause.
            throw new VaultException(e.getMessage(), e);
        }
    }
    static KeyStore bytesToKeyStore(byte[] bytes) throws VaultException {
        // Null or zero-length input yields null rather than an exception.
        if(bytes == null || bytes.length == 0) {
            return null;
        }
        // first byte marks the keystore type so other types can be supported later
        byte keyStoreTypeMarkerByte = bytes[0];
        if(keyStoreTypeMarkerByte != SUPPORTED_KEYSTORE_TYPE_MARKER) {
            throw new IllegalArgumentException("Unsupported keystore type: " + Integer.toHexString(keyStoreTypeMarkerByte));
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(SUPPORTED_KEYSTORE_TYPE);
            // Skips the marker: for an n-byte input it reads n−1 bytes from offset 1, e.g. 1
            // marker byte plus 2,000 PKCS12 bytes loads exactly those 2,000.
            keyStore.load(new ByteArrayInputStream(bytes, 1, bytes.length - 1), EMPTY_KEYSTORE_PASSWORD);
            return keyStore;
        }
        catch(Exception e) {
            throw new VaultException(e.getMessage(), e);
        }
    }
}
