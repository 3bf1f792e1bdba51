/*
 * Owns the periodic refresh job and an in-memory generation counter that lets
 * SubscriptionRefreshJobService detect that its run was cancelled. An app installs a Worker,
 * schedule registers the job, and cancel bumps the generation before removing it. The job service
 * reads the Worker, snapshots the generation and later compares it through isCurrent.
 */
package ru.daldevo.vpn;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

public final class SubscriptionRefreshScheduler {
    private static final int JOB_ID = 0x4e524c53;
    private static final long INTERVAL_MS = 60L * 60_000L;
    private static final long FLEX_MS = 15L * 60_000L;
    /**
     * Static, so it restarts at zero in each new process.
     */
    private static final AtomicLong generation = new AtomicLong();
    /**
     * Volatile so the job service's main thread sees an implementation installed from another
     * thread.
     */
    private static volatile Worker worker;

    private SubscriptionRefreshScheduler() { /* static utility */ }

    /** Install an implementation before scheduling; null is rejected. */
    public static void installWorker(Worker implementation) {
        worker = Objects.requireNonNull(implementation, "implementation");
    }

    public static boolean schedule(Context context) {
        Context application = context.getApplicationContext();
        JobScheduler jobs = (JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobs == null) return false;
        // An existing pending job is kept as is, so a second call neither resets its period nor
        // changes its settings.
        if (jobs.getPendingJob(JOB_ID) != null) return true;
        JobInfo job = new JobInfo.Builder(JOB_ID,
                new ComponentName(application, SubscriptionRefreshJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(INTERVAL_MS, FLEX_MS)
                .setPersisted(true)
                .build();
        return jobs.schedule(job) == JobScheduler.RESULT_SUCCESS;
    }

    /** Bumps the generation first so a pending or running refresh sees itself as stale. */
    public static void cancel(Context context) {
        generation.incrementAndGet();
        JobScheduler jobs = (JobScheduler) context.getApplicationContext()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobs != null) jobs.cancel(JOB_ID);
    }

    public interface Worker {
        boolean refresh(Context context, BooleanSupplier stopped) throws Exception;
    }

    static Worker worker() { return worker; }
    static long generation() { return generation.get(); }
    static boolean isCurrent(long observed) { return generation.get() == observed; }
}
