/*
 * Caches one account's News feed and its videos on disk, under a folder named by the SHA-256 hex
 * of the user id. The feed index is written to a part file, synced and renamed, so a reader sees
 * either the old index or the new one. Video files are named "v-" plus the hashed attachment id
 * plus an extension, and their lastModified time acts as the LRU clock. write prunes videos that
 * the new feed does not reference. retainVideo adopts a downloaded file and then trims the oldest
 * videos until the count and size limits hold.
 */
package ru.daldevo.vpn;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Per-user News cache: the feed index plus a video LRU of at most three files within a 60 MB
 *  budget. Clips larger than the budget are not cached and stay as temporary files. */
final class NewsCache {
    static final long REFRESH_INTERVAL_MS = 60_000L;
    /**
     * The same cap applies on read and on write, so the int cast of the file length in read cannot
     * overflow.
     */
    private static final int MAX_INDEX_BYTES = 512 * 1024;
    /**
     * 60 MiB is 62,914,560 bytes. It is both the largest file that can be cached and the budget
     * for all cached videos together.
     */
    private static final long MAX_VIDEO_BYTES = 60L * 1024L * 1024L;
    private static final int MAX_VIDEO_COUNT = 3;

    private final File directory;

    static final class Snapshot {
        final JSONArray messages;
        final long fetchedAt;
        Snapshot(JSONArray messages, long fetchedAt) {
            this.messages = messages;
            this.fetchedAt = fetchedAt;
        }
    }

    /**
     * Hashing turns any user id into a fixed 64-character folder name. The folder is only created
     * later, by ensureDirectory.
     */
    NewsCache(Context context, String userId) {
        File root = new File(context.getNoBackupFilesDir(), "news-cache");
        directory = new File(root, hex(userId));
    }

