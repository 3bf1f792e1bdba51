package ru.daldevo.vpn;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Which chat screen is shown, whether it is visible, and the unsent text per conversation. Each
 * navigation starts a new generation; results of an older one are dropped by the controller.
 */
final class ChatSessionState {
    String screen = "dialogs";
    String peerId = "";
    String peerName = "";
    final Set<String> selected = new LinkedHashSet<>();
    private final Map<String, String> drafts = new HashMap<>();
    private long generation;
    private boolean active, destroyed;
    private int failures;

    void resume() { active = !destroyed; }

    void pause() { active = false; }

    /** Permanent: later resumes stay inactive, and results still in flight are no longer current. */
    void destroy() {
        destroyed = true;
        active = false;
        generation++;
    }

    boolean active() { return active; }

    void navigate(String screen, String id, String name) {
        generation++;
        selected.clear();
        this.screen = screen;
        peerId = id == null ? "" : id;
        peerName = name == null ? "" : name;
    }

    long generation() { return generation; }

    boolean current(long value) { return value == generation; }

    /** 4 s after a success; after failures 8, 16, 32 s, then 60 s. */
    long pollDelay(boolean success) {
        failures = success ? 0 : Math.min(failures + 1, 4);
        return success ? 4_000 : Math.min(60_000, 4_000L << failures);
    }

    String draftKey() { return screen + ":" + peerId; }

    String draft() { return drafts.getOrDefault(draftKey(), ""); }

    void saveDraft(String text) {
        if (text == null || text.isEmpty()) drafts.remove(draftKey());
        else drafts.put(draftKey(), text);
    }

    /** Clears the sent draft, unless the user has typed something else there since. */
    void acknowledgeDraft(String key, String original) {
        if (drafts.getOrDefault(key, "").equals(original)) drafts.remove(key);
    }

    /**
     * Null-safe display text: control characters (line breaks excepted) and bidi marks are
     * dropped, the rest trimmed and cut to `max` characters.
     */
    static String text(String value, int max) {
        if (value == null) return "";
        String clean = value.replace("\r\n", "\n").replace('\r', '\n')
                .replaceAll("[\\p{Cc}&&[^\\n]]|[\\u200E\\u200F\\u061C\\u202A-\\u202E\\u2066-\\u2069]", "")
                .trim();
        if (clean.length() <= max) return clean;
        // A cut between the halves of a surrogate pair drops the lone half.
        int end = Character.isHighSurrogate(clean.charAt(max - 1)) ? max - 1 : max;
        return clean.substring(0, end).trim();
    }
}
