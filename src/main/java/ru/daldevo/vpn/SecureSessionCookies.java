/*
 * Holds at most one session cookie, optionally backed by a PersistentSessionStore. The constructor
 * restores a stored record that is still valid; accept filters Set-Cookie headers and, for a
 * cookie with a positive Max-Age, saves a record whose lifetime is capped at SessionRecord's
 * maximum. present drops the session once the cookie or its record has expired, and requestHeader
 * and isPersisted both go through it. A store failure clears both memory and storage so that they
 * do not disagree.
 */
package ru.daldevo.vpn;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

final class SecureSessionCookies {
    interface Clock { long now(); }

    private HttpCookie session;
    private SessionRecord persistentRecord;
    private final PersistentSessionStore store;
    private final Clock clock;
    /**
     * True only while the current session came from the store or was successfully written to it.
     */
    private boolean persisted;

    SecureSessionCookies() {
        this(null, System::currentTimeMillis);
    }

    SecureSessionCookies(PersistentSessionStore store) {
        this(store, System::currentTimeMillis);
    }

    SecureSessionCookies(PersistentSessionStore store, Clock clock) {
        this.store = store;
        this.clock = clock;
        if (store == null) return;
        try {
            SessionRecord record = store.load();
            if (record == null) return;
            // A record outside its validity window is erased from the store instead of being kept.
            if (!record.validAt(clock.now())) {
                clear();
                return;
            }
            // The rebuilt cookie has no Max-Age, so hasExpired stays false and expiry is enforced
            // by the record check in present.
            session = new HttpCookie("gans_native_session", record.value);
            session.setPath("/");
            session.setSecure(true);
            session.setHttpOnly(true);
            persistentRecord = record;
            persisted = true;
        } catch (IOException ignored) {
            clear();
        }
    }

    synchronized void clear() {
        session = null;
        persistentRecord = null;
        persisted = false;
        if (store != null) {
            try { store.clear(); } catch (IOException ignored) {}
        }
    }

    synchronized boolean present() {
        if (session != null && (session.hasExpired()
                || (persistentRecord != null && !persistentRecord.validAt(clock.now())))) {
            clear();
        }
        return session != null && !session.getValue().isEmpty();
    }

    synchronized boolean isPersisted() {
        return present() && persisted;
    }

    synchronized String requestHeader() {
        return present() ? "gans_native_session=" + session.getValue() : "";
    }

    synchronized void accept(Map<String, List<String>> headers) {
        if (headers == null) return;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // Header names compare without regard to case; a null key, such as a status line, is
            // skipped.
            if (header.getKey() == null || !"set-cookie".equalsIgnoreCase(header.getKey())) continue;
            if (header.getValue() == null) continue;
            for (String value : header.getValue()) {
                if (value == null) continue;
                try {
                    for (HttpCookie cookie : HttpCookie.parse(value)) {
                        if (!"gans_native_session".equals(cookie.getName())) continue;
                        // Only cookies flagged Secure and HttpOnly are considered, with either no
                        // domain or the expected host in plain or dot-prefixed form, and either no
                        // path or the root path.
                        if (!cookie.getSecure() || !cookie.isHttpOnly()) continue;
                        String domain = cookie.getDomain();
                        if ((domain != null && !domain.equalsIgnoreCase("vpn.service.example")
                                && !domain.equalsIgnoreCase(".vpn.service.example"))
                                || (cookie.getPath() != null && !"/".equals(cookie.getPath()))) continue;
                        // An expired or empty cookie with the session name clears the current
                        // session in memory and in the store.
                        if (cookie.hasExpired() || cookie.getValue().isEmpty()) {
                            clear();
                            continue;
                        }
                        // A malformed value is ignored and leaves the previous session in place.
                        if (!SessionRecord.validValue(cookie.getValue())) continue;
                        session = cookie;
                        // Reset before persisting, so a failed save never leaves the old record
                        // paired with the new cookie.
                        persistentRecord = null;
                        persisted = false;
                        long maxAge = cookie.getMaxAge();
                        if (maxAge > 0L) {
                            long now = clock.now();
                            // Max-Age is in seconds and is capped before converting: 3600 s gives
                            // 3,600,000 ms, while 10^10 s is cut to the 31-day cap of 2,678,400 s.
                            long lifetime = Math.min(maxAge, SessionRecord.MAX_LIFETIME_MILLIS / 1000L) * 1000L;
                            try {
                                // If the record is rejected or the end time overflows, the cookie
                                // stays in memory only.
                                persistentRecord = new SessionRecord(cookie.getValue(), now, Math.addExact(now, lifetime));
                            } catch (IOException | ArithmeticException ignored) {}
                        }
                        if (store != null) {
                            try {
                                // A session-only cookie erases any earlier stored record, so that
                                // record cannot return after a restart.
                                if (persistentRecord == null) {
                                    store.clear();
                                } else {
                                    store.save(persistentRecord);
                                    persisted = true;
                                }
                            } catch (IOException ignored) {
                                // A failed save falls back to clearing the store, and persisted
                                // stays false.
                                try { store.clear(); } catch (IOException ignoredClear) {}
                            }
                        }
                    }
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }
}
