/*
 * Stores one user id and display name on disk, encrypted with an AES-GCM key kept in the Android
 * Keystore. save checks the pair through Identity, serializes and encrypts it, writes a small
 * header plus ciphertext through AtomicFile, then reloads it to confirm the round trip. load
 * reverses that format with a size cap, a header check, decryption bound to fixed associated data,
 * and strict payload parsing. Any failure in either method deletes both key and file and throws
 * one generic IOException. load, save and clear synchronize on the instance, so these steps never
 * interleave.
 */
package ru.daldevo.vpn;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.Os;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class EncryptedAccountIdentityVault {
    static final class Identity {
        final String userId;
        final String displayName;

        Identity(String userId, String displayName) throws IOException {
            // userId must be 1 to 128 letters, digits, underscores or hyphens. displayName must be
            // 1 to 160 chars and at most 512 UTF-8 bytes, with no control characters and no bidi
            // embedding, override or isolate marks. Because decrypted data is rebuilt through this
            // constructor, load rejects bad content here as well.
            if (userId == null || !userId.matches("[A-Za-z0-9_-]{1,128}")
                    || displayName == null || displayName.isEmpty() || displayName.length() > 160
                    || displayName.getBytes(StandardCharsets.UTF_8).length > 512
                    || displayName.matches("(?s).*[\\p{Cntrl}\\u202A-\\u202E\\u2066-\\u2069].*")) {
                throw unavailable();
            }
            this.userId = userId;
            this.displayName = displayName;
        }
    }

    /**
     * Header tag that save writes first and load checks first.
     */
    private static final int MAGIC = 1314013513;
    /**
     * Cap on the whole file: 4-byte tag, 1-byte IV length, 12-byte IV, then ciphertext with its
     * 16-byte tag. save enforces the same total before writing.
     */
    private static final int MAX_FILE_BYTES = 2048;
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "ru.daldevo.vpn.account-identity.v1";
    /**
     * Passed to every GCM encryption and decryption, so a record sealed with other associated data
     * fails the tag check.
     */
    private static final byte[] AAD =
            "ru.daldevo.vpn|account-identity|v1".getBytes(StandardCharsets.UTF_8);

    private final AtomicFile file;

    EncryptedAccountIdentityVault(Context context) {
        // Files under the no-backup directory are excluded from Android backups.
        file = new AtomicFile(new File(
                context.getApplicationContext().getNoBackupFilesDir(),
                "gans-account-identity-v1.enc"));
    }

    synchronized Identity load() throws IOException {
        byte[] encoded = null;
        byte[] plaintext = null;
        try {
            // Both paths are checked because AtomicFile.openRead restores a leftover .bak. null
            // means nothing was ever saved.
            if (!file.getBaseFile().exists()
                    && !new File(file.getBaseFile().getPath() + ".bak").exists()) {
                return null;
            }

            FileInputStream input = file.openRead();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[256];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The check runs before buffering, so an oversized file is rejected while
                    // memory stays bounded.
                    if (buffer.size() + read > MAX_FILE_BYTES) {
                        throw unavailable();
                    }
                    buffer.write(chunk, 0, read);
                }
                encoded = buffer.toByteArray();
            } finally {
                input.close();
            }

            try (DataInputStream encodedInput = new DataInputStream(
                    new ByteArrayInputStream(encoded))) {
                if (encodedInput.readInt() != MAGIC || encodedInput.readUnsignedByte() != 12) {
                    throw unavailable();
                }
                byte[] iv = new byte[12];
                encodedInput.readFully(iv);
                // After the 17 header bytes, the rest is ciphertext. Fewer than 16 bytes cannot
                // hold the 128-bit GCM tag.
                byte[] ciphertext = new byte[encodedInput.available()];
                if (ciphertext.length < 16) throw unavailable();
                encodedInput.readFully(ciphertext);

                SecretKey key = existingKey();
                // A file without its key can never be decrypted, so the catch below deletes it.
                if (key == null) throw unavailable();
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
                cipher.updateAAD(AAD);
                // Throws if the ciphertext, IV or associated data were altered, and that also
                // lands in the catch.
                plaintext = cipher.doFinal(ciphertext);

                try (DataInputStream payload = new DataInputStream(
                        new ByteArrayInputStream(plaintext))) {
                    // Payload is version 1 followed by two writeUTF strings. Any trailing byte is
                    // rejected.
                    if (payload.readInt() != 1) throw unavailable();
                    Identity identity = new Identity(payload.readUTF(), payload.readUTF());
                    if (payload.read() != -1) throw unavailable();
                    return identity;
                }
            }
        } catch (Exception error) {
            // Unreadable or tampered data is discarded together with its key
            clearQuietly();
            throw unavailable();
        } finally {
            // Wipes the raw and decrypted buffers on every exit, including the successful return.
            if (encoded != null) Arrays.fill(encoded, (byte) 0);
            if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
        }
    }

    synchronized void save(String userId, String displayName) throws IOException {
        byte[] plaintext = null;
        try {
            // Invalid arguments throw here and reach the outer catch, which also erases any
            // previously saved identity.
            Identity identity = new Identity(userId, displayName);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DataOutputStream payload = new DataOutputStream(raw)) {
                // Worst case: 160 chars at 3 modified-UTF-8 bytes each is 480. That gives a
                // payload of 4+2+128+2+480 = 616 bytes, a ciphertext of 632 and a file of 649,
                // well under the cap.
                payload.writeInt(1);
                payload.writeUTF(identity.userId);
                payload.writeUTF(identity.displayName);
            }
            plaintext = raw.toByteArray();

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, because the key requires randomized encryption. The keystore picks
            // the IV, which is read back below.
            cipher.init(Cipher.ENCRYPT_MODE, keyForWrite());
            cipher.updateAAD(AAD);
            byte[] ciphertext = cipher.doFinal(plaintext);
            byte[] iv = cipher.getIV();
            // load accepts only a 12-byte IV, so any other length could not be read back.
            if (iv.length != 12 || ciphertext.length + iv.length + 5 > MAX_FILE_BYTES) {
                throw unavailable();
            }

            FileOutputStream stream = file.startWrite();
            try {
                // Restricts the pending file to owner read/write before any data is written to it.
                Os.fchmod(stream.getFD(), 0600);
                DataOutputStream output = new DataOutputStream(stream);
                output.writeInt(MAGIC);
                output.writeByte(iv.length);
                output.write(iv);
                output.write(ciphertext);
                output.flush();
                // finishWrite commits the new contents. failWrite below discards the partial
                // write.
                file.finishWrite(stream);
            } catch (Exception error) {
                file.failWrite(stream);
                throw unavailable();
            }
            // Read back to verify the stored record round-trips
            Identity saved = load();
            if (saved == null || !identity.userId.equals(saved.userId)
                    || !identity.displayName.equals(saved.displayName)) {
                throw unavailable();
            }
        } catch (Exception error) {
            // Any failure, including a failed read-back, removes both key and file.
            clearQuietly();
            throw unavailable();
        } finally {
            if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
        }
    }

    synchronized void clear() throws IOException {
        // File deletion is still attempted when key removal fails, and either failure is reported
        // afterwards.
        boolean keyRemoved = true;
        try {
            KeyStore keyStore = keyStore();
            if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS);
        } catch (Exception ignored) {
            keyRemoved = false;
        }
        file.delete();
        // Checks every path AtomicFile may use, so a leftover backup or pending file counts as
        // failure.
        boolean fileRemoved = !file.getBaseFile().exists()
                && !new File(file.getBaseFile().getPath() + ".bak").exists()
                && !new File(file.getBaseFile().getPath() + ".new").exists();
        if (!keyRemoved || !fileRemoved) throw unavailable();
    }

    /**
     * Used inside catch blocks so that a cleanup error does not replace the generic exception
     * thrown next.
     */
    private void clearQuietly() {
        try {
            clear();
        } catch (IOException ignored) {
        }
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        // The Android Keystore must be loaded with null before it can be queried.
        keyStore.load(null);
        return keyStore;
    }

    private static SecretKey existingKey() throws Exception {
        KeyStore keyStore = keyStore();
        if (!keyStore.containsAlias(KEY_ALIAS)) return null;
        return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
    }

    /**
     * Reuses an existing key so the current file stays decryptable. Otherwise it creates a 256-bit
     * AES key limited to GCM without padding.
     */
    private static SecretKey keyForWrite() throws Exception {
        SecretKey existing = existingKey();
        if (existing != null) return existing;
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    /**
     * Every IOException thrown by this class comes from here, so callers cannot tell failure
     * causes apart.
     */
    private static IOException unavailable() {
        return new IOException("Не удалось сохранить локальные данные аккаунта");
    }
}
