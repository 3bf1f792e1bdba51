/*
 * Keeps one SessionRecord as AES-GCM ciphertext in a no-backup file written through AtomicFile,
 * under a key held in the Android Keystore. save encrypts and writes magic, IV length, IV and
 * ciphertext, then reads the file back with load and compares fields. load reverses that layout
 * and authenticates it against fixed associated data. Any failure in either path calls clear,
 * which removes both file and key, so a broken state is discarded rather than retried. All public
 * methods synchronize on the instance, so the load and clear that save calls run under the same
 * lock.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class EncryptedSessionVault implements PersistentSessionStore {
  private static final String KEYSTORE = "AndroidKeyStore";
  private static final int MAGIC = 1314018097;
  /**
   * load stops with an error as soon as the bytes read so far would pass this cap, before any
   * parsing.
   */
  private static final int MAX_FILE_BYTES = 1024 + 64;
  /**
   * These bytes are bound into every GCM tag, so changing them makes every existing file fail
   * authentication in load, which then clears it.
   */
  private static final byte[] AAD =
      "ru.daldevo.vpn|https://vpn.example|gans_native_session|v1"
          .getBytes(StandardCharsets.UTF_8);

  private final AtomicFile file;
  private final String keyAlias;

  EncryptedSessionVault(Context appContext) {
    this(new File(appContext.getApplicationContext().getNoBackupFilesDir(),
            "gans-session-v1.enc"),
        "ru.daldevo.vpn.session.v1");
  }

  EncryptedSessionVault(File encryptedFile, String keyAlias) {
    this.file = new AtomicFile(encryptedFile);
    this.keyAlias = keyAlias;
  }

  /**
   * Returns null only when neither the base file nor AtomicFile's .bak backup exists; openRead
   * restores the backup when it is present.
   */
  @Override public synchronized SessionRecord load() throws IOException {
    if (!file.getBaseFile().exists()
        && !new File(file.getBaseFile().getPath() + ".bak").exists()) {
      return null;
    }
    byte[] plain = null;
    byte[] persisted = null;
    try (var input = file.openRead()) {
      var bytes = new ByteArrayOutputStream();
      var chunk = new byte[256];
      int read;
      while ((read = input.read(chunk)) != -1) {
        if (bytes.size() + read > MAX_FILE_BYTES) throw unavailable();
        bytes.write(chunk, 0, read);
      }
      persisted = bytes.toByteArray();
      try (var data = new DataInputStream(new ByteArrayInputStream(persisted))) {
        // The file layout is a 4-byte magic, then one unsigned byte that must be 12, the IV length
        // that save writes.
        if (data.readInt() != MAGIC || (data.readUnsignedByte() != 12)) {
          throw unavailable();
        }
        var iv = new byte[12];
        data.readFully(iv);
        // Everything after the IV is ciphertext plus the 128-bit tag, so fewer than 16 bytes
        // cannot even hold the tag.
        var encrypted = new byte[data.available()];
        if (encrypted.length < 16) throw unavailable();
        data.readFully(encrypted);
        var key = existingKey();
        if (key == null) throw unavailable();
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(AAD);
        plain = cipher.doFinal(encrypted);
        return SessionRecord.decode(plain);
      }
    } catch (Exception e) {
      // Every failure lands here, including a GCM tag mismatch and unavailable() thrown above, so
      // an unreadable file and its key are removed instead of failing the same way each time.
      clearQuietly();
      throw unavailable();
    } finally {
      // Zeroes the plaintext and the raw file bytes on every exit path, including after decode has
      // returned.
      if (plain != null) Arrays.fill(plain, (byte) 0);
      if (persisted != null) Arrays.fill(persisted, (byte) 0);
    }
  }

  @Override public synchronized void save(SessionRecord record) throws IOException {
    byte[] plain = null;
    FileOutputStream output = null;
    try {
      plain = record.encode();
      var cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed because the key requires randomized encryption, so the provider picks a
      // fresh IV that is read back after doFinal.
      cipher.init(Cipher.ENCRYPT_MODE, keyForWrite());
      cipher.updateAAD(AAD);
      var encrypted = cipher.doFinal(plain);
      var iv = cipher.getIV();
      // load accepts only a 12-byte IV, so any other length would produce a file it cannot read.
      if (iv.length != 12) throw unavailable();
      output = file.startWrite();
      // Restrict the file to owner read/write.
      Os.fchmod(output.getFD(), 0600);
      var data = new DataOutputStream(output);
      data.writeInt(MAGIC);
      data.writeByte(iv.length);
      data.write(iv);
      data.write(encrypted);
      data.flush();
      // finishWrite commits the temporary file over the base file; output is then nulled so the
      // catch block does not call failWrite on a committed stream.
      file.finishWrite(output);
      output = null;
      // Read-back check: the file just written is decrypted and its value and both timestamps are
      // compared, and a mismatch or any exception from load clears everything.
      var persisted = load();
      if (persisted == null
          || !persisted.value.equals(record.value)
          || persisted.issuedAtMillis != record.issuedAtMillis
          || persisted.expiresAtMillis != record.expiresAtMillis) {
        throw unavailable();
      }
    } catch (Exception e) {
      if (output != null) file.failWrite(output);
      clearQuietly();
      throw unavailable();
    } finally {
      if (plain != null) Arrays.fill(plain, (byte) 0);
    }
  }

  @Override public synchronized void clear() throws IOException {
    // Deleting the key and deleting the files are both attempted even if one fails, and the method
    // throws if the key survives or any base, .bak or .new file remains.
    boolean keyDeleted = true;
    try {
      var store = keyStore();
      if (store.containsAlias(keyAlias)) store.deleteEntry(keyAlias);
    } catch (Exception e) {
      keyDeleted = false;
    }
    file.delete();
    var remains = file.getBaseFile().exists()
        || new File(file.getBaseFile().getPath() + ".bak").exists()
        || new File(file.getBaseFile().getPath() + ".new").exists();
    if (!keyDeleted || remains) throw unavailable();
  }

  /**
   * Used on error paths that already report their own failure, so a failed clear is ignored here.
   */
  private void clearQuietly() {
    try {
      clear();
    } catch (IOException ignored) {
    }
  }

  private KeyStore keyStore() throws Exception {
    var store = KeyStore.getInstance(KEYSTORE);
    store.load(null);
    return store;
  }

  private SecretKey existingKey() throws Exception {
    var store = keyStore();
    return store.containsAlias(keyAlias) ? (SecretKey) store.getKey(keyAlias, null) : null;
  }

  /**
   * Reuses an existing key under the alias; otherwise it generates a 256-bit AES key limited to
   * GCM with no padding.
   */
  private SecretKey keyForWrite() throws Exception {
    var existing = existingKey();
    if (existing != null) return existing;
    var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
    generator.init(new KeyGenParameterSpec.Builder(keyAlias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setKeySize(256)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build());
    return generator.generateKey();
  }

  private static IOException unavailable() {
    return new IOException("Не удалось сохранить защищённый вход на устройстве");
  }
}
