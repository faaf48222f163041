// Stand-in for the maker's crypto library: RSA (PKCS#1 v1.5) decryption of Base64 text
// with a PEM (PKCS#8) private key read from "resource://<classpath resource>" or a file path.
package com.syratec.crypto.util;

import com.syratec.crypto.DecryptionException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public final class AsymmetricCryptor {

    private static final String RESOURCE_PREFIX = "resource://";

    private AsymmetricCryptor() {
    }

    public static String decryptString(String cipherText, String keyFile) throws DecryptionException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, readKey(keyFile));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new DecryptionException("Unable to decrypt with key " + keyFile, e);
        }
    }

    private static PrivateKey readKey(String keyFile) throws Exception {
        byte[] pem;
        if (keyFile.startsWith(RESOURCE_PREFIX)) {
            try (InputStream in = AsymmetricCryptor.class.getClassLoader().getResourceAsStream(keyFile.substring(RESOURCE_PREFIX.length()))) {
                pem = in.readAllBytes();
            }
        } else {
            pem = Files.readAllBytes(Paths.get(keyFile));
        }
        String base64 = new String(pem, StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(base64)));
    }
}
