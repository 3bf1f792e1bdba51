/*
 * Wraps SecureSessionCookies with a generation counter so that responses to outdated requests
 * cannot change the session. Each request takes a Ticket holding the current generation and the
 * cookie header. Auth and logout paths bump the generation, so a response to any request begun
 * earlier fails requireCurrent and its Set-Cookie headers are dropped. cancel and clear bump it as
 * well.
 */
package ru.daldevo.vpn;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

final class SessionResponseGuard {
    static final class Ticket {
        final long generation;
        final String cookieHeader;

        Ticket(long generation, String cookieHeader) {
            this.generation = generation;
            this.cookieHeader = cookieHeader;
        }
    }

    private final SecureSessionCookies cookies;
    private long generation;

    SessionResponseGuard() {
        cookies = new SecureSessionCookies();
    }

    SessionResponseGuard(PersistentSessionStore store) {
        cookies = new SecureSessionCookies(store);
    }

    synchronized Ticket begin() {
        generation += 1L;
        return new Ticket(generation, cookies.requestHeader());
    }

    synchronized Ticket beginRequest(String path) {
        // Precondition: path is non-null, because path.startsWith is called whenever it is not
        // exactly /api/auth.
        if ("/api/auth".equals(path)
                || path.startsWith("/api/mobile/v1/auth/")
                || path.equals("/api/mobile/v1/logout")) {
            return begin();
        }
        // Other paths keep the generation, so ordinary requests running at the same time do not
        // invalidate each other.
        return beginIndependent();
    }

    synchronized Ticket beginRequest(String path, BooleanSupplier active) throws IOException {
        // Fails with the same cancellation message that ProfileFailurePolicy recognises.
        if (active != null && !active.getAsBoolean()) throw new IOException("Запрос отменён");
        return beginRequest(path);
    }

    synchronized Ticket beginIndependent() {
        return new Ticket(generation, cookies.requestHeader());
    }

    synchronized boolean present() {
        return cookies.present();
    }

    synchronized boolean isPersisted() {
        return cookies.isPersisted();
    }

    synchronized void cancel() {
        generation += 1L;
    }

    synchronized void clear() {
        generation += 1L;
        cookies.clear();
    }

    synchronized void requireCurrent(long observed) throws IOException {
        if (observed != generation) throw new IOException("Запрос отменён");
    }

    synchronized void accept(long observed, Map<String, List<String>> headers) throws IOException {
        requireCurrent(observed);
        cookies.accept(headers);
    }

    synchronized void fail(long observed, int status, Exception error) throws Exception {
        requireCurrent(observed);
        // A 401 from a current request drops the session before rethrowing; a stale 401 throws the
        // cancellation error instead and keeps the session.
        if (status == 401) clear();
        throw error;
    }
}
