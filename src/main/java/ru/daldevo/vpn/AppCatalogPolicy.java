/*
 * Validates app catalog cards before they are used: every card needs a well-formed id, non-blank
 * printable title, publisher and description within length limits, and a destination that fits its
 * kind. A reserved id is tied to the first-party release kind. playUrl builds a store link only
 * from a valid package name. safeExternalSite accepts only plain https URLs whose host is a
 * multi-label DNS name outside the rejected local suffixes and whose path does not end in a
 * package-file extension.
 */
package ru.daldevo.vpn;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.regex.Pattern;

/** Validates app catalog cards and their destinations. */
final class AppCatalogPolicy {
    enum Kind { GANS_RELEASE, GOOGLE_PLAY, OFFICIAL_SITE }

    /**
     * The id must start with a lowercase letter or digit and be 2 to 64 characters long, e.g. "ab"
     * passes and "a" fails.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9._-]{1,63}");
    /**
     * Needs at least two dot-separated segments, each starting with a letter: "com.example.app"
     * passes, "app" and "com.1x" fail.
     */
    private static final Pattern PACKAGE = Pattern.compile(
            "[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    /**
     * Each label must start and end with a letter or digit, and at least one dot is required, so
     * single-label hosts are rejected.
     */
    private static final Pattern DNS = Pattern.compile(
            "(?i)[a-z0-9](?:[a-z0-9-]*[a-z0-9])?" +
            "(?:\\.[a-z0-9](?:[a-z0-9-]*[a-z0-9])?)+");

    static final class Entry {
        final String id;
        final String title;
        final String publisher;
        final String description;
        final Kind kind;
        final String destination;

        Entry(String id, String title, String publisher, String description,
                Kind kind, String destination) {
            this.id = id;
            this.title = title;
            this.publisher = publisher;
            this.description = description;
            this.kind = kind;
            this.destination = destination;
        }
    }

    private AppCatalogPolicy() {
    }

    static Entry checked(Entry entry) {
        // nonNull turns a null id into an empty string, so it fails the pattern instead of
        // throwing from the matcher.
        if (entry == null || entry.kind == null || !ID.matcher(nonNull(entry.id)).matches()
                || !visibleText(entry.title, 80)
                || !visibleText(entry.publisher, 80)
                || !visibleText(entry.description, 240)) {
            throw new IllegalArgumentException("Invalid catalog card");
        }
        // Stops any other kind from reusing the reserved id; the switch then enforces the reverse
        // for GANS_RELEASE.
        if ("gans-vpn".equals(entry.id) && entry.kind != Kind.GANS_RELEASE) {
            throw new IllegalArgumentException("Reserved first-party ID");
        }
        switch (entry.kind) {
            case GANS_RELEASE:
                // The first-party release must use the reserved ID as both id and destination.
                if (!"gans-vpn".equals(entry.id)
                        || !"gans-vpn".equals(entry.destination)) {
                    throw new IllegalArgumentException("Unregistered first-party release");
                }
                break;
            case GOOGLE_PLAY:
                // A null destination fails the pattern first, so length() is reached only for a
                // non-null value.
                if (!PACKAGE.matcher(nonNull(entry.destination)).matches()
                        || entry.destination.length() > 180) {
                    throw new IllegalArgumentException("Invalid Google Play package");
                }
                break;
            case OFFICIAL_SITE:
                if (!safeExternalSite(entry.destination)) {
                    throw new IllegalArgumentException("Invalid official site URL");
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown catalog kind");
        }
        return entry;
    }

    static String playUrl(String packageName) {
        if (!PACKAGE.matcher(nonNull(packageName)).matches() || packageName.length() > 180) {
            throw new IllegalArgumentException("Invalid Google Play package");
        }
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    static boolean safeExternalSite(String value) {
        // Backslashes and control characters are rejected before parsing, so URI never sees them.
        if (value == null || value.length() > 2048 || value.indexOf('\\') >= 0
                || hasControl(value)) return false;
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null
                    || uri.getPort() != -1 || uri.getFragment() != null
                    || uri.getRawAuthority() == null) return false;
            String host = uri.getHost();
            if (host == null || !DNS.matcher(host).matches()) return false;
            String normalized = host.toLowerCase(Locale.ROOT);
            if (normalized.matches("[0-9.]+") || normalized.equals("localhost")
                    || normalized.endsWith(".local") || normalized.endsWith(".internal")
                    || normalized.endsWith(".localhost") || normalized.equals("play.google.com")) return false;
            String path = nonNull(uri.getPath()).toLowerCase(Locale.ROOT);
            return !path.endsWith(".apk") && !path.endsWith(".apks") && !path.endsWith(".xapk");
        } catch (URISyntaxException malformed) {
            return false;
        }
    }

    private static boolean visibleText(String value, int maximum) {
        // The trim check rejects whitespace-only text; the limit counts UTF-16 chars, not visible
        // characters.
        return value != null && !value.trim().isEmpty() && value.length() <= maximum
                && !hasControl(value);
    }

    private static boolean hasControl(String value) {
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) return true;
        }
        return false;
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
