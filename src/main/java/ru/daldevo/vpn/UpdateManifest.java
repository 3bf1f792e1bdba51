/*
 * Parses and checks the update manifest JSON, keeping fields only after UpdatePolicy.validate
 * accepts them; a missing, mistyped or rejected field ends construction with an IOException.
 */
package ru.daldevo.vpn;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateManifest {
    final long versionCode;
    final String versionName;
    final String url;
    final String sha256;
    final long size;
    final int minSdk;
    final String notes;

    UpdateManifest(JSONObject value) throws IOException {
        try {
            // Only schema version 1 is understood; anything else becomes the same generic
            // IOException below.
            if (value.getInt("schemaVersion") != 1) throw new JSONException("schema");
            versionCode = value.getLong("versionCode");
            versionName = value.getString("versionName");
            url = value.getString("url");
            // Lowercased first so uppercase hex digests still pass the lowercase-only check in
            // UpdatePolicy.
            sha256 = value.getString("sha256").toLowerCase(Locale.ROOT);
            size = value.getLong("size");
            minSdk = value.getInt("minSdk");
            notes = value.optString("notes", "");
            UpdatePolicy.validate(value.getString("packageName"), versionCode,
                    versionName, url, sha256, size, minSdk, notes);
        } catch (JSONException exception) {
            throw new IOException("Сведения об обновлении не прошли проверку");
        }
    }
}
