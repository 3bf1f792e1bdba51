package ru.daldevo.vpn;

final class CallConnectionDeadline {
    static final long TIMEOUT_MS = 35_000L;

    private CallConnectionDeadline() {}

    static boolean expired(long defaultSelectedAt, long deferredSelectedAt, long now) {
        return defaultSelectedAt >= 0
                && deferredSelectedAt == 0
                && now >= defaultSelectedAt
                && now - defaultSelectedAt >= TIMEOUT_MS;
    }
}
