/*
 * Checks that UpdateManifest accepts one baseline JSON manifest and refuses each single-field
 * change to it with the same IOException message. It also checks that UpdatePolicy.safeCachedName
 * accepts the names UpdatePolicy.fileName builds and refuses staged, padded or path-bearing names.
 * The manifest() builder is package-visible because UpdateTest reuses it and overrides sha256 and
 * size.
 */
package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;

/** The update manifest's contract, package addresses and cached file names. */
public class UpdatePolicyTest {
    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex; the same value feeds both
     * the manifest and fileName.
     */
    private static final String SHA = "ab".repeat(32);

    @Test
    public void manifestIsRefusedForAnotherPackageSmallSizeBidiNotesOrAnotherSchema() throws Exception {
        // The baseline must parse, since every refused case below changes exactly one field of
        // this accepted manifest.
        assertEquals(2L, new UpdateManifest(manifest()).versionCode);
        refused(manifest().put("packageName", "ru.daldevo.other"));
        // One byte below the baseline's accepted 1024 is refused.
        refused(manifest().put("size", 1023));
        refused(manifest().put("notes", "Версия \u202Eevil"));
        refused(manifest().put("schemaVersion", 2));
        // Each URL keeps the accepted host and path prefix but adds one thing: an explicit port, a
        // query, another host or a dot segment. Each of these is refused on its own.
        refused(manifest().put("url", "https://updates.example:443/updates/gans-vpn/android/a.apk"));
        refused(manifest().put("url", "https://updates.example/updates/gans-vpn/android/a.apk?x=1"));
        refused(manifest().put("url", "https://cdn.example/updates/gans-vpn/android/a.apk"));
        refused(manifest().put("url", "https://updates.example/updates/gans-vpn/android/../a.apk"));
    }

    @Test
    public void onlyVerifiedCacheNamesAreSafe() throws Exception {
        assertTrue(UpdatePolicy.safeCachedName(UpdatePolicy.fileName(42, SHA)));
        // A name from stagedFileName is not a verified cache name, even though it lives in the
        // same directory.
        assertFalse(UpdatePolicy.safeCachedName(UpdatePolicy.stagedFileName(UUID.randomUUID())));
        // A zero-padded version code is refused, so a name must match the fileName form exactly,
        // not just contain the right parts.
        assertFalse(UpdatePolicy.safeCachedName("update-042-" + SHA + ".apk"));
        assertFalse(UpdatePolicy.safeCachedName("../update-42-" + SHA + ".apk"));
    }

    static JSONObject manifest() throws Exception {
        return new JSONObject().put("schemaVersion", 1).put("packageName", "ru.daldevo.vpn")
                .put("versionCode", 2).put("versionName", "1.1").put("minSdk", 26).put("sha256", SHA)
                .put("size", 1024).put("notes", "Исправления")
                .put("url", "https://updates.example/updates/gans-vpn/android/a.apk");
    }

    private static void refused(JSONObject value) {
        // The JSON goes into the assertion message so that a failure shows which manifest was
        // accepted. Every refusal shares one message, so this check cannot tell which rule fired.
        IOException expected = assertThrows("accepted " + value, IOException.class, () -> new UpdateManifest(value));
        assertEquals("Сведения об обновлении не прошли проверку", expected.getMessage());
    }
}
