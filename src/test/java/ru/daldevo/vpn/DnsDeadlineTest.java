/*
 * Checks how DnsDeadline ends a DNS wait. await gives up on a query that never answers and runs
 * the cancel action the query handed back. blocking interrupts a blocking lookup once the
 * cancel-request supplier turns true, and it passes the lookup's own exception through unchanged.
 * Every query and lookup here is a local lambda, so no network is used.
 */
package ru.daldevo.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class DnsDeadlineTest {
    @Test
    public void deadlineCancelsAnUnansweredQuery() {
        AtomicBoolean cancelled = new AtomicBoolean();
        // The query ignores its result callback and returns a cancel action that sets the flag.
        // With a timeout of 100 and a cancel supplier that is always false, await can only end in
        // SocketTimeoutException, and the flag shows the cancel action ran.
        assertThrows(SocketTimeoutException.class,
                () -> DnsDeadline.await(result -> () -> cancelled.set(true), 100, () -> false));
        assertTrue(cancelled.get());
    }

    @Test
    public void cancelRequestInterruptsABlockingLookup() throws Exception {
        CountDownLatch interrupted = new CountDownLatch(1);
        long started = System.nanoTime();
        // The lookup sleeps well past the 10_000 timeout. The supplier reports a cancel request
        // once more than 100_000_000 ns (100 ms) have passed since started, so the cancel request
        // ends the wait, not the timeout.
        InterruptedIOException error = assertThrows(InterruptedIOException.class, () -> DnsDeadline.blocking(() -> {
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException expected) {
                interrupted.countDown();
            }
            return null;
        }, 10_000, () -> System.nanoTime() - started > 100_000_000L));
        // SocketTimeoutException is a subclass of InterruptedIOException, so assertThrows alone
        // would also accept a timeout; comparing the exact class rules that out.
        assertEquals(InterruptedIOException.class, error.getClass());
        // The latch shows the sleeping lookup itself saw the interrupt rather than being left
        // running; the one-second wait allows it to count down after blocking has already
        // returned.
        assertTrue(interrupted.await(1, TimeUnit.SECONDS));
    }

    @Test
    public void lookupFailureIsRethrownAsIs() {
        assertThrows(UnknownHostException.class, () -> DnsDeadline.blocking(() -> {
            throw new UnknownHostException("nowhere.example");
        }, 1_000, () -> false));
    }
}
