package com.calrito.protect;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** The periodic Life Guard job that LifeGuard.arm schedules; runs one tick. */
public class LifeJob extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        // onStartJob runs on the main thread, so the tick moves to a thread; finally releases the
        // job even if the tick throws.
        new Thread(new Runnable() {
            public void run() {
                try {
                    LifeGuard.tick(getApplicationContext());
                } finally {
                    jobFinished(params, false);
                }
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The next periodic run or alarm ticks again.
        return false;
    }
}
