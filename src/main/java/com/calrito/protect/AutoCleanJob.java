/*
 * Schedules and runs an unattended cleanup driven by the autoMode and autoCharging keys in the
 * "imk" preferences. apply cancels any existing job and, unless the mode is off, schedules a
 * persisted periodic one. Each run calls runClean on a worker thread. runClean trims caches, and
 * when Cleaner.hasAllFiles holds it scans and cleans every reported category except "apk". It then
 * stores the run's time, bytes and files, and notifies when anything was freed.
 */
package com.calrito.protect;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unattended "always keep it clean" via JobScheduler, persisted across reboots.
 * Trims app caches and cleans every scanned category except APKs.
 * Fully off until the user enables it.
 */
public class AutoCleanJob extends JobService {
    static final int JOB_ID = 4243;

    /** (Re)schedule or cancel from the saved autoMode. Returns true on the desired state. */
    public static boolean apply(Context c) {
        try {
            SharedPreferences sp = c.getSharedPreferences("imk", Context.MODE_PRIVATE);
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Cancelling first makes a mode change replace the old schedule, and leaves no job
            // when the mode is off.
            js.cancel(JOB_ID);
            String mode = sp.getString("autoMode", "off");
            // Off counts as success because having no job is the desired state.
            if ("off".equals(mode)) return true;
            // Any value other than daily or weekly falls through to 30 days. For daily the
            // interval is 86,400,000 ms and the flex is 21,600,000 ms, which is 6 hours.
            long interval = "daily".equals(mode) ? 24L * 3600_000
                          : "weekly".equals(mode) ? 7L * 24 * 3600_000 : 30L * 24 * 3600_000;
            JobInfo ji = new JobInfo.Builder(JOB_ID, new ComponentName(c, AutoCleanJob.class))
                    .setPeriodic(interval, interval / 4)     // flex = interval/4
                    .setPersisted(true)
                    .setRequiresCharging(sp.getBoolean("autoCharging", true))
                    .build();
            // Any throwable while scheduling also yields false.
            return js.schedule(ji) == JobScheduler.RESULT_SUCCESS;
        } catch (Throwable t) { return false; }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // Returning true keeps the job open until jobFinished runs in the finally block, even if
        // the clean throws.
        new Thread(() -> {
            try { runClean(getApplicationContext()); } finally { jobFinished(params, false); }
        }).start();
        return true;
    }

    static long runClean(Context ctx) {
        if (!License.isActive(ctx)) return 0;
        long freed = 0;
        int files = 0;
        // A failed cache trim still lets the file clean run.
        try { freed += Cleaner.trimCaches(ctx).optLong("freed"); } catch (Throwable ignored) {}
        try {
            if (Cleaner.hasAllFiles()) {
                JSONObject sc = Cleaner.scan(ctx);
                JSONArray cats = sc.optJSONArray("cats");
                List<String> sel = new ArrayList<>();
                // With no categories, clean is still called with an empty array.
                if (cats != null)
                    for (int i = 0; i < cats.length(); i++) {
                        JSONObject o = cats.optJSONObject(i);
                        if (o == null) continue;
                        String id = o.optString("id");
                        // Auto-clean never touches APKs.
                        if ("apk".equals(id)) continue;
                        sel.add(id);
                    }
                JSONObject cl = Cleaner.clean(ctx, new JSONArray(sel));
                freed += cl.optLong("freed");
                files = cl.optInt("files");
            }
        } catch (Throwable ignored) {}
        // Stats are written on every licensed run, even when nothing was freed.
        SharedPreferences sp = ctx.getSharedPreferences("imk", Context.MODE_PRIVATE);
        sp.edit().putLong("autoLast", System.currentTimeMillis())
                 .putLong("autoFreed", freed).putInt("autoFiles", files).apply();
        if (freed > 0)
            Notifier.info(ctx, JOB_ID, "IMK Protect cleaned your phone",
                    "Freed " + (freed >= 1048576 ? (freed / 1048576) + " MB" : (freed / 1024) + " KB")
                            + " of caches and junk files.");
        return freed;
    }

    @Override public boolean onStopJob(JobParameters params) { return true; }
}
