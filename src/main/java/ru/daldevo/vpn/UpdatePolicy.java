/*
 * Holds the fixed manifest location and the rules that a manifest, a download URL and a cache file
 * name must meet. validate checks the manifest fields and then the URL. fileName and
 * safeCachedName agree on the names of verified cache entries, and stagedFileName yields names
 * that never match them.
 */
package ru.daldevo.vpn;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

/** Fixed update endpoint and manifest contract. */
final class UpdatePolicy {
    static final String ORIGIN = "https://updates.example";
    static final String MANIFEST_URL = ORIGIN
            + "/updates/gans-vpn/android/stable.json";
    static final String PACKAGE_NAME = "ru.daldevo.vpn";
    static final long MAX_APK_BYTES = 300L * 1024L * 1024L;

    static void validate(String packageName, long versionCode, String versionName,
            String url, String sha256, long size, int minSdk, String notes)
            throws IOException {
        // Version codes must fit in an int, and version names must be 1 to 64 characters starting
        // with a letter or digit. Notes must be at most 2,000 characters, with no control
        // characters other than newline, carriage return and tab, and no Unicode bidirectional
        // embedding, override or isolate characters.
        if (!PACKAGE_NAME.equals(packageName)
                || versionCode <= 0
                || versionCode > Integer.MAX_VALUE
                || versionName == null
                || !versionName.matches("[A-Za-z0-9][A-Za-z0-9._+-]{0,63}")
                || sha256 == null
                || !sha256.matches("[a-f0-9]{64}")
                || size < 1024
                || size > MAX_APK_BYTES
                || minSdk < 26
                || minSdk > 100
                || notes == null
                || notes.length() > 2_000
                || notes.matches("(?s).*[\\p{Cntrl}&&[^\\n\\r\\t]].*")
                || notes.matches("(?s).*[\\u202A-\\u202E\\u2066-\\u2069].*")) {
            throw invalid();
        }
        validateUrl(url);
    }

    static URI validateUrl(String serverUrl) throws IOException {
        try {
            if (serverUrl == null || serverUrl.length() > 256) throw invalid();
            URI uri = new URI(serverUrl);
            // Accepts only https on the fixed host with the default port and no user info, query
            // or fragment, plus a single .apk name directly under the fixed update directory.
            // Percent-escapes fail because % is outside the allowed characters, and a URI without
            // a host fails before getRawPath is read.
            if (!"https".equals(uri.getScheme())
                    || !"updates.example".equals(uri.getHost())
                    || uri.getPort() != -1
                    || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getRawFragment() != null
                    || !uri.getRawPath().matches("/updates/gans-vpn/android/"
                            + "[A-Za-z0-9][A-Za-z0-9._-]{0,120}\\.apk")) {
                throw invalid();
            }
            return uri;
        } catch (URISyntaxException exception) {
            throw invalid();
        }
    }

    /** Cache identity never contains a server-controlled filename. */
    static String fileName(long versionCode, String sha256) throws IOException {
        if (versionCode <= 0
                || versionCode > Integer.MAX_VALUE
                || sha256 == null
                || !sha256.matches("[a-f0-9]{64}")) {
            throw invalid();
        }
        // For versionCode 42 this gives update-42-<64 hex digits>.apk, which safeCachedName
        // accepts; its limit of 10 digits covers Integer.MAX_VALUE.
        return "update-" + versionCode + "-" + sha256 + ".apk";
    }

    /** Staged downloads use a unique name distinct from verified cache entries. */
    static String stagedFileName(UUID nonce) {
        if (nonce == null) throw new IllegalArgumentException("Missing update nonce");
        return "download-" + nonce + ".apk";
    }

    static boolean safeCachedName(String name) {
        return name != null && name.matches(
                "update-[1-9][0-9]{0,9}-[a-f0-9]{64}\\.apk");
    }

    private static IOException invalid() {
        return new IOException(
                "Сведения об обновлении не прошли проверку");
    }
}
