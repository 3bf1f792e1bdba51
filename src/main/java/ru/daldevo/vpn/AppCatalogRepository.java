/*
 * Loads the app catalog from a remote JSON endpoint and falls back to one built-in entry whenever
 * anything goes wrong. loadOrBuiltIn calls fetch, which downloads a size-bounded body over HTTPS
 * and hands the decoded object to parse. parse checks the schema, maps each item's kind to the key
 * holding its destination, substitutes the built-in entry for release cards, rejects duplicate ids
 * and makes sure the built-in id is present. Any exception along the way becomes the built-in list
 * with fresh set to false, and Result stores an unmodifiable copy of whichever list was chosen.
 */
package ru.daldevo.vpn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AppCatalogRepository {
    private static final String ENDPOINT = "https://apps.vendor.example/api/app-catalog/v1";
    /**
     * 128 KiB, which is 131072 bytes; fetch applies it both to the declared Content-Length and to
     * the bytes actually read.
     */
    private static final int MAX_BYTES = 128 * 1024;
    /**
     * Compared with the items array length before any item is parsed, so an oversized array is
     * rejected without reading its cards.
     */
    private static final int MAX_ITEMS = 100;

    private AppCatalogRepository() {
    }

    /**
     * Catching Exception gives network errors, non-200 codes, a wrong content type, an oversized
     * body, malformed JSON and validation failures the same fallback; only the fresh flag tells
     * the caller which path was taken.
     */
    static Result loadOrBuiltIn() {
        try {
            return new Result(fetch(), true);
        } catch (Exception e) {
            return new Result(builtIn(), false);
        }
    }

    /**
     * Builds a new immutable single-element list on every call, passing the entry through
     * AppCatalogPolicy.checked like any fetched card.
     */
    static List<AppCatalogPolicy.Entry> builtIn() {
        return Collections.singletonList(AppCatalogPolicy.checked(
                new AppCatalogPolicy.Entry(
                        "gans-vpn",
                        "GANS VPN",
                        "GANS VPN",
                        "VPN и клиентский кабинет GANS.",
                        AppCatalogPolicy.Kind.GANS_RELEASE,
                        "gans-vpn"
                )
        ));
    }

    private static List<AppCatalogPolicy.Entry> fetch() throws Exception {
        // The cast needs ENDPOINT to open an HTTPS connection; any other connection type throws
        // ClassCastException, which loadOrBuiltIn absorbs.
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(ENDPOINT).openConnection();
        try {
            // With redirects off, a 3xx response fails the HTTP_OK check below instead of being
            // followed.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Catalog unavailable");
            }
            String contentType = connection.getContentType();
            // A prefix match still accepts parameters such as "application/json; charset=utf-8",
            // while a missing header is rejected.
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT)
                    .startsWith("application/json")) {
                throw new IOException("Invalid catalog content type");
            }
            // getContentLengthLong returns -1 when the length is unknown, which passes here; the
            // read loop still enforces the limit.
            if (connection.getContentLengthLong() > MAX_BYTES) {
                throw new IOException("Catalog too large");
            }
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The check runs before writing, so the buffer never exceeds MAX_BYTES: with
                    // out.size() at 130000 and read at 4096, 4096 > 1072 throws.
                    if (read > MAX_BYTES - out.size()) throw new IOException("Catalog too large");
                    out.write(buffer, 0, read);
                }
                // The body is decoded as UTF-8 whatever charset the header names; a JSONException
                // from this constructor is not wrapped by parse but is still caught by
                // loadOrBuiltIn.
                return parse(new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8)));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * JSON type or missing-key errors, and any IllegalArgumentException from checked, are rethrown
     * as IOException, so callers see one failure type for a bad catalog.
     */
    static List<AppCatalogPolicy.Entry> parse(JSONObject root) throws IOException {
        try {
            // schemaVersion must be exactly 1 and catalogVersion at least 1; a missing or
            // non-numeric key throws from getInt or getLong.
            if (root == null || root.getInt("schemaVersion") != 1
                    || root.getLong("catalogVersion") < 1) {
                throw new JSONException("Invalid catalog schema");
            }
            JSONArray items = root.getJSONArray("items");
            if (items.length() > MAX_ITEMS) throw new JSONException("Too many catalog cards");
            List<AppCatalogPolicy.Entry> entries = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                AppCatalogPolicy.Kind kind;
                String destination;
                // Each kind reads its destination from a different key (packageName, url or
                // releaseId); an unknown kind rejects the whole catalog rather than skipping the
                // card.
                switch (item.getString("kind")) {
                    case "google_play":
                        kind = AppCatalogPolicy.Kind.GOOGLE_PLAY;
                        destination = item.getString("packageName");
                        break;
                    case "official_site":
                        kind = AppCatalogPolicy.Kind.OFFICIAL_SITE;
                        destination = item.getString("url");
                        break;
                    case "gans_release":
                        kind = AppCatalogPolicy.Kind.GANS_RELEASE;
                        destination = item.getString("releaseId");
                        break;
                    default:
                        throw new JSONException("Unknown card type");
                }
                AppCatalogPolicy.Entry parsed = AppCatalogPolicy.checked(
                        new AppCatalogPolicy.Entry(
                                item.getString("id"),
                                item.getString("title"),
                                item.getString("publisher"),
                                item.getString("description"),
                                kind,
                                destination
                        ));
                // A release card still goes through checked, but its server fields are then
                // replaced by the built-in entry and its id, so two release cards trip the
                // duplicate check.
                AppCatalogPolicy.Entry entry = parsed.kind == AppCatalogPolicy.Kind.GANS_RELEASE
                        ? builtIn().get(0) : parsed;
                // One repeated id rejects the entire catalog, not just the later card.
                if (!ids.add(entry.id)) throw new JSONException("Duplicate card ID");
                entries.add(entry);
            }
            // When no card supplied the built-in id, the built-in entry is inserted at index 0, so
            // the result can hold up to MAX_ITEMS + 1 entries.
            if (!ids.contains("gans-vpn")) {
                entries.add(0, builtIn().get(0));
            }
            return Collections.unmodifiableList(entries);
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Catalog validation failed", e);
        }
    }

    static final class Result {
        final List<AppCatalogPolicy.Entry> entries;
        final boolean fresh;

        Result(List<AppCatalogPolicy.Entry> entries, boolean fresh) {
            // The copy is taken before wrapping, so later changes to the caller's list do not show
            // through.
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            this.fresh = fresh;
        }
    }
}
