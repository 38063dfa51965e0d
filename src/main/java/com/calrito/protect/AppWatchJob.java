package com.calrito.protect;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Scheduled platform job: runs the inspection even when the app was closed or the
 * phone rebooted. Survives via setPersisted (needs RECEIVE_BOOT_COMPLETED).
 */
public class AppWatchJob extends JobService {
    static final int JOB_ID = 4242;

    public static void schedule(Context c) {
        JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo ji = new JobInfo.Builder(JOB_ID, new ComponentName(c, AppWatchJob.class))
                .setPeriodic(15 * 60 * 1000L)   // periods < 15 min are silently clamped
                .setPersisted(true)
                .build();
        // Scheduling with the same JOB_ID replaces any existing job, so calling this again does
        // not add a second job.
        js.schedule(ji);
        // Run an immediate first pass so the baseline is seeded right away.
        new Thread(() -> AppWatch.check(c.getApplicationContext())).start();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // onStartJob runs on the main thread, so the scan goes to a worker thread. Returning true
        // keeps the job open until jobFinished.
        new Thread(() -> {
            try {
                AppWatch.check(getApplicationContext());
            } finally {
                // In finally so the job is always released, even if check throws. false means the
                // run is not retried.
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    /**
     * false means an interrupted run is not rescheduled; the next periodic run still happens.
     */
    @Override public boolean onStopJob(JobParameters params) { return false; }
}
