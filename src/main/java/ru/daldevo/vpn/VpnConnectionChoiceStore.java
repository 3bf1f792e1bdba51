/*
 * Stores one connection choice (subscription id, mode, location id) and its trigger settings in a
 * single private preferences file, tagged with the SHA-256 hex of an owner URL. Every read
 * compares the stored tag with the caller's hash and returns null or defaults when they differ.
 * Every write goes through ownedEditor, which wipes the file when the owner differs, so the file
 * holds data for at most one owner. All entry points are synchronized on the class and turn a
 * RuntimeException into null, defaults or false. Settings come from the explicit trigger keys when
 * they are valid; otherwise loadSettings falls back to a saved selection.
 */
package ru.daldevo.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import ru.daldevo.vpn.core.ConnectionPolicy;

/**
 * Plain local owner-tagged connection choices.
 */
final class VpnConnectionChoiceStore {
    private VpnConnectionChoiceStore() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("vpn-connection-choice", Context.MODE_PRIVATE);
    }

    /**
     * Returns null for a rejected URL, for a different stored owner, or for stored values that
     * fail validation.
     */
    static synchronized Selection load(Context context, String ownerUrl) {
        String owner = ownerTag(ownerUrl);
        if (owner.isEmpty()) return null;
        try {
            SharedPreferences p = preferences(context);
            if (!owner.equals(p.getString("owner", ""))) return null;
            return readSelection(p);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static synchronized boolean save(Context context, String ownerUrl,
                                     String subscriptionId,
                                     ConnectionPolicy.SelectionMode mode,
                                     String locationId) {
        String owner = ownerTag(ownerUrl);
        if (owner.isEmpty() || !valid(subscriptionId, mode, locationId)) return false;
        try {
            SharedPreferences p = preferences(context);
            // True only for the same owner with trigger, mode and subscription keys that all
            // parse. Invalid or partial trigger keys count as no settings and are overwritten.
            boolean hadSettings = owner.equals(p.getString("owner", ""))
                    && readConfiguredSettings(p) != null;
            // Because of ownedEditor, saving for a new owner first drops everything the previous
            // owner stored, including autoInfoSeen.
            SharedPreferences.Editor editor = ownedEditor(p, owner)
                    .putString("subscription", subscriptionId)
                    .putString("mode", mode.name())
                    .putString("location", locationId);
            if (!hadSettings) {
                // Without configured settings, this selection becomes the saved trigger policy.
                putSettings(editor, TriggerPolicy.SAVED, mode, subscriptionId);
            }
            return editor.commit();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * configured is true only for values read from valid stored trigger keys. Derived and default
     * values carry false.
     */
    static final class Settings {
        final boolean configured;
        final TriggerPolicy triggerPolicy;
        final ConnectionPolicy.SelectionMode preferredMode;
        final String preferredSubscriptionId;
        final boolean autoInfoSeen;

        private Settings(boolean configured, TriggerPolicy triggerPolicy,
                         ConnectionPolicy.SelectionMode preferredMode,
                         String preferredSubscriptionId,
                         boolean autoInfoSeen) {
            this.configured = configured;
            this.triggerPolicy = triggerPolicy;
            this.preferredMode = preferredMode;
            this.preferredSubscriptionId = preferredSubscriptionId;
            this.autoInfoSeen = autoInfoSeen;
        }
    }

    enum TriggerPolicy {
        ASK,
        SAVED
    }

    /**
     * Fallback order: valid stored settings, then defaults if a trigger key exists but is invalid,
     * then a derived SAVED policy from a valid selection, then defaults.
     */
    static synchronized Settings loadSettings(Context context,
                                               String ownerUrl) {
        String owner = ownerTag(ownerUrl);
        if (owner.isEmpty()) return defaults(false);
        try {
            SharedPreferences p = preferences(context);
            if (!owner.equals(p.getString("owner", ""))) {
                return defaults(false);
            }
            boolean autoInfoSeen = p.getBoolean("autoInfoSeen", false);
            Settings current = readConfiguredSettings(p);
            if (current != null) return current;
            if (!p.getString("triggerPolicy", "").isEmpty()) {
                return defaults(autoInfoSeen);
            }
            // No trigger policy stored yet: derive unconfigured settings from a saved selection.
            Selection legacy = readSelection(p);
            return legacy == null
                    ? defaults(autoInfoSeen)
                    : new Settings(false, TriggerPolicy.SAVED, legacy.mode,
                    legacy.subscriptionId, autoInfoSeen);
        } catch (RuntimeException ignored) {
            return defaults(false);
        }
    }

    /**
     * Unlike save, this accepts an empty subscription id, and it leaves any stored selection keys
     * as they are.
     */
    static synchronized boolean saveSettings(Context context,
                                              String ownerUrl,
                                              TriggerPolicy triggerPolicy,
                                              ConnectionPolicy.SelectionMode mode,
                                              String subscriptionId) {
        String owner = ownerTag(ownerUrl);
        if (owner.isEmpty() || triggerPolicy == null || mode == null
                || !validSubscription(subscriptionId, true)) {
            return false;
        }
        try {
            SharedPreferences.Editor editor = ownedEditor(preferences(context), owner);
            putSettings(editor, triggerPolicy, mode, subscriptionId);
            return editor.commit();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * For a new owner this clears the old owner's data, so the owner tag and the flag end up as
     * the only keys.
     */
    static synchronized boolean markAutoInfoSeen(Context context,
                                                  String ownerUrl) {
        String owner = ownerTag(ownerUrl);
        if (owner.isEmpty()) return false;
        try {
            return ownedEditor(preferences(context), owner)
                    .putBoolean("autoInfoSeen", true)
                    .commit();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Wipes every key, including the owner tag, so later loads return null or defaults until the
     * next write.
     */
    static synchronized boolean clear(Context context) {
        try {
            return preferences(context).edit().clear().commit();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * AUTO requires an empty location. Any other mode requires "location-" followed by 64
     * lowercase hex digits. For example, MANUAL with "" fails, and AUTO with a location id also
     * fails.
     */
    private static boolean valid(String subscriptionId,
                                 ConnectionPolicy.SelectionMode mode,
                                 String locationId) {
        if (!validSubscription(subscriptionId, false) || mode == null || locationId == null) {
            return false;
        }
        return mode == ConnectionPolicy.SelectionMode.AUTO
                ? locationId.isEmpty()
                : locationId.matches("location-[a-f0-9]{64}");
    }

    /**
     * Accepts 1 to 128 letters, digits, underscores or hyphens. An empty string is accepted only
     * when allowEmpty is true, and null is always rejected.
     */
    private static boolean validSubscription(String subscriptionId,
                                             boolean allowEmpty) {
        return subscriptionId != null
                && ((allowEmpty && subscriptionId.isEmpty())
                || subscriptionId.matches("[a-zA-Z0-9_-]{1,128}"));
    }

    /**
     * Missing keys read as "", which fails validation, so an absent or partial selection yields
     * null.
     */
    private static Selection readSelection(SharedPreferences p) {
        String subscription = p.getString("subscription", "");
        String location = p.getString("location", "");
        ConnectionPolicy.SelectionMode mode = parseMode(p.getString("mode", ""));
        return valid(subscription, mode, location)
                ? new Selection(subscription, mode, location)
                : null;
    }

    /**
     * Matches exact upper-case names only; "auto" or "" yield null.
     */
    private static ConnectionPolicy.SelectionMode parseMode(String modeName) {
        return "AUTO".equals(modeName)
                ? ConnectionPolicy.SelectionMode.AUTO
                : "MANUAL".equals(modeName)
                ? ConnectionPolicy.SelectionMode.MANUAL
                : null;
    }

    private static Settings readConfiguredSettings(SharedPreferences p) {
        String triggerName = p.getString("triggerPolicy", "");
        String preferredSubscription = p.getString(
                "preferredSubscription", "");
        TriggerPolicy trigger = "ASK".equals(triggerName)
                ? TriggerPolicy.ASK
                : "SAVED".equals(triggerName) ? TriggerPolicy.SAVED : null;
        ConnectionPolicy.SelectionMode mode =
                parseMode(p.getString("preferredMode", ""));
        // Any single invalid field discards the whole set of settings.
        if (trigger == null || mode == null
                || !validSubscription(preferredSubscription, true)) {
            return null;
        }
        return new Settings(true, trigger, mode, preferredSubscription,
                p.getBoolean("autoInfoSeen", false));
    }

    /**
     * Unconfigured defaults: ask before connecting, AUTO mode, no preferred subscription.
     */
    private static Settings defaults(boolean autoInfoSeen) {
        return new Settings(false, TriggerPolicy.ASK,
                ConnectionPolicy.SelectionMode.AUTO, "", autoInfoSeen);
    }

    private static void putSettings(SharedPreferences.Editor editor,
                                    TriggerPolicy trigger,
                                    ConnectionPolicy.SelectionMode mode,
                                    String subscriptionId) {
        editor.putString("triggerPolicy", trigger.name())
                .putString("preferredMode", mode.name())
                .putString("preferredSubscription", subscriptionId);
    }

    /**
     * An Editor applies clear before the puts when it commits, so this clear does not undo the
     * values that callers add to the returned editor.
     */
    private static SharedPreferences.Editor ownedEditor(
            SharedPreferences p, String owner) {
        SharedPreferences.Editor editor = p.edit();
        if (!owner.equals(p.getString("owner", ""))) editor.clear();
        return editor.putString("owner", owner);
    }

    private static String ownerTag(String ownerUrl) {
        // Rejects null, empty, over 256 chars, or any control character. The empty result means
        // no owner, and callers then refuse to read or write. (?s) lets .* span line breaks.
        if (ownerUrl == null || ownerUrl.isEmpty() || ownerUrl.length() > 256
                || ownerUrl.matches("(?s).*[\\p{Cntrl}].*")) return "";
        // The raw URL is never stored. The 32-byte digest becomes 64 lowercase hex characters.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(ownerUrl.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte value : digest) {
                // Masking with 0xff turns a signed byte such as -1 into 255, which formats as "ff"
                // instead of a negative number.
                out.append(String.format(
                        Locale.ROOT, "%02x", value & 0xff));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Built only by readSelection, after valid has accepted all three fields.
     */
    static final class Selection {
        final String subscriptionId;
        final ConnectionPolicy.SelectionMode mode;
        final String locationId;

        private Selection(String subscriptionId,
                          ConnectionPolicy.SelectionMode mode,
                          String locationId) {
            this.subscriptionId = subscriptionId;
            this.mode = mode;
            this.locationId = locationId;
        }
    }
}
