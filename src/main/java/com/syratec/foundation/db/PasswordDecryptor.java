/*
 * Decrypts an encrypted password string with an asymmetric key read from a key file location. When
 * no location is given, it uses the keyFilePath system property or a built-in default, and turns
 * decryption failures into an unchecked F9RuntimeException.
 */
package com.syratec.foundation.db;

import com.syratec.crypto.DecryptionException;
import com.syratec.crypto.util.AsymmetricCryptor;
import com.syratec.foundation.common.exceptions.F9RuntimeException;

import org.apache.commons.lang3.StringUtils;

public class PasswordDecryptor {
    private static final String PROP_KEY_FILE_PATH = "keyFilePath";

    private String keyFileName;

    public PasswordDecryptor(String keyFileName) {
        this.keyFileName = keyFileName;
    }

    public String decryptPassword(String encryptedPassword) {
        // The fallback location is written back into the field, so it is resolved once and reused
        // by later calls.
        if (keyFileName == null || StringUtils.isBlank(keyFileName)) {
            keyFileName = System.getProperty(PROP_KEY_FILE_PATH, "resource://master-keys/master-key-dev.pem");
        }
        try {
            return AsymmetricCryptor.decryptString(encryptedPassword, keyFileName);
        } catch (DecryptionException e) {
            throw new F9RuntimeException("DataSourceFactory: Unable to decrypt password :", e);
        }
    }
}
