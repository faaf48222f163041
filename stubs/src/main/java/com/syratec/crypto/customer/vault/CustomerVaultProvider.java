// Stand-in for the maker's crypto library: secrets encrypted with AES-GCM under the newest data key
// of the vault (data_key rows of the tenant, data_key.domain_fk NULL for the main vault), kept in
// secret_vault as IV followed by the cipher text. The data keys are stored as they are.
package com.syratec.crypto.customer.vault;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CustomerVaultProvider {

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int KEY_BITS = 256;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private static final String SQL_GET_DATA_KEY =
            "SELECT id, encryption_key FROM data_key WHERE domain_fk <=> ? ORDER BY id DESC LIMIT 1";
    private static final String SQL_ADD_DATA_KEY =
            "INSERT INTO data_key (domain_fk, master_key_name, encryption_key) VALUES (?, ?, ?)";
    private static final String SQL_ADD_SECRET =
            "INSERT INTO secret_vault (data_key_fk, secret) VALUES (?, ?)";
    private static final String SQL_UPDATE_SECRET =
            "UPDATE secret_vault SET data_key_fk = ?, secret = ? WHERE id = ?"
            + " AND data_key_fk IN (SELECT id FROM data_key WHERE domain_fk <=> ?)";
    private static final String SQL_GET_SECRET =
            "SELECT sv.secret, dk.encryption_key FROM secret_vault sv JOIN data_key dk ON sv.data_key_fk = dk.id"
            + " WHERE sv.id = ? AND dk.domain_fk <=> ?";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Long domainId;
    private final Supplier<Connection> connectionSupplier;

    CustomerVaultProvider(Long domainId, Supplier<Connection> connectionSupplier) {
        this.domainId = domainId;
        this.connectionSupplier = connectionSupplier;
    }

    /**
     * Makes a new data key of the vault; new secrets are encrypted under it.
     */
    public void generateNewDataKey(String masterKeyName) throws VaultException {
        try (PreparedStatement stmt = connectionSupplier.get().prepareStatement(SQL_ADD_DATA_KEY)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(KEY_BITS, RANDOM);
            setDomainId(stmt, 1);
            stmt.setString(2, masterKeyName);
            stmt.setBytes(3, keyGenerator.generateKey().getEncoded());
            stmt.executeUpdate();
        } catch (SQLException | GeneralSecurityException e) {
            throw new VaultException("Cannot generate a data key: " + e.getMessage(), e);
        }
    }

    /**
     * @return the vault id of the new secret
     */
    public long addNewSecret(byte[] secret, byte[] aad) throws VaultException {
        try (PreparedStatement stmt = connectionSupplier.get().prepareStatement(SQL_ADD_SECRET, Statement.RETURN_GENERATED_KEYS)) {
            DataKey dataKey = getDataKey();
            stmt.setLong(1, dataKey.id);
            stmt.setBytes(2, encrypt(dataKey.key, secret, aad));
            stmt.executeUpdate();
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                rs.next();
                return rs.getLong(1);
            }
        } catch (SQLException e) {
            throw new VaultException("Cannot add a secret: " + e.getMessage(), e);
        }
    }

    public void updateSecret(long vaultId, byte[] secret, byte[] aad) throws VaultException {
        try (PreparedStatement stmt = connectionSupplier.get().prepareStatement(SQL_UPDATE_SECRET)) {
            DataKey dataKey = getDataKey();
            stmt.setLong(1, dataKey.id);
            stmt.setBytes(2, encrypt(dataKey.key, secret, aad));
            stmt.setLong(3, vaultId);
            setDomainId(stmt, 4);
            if (stmt.executeUpdate() == 0) {
                throw new VaultException("No secret " + vaultId + " in the vault");
            }
        } catch (SQLException e) {
            throw new VaultException("Cannot update secret " + vaultId + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the secret, or null if the vault has no secret of that id
     */
    public byte[] getSecret(long vaultId, byte[] aad) throws VaultException {
        try (PreparedStatement stmt = connectionSupplier.get().prepareStatement(SQL_GET_SECRET)) {
            stmt.setLong(1, vaultId);
            setDomainId(stmt, 2);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                return decrypt(rs.getBytes("encryption_key"), rs.getBytes("secret"), aad);
            }
        } catch (SQLException e) {
            throw new VaultException("Cannot read secret " + vaultId + ": " + e.getMessage(), e);
        }
    }

    private DataKey getDataKey() throws SQLException, VaultException {
        try (PreparedStatement stmt = connectionSupplier.get().prepareStatement(SQL_GET_DATA_KEY)) {
            setDomainId(stmt, 1);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    throw new VaultException("The vault has no data key");
                }
                return new DataKey(rs.getLong("id"), rs.getBytes("encryption_key"));
            }
        }
    }

    private void setDomainId(PreparedStatement stmt, int index) throws SQLException {
        if (domainId == null) {
            stmt.setNull(index, Types.BIGINT);
        } else {
            stmt.setLong(index, domainId);
        }
    }

    private static byte[] encrypt(byte[] key, byte[] plain, byte[] aad) throws VaultException {
        try {
            byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            if (aad != null) {
                cipher.updateAAD(aad);
            }
            byte[] encrypted = cipher.doFinal(plain);
            return ByteBuffer.allocate(IV_BYTES + encrypted.length).put(iv).put(encrypted).array();
        } catch (GeneralSecurityException e) {
            throw new VaultException("Cannot encrypt the secret: " + e.getMessage(), e);
        }
    }

    private static byte[] decrypt(byte[] key, byte[] stored, byte[] aad) throws VaultException {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(stored, 0, IV_BYTES)));
            if (aad != null) {
                cipher.updateAAD(aad);
            }
            return cipher.doFinal(stored, IV_BYTES, stored.length - IV_BYTES);
        } catch (GeneralSecurityException e) {
            throw new VaultException("Cannot decrypt the secret: " + e.getMessage(), e);
        }
    }

    private static final class DataKey {
        private final long id;
        private final byte[] key;

        private DataKey(long id, byte[] key) {
            this.id = id;
            this.key = key;
        }
    }
}
