/*
 * Runs a subscription refresh off the main thread each time JobScheduler starts this job.
 * onStartJob snapshots the scheduler generation into a Run, submits the installed Worker to a
 * one-thread executor, and posts the outcome back to the main thread. There the shared active
 * field is checked and cleared, and a failed or throwing refresh asks jobFinished for a retry.
 */
package ru.daldevo.vpn;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SubscriptionRefreshJobService extends JobService {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "gans-subscription-refresh");
        thread.setDaemon(true);
        return thread;
    });
    private Run active;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        SubscriptionRefreshScheduler.Worker worker = SubscriptionRefreshScheduler.worker();
        // Returning false tells the system nothing is running, so this start is dropped when no
        // Worker is installed or an earlier run is still active.
        if (worker == null || active != null) return false;
        Run run = new Run(parameters, SubscriptionRefreshScheduler.generation());
        active = run;
        run.future = executor.submit(() -> {
            boolean complete;
            try {
                complete = !run.cancelled() && worker.refresh(
                        getApplicationContext(), run::cancelled);
            } catch (Exception exception) {
                complete = false;
            }
            boolean retry = !complete;
            main.post(() -> {
                // Skips jobFinished when onStopJob or onDestroy has already cleared or replaced
                // active, or when the run went stale after a generation bump.
                if (active != run || run.cancelled()) return;
                active = null;
                jobFinished(parameters, retry);
            });
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        Run run = active;
        if (run == null || run.params.getJobId() != parameters.getJobId()) return false;
        run.stopped.set(true);
        if (run.future != null) run.future.cancel(true);
        active = null;
        // Asks the system to reschedule only if SubscriptionRefreshScheduler.cancel has not bumped
        // the generation since this run started.
        return SubscriptionRefreshScheduler.isCurrent(run.generation);
    }

    @Override public void onDestroy() {
        Run run = active;
        if (run != null) {
            run.stopped.set(true);
            if (run.future != null) run.future.cancel(true);
            active = null;
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    private static final class Run {
        final JobParameters params;
        final AtomicBoolean stopped = new AtomicBoolean();
        final long generation;
        Future<?> future;

        Run(JobParameters params, long generation) {
            this.params = params;
            this.generation = generation;
        }

        /**
         * True once stopped, when the calling thread is interrupted (future.cancel(true) on the
         * worker thread), or when the generation has moved on.
         */
        boolean cancelled() {
            return stopped.get() || Thread.currentThread().isInterrupted()
                    || !SubscriptionRefreshScheduler.isCurrent(generation);
        }
    }
}