    /** Returns the stored feed snapshot, or null when it is missing or malformed. */
    Snapshot read() {
        File file = new File(directory, "index.json");
        // Anything under 2 bytes cannot hold a JSON object, so such files are rejected before they
        // are read.
        if (!file.isFile() || file.length() < 2 || file.length() > MAX_INDEX_BYTES) return null;
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            // read may return fewer bytes than asked for, so the loop runs until the buffer is
            // full. A negative count means the file shrank after its length was checked.
            for (int read = 0; read < data.length;) {
                int next = input.read(data, read, data.length - read);
                if (next < 0) return null;
                read += next;
            }
            JSONObject index = new JSONObject(new String(data, StandardCharsets.UTF_8));
            JSONArray messages = index.optJSONArray("messages");
            long fetchedAt = index.optLong("fetchedAt");
            // optLong gives 0 when fetchedAt is absent, so an index without a positive timestamp
            // counts as missing.
            return messages == null || fetchedAt <= 0 ? null : new Snapshot(messages, fetchedAt);
        } catch (Exception error) {
            // Any I/O or parse failure reads as "no snapshot" rather than throwing.
            return null;
        }
    }

    /** Writes atomically and preserves video blobs referenced by the new snapshot. */
    void write(JSONArray messages) {
        if (messages == null) return;
        // The timestamp records when the cache was written, taken from the device clock.
        long fetchedAt = System.currentTimeMillis();
        JSONObject document;
        try {
            document = new JSONObject().put("fetchedAt", fetchedAt).put("messages", messages);
        } catch (Exception error) {
            return;
        }
        byte[] data = document.toString().getBytes(StandardCharsets.UTF_8);
        // An oversized index is dropped quietly, and the previous index.json stays in place.
        if (data.length > MAX_INDEX_BYTES || !ensureDirectory()) return;
        File file = new File(directory, "index.json");
        File partial = new File(directory, "index.json.part");
        try (FileOutputStream output = new FileOutputStream(partial)) {
            output.write(data);
            output.getFD().sync();
            // A failed rename goes to the catch block, which removes the part file. Videos are
            // only pruned after the new index is in place.
            if (!partial.renameTo(file)) throw new IOException("Cannot save News index");
            // Drop cached videos that the new snapshot no longer references.
            pruneVideos(messages);
        } catch (Exception error) {
            partial.delete();
        }
    }

    /** Returns the cached video for the attachment, deleting copies over the budget. */
    File videoFile(String attachmentId) {
        if (!validId(attachmentId)) return null;
        String base = "v-" + hex(attachmentId);
        // The extensions are tried in a fixed order, and the first usable file wins.
        for (String extension : new String[] {".mp4", ".mov", ".webm"}) {
            File file = new File(directory, base + extension);
            // A file over the budget is deleted here. An empty file is skipped but left on disk.
            if (file.isFile() && file.length() > MAX_VIDEO_BYTES) file.delete();
            else if (file.isFile() && file.length() > 0 && file.length() <= MAX_VIDEO_BYTES) {
                // Touching the file marks it as most recently used, so trimVideos evicts it last.
                file.setLastModified(System.currentTimeMillis());
                return file;
            }
        }
        return null;
    }

    /** Adopts a fully downloaded temporary file behind the fixed three-video LRU policy. */
    File retainVideo(String attachmentId, File source) throws IOException {
        // Throws for a missing source, an empty one, or an unusable directory.
        if (!validId(attachmentId) || source == null || !source.isFile()
                || source.length() < 1 || !ensureDirectory()) {
            throw new IOException("News video cache unavailable");
        }
        // If a copy is already cached, the new download is thrown away and the existing file is
        // returned.
        File cached = videoFile(attachmentId);
        if (cached != null) {
            source.delete();
            return cached;
        }
        if (source.length() > MAX_VIDEO_BYTES) {
            // Clips over the budget stay as a temporary file outside the cache.
            return source;
        }
        // Any name that does not end in .mov or .webm is stored as .mp4.
        String name = source.getName();
        String extension = name.endsWith(".mov") ? ".mov" : name.endsWith(".webm") ? ".webm" : ".mp4";
        File target = new File(directory, "v-" + hex(attachmentId) + extension);
        // Publish only a complete copy. The temporary source may be on another mount.
        if (!source.renameTo(target)) {
            // The fallback copy runs when the rename fails. On any error both files are removed,
            // so neither a half-written target nor the source is left behind.
            try (FileInputStream input = new FileInputStream(source);
                    FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[32 * 1024];
                for (int read; (read = input.read(buffer)) != -1;) {
                    output.write(buffer, 0, read);
                }
                // The copy is synced before the source is deleted, so the data is on disk first.
                output.getFD().sync();
            } catch (Exception error) {
                target.delete();
                source.delete();
                throw new IOException("Cannot cache News video", error);
            }
            source.delete();
        }
        target.setLastModified(System.currentTimeMillis());
        // Protecting the new file means older files go first. For example, with three 20 MB clips
        // cached plus a new 25 MB one, the total is 85 MB across 4 files: deleting the oldest
        // leaves 65 MB and 3 files, and deleting the next leaves 45 MB and 2 files, where trimming
        // stops.
        trimVideos(Collections.singleton(target.getName()));
        return target;
    }

    /**
     * File.equals compares path names, so the file must be built from this cache's directory path.
     * Callers use this check to tell cached copies from temporary ones.
     */
    boolean isManagedVideo(File file) {
        return file != null && directory.equals(file.getParentFile())
                && file.getName().startsWith("v-");
    }

    /**
     * All three extension variants are deleted, because the stored extension is not recorded
     * anywhere.
     */
    void evictVideo(String attachmentId) {
        if (!validId(attachmentId)) return;
        String base = "v-" + hex(attachmentId);
        for (String extension : new String[] {".mp4", ".mov", ".webm"}) {
            new File(directory, base + extension).delete();
        }
    }

    void clear() {
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) if (file.isFile()) file.delete();
        directory.delete();
    }

    /** Removes the News cache of the given account. */
    static void removeForUser(Context context, String userId) {
        if (userId == null || userId.isEmpty()) return;
        new NewsCache(context, userId).clear();
    }

    /**
     * Only messages whose attachment_mime starts with "video/" keep their files. All three
     * extension names are added for each id, since any one of them may be on disk.
     */
    private void pruneVideos(JSONArray messages) {
        Set<String> active = new HashSet<>();
        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null || !message.optString("attachment_mime").startsWith("video/")) continue;
            String id = message.optString("attachment_id");
            if (validId(id)) {
                String base = "v-" + hex(id);
                for (String extension : new String[] {".mp4", ".mov", ".webm"}) active.add(base + extension);
            }
        }
        File[] files = directory.listFiles();
        if (files != null) for (File file : files) {
            // Every "v-" file that is not referenced is deleted, whatever its age.
            if (file.isFile() && file.getName().startsWith("v-") && !active.contains(file.getName())) file.delete();
        }
        trimVideos(Collections.emptySet());
    }

    private void trimVideos(Set<String> protectedNames) {
        File[] files = directory.listFiles((dir, name) -> name.startsWith("v-"));
        if (files == null) return;
        List<File> reclaimable = new ArrayList<>();
        long total = 0;
        for (File file : files) {
            if (file.isFile()) {
                reclaimable.add(file);
                total += file.length();
            }
        }
        // Files are sorted oldest lastModified first, so the least recently used files are evicted
        // first.
        Collections.sort(reclaimable, Comparator.comparingLong(File::lastModified));
        int count = reclaimable.size();
        for (File file : reclaimable) {
            // The limits are checked before each deletion, so trimming stops as soon as both are
            // met.
            if (total <= MAX_VIDEO_BYTES && count <= MAX_VIDEO_COUNT) return;
            // A protected file is never deleted, even if that leaves the cache over its limits
            // when the loop ends.
            if (protectedNames.contains(file.getName())) continue;
            long size = file.length();
            // The totals only go down when a delete succeeds.
            if (file.delete()) {
                total -= size;
                count--;
            }
        }
    }

    private boolean ensureDirectory() {
        return directory.isDirectory() || directory.mkdirs();
    }

    private static boolean validId(String id) {
        // Allows 1 to 128 characters, each a letter, digit, underscore or hyphen.
        return id != null && id.matches("[A-Za-z0-9_-]{1,128}");
    }

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters.
     */
    private static String hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            char[] text = new char[digest.length * 2];
            char[] alphabet = "0123456789abcdef".toCharArray();
            for (int index = 0; index < digest.length; index++) {
                // Masking makes the byte unsigned (0 to 255), so a byte of -1 becomes 255 and is
                // written as "ff".
                int part = digest[index] & 0xff;
                text[index * 2] = alphabet[part >>> 4];
                text[index * 2 + 1] = alphabet[part & 0x0f];
            }
            return new String(text);
        } catch (Exception error) {
            // The checked lookup exception is turned into an unchecked one, so callers need no try
            // block.
            throw new IllegalStateException(error);
        }
    }
}
