package ru.daldevo.vpn;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import org.json.JSONObject;

/** One background poll request and the back-off between polls. */
final class ChatPollFetch {
    private ChatPollFetch() {}

    /** Runs `fetch` on the executor; `done` gets its result there, or null if it failed. */
    static void dispatch(ExecutorService executor, Callable<JSONObject> fetch,
            Consumer<JSONObject> done) {
        executor.execute(() -> {
            JSONObject result;
            try { result = fetch.call(); } catch (Exception error) { result = null; }
            done.accept(result);
        });
    }

    /** Consecutive failures, capped so the delay stops growing. */
    static int nextFailures(boolean ok, int failures) {
        return ok ? 0 : Math.min(failures + 1, 5);
    }

    /** 10 s after a success; after failures 20, 40, 80, 160 s, then 5 min. */
    static long nextDelayMs(boolean ok, int failures) {
        return ok ? 10_000 : Math.min(300_000, 10_000L << failures);
    }
}
