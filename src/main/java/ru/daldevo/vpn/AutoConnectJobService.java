/*
 * Job entry point that asks VpnAutoConnect to restore the connection with the NETWORK_JOB trigger;
 * returning false marks the work finished and asks for no reschedule.
 */
package ru.daldevo.vpn;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class AutoConnectJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        VpnAutoConnect.restore((NerloApplication) getApplication(),
                AutoConnectPolicy.Trigger.NETWORK_JOB);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
