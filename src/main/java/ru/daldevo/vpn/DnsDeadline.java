package ru.daldevo.vpn;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/** Bounds a DNS lookup by a wall-clock deadline and a cancellation check. */
final class DnsDeadline {
    interface Result<T> {
        void success(T value);

        void failure(IOException error);
    }

    interface Starter<T> {
        /** Starts the lookup and returns the action that cancels it. */
        Runnable start(Result<T> result);
    }

    private DnsDeadline() {
    }

    /** Runs a blocking lookup on a daemon thread, which is interrupted on timeout or cancel. */
    static <T> T blocking(Callable<T> task, long timeoutMillis, BooleanSupplier cancelRequested)
            throws IOException {
        return await(result -> {
            Thread thread = new Thread(() -> {
                try {
                    result.success(task.call());
                } catch (IOException error) {
                    result.failure(error);
                } catch (Exception error) {
                    result.failure(new IOException(error));
                }
            }, "dns-deadline");
            thread.setDaemon(true);
            thread.start();
            return thread::interrupt;
        }, timeoutMillis, cancelRequested);
    }

    /** Waits for the first completion; the cancel action runs when the wait gives up. */
    static <T> T await(Starter<T> starter, long timeoutMillis, BooleanSupplier cancelRequested)
            throws IOException {
        CompletableFuture<T> done = new CompletableFuture<>();
        Runnable cancel = starter.start(new Result<T>() {
            @Override public void success(T value) { done.complete(value); }

            @Override public void failure(IOException error) { done.completeExceptionally(error); }
        });
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        try {
            while (true) {
                if (cancelRequested.getAsBoolean()) throw new InterruptedIOException("DNS cancelled");
                long left = deadline - System.nanoTime();
                if (left <= 0) throw new SocketTimeoutException("DNS deadline");
                try {
                    // Short slices so a cancel request is seen within 50 ms.
                    return done.get(Math.min(left, 50_000_000L), TimeUnit.NANOSECONDS);
                } catch (TimeoutException slice) {
                    // Checked again at the top of the loop.
                }
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("DNS interrupted");
        } catch (ExecutionException error) {
            if (error.getCause() instanceof IOException) throw (IOException) error.getCause();
            throw new IOException(error.getCause());
        } finally {
            if (!done.isDone()) cancel.run();
        }
    }
}
