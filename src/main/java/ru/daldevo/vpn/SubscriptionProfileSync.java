/*
 * Downloads the signed-in account's subscription list page by page and, for each usable
 * subscription, fetches a profile for the wifi and mobile transports and stores it in the
 * encrypted cache, recording explicit denials and expired subscriptions as failures. Work runs
 * either on the caller's thread through refresh or on one lazily created daemon thread through
 * start. Both paths share a gate lock, a generation counter and a set of in-flight requests. Any
 * cancel, close, new sync or interactive-priority window bumps the generation, so older runs fail
 * current() and stop before their next cache write. Progress is saved as an offset/index cursor
 * after every row, so a run that hits its five-minute limit can resume where it stopped.
 */
package ru.daldevo.vpn;

import android.content.Context;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class SubscriptionProfileSync {
    /**
     * Totals of one sync run, or in start's listener the sum over chained runs. profilesSaved
     * counts saved transport profiles, up to two per subscription, and profilesFailed counts
     * transport fetches that failed without an explicit denial.
     */
    static final class Result {
        final int pagesRead;
        final int subscriptionsSeen;
        final int profilesSaved;
        final int profilesFailed;
        /**
         * True when the run stopped before finishing the list or was superseded; refresh treats it
         * as failure.
         */
        final boolean incomplete;
        /**
         * True only when a still-current run ended on the time limit, telling start to run again
         * from the saved cursor.
         */
        final boolean continuation;

        private Result(
                int pagesRead,
                int subscriptionsSeen,
                int profilesSaved,
                int profilesFailed,
                boolean incomplete,
                boolean continuation
        ) {
            this.pagesRead = pagesRead;
            this.subscriptionsSeen = subscriptionsSeen;
            this.profilesSaved = profilesSaved;
            this.profilesFailed = profilesFailed;
            this.incomplete = incomplete;
            this.continuation = continuation;
        }
    }

    interface Listener {
        void finished(Result result);
    }

    /**
     * Called under gate by current(); returning false or throwing makes the sync treat its work as
     * stale.
     */
    interface AccountGuard {
        boolean stillCurrent(String subscriptionId);
    }

    /**
     * With MAX_PAGES, one run reads at most 100 × 100 = 10,000 subscription rows.
     */
    private static final int PAGE_SIZE = 100;
    private static final int MAX_PAGES = 100;
    /**
     * 5 × 60,000 = 300,000 ms, a five-minute budget per run, checked before each page, row and
     * transport fetch.
     */
    private static final long MAX_RUN_MS = 5L * 60_000L;
    private final Context context;
    private final NerloApiClient api;
    private final EncryptedProfileCache cache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards generation, running, activeRequests, interactiveUntil and closed, and also serializes
     * every cache write in this class so a write cannot interleave with a cancel.
     */
    private final Object gate = new Object();
    private ExecutorService worker;
    private Future<?> running;
    /**
     * Requests of the run in progress, kept so cancelActiveLocked can abort them mid-flight; each
     * is removed in a finally block once its call returns.
     */
    private final Set<RequestLifetime> activeRequests = new HashSet<>();
    /**
     * Incremented by every cancel; a run captures the value at its start and counts as current
     * only while the two still match.
     */
    private long generation;
    /**
     * Elapsed-realtime deadline before which background sync is refused and every current() check
     * fails.
     */
    private long interactiveUntil;
    private boolean closed;

    SubscriptionProfileSync(Context context, NerloApiClient api, EncryptedProfileCache cache) {
        // Only the application context is kept, so a passed-in Activity is not retained.
        this.context = context.getApplicationContext();
        this.api = api;
        this.cache = cache;
    }

    /**
     * Runs a sync synchronously on the caller's thread after cancelling whatever run was active;
     * the caller's cancelled supplier stands in as the account guard.
     */
    boolean refresh(String activeSubscriptionId, Network selectedNetwork, BooleanSupplier cancelled) {
        if (activeSubscriptionId == null
                || !activeSubscriptionId.matches("[A-Za-z0-9_-]{1,128}")
                || selectedNetwork == null
                || cancelled == null) {
            return false;
        }
        final long assignedGeneration;
        synchronized (gate) {
            if (closed || interactivePriorityActive()) return false;
            cancelActiveLocked();
            // Capturing generation after the bump makes this call the only current run; a later
            // start, refresh or cancel invalidates it.
            assignedGeneration = generation;
        }
        Result result = run(activeSubscriptionId, selectedNetwork,
                id -> !cancelled.getAsBoolean(), assignedGeneration);
        // True only for a full successful pass: at least one page read, the list finished, no
        // non-denial fetch failure, and still current afterwards. Explicit denials do not count as
        // failures here.
        return result.pagesRead > 0
                && !result.incomplete
                && result.profilesFailed == 0
                && current(assignedGeneration, activeSubscriptionId, id -> !cancelled.getAsBoolean());
    }

    /**
     * An invalid scope throws rather than returning false as refresh does; a sync already in
     * progress makes the call return without effect.
     */
    void start(String subscriptionId, Network network, AccountGuard accountGuard, Listener listener) {
        if (subscriptionId == null || !subscriptionId.matches("[A-Za-z0-9_-]{1,128}")
                || network == null || accountGuard == null) {
            throw new IllegalArgumentException("Invalid profile sync scope");
        }
        synchronized (gate) {
            if (closed || interactivePriorityActive()) return;
            if (running != null && !running.isDone()) return;
            cancelActiveLocked();
            // The worker is created once and reused, so its runs execute one after another on the
            // same daemon thread.
            if (worker == null) {
                worker = Executors.newSingleThreadExecutor(task -> {
                    Thread thread = new Thread(task, "gans-profile-sync");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            final long assignedGeneration = generation;
            running = worker.submit(() -> {
                Result result = run(subscriptionId, network, accountGuard, assignedGeneration);
                int pagesRead = result.pagesRead;
                int seen = result.subscriptionsSeen;
                int saved = result.profilesSaved;
                int failed = result.profilesFailed;
                // A run stopped by the time limit reports continuation, so runs are chained from
                // the saved cursor until one ends for another reason or the scope stops being
                // current. Two runs reading 3 and 2 pages report pagesRead 5.
                while (result.continuation && current(assignedGeneration, subscriptionId, accountGuard)) {
                    result = run(subscriptionId, network, accountGuard, assignedGeneration);
                    pagesRead += result.pagesRead;
                    seen += result.subscriptionsSeen;
                    saved += result.profilesSaved;
                    failed += result.profilesFailed;
                }
                Result aggregate = new Result(pagesRead, seen, saved, failed,
                        result.incomplete, false);
                // The listener runs on the main thread and only if the run is still current at
                // that moment, so a cancelled sync reports nothing.
                if (listener != null) mainHandler.post(() -> {
                    if (current(assignedGeneration, subscriptionId, accountGuard)) listener.finished(aggregate);
                });
            });
        }
    }

    void cancel() {
        synchronized (gate) {
            cancelActiveLocked();
        }
    }

    void prioritizeInteractiveConnection() {
        synchronized (gate) {
            // Math.max never shortens a window: called at T with a window ending at T+90s, the end
            // stays T+90s; otherwise it becomes T+60s.
            interactiveUntil = Math.max(interactiveUntil,
                    SystemClock.elapsedRealtime() + 60_000L);
            // Stops the running sync and its requests right away; the window then blocks new syncs
            // and fails current() checks.
            cancelActiveLocked();
        }
    }

    /**
     * Stores a renewed profile received outside the page sync, keeping the display name of any
     * existing cache entry for the same scope.
     */
    boolean saveRenewed(
            String activeSubscriptionId,
            String subscriptionId,
            String network,
            String installId,
            JSONObject response,
            BooleanSupplier current
    ) {
        // Held across load and save so the write cannot overlap a sync write or a cancel; current
        // is checked inside the lock for the same reason.
        synchronized (gate) {
            if (closed || current == null || !current.getAsBoolean()) return false;
            try {
                String label = "Подписка GANS VPN";
                try {
                    EncryptedProfileCache.Entry existing = cache.load(
                            activeSubscriptionId, subscriptionId, network, installId);
                    if (existing != null) label = existing.displayName;
                } catch (IOException ignored) {
                    // Without a readable cached entry the default label is kept.
                }
                // Checked after the label lookup, but nothing is written unless the response
                // passes.
                if (!validResponse(response, subscriptionId)) return false;
                cache.save(activeSubscriptionId, subscriptionId, network,
                        installId, label, response);
                return true;
            } catch (Exception failure) {
                return false;
            }
        }
    }

    /**
     * Records a failure from outside the sync, but only an explicit denial as judged by
     * ProfileFailurePolicy; other errors return false and leave the cache unchanged.
     */
    boolean recordDenied(
            String activeSubscriptionId,
            String subscriptionId,
            String network,
            String installId,
            Exception denied,
            BooleanSupplier current
    ) {
        synchronized (gate) {
            if (closed || current == null || !current.getAsBoolean()
                    || !ProfileFailurePolicy.isExplicitDenial(denied)) return false;
            try {
                cache.recordFailure(activeSubscriptionId, subscriptionId, network,
                        installId, denied);
                return true;
            } catch (IOException ignored) {
                return false;
            }
        }
    }

    /**
     * Closing is one-way: later start and refresh calls return without running, and every
     * current() check fails.
     */
    void close() {
        synchronized (gate) {
            if (closed) return;
            closed = true;
            cancelActiveLocked();
        }
        // Shutting down outside the lock interrupts the worker thread, which current() sees
        // through isInterrupted.
        if (worker != null) worker.shutdownNow();
    }

    private boolean interactivePriorityActive() {
        return SystemClock.elapsedRealtime() < interactiveUntil;
    }

    /**
     * Must be called with gate held. Bumping generation first makes every earlier run fail its
     * next current() check, even if cancelling the future or a request has no immediate effect.
     */
    private void cancelActiveLocked() {
        generation++;
        if (running != null) running.cancel(true);
        running = null;
        for (RequestLifetime request : activeRequests) request.cancel();
        activeRequests.clear();
    }

    /**
     * One pass over the account's subscription pages, resuming from the stored cursor. It never
     * throws: any exception ends the run as incomplete without continuation.
     */
    private Result run(
            String activeSubscriptionId,
            Network network,
            AccountGuard accountGuard,
            long assignedGeneration
    ) {
        Set<String> seenIds = new HashSet<>();
        long deadline = SystemClock.elapsedRealtime() + MAX_RUN_MS;
        int pagesRead = 0;
        int seen = 0;
        int saved = 0;
        int failed = 0;
        // Starts as incomplete so an exception before the page loop leaves the result marked
        // incomplete.
        boolean incomplete = true;
        boolean continuation = false;
        try {
            if (!current(assignedGeneration, activeSubscriptionId, accountGuard)) {
                return new Result(0, 0, 0, 0, true, false);
            }
            // The device payload is reused for every page read and, copied, for each profile
            // fetch.
            JSONObject device = DeviceIdentity.payload(context, network);
            String installId = device.getString("id");
            EncryptedProfileCache.SyncCursor cursor;
            try {
                cursor = cache.loadSyncCursor(activeSubscriptionId, installId);
            } catch (IOException ignored) {
                // An unreadable cursor restarts from the first page.
                cursor = new EncryptedProfileCache.SyncCursor(0, 0);
            }

            // Cursors are stored at page-aligned offsets, so a stored offset of 200 gives page 2,
            // read again from offset 200.
            int page = cursor.offset / PAGE_SIZE;
            incomplete = false;
            pages:
            while (page < MAX_PAGES
                    && current(assignedGeneration, activeSubscriptionId, accountGuard)) {
                if (SystemClock.elapsedRealtime() >= deadline) {
                    incomplete = true;
                    continuation = true;
                    break;
                }
                int offset = page * PAGE_SIZE;
                JSONObject accountPage = readAccountPage(device, offset, activeSubscriptionId, accountGuard, assignedGeneration);
                if (!current(assignedGeneration, activeSubscriptionId, accountGuard)) break;
                // A page is rejected unless it is schema 1, echoes the requested offset and
                // belongs to the active account; the run then stops as incomplete without moving
                // the cursor.
                if (accountPage.optInt("schemaVersion") != 1
                        || accountPage.optInt("pageOffset", -1) != offset
                        || accountPage.optJSONObject("user") == null
                        || !activeSubscriptionId.equals(accountPage.optJSONObject("user")
                        .optString("id"))) {
                    incomplete = true;
                    break;
                }
                JSONArray subscriptions = accountPage.optJSONArray("subscriptions");
                // More rows than PAGE_SIZE or a missing hasMore flag also rejects the page.
                if (subscriptions == null || subscriptions.length() > PAGE_SIZE
                        || !accountPage.has("hasMore")) {
                    incomplete = true;
                    break;
                }
                pagesRead++;
                // Resume inside the page the saved cursor points to.
                int index = offset == cursor.offset ? cursor.index : 0;
                // A stored index past the end of a page that has since shrunk cannot be resumed,
                // so the cursor is reset to the start and the run stops.
                if (index > subscriptions.length()) {
                    incomplete = true;
                    checkpoint(activeSubscriptionId, installId, 0, 0, accountGuard, assignedGeneration);
                    break;
                }
                while (index < subscriptions.length()
                        && current(assignedGeneration, activeSubscriptionId, accountGuard)) {
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        incomplete = true;
                        continuation = true;
                        break pages;
                    }
                    JSONObject row = subscriptions.optJSONObject(index);
                    String binding = row == null ? "" : row.optString("deviceBindingStatus");
                    String subscriptionId = row == null ? "" : row.optString("id");
                    if (row != null && "expired".equals(row.optString("status"))
                            && subscriptionId.matches("[A-Za-z0-9_-]{1,128}")) {
                        // Expired subscriptions are recorded as denied on both transports.
                        for (String transport : new String[]{"wifi", "mobile"}) {
                            // Each write re-checks current under gate; a cache error here reaches
                            // the outer catch and ends the run as incomplete.
                            synchronized (gate) {
                                if (!current(assignedGeneration, activeSubscriptionId, accountGuard)) break pages;
                                cache.recordFailure(activeSubscriptionId, subscriptionId, transport, installId,
                                        new NerloApiClient.MobileApiException(
                                                "SUBSCRIPTION_EXPIRED", "", 410));
                            }
                        }
                    } else if (row != null && "active".equals(row.optString("status"))
                            && ("current".equals(binding) || "other".equals(binding))
                            && subscriptionId.matches("[A-Za-z0-9_-]{1,128}")
                            && seenIds.add(subscriptionId)) {
                        // The seenIds.add in the condition means an id repeated within this run is
                        // fetched only once. The default label is used when the row has no
                        // displayName field.
                        String profileName = row.optString("displayName", "Подписка GANS VPN");
                        seen++;
                        // Each transport gets its own fetch, so one subscription can add up to two
                        // saved profiles.
                        for (String transport : new String[]{"wifi", "mobile"}) {
                            if (!current(assignedGeneration, activeSubscriptionId, accountGuard)) {
                                break;
                            }
                            if (SystemClock.elapsedRealtime() >= deadline) {
                                incomplete = true;
                                continuation = true;
                                break pages;
                            }
                            RequestLifetime request = null;
                        try {
                            // A 15-second lifetime bounds the fetch. Registering it under gate
                            // lets a cancel abort it, and a break inside the try leaves the
                            // transport loop while still running the finally block.
                            request = new RequestLifetime(15_000L);
                            synchronized (gate) {
                                if (!current(assignedGeneration, activeSubscriptionId, accountGuard)) break;
                                activeRequests.add(request);
                            }
                            // The device payload is copied through its text form so adding network
                            // does not alter the shared device object.
                            JSONObject tokenPayload = new JSONObject(device.toString())
                                    .put("network", transport);
                            JSONObject prefetch = api.withRequestLifetime(request,
                                    () -> api.getProfilePrefetch(subscriptionId, tokenPayload, network));
                            // An invalid profile becomes an IOException, so it takes the
                            // non-denial path and is counted as failed.
                            if (!validResponse(prefetch, subscriptionId)) {
                                throw new IOException("Invalid prefetch response");
                            }
                            synchronized (gate) {
                                if (!current(assignedGeneration, activeSubscriptionId, accountGuard)) break;
                                cache.save(activeSubscriptionId, subscriptionId, transport, installId,
                                        profileName, prefetch);
                            }
                            saved += 1;
                        } catch (Exception error) {
                            // Errors after the run was superseded are neither recorded nor
                            // counted.
                            boolean stillCurrent =
                                    current(assignedGeneration, activeSubscriptionId, accountGuard);
                            if (!stillCurrent) break;
                            // An explicit denial is cached as a failure for this transport and
                            // does not count toward profilesFailed, so refresh can still succeed.
                            if (ProfileFailurePolicy.isExplicitDenial(error)) {
                                synchronized (gate) {
                                    if (!current(assignedGeneration, activeSubscriptionId,
                                            accountGuard)) break;
                                    cache.recordFailure(activeSubscriptionId, subscriptionId, transport,
                                            installId, error);
                                }
                            } else {
                                failed += 1;
                            }
                        } finally {
                            // request stays null only if its constructor threw; otherwise it is
                            // deregistered and closed whether the fetch succeeded, failed or was
                            // cut short.
                            if (request != null) {
                                synchronized (gate) {
                                    activeRequests.remove(request);
                                }
                                request.close();
                            }
                        }
                        }
                    }
                    // Leaving here keeps the cursor at the row just processed, so a later run
                    // repeats that row.
                    if (!current(assignedGeneration, activeSubscriptionId, accountGuard)) break;
                    index++;
                    int nextOffset = offset;
                    int nextIndex = index;
                    // After a page's last row the cursor points to the next page, or wraps to 0, 0
                    // when the list ended or the page limit is reached. For a 100-row page at
                    // offset 300 with hasMore, index 100 gives cursor 400, 0.
                    if (nextIndex >= subscriptions.length()) {
                        if (accountPage.optBoolean("hasMore")
                                && page + 1 < MAX_PAGES) {
                            nextOffset = offset + PAGE_SIZE;
                            nextIndex = 0;
                        } else {
                            nextOffset = 0;
                            nextIndex = 0;
                        }
                    }
                    // Saved after every row, so an interrupted run resumes at the next unprocessed
                    // row.
                    if (!checkpoint(activeSubscriptionId, installId,
                            nextOffset, nextIndex, accountGuard, assignedGeneration)) {
                        incomplete = true;
                        break pages;
                    }
                }
                if (accountPage.optBoolean("hasMore")) {
                    // hasMore with an empty page cannot make progress, and on the last allowed
                    // page there is nowhere left to go, so either stops the run as incomplete.
                    if (subscriptions.length() == 0 || page == MAX_PAGES - 1) {
                        incomplete = true;
                        break;
                    }
                    page++;
                } else {
                    // Reaching the end rewinds the cursor so the next run starts from the first
                    // page; the run counts as complete only if that save succeeds.
                    boolean reset =
                            checkpoint(activeSubscriptionId, installId, 0, 0,
                                    accountGuard, assignedGeneration);
                    incomplete = !reset;
                    break;
                }
            }
        } catch (Exception ignored) {
            incomplete = true;
            continuation = false;
        }
        // Whatever the loop decided, a superseded run is reported as incomplete and never
        // continued.
        if (!current(assignedGeneration, activeSubscriptionId, accountGuard)) {
            incomplete = true;
            continuation = false;
        }
        return new Result(pagesRead, seen, saved, failed, incomplete, continuation);
    }

    /**
     * Writes the resume cursor only while the run is current, returning false on staleness or a
     * write error; the run treats false as a reason to stop.
     */
    private boolean checkpoint(
            String subscriptionId,
            String installId,
            int offset,
            int index,
            AccountGuard accountGuard,
            long assignedGeneration
    ) {
        synchronized (gate) {
            if (!current(assignedGeneration, subscriptionId, accountGuard)) return false;
            try {
                cache.saveSyncCursor(subscriptionId, installId, offset, index);
                return true;
            } catch (IOException ignored) {
                return false;
            }
        }
    }

    /**
     * A run may continue only if it is not closed, has the same generation, sees no interactive
     * window, runs on an uninterrupted thread, finds an API session and passes the guard.
     */
    private boolean current(
            long assignedGeneration,
            String subscriptionId,
            AccountGuard accountGuard
    ) {
        synchronized (gate) {
            if (closed || generation != assignedGeneration) return false;
            if (interactivePriorityActive() || Thread.currentThread().isInterrupted()
                    || !api.hasSession()) return false;
            try {
                // The guard runs while gate is held, and gate is reentrant, so generation is
                // compared again after it returns.
                if (!accountGuard.stillCurrent(subscriptionId)
                        || generation != assignedGeneration) {
                    return false;
                }
            } catch (RuntimeException ignored) {
                return false;
            }
            return !closed;
        }
    }

    /**
     * Fetches one account page under a 10-second lifetime registered for cancellation; a stale run
     * gets an IOException, which run catches and reports as incomplete.
     */
    private JSONObject readAccountPage(
            JSONObject device,
            int offset,
            String subscriptionId,
            AccountGuard accountGuard,
            long assignedGeneration
    ) throws Exception {
        RequestLifetime request = new RequestLifetime(10_000L);
        synchronized (gate) {
            if (!current(assignedGeneration, subscriptionId, accountGuard)) {
                throw new IOException("Запрос отменён");
            }
            activeRequests.add(request);
        }
        try {
            return api.withRequestLifetime(request, () -> api.getAccountPage(device, offset));
        } finally {
            synchronized (gate) {
                activeRequests.remove(request);
            }
            request.close();
        }
    }

    /**
     * Accepts a profile response only if it is schema 1, names the expected subscription and its
     * times agree. serverTimeMs 1,000,000 with expiresAtMs 1,200,000 fits the 300,000 ms window;
     * 1,400,000 does not.
     */
    private static boolean validResponse(JSONObject response, String subscriptionId) {
        if (response == null || response.optInt("schemaVersion") != 1) return false;
        JSONObject access = response.optJSONObject("access");
        if (access == null || !subscriptionId.equals(access.optString("subscriptionId"))) {
            return false;
        }
        long serverTime = response.optLong("serverTimeMs");
        long expiresAt = access.optLong("expiresAtMs");
        long termExpiresAt = access.optLong("termExpiresAtMs");
        long offlineUntil = access.optLong("offlineUntilMs");
        // Missing fields read as 0, so an absent serverTimeMs or expiresAtMs fails these checks.
        boolean valid = serverTime > 0 && expiresAt > serverTime
                && expiresAt - serverTime <= 5 * 60_000L
                && termExpiresAt >= expiresAt
                && offlineUntil == termExpiresAt
                && response.optJSONArray("candidates") != null
                && response.optJSONArray("candidates").length() > 0;
        if (!valid) return false;
        try {
            // The response must also parse as a NativeProfileBundle for the same subscription; any
            // parse error rejects it.
            return subscriptionId.equals(new NativeProfileBundle(response).subscriptionId);
        } catch (Exception ignored) {
            return false;
        }
    }
}
