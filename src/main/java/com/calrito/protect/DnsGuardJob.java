package com.calrito.protect;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Periodic job that re-arms the DNS guard and re-checks the DNS setup. */
public class DnsGuardJob extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        // onStartJob runs on the main thread, so work moves to a thread. finally releases the job
        // without reschedule even if a call throws.
        new Thread(new Runnable() {
            public void run() {
                try {
                    SafeDns.armGuard(getApplicationContext());
                    SafeDns.ensure(getApplicationContext());
                } finally {
                    jobFinished(params, false);
                }
            }
        }).start();
        return true; // work continues on our thread
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A run stopped by the system is not retried.
        return false;
    }
}
