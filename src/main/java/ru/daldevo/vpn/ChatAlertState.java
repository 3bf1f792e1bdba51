/*
 * Keeps, between polls, the last unread count, the latest unread key and the incoming call IDs,
 * and decides which changes alert; reset() restores the no-baseline state.
 */
package ru.daldevo.vpn;

import java.util.HashSet;
import java.util.Set;

/** Alert state for background chat polling. */
final class ChatAlertState {
    /**
     * -1 means no baseline yet, so the first count after a reset never alerts.
     */
    private int unread = -1;
    private String latestUnreadKey = "";
    private Set<String> incoming = new HashSet<>();

    /**
     * Example: previous 2 with "direct:a", now 3 with "direct:b" alerts; now 1 with "direct:c"
     * does not, since the count dropped. State is updated even in the foreground, so messages seen
     * there do not alert later.
     */
    boolean unread(int rawUnread, String latestKey, boolean foreground) {
        int visibleUnread = Math.max(0, rawUnread);
        String visibleLatest = visibleUnread > 0 && latestKey != null
                ? latestKey
                : "";
        boolean countIncreased = unread >= 0 && visibleUnread > unread;
        // With both latest keys known, a changed key alerts unless the count
        // dropped; otherwise only a count increase alerts.
        boolean alert = !visibleLatest.isEmpty() && !latestUnreadKey.isEmpty()
                ? !visibleLatest.equals(latestUnreadKey) && visibleUnread >= unread
                : countIncreased;
        unread = visibleUnread;
        latestUnreadKey = visibleLatest;
        return alert && !foreground;
    }

    /**
     * Returns the IDs not present last time and stores current as the new baseline; with
     * nativeForeground the result is empty, but the calls are still recorded and will not alert
     * later.
     */
    Set<String> calls(Set<String> current, boolean nativeForeground) {
        Set<String> fresh = new HashSet<>(current);
        fresh.removeAll(incoming);
        incoming = new HashSet<>(current);
        if (nativeForeground) fresh.clear();
        return fresh;
    }

    void reset() {
        unread = -1;
        latestUnreadKey = "";
        incoming.clear();
    }
}
