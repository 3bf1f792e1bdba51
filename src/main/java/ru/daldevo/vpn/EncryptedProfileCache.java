package ru.daldevo.vpn;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.system.Os;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class EncryptedProfileCache {

    static final class SyncCursor {
        final int offset;
        final int index;

        SyncCursor(int offset, int index) {
            this.offset = offset;
            this.index = index;
        }
    }

    static final class Entry {
        final String userId;
        final String subscriptionId;
        final String network;
        final String deviceId;
        final String displayName;
        final long savedAtMs;
        final long termExpiresAtMs;
        final JSONObject profile;

        private Entry(
                String userId,
                String subscriptionId,
                String network,
                String deviceId,
                String displayName,
                long savedAtMs,
                long termExpiresAtMs,
                JSONObject profile
        ) {
            this.userId = userId;
            this.subscriptionId = subscriptionId;
            this.network = network;
            this.deviceId = deviceId;
            this.displayName = displayName;
            this.savedAtMs = savedAtMs;
            this.termExpiresAtMs = termExpiresAtMs;
            this.profile = profile;
        }
    }

    private static final int MAGIC = 0x4e52_5031;
    private static final int MAX_PROFILE_BYTES = 4 * 1024 * 1024;
    private static final int MAX_ENVELOPE_BYTES = MAX_PROFILE_BYTES + 2 * 1024;
    private static final int MAX_FILE_BYTES = MAX_ENVELOPE_BYTES + 64;
    private static final long MAX_TOTAL_BYTES = 128L * 1024 * 1024;
    private static final long MIN_FREE_BYTES = 64L * 1024 * 1024;
    private static final int MAX_ENTRIES = 20_000;
    private static final int MAX_FILES = MAX_ENTRIES * 2 + 256;
    private static final String KEY_ALIAS = "ru.daldevo.vpn.profiles.v1";
    private static final String DIRECTORY = "gans-profile-cache-v1";
    private static final byte[] AAD = "ru.daldevo.vpn|profile-cache|v1|".getBytes(StandardCharsets.UTF_8);
    private static final Object LOCK = new Object();

    private final File root;
    private final String keyAlias;

    EncryptedProfileCache(Context context) {
        this(new File(context.getApplicationContext().getNoBackupFilesDir(), DIRECTORY), KEY_ALIAS);
    }

    EncryptedProfileCache(File root, String keyAlias) {
        this.root = root;
        this.keyAlias = keyAlias;
    }

    void save(
            String userId,
            String subscriptionId,
            String network,
            String deviceId,
            String displayName,
            JSONObject profileObject
    ) throws IOException {
        validateKey(userId, subscriptionId, network, deviceId);
        if (profileObject == null) throw unavailable();
        String profileText = profileObject.toString();
        if (profileText.length() > MAX_PROFILE_BYTES) throw unavailable();
        byte[] profileBytes = profileText.getBytes(StandardCharsets.UTF_8);
        byte[] entryBytes = null;
        try {
            if (profileBytes.length > MAX_PROFILE_BYTES) throw unavailable();
            JSONObject copied = new JSONObject(profileText);
            long termExpiresAtMs = validateProfile(copied, subscriptionId);
            String cleanName = cleanName(displayName);
            long savedAtMs = System.currentTimeMillis();
            entryBytes = new JSONObject()
                    .put("version", 1)
                    .put("userId", userId)
                    .put("subscriptionId", subscriptionId)
                    .put("network", network)
                    .put("deviceId", deviceId)
                    .put("displayName", cleanName)
                    .put("savedAtMs", savedAtMs)
                    .put("termExpiresAtMs", termExpiresAtMs)
                    .put("profile", copied)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            if (entryBytes.length > MAX_ENVELOPE_BYTES) throw unavailable();
            synchronized (LOCK) {
                writeEncrypted(fileName(userId, subscriptionId, network, deviceId), entryBytes);
                new AtomicFile(new File(root, denialFileName(userId, subscriptionId, network, deviceId))).delete();
            }
        } catch (Exception error) {
            throw unavailable();
        } finally {
            if (entryBytes != null) Arrays.fill(entryBytes, (byte) 0);
            Arrays.fill(profileBytes, (byte) 0);
        }
    }

    Entry load(
            String userId,
            String subscriptionId,
            String network,
            String deviceId
    ) throws IOException {
        validateKey(userId, subscriptionId, network, deviceId);
        synchronized (LOCK) {
            if (isDenied(userId, subscriptionId, network, deviceId)) return null;
            String name = fileName(userId, subscriptionId, network, deviceId);
            File file = new File(root, name);
            if (!file.exists() && !new File(file.getPath() + ".bak").exists()) return null;
            Entry entry = read(name);
            if (!userId.equals(entry.userId)
                    || !subscriptionId.equals(entry.subscriptionId)
                    || !network.equals(entry.network)
                    || !deviceId.equals(entry.deviceId)) {
                throw unavailable();
            }
            return entry;
        }
    }

    List<Entry> list(String userId, String deviceId) throws IOException {
        identifier(userId);
        identifier(deviceId);
        synchronized (LOCK) {
            if (!root.exists()) return Collections.emptyList();
            List<Entry> entries = new ArrayList<>();
            for (String name : entryNames()) {
                if (!name.startsWith("profile-")) continue;
                File file = new File(root, name);
                if (!file.exists() && !new File(file.getPath() + ".bak").exists()) continue;
                try {
                    Entry entry = read(name);
                    if (userId.equals(entry.userId)
                            && deviceId.equals(entry.deviceId)
                            && !isDenied(
                                    entry.userId,
                                    entry.subscriptionId,
                                    entry.network,
                                    entry.deviceId
                            )) {
                        entries.add(entry);
                    }
                } catch (IOException ignored) {
                    // One corrupt cache entry must never block the healthy candidates.
                }
            }
            return Collections.unmodifiableList(entries);
        }
    }

    void recordFailure(
            String userId,
            String subscriptionId,
            String network,
            String deviceId,
            Exception error
    ) throws IOException {
        if (!ProfileFailurePolicy.isExplicitDenial(error)) return;
        validateKey(userId, subscriptionId, network, deviceId);
        byte[] bytes = null;
        try {
            bytes = new JSONObject()
                    .put("version", 1)
                    .put("userId", userId)
                    .put("subscriptionId", subscriptionId)
                    .put("network", network)
                    .put("deviceId", deviceId)
                    .put("denied", true)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            writeEncrypted(denialFileName(userId, subscriptionId, network, deviceId), bytes);
        } catch (Exception writeError) {
            throw unavailable();
        } finally {
            if (bytes != null) Arrays.fill(bytes, (byte) 0);
        }
    }

    private boolean isDenied(
            String userId,
            String subscriptionId,
            String network,
            String deviceId
    ) throws IOException {
        String name = denialFileName(userId, subscriptionId, network, deviceId);
        File file = new File(root, name);
        if (!file.exists() && !new File(file.getPath() + ".bak").exists()) return false;
        byte[] bytes = null;
        try {
            bytes = readEncrypted(name);
            JSONObject denial = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (denial.getInt("version") != 1
                    || !userId.equals(denial.getString("userId"))
                    || !subscriptionId.equals(denial.getString("subscriptionId"))
                    || !network.equals(denial.getString("network"))
                    || !deviceId.equals(denial.getString("deviceId"))
                    || !denial.getBoolean("denied")) {
                throw unavailable();
            }
        } catch (Exception error) {
            throw unavailable();
        } finally {
            if (bytes != null) Arrays.fill(bytes, (byte) 0);
        }
        return true;
    }

    SyncCursor loadSyncCursor(String userId, String deviceId) throws IOException {
        identifier(userId);
        identifier(deviceId);
        synchronized (LOCK) {
            String name = syncFileName(userId, deviceId);
            File file = new File(root, name);
            if (!file.exists() && !new File(file.getPath() + ".bak").exists()) {
                return new SyncCursor(0, 0);
            }
            byte[] bytes = null;
            try {
                bytes = readEncrypted(name);
                JSONObject cursor = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                int offset = cursor.getInt("offset");
                int index = cursor.getInt("index");
                if (cursor.getInt("version") != 1
                        || !userId.equals(cursor.getString("userId"))
                        || !deviceId.equals(cursor.getString("deviceId"))
                        || !validCursor(offset, index)) throw unavailable();
                return new SyncCursor(offset, index);
            } catch (Exception error) {
                throw unavailable();
            } finally {
                if (bytes != null) Arrays.fill(bytes, (byte) 0);
            }
        }
    }

    void saveSyncCursor(String userId, String deviceId, int offset, int index) throws IOException {
        identifier(userId);
        identifier(deviceId);
        if (!validCursor(offset, index)) throw unavailable();
        byte[] bytes = null;
        try {
            bytes = new JSONObject()
                    .put("version", 1)
                    .put("userId", userId)
                    .put("deviceId", deviceId)
                    .put("offset", offset)
                    .put("index", index)
                    .toString()
                    .getBytes(StandardCharsets.UTF_8);
            writeEncrypted(syncFileName(userId, deviceId), bytes);
        } catch (Exception error) {
            throw unavailable();
        } finally {
            if (bytes != null) Arrays.fill(bytes, (byte) 0);
        }
    }

    private static boolean validCursor(int offset, int index) {
        return offset >= 0
                && offset <= 9_900
                && offset % 100 == 0
                && index >= 0
                && index < 100;
    }

    void clear() throws IOException {
        synchronized (LOCK) {
            boolean failed = true;
            boolean keyFailed = true;
            try {
                KeyStore keyStore = keyStore();
                if (keyStore.containsAlias(keyAlias)) {
                    keyStore.deleteEntry(keyAlias);
                }
                keyFailed = false;
            } catch (Exception error) {
            }
            if (root.exists()) {
                try {
                    for (String name : entryNames()) {
                        new AtomicFile(new File(root, name)).delete();
                    }
                    String[] remaining = root.list();
                    // The cache only counts as cleared once the directory itself is gone.
                    if (remaining != null && remaining.length == 0 && root.delete()) {
                        failed = keyFailed;
                    }
                } catch (IOException cleanupError) {
                    // Leaves the clear marked as failed.
                }
            } else {
                failed = keyFailed;
            }
            if (failed) throw unavailable();
        }
    }

    private Entry read(String name) throws IOException {
        if (!name.startsWith("profile-") || !validFileName(name)) throw unavailable();
        byte[] bytes = null;
        try {
            bytes = readEncrypted(name);
            JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (root.optInt("version") != 1) throw unavailable();
            String userId = root.getString("userId");
            String subscriptionId = root.getString("subscriptionId");
            String network = root.getString("network");
            String deviceId = root.getString("deviceId");
            String displayName = cleanName(root.getString("displayName"));
            validateKey(userId, subscriptionId, network, deviceId);
            if (!name.equals(fileName(userId, subscriptionId, network, deviceId))) throw unavailable();
            JSONObject profile = root.getJSONObject("profile");
            long termExpiresAtMs = validateProfile(profile, subscriptionId);
            long savedAtMs = root.getLong("savedAtMs");
            if (savedAtMs <= 0
                    || termExpiresAtMs != root.getLong("termExpiresAtMs")) throw unavailable();
            return new Entry(
                    userId,
                    subscriptionId,
                    network,
                    deviceId,
                    displayName,
                    savedAtMs,
                    termExpiresAtMs,
                    profile
            );
        } catch (Exception error) {
            throw unavailable();
        } finally {
            if (bytes != null) Arrays.fill(bytes, (byte) 0);
        }
    }

    private byte[] readEncrypted(String name) throws IOException {
        if (!validFileName(name)) throw unavailable();
        AtomicFile atomicFile = new AtomicFile(new File(root, name));
        final byte[] encrypted;
        try (FileInputStream input = atomicFile.openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int read;
            while ((read = input.read(chunk)) != -1) {
                if (output.size() + read > MAX_FILE_BYTES) throw unavailable();
                output.write(chunk, 0, read);
            }
            encrypted = output.toByteArray();
        } catch (Exception error) {
            throw unavailable();
        }
        byte[] plain = null;
        try {
            if (encrypted.length < 4 + 2 + 12 + 16
                    || decodeInt(encrypted, 0) != MAGIC
                    || encrypted[4] != 1
                    || encrypted[5] != 12) throw unavailable();
            SecretKey key = existingKey();
            if (key == null) throw unavailable();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key,
                    new GCMParameterSpec(128, encrypted, 6, 12)
            );
            cipher.updateAAD(aad(name));
            plain = cipher.doFinal(encrypted, 6 + 12, encrypted.length - (6 + 12));
            if (plain.length > MAX_ENVELOPE_BYTES) {
                Arrays.fill(plain, (byte) 0);
                throw unavailable();
            }
            return plain;
        } catch (Exception error) {
            if (plain != null) Arrays.fill(plain, (byte) 0);
            throw unavailable();
        } finally {
            Arrays.fill(encrypted, (byte) 0);
        }
    }

    private void writeEncrypted(String name, byte[] plain) throws Exception {
        synchronized (LOCK) {
            ensureRoot();
            AtomicFile atomicFile = new AtomicFile(new File(root, name));
            boolean replacement = atomicFile.getBaseFile().exists();
            if (!replacement) {
                int fileCount = entryNames().size();
                int entryCount = name.startsWith("profile-") ? countEntries() : -1;
                if (fileCount >= MAX_FILES || (entryCount >= MAX_ENTRIES)) {
                    throw unavailable();
                }
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keyForWrite());
            byte[] iv = cipher.getIV();
            if (iv.length != 12) throw unavailable();
            cipher.updateAAD(aad(name));
            byte[] encrypted = cipher.doFinal(plain);
            long requiredBytes = 6L + iv.length + encrypted.length;
            long usedBytes = storageBytes();
            if (requiredBytes > MAX_TOTAL_BYTES
                    || usedBytes > (MAX_TOTAL_BYTES - requiredBytes)
                    || root.getUsableSpace() < requiredBytes + MIN_FREE_BYTES) {
                throw unavailable();
            }
            FileOutputStream output = null;
            try {
                output = atomicFile.startWrite();
                Os.fchmod(output.getFD(), 0600);
                output.write(new byte[] {0x4e, 0x52, 0x50, 0x31, 1, (byte) iv.length});
                output.write(iv);
                output.write(encrypted);
                output.flush();
                atomicFile.finishWrite(output);
            } catch (Exception error) {
                if (output != null) atomicFile.failWrite(output);
                throw error;
            }
        }
    }

    private static long validateProfile(
            JSONObject profile,
            String subscriptionId
    ) throws IOException {
        try {
            if (profile.getInt("schemaVersion") != 1
                    || profile.getLong("serverTimeMs") <= 0) throw unavailable();
            JSONObject access = profile.getJSONObject("access");
            if (!subscriptionId.equals(access.getString("subscriptionId"))) throw unavailable();
            long serverTimeMs = profile.getLong("serverTimeMs");
            long offlineUntilMs = access.getLong("expiresAtMs");
            long termExpiresAtMs = access.getLong("termExpiresAtMs");
            if (!access.has("offlineUntilMs")
                    || access.getLong("offlineUntilMs") != termExpiresAtMs
                    || offlineUntilMs <= serverTimeMs
                    || offlineUntilMs - serverTimeMs > 300_000L
                    || termExpiresAtMs < offlineUntilMs) {
                throw unavailable();
            }
            JSONArray candidates = profile.getJSONArray("candidates");
            if (candidates.length() == 0
                    || candidates.length() > 2_000) {
                throw unavailable();
            }
            NativeProfileBundle bundle = new NativeProfileBundle(profile);
            if (!subscriptionId.equals(bundle.subscriptionId)) throw unavailable();
            return termExpiresAtMs;
        } catch (Exception error) {
            throw unavailable();
        }
    }

    private void ensureRoot() throws IOException {
        if ((!root.isDirectory() && !root.mkdirs()) || !root.isDirectory()) {
            throw unavailable();
        }
        try {
            Os.chmod(root.getPath(), 0700);
        } catch (Exception error) {
            throw unavailable();
        }
    }

    private int countEntries() throws IOException {
        int count = 0;
        for (String name : entryNames()) {
            if (name.startsWith("profile-")) count++;
        }
        return count;
    }

    private long storageBytes() throws IOException {
        File[] files = root.listFiles();
        if (files == null) throw unavailable();
        long total = 0;
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".bak") || name.endsWith(".new")) {
                name = name.substring(0, name.length() - 4);
            }
            long size = file.length();
            if (!validFileName(name)
                    || !file.isFile()
                    || size < 0
                    || size > MAX_FILE_BYTES
                    || total > MAX_TOTAL_BYTES - size) {
                throw unavailable();
            }
            total += size;
        }
        return total;
    }

    private List<String> entryNames() throws IOException {
        if (!root.isDirectory()) throw unavailable();
        String[] children = root.list();
        if (children == null) throw unavailable();
        Set<String> names = new TreeSet<>();
        for (String child : children) {
            String name = child;
            if (name.endsWith(".bak") || name.endsWith(".new")) {
                name = name.substring(0, name.length() - 4);
            }
            if (!validFileName(name)) throw unavailable();
            names.add(name);
        }
        if (names.size() > MAX_FILES) throw unavailable();
        return new ArrayList<>(names);
    }

    private static void validateKey(
            String userId,
            String subscriptionId,
            String network,
            String deviceId
    ) throws IOException {
        identifier(userId);
        identifier(subscriptionId);
        identifier(deviceId);
        if (!"wifi".equals(network) && !"mobile".equals(network)) throw unavailable();
    }

    private static void identifier(String value) throws IOException {
        if (value == null || !value.matches("[A-Za-z0-9_-]{1,128}")) throw unavailable();
    }

    private static String cleanName(String value) {
        String cleaned = value == null
                ? ""
                : value.replaceAll("[\\p{Cntrl}\\u202A-\\u202E\\u2066-\\u2069]", " ").trim();
        if (cleaned.isEmpty()) return "Подписка GANS VPN";
        int codePoints = Math.min(cleaned.codePointCount(0, cleaned.length()), 120);
        return cleaned.substring(0, cleaned.offsetByCodePoints(0, codePoints));
    }

    private static boolean validFileName(String name) {
        return name.matches("(?:profile|sync|denial)-[0-9a-f]{64}\\.enc");
    }

    private static String syncFileName(
            String userId,
            String deviceId
    ) throws IOException {
        return fileName(userId, "sync", "wifi", deviceId).replace("profile-", "sync-");
    }

    private static String denialFileName(
            String userId,
            String subscriptionId,
            String network,
            String deviceId
    ) throws IOException {
        return fileName(userId, subscriptionId, network, deviceId).replace("profile-", "denial-");
    }

    private static String fileName(
            String userId,
            String subscriptionId,
            String network,
            String deviceId
    ) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (userId + '\u0000' + subscriptionId
                            + '\u0000' + network + '\u0000' + deviceId)
                            .getBytes(StandardCharsets.UTF_8)
            );
            char[] alphabet = "0123456789abcdef".toCharArray();
            char[] output = new char[digest.length * 2];
            for (int index = 0; index < digest.length; index++) {
                output[index * 2] = alphabet[(digest[index] >>> 4) & 0x0f];
                output[index * 2 + 1] = alphabet[digest[index] & 0x0f];
            }
            Arrays.fill(digest, (byte) 0);
            return "profile-" + new String(output) + ".enc";
        } catch (Exception error) {
            throw unavailable();
        }
    }

    private static byte[] aad(String fileName) {
        byte[] file = fileName.getBytes(StandardCharsets.US_ASCII);
        byte[] result = Arrays.copyOf(AAD, AAD.length + file.length);
        System.arraycopy(file, 0, result, AAD.length, file.length);
        return result;
    }

    private static int decodeInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24)
                | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8)
                | (bytes[offset + 3] & 0xff);
    }

    private KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    private SecretKey existingKey() throws Exception {
        KeyStore keyStore = keyStore();
        if (!keyStore.containsAlias(keyAlias)) return null;
        return (SecretKey) keyStore.getKey(keyAlias, null);
    }

    private SecretKey keyForWrite() throws Exception {
        SecretKey existing = existingKey();
        if (existing != null) return existing;
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    private static IOException unavailable() {
        return new IOException("Защищённый кэш VPN-профилей недоступен");
    }
}
