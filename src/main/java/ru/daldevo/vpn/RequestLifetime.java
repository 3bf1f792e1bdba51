/*
 * Tracks one request's deadline and cancellation, and runs an attached cancel action at most once
 * when the request is cancelled or expires. check turns that state into the exceptions callers
 * throw, and a timeout takes precedence over cancellation. close cancels, so try-with-resources
 * ends the lifetime.
 */
package ru.daldevo.vpn;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

public final class RequestLifetime implements AutoCloseable {
    interface Clock { long nanos(); }

    private final Clock clock;
    private final long deadline;
    private Runnable cancellation;
    private boolean cancelled;
    private boolean expired;

    public RequestLifetime(long timeoutMillis) {
        this(timeoutMillis, System::nanoTime);
    }

    RequestLifetime(long timeoutMillis, Clock clock) {
        // The timeout is limited to 1 ms–60 s; the deadline is later compared by subtraction,
        // which keeps working even if nanoTime wraps.
        if (timeoutMillis < 1L || timeoutMillis > 60_000L || clock == null) {
            throw new IllegalArgumentException("Request timeout out of range");
        }
        this.clock = clock;
        this.deadline = clock.nanos() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
    }

    public synchronized void check() throws InterruptedIOException {
        if (expired || deadline - clock.nanos() <= 0L) {
            throw new SocketTimeoutException("Сервер не ответил вовремя");
        }
        if (cancelled) {
            throw new InterruptedIOException("Запрос отменён");
        }
    }

    public synchronized long remainingMillis() throws InterruptedIOException {
        check();
        // Rounded down but never below 1, so 0.4 ms left yields 1 rather than a zero timeout.
        return Math.max(1L, TimeUnit.NANOSECONDS.toMillis(deadline - clock.nanos()));
    }

    public synchronized boolean active() {
        return !cancelled && !expired && deadline - clock.nanos() > 0L;
    }

    synchronized void attach(Runnable action) throws InterruptedIOException {
        check();
        // Only one action is held, and a new attach replaces the old one; check runs first, so a
        // finished lifetime rejects the action instead of storing one that would never run.
        cancellation = action;
    }

    synchronized void detach() {
        cancellation = null;
    }

    public void cancel() {
        finish(false);
    }

    void expire() {
        finish(true);
    }

    private void finish(boolean asExpired) {
        Runnable action;
        // The first finish wins; state flips under the lock, but the action runs after it is
        // released, so the lock is not held while it runs.
        synchronized (this) {
            if (cancelled || expired) return;
            expired = asExpired;
            cancelled = !asExpired;
            action = cancellation;
            cancellation = null;
        }
        if (action != null) action.run();
    }

    @Override
    public void close() {
        cancel();
    }
}
