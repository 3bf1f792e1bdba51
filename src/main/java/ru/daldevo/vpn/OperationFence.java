/*
 * Hands out tokens; each begin or cancel makes every earlier token stale, which current then
 * reports.
 */
package ru.daldevo.vpn;

import java.util.concurrent.atomic.AtomicLong;

final class OperationFence {
    private final AtomicLong generation = new AtomicLong();

    long begin() {
        return generation.incrementAndGet();
    }

    void cancel() {
        generation.incrementAndGet();
    }

    boolean current(long token) {
        return token == generation.get();
    }
}
