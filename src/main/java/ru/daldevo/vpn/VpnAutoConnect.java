/*
 * Stores the user's opt-in to automatic VPN connection in private preferences and restores the
 * connection when triggered. The opt-in is tied to a hashed owner tag and a subscription id and
 * guarded by a generation counter. disable and clear bump that counter, and enableAfterConsent
 * commits only if it still matches the value observed before asking for VPN permission. restore
 * checks consent, keeps the periodic wakeup job scheduled and starts the engine at most once per
 * 30 seconds. Entry points that read or write the stored state or lastAttempt synchronize on the
 * class.
 */
package ru.daldevo.vpn;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Versioned opt-in intent and single-flight bounded reconnect recovery. */
final class VpnAutoConnect {
    private static final int JOB_ID = 0x4e524c41;
    /**
     * Elapsed-realtime stamp of the last restore attempt; -1 means none since the last disable or
     * clear, or since the process started.
     */
    private static long lastAttempt = -1;

    private VpnAutoConnect() { /* static */ }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("vpn-autoconnect", Context.MODE_PRIVATE);
    }

    /** The owner is stored as a SHA-256 hex tag of the user id. */
    private static String ownerTag(String userId) {
        // Null or empty ids give an empty tag, which enableAfterConsent treats as no owner.
        if (userId == null || userId.isEmpty()) return "";
        try {
            MessageDigest digest =
                    MessageDigest.getInstance("SHA-256");
            byte[] bytes = userId.getBytes(StandardCharsets.UTF_8);
            StringBuilder result = new StringBuilder();
            for (byte value : digest.digest(bytes)) {
                result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Caller observes before VPN permission and may use the result only if generation still matches. */
    synchronized static long generation(Context context) {
        return preferences(context).getLong("generation", 0);
    }

    /** A selected subscription is retained even while automation is disabled. */
    synchronized static String selection(Context context, String userId) {
        SharedPreferences values = preferences(context);
        // A stored choice is returned only to the user whose tag matches, and only if
        // AutoConnectPolicy still accepts the id.
        if (!ownerTag(userId).equals(values.getString("owner", ""))) return "";
        String subscriptionId = values.getString("subscription", "");
        return AutoConnectPolicy.validSelection(subscriptionId) ? subscriptionId : "";
    }

    synchronized static boolean enabled(Context context, String userId) {
        return preferences(context).getBoolean("enabled", false)
                && !selection(context, userId).isEmpty();
    }

    /** Commit the durable intent only for a valid owner, subscription and unchanged generation. */
    synchronized static boolean enableAfterConsent(Context context, String userId,
            String subscriptionId, long expectedGeneration) {
        if (ownerTag(userId).isEmpty()
                || !AutoConnectPolicy.validSelection(subscriptionId)
                || generation(context) != expectedGeneration) return false;
        try {
            // A non-null Intent from prepare means the user has not granted VPN permission to this
            // app, so nothing is stored.
            if (VpnService.prepare(context) != null) return false;
        } catch (RuntimeException ignored) {
            // OS consent state is unverifiable; automation must stay disabled.
            return false;
        }
        // commit is synchronous, so scheduling follows only a write that reached storage.
        boolean ok = preferences(context).edit()
                .putString("owner", ownerTag(userId))
                .putString("subscription", subscriptionId)
                .putBoolean("enabled", true)
                .commit();
        if (ok) schedule(context);
        return ok;
    }

    /** Bump before cancellation so a race cannot restore an older generation. */
    synchronized static boolean disable(Context context) {
        long previous = generation(context);
        // Wraps to 1 instead of overflowing, so the value always changes; from 5 the next is 6.
        long next = previous == Long.MAX_VALUE ? 1 : previous + 1;
        boolean result = preferences(context).edit()
                .putBoolean("enabled", false).putLong("generation", next).commit();
        VpnDiagnostics.emit(VpnDiagnostics.Code.AUTO_DISABLED);
        cancelJob(context);
        lastAttempt = -1;
        return result;
    }

    /** Removes every stored trace of the subscription choice. */
    synchronized static void clear(Context context) {
        long previous = generation(context);
        long next = previous == Long.MAX_VALUE ? 1 : previous + 1;
        // SharedPreferences.Editor applies clear before the puts in the same edit, so the disabled
        // flag and the new generation survive the wipe.
        preferences(context).edit().clear()
                .putBoolean("enabled", false).putLong("generation", next).commit();
        cancelJob(context);
        lastAttempt = -1;
    }

    /** Idempotent OS wakeup; no-op if the job is already pending. */
    static void schedule(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(
                    Context.JOB_SCHEDULER_SERVICE);
            // Returns early when the job is pending, so repeated calls keep its original period.
            if (scheduler == null || scheduler.getPendingJob(JOB_ID) != null) return;
            scheduler.schedule(new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, AutoConnectJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15L * 60_000L)
                    .setPersisted(true)
                    .build());
        } catch (RuntimeException ignored) {
            VpnDiagnostics.emit(VpnDiagnostics.Code.AUTO_RESTORE_OS_DEFERRED);
        }
    }

    private static void cancelJob(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(
                    Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) scheduler.cancel(JOB_ID);
        } catch (RuntimeException ignored) {
            // Preference state remains disabled and fail-closed.
        }
    }

    synchronized static void restore(NerloApplication app, AutoConnectPolicy.Trigger trigger) {
        if (app.localIdentity == null) return;
        String userId = app.localIdentity.userId;
        String selected = selection(app, userId);
        boolean enabled = enabled(app, userId);
        if (!enabled) return;
        try {
            // Consent revoked in system settings turns automation off and reports the failure to
            // the engine instead of keeping an intent that cannot start.
            if (VpnService.prepare(app) != null) {
                disable(app);
                app.engine.failed("Для автоподключения снова разрешите VPN в Android");
                return;
            }
        } catch (RuntimeException ignored) {
            // Keep the intent and defer the restore.
            VpnDiagnostics.emit(VpnDiagnostics.Code.AUTO_RESTORE_OS_DEFERRED);
            return;
        }
        // Runs before the isWanted check so the periodic wakeup stays registered even while a
        // connection is already wanted.
        schedule(app);
        if (app.engine.isWanted()) return;
        // AutoConnectPolicy.mayStart makes the final decision, given the SDK level, whether UI is
        // visible, and the trigger.
        if (!AutoConnectPolicy.mayStart(enabled, true, true, selected,
                Build.VERSION.SDK_INT, app.uiVisible, trigger)) {
            VpnDiagnostics.emit(VpnDiagnostics.Code.AUTO_RESTORE_OS_DEFERRED);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Skips attempts closer than 30 seconds: with lastAttempt at 100000 ms, a call at 120000
        // returns and one at 135000 proceeds; a clock value below lastAttempt is not throttled.
        if (lastAttempt >= 0 && now >= lastAttempt && now - lastAttempt < 30_000) return;
        lastAttempt = now;
        VpnDiagnostics.emit(VpnDiagnostics.Code.AUTO_RESTORE_BEGIN);
        app.engine.restoreSelected(selected);
    }
}
