/*
 * Reports expiry once a started call (connectedAt of 0, not connected) has waited at least 35 s,
 * e.g. startedAt 1000 and now 36000.
 */
package ru.daldevo.vpn;

final class CallConnectionDeadline {
    static final long TIMEOUT_MS = 35_000L;

    private CallConnectionDeadline() {}

    static boolean expired(long startedAt, long connectedAt, long now) {
        return startedAt >= 0
                && connectedAt == 0
                && now >= startedAt
                && now - startedAt >= TIMEOUT_MS;
    }
}
