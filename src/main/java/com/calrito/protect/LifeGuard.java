/*
 * Keeps a periodic phone-care loop running and serves the settings and report data around it. arm
 * registers a persisted 15-minute job and starts an immediate tick on a background thread. Each
 * tick sets its own next one-shot alarm broadcast to LifeReceiver. A tick feeds the current
 * battery reading to LifeCore.step, using thresholds and state kept in the "imk" preferences,
 * posts reminders, closes idle apps from usage events and may queue a storage clean job. Per-day
 * counters are stored as "care_" plus yyyyMMdd strings, which report reads back for the last seven
 * days. tick and runNow take one static lock because both read, change and rewrite the same day
 * record.
 */
package com.calrito.protect;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LifeGuard {
    private LifeGuard() {}
    /**
     * Request code of the single tick PendingIntent. Because it and the intent never change, each
     * scheduleNext call replaces the pending alarm instead of adding another.
     */
    static final int ALARM_REQ = 4244;
    /**
     * Scheduling a job with an id already in use replaces that job, so arm first checks
     * getPendingJob and leaves a running period untouched.
     */
    static final int JOB_ID = 4244;
    /**
     * Kept apart from JOB_ID so that queuing the one-off clean job never replaces the periodic
     * job.
     */
    static final int JOB_CLEAN_ID = 4245;
    static final String ACT_TICK = "com.calrito.protect.LIFE_TICK";
    /**
     * Window of usage events that idleClose aggregates: 6 × 3,600,000 = 21,600,000 ms back from
     * now.
     */
    static final long LOOKBACK_MS = 6L * 3600000L;
    /**
     * Guards the read-modify-write of the day record, the LifeCore state and the idle close map.
     * Without it, two overlapping runs could each apply their own copy and one run's counters
     * would be lost.
     */
    private static final Object LOCK = new Object();

    /**
     * Settings, battery state, per-day records, the close log and the never-close list all share
     * this one private preferences file.
     */
    static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences("imk", Context.MODE_PRIVATE);
    }
    /**
     * Writes only keys that are missing, so values chosen through set survive. It runs on arm and
     * on every tick.
     */
    static void ensureDefaults(Context ctx) {
        SharedPreferences p = sp(ctx);
        SharedPreferences.Editor ed = p.edit();
        if (!p.contains("idleOn")) ed.putBoolean("idleOn", true);
        if (!p.contains("idleMin")) ed.putInt("idleMin", 10);
        if (!p.contains("chgLimit")) ed.putInt("chgLimit", 80);
        if (!p.contains("lowWarn")) ed.putInt("lowWarn", 20);
        if (!p.contains("heatC")) ed.putInt("heatC", 40);
        if (!p.contains("careNight")) ed.putBoolean("careNight", true);
        if (!p.contains("lowClean")) ed.putBoolean("lowClean", true);
        ed.apply();
    }

    /**
     * Every failure here is swallowed, so arm never throws to its caller. It can be called
     * repeatedly, and each call still ends in an immediate tick.
     */
    public static void arm(Context ctx) {
        try { ensureDefaults(ctx); } catch (Throwable t) {}
        try {
            JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js.getPendingJob(JOB_ID) == null) {
                js.schedule(new JobInfo.Builder(JOB_ID,
                        new ComponentName(ctx, LifeJob.class))
                        .setPeriodic(15L * 60 * 1000).setPersisted(true).build());
            }
        } catch (Throwable t) {}
        // The tick itself later sets the next alarm, so arm does not schedule one directly.
        tickAsync(ctx, 0L);
    }

    /**
     * Runs tick on a new thread because tick blocks on system queries and a 900 ms sleep in
     * idleClose. It passes the application context so the thread holds no shorter-lived context.
     * An interrupted sleep still goes on to tick.
     */
    static void tickAsync(final Context c, final long delayMs) {
        final Context app = c.getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                try { if (delayMs > 0) Thread.sleep(delayMs); }
                catch (InterruptedException e) {}
                tick(app);
            }
        }).start();
    }

    static void tick(Context ctx) {
        synchronized (LOCK) {
            // These defaults are what scheduleNext receives when reading fails: false || true
            // gives the 3-minute wake-up alarm.
            boolean charging = false;
            boolean interactive = true;
            SharedPreferences p;
            long now;
            try {
                // Returns before scheduleNext, so no further alarm is set from this tick.
                if (!License.isActive(ctx)) return;
                ensureDefaults(ctx);
                p = sp(ctx);
                now = System.currentTimeMillis();
                // Ticks arriving too close together are skipped without rescheduling.
                if (now - p.getLong("lifeTick", 0L) < 40000L) return;
                // Stamped before any work, so a tick that fails later still counts toward the
                // 40-second gap.
                p.edit().putLong("lifeTick", now).apply();
            } catch (Throwable t) {
                // If the preferences cannot even be read, the next alarm is still set so the loop
                // keeps running.
                try { scheduleNext(ctx, charging, interactive); } catch (Throwable t2) {}
                return;
            }
            try {
                // Only used to pick the next alarm's interval and type. If the call fails, it
                // stays true.
                interactive = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
                        .isInteractive();
            } catch (Throwable t) {}
            try {
                String day = dayKey(now);
                // Parsed once and changed in place by step, the COOL branch and idleClose, then
                // written back in a single put. report reads index 5 as freed MB, 6 as runs, 0 as
                // sessions and 4 as low events, and divides 1, 2 and 7 by 60 to show minutes.
                long[] dayRecord = LifeCore.parseDay(p.getString("care_" + day, ""));
                try {
                    // A null receiver only returns the sticky battery broadcast; nothing stays
                    // registered.
                    Intent bi = ctx.registerReceiver(null,
                            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    if (bi != null) {
                        int scale = bi.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                        int level = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                        // Level is scaled to a percentage, for example level 45 of scale 50 gives
                        // 90. A missing level yields -1, and then the step below is skipped.
                        int pct = level >= 0 && scale > 0 ? level * 100 / scale : -1;
                        boolean plugged = bi.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                        charging = plugged;
                        // Battery temperature comes in tenths of a degree Celsius, so 387 means
                        // 38.7 °C. It is 0 when the extra is absent.
                        int tempC10 = bi.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                        if (pct >= 0) {
                            // The state is loaded, mutated by step and saved straight after, so
                            // alert flags and timestamps carry over to the next tick.
                            LifeCore.State st = loadState(p);
                            LifeCore.Cfg cfg = loadCfg(p);
                            LifeCore.Reading r = new LifeCore.Reading(pct, plugged, tempC10);
                            List<String> alerts = LifeCore.step(st, r, cfg, now, dayRecord);
                            saveState(p, st);
                            // Reminders are quiet at night unless night care is turned off.
                            boolean intrusive = !p.getBoolean("careNight", true)
                                    || !LifeCore.isNight(hourOf(now));
                            for (String a : alerts) alert(ctx, a, pct, tempC10, cfg, intrusive);
                            // alert has no case for COOL and returns for it, so this alert only
                            // triggers a RAM boost. The megabytes that boost reports are added to
                            // the day's freed total.
                            if (alerts.contains("COOL")) {
                                dayRecord[5] += Booster.ram(ctx, "Heat relief").optLong("freedMb");
                            }
                        }
                    }
                } catch (Throwable t) {}
                // Each of the following parts is wrapped on its own, so one failing does not stop
                // the day record from being saved.
                if (p.getBoolean("idleOn", true)) {
                    try { idleClose(ctx, p, now, dayRecord); } catch (Throwable t) {}
                }
                try { lowStorage(ctx, p, now); } catch (Throwable t) {}
                // Written after both the battery step and idleClose have added to the record, so
                // one put carries every change from this tick.
                p.edit().putString("care_" + day, LifeCore.fmtDay(dayRecord)).apply();
                try { prune(p, now); } catch (Throwable t) {}
            } catch (Throwable t) {}
            // Reached on every path that passed the license and gap checks, including after a
            // failure in the body, which keeps the alarm chain alive.
            try { scheduleNext(ctx, charging, interactive); } catch (Throwable t) {}
        }
    }

    /**
     * While charging or in use the next tick comes in 3 minutes and wakes the device. Otherwise it
     * comes in 15 minutes with a non-wakeup alarm that is only delivered once the device is awake.
     * setAndAllowWhileIdle lets it fire during doze.
     */
    static void scheduleNext(Context ctx, boolean charging, boolean interactive) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Poll more often and wake the device while charging or in use.
        long gap = (charging || interactive) ? 3L * 60 * 1000 : 15L * 60 * 1000;
        int type = (charging || interactive) ? AlarmManager.ELAPSED_REALTIME_WAKEUP
                : AlarmManager.ELAPSED_REALTIME;
        PendingIntent pi = PendingIntent.getBroadcast(ctx, ALARM_REQ,
                new Intent(ctx, LifeReceiver.class).setAction(ACT_TICK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.setAndAllowWhileIdle(type, SystemClock.elapsedRealtime() + gap, pi);
    }

    /**
     * Available memory in bytes. idleClose reads it before and after its kills to estimate what
     * was freed.
     */
    private static long avail(ActivityManager am) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }
    /**
     * Splits a colon-separated list of "package/class" entries and keeps the package part. For
     * example "a.b/.S:c.d/c.d.L" adds a.b and c.d. Empty parts, such as the single part of an
     * empty string, are skipped.
     */
    private static void addComponents(Set<String> out, String v) {
        if (v == null) return;
        for (String part : v.split(":")) {
            int s = part.indexOf('/');
            if (s > 0) part = part.substring(0, s);
            if (!part.isEmpty()) out.add(part);
        }
    }
    /**
     * Collects the packages idleClose must never kill. These are Booster.keep, the user's
     * never-close set, the apps named in the accessibility-service, notification-listener and
     * always-on VPN settings, active device admins and the app that handles the show-alarms
     * intent. A lookup that throws just leaves its packages out.
     */
    static Set<String> protectedSet(Context ctx) {
        Set<String> prot = new HashSet<>(Booster.keep(ctx));
        prot.addAll(sp(ctx).getStringSet("neverKill", new HashSet<String>()));
        addComponents(prot, J.secure(ctx, "enabled_accessibility_services"));
        addComponents(prot, J.secure(ctx, "enabled_notification_listeners"));
        addComponents(prot, J.secure(ctx, "always_on_vpn_app"));
        try {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            List<ComponentName> adm = dpm.getActiveAdmins();
            if (adm != null) for (ComponentName cn : adm) {
                prot.add(cn.getPackageName());
            }
        } catch (Throwable t) {}
        try {
            ResolveInfo ri = ctx.getPackageManager().resolveActivity(
                    new Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS), 0);
            if (ri != null && ri.activityInfo != null) prot.add(ri.activityInfo.packageName);
        } catch (Throwable t) {}
        return prot;
    }

    /**
     * Kills background processes of installed apps judged idle by LifeCore.shouldClose, then
     * records the run. Without usage access it returns {ok:false, needs:"usage"} and changes
     * nothing. It throws on other failures; tick catches them, while runNow passes them on.
     */
    static JSONObject idleClose(Context ctx, SharedPreferences p, long now, long[] dayRecord)
            throws Exception {
        JSONObject r = new JSONObject();
        if (!HealthReport.hasUsageAccess(ctx)) {
            J.put(r, "ok", false);
            return J.put(r, "needs", "usage");
        }
        // The idle minutes are clamped to at least 1, so the default 10 gives a cutoff of 600,000
        // ms.
        long cutoff = Math.max(1, p.getInt("idleMin", 10)) * 60000L;
        Map<String, LifeCore.AppUse> aggs = new HashMap<>();
        UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(
                Context.USAGE_STATS_SERVICE);
        UsageEvents ue = usm.queryEvents(now - LOOKBACK_MS, now);
        if (ue == null) {
            J.put(r, "ok", false);
            return J.put(r, "needs", "usage");
        }
        UsageEvents.Event ev = new UsageEvents.Event();
        while (ue.hasNextEvent()) {
            ue.getNextEvent(ev);
            // Every event in the six-hour window is folded into per-package usage aggregates,
            // which shouldClose then weighs against the cutoff.
            LifeCore.feed(aggs, ev.getPackageName(), ev.getEventType(), ev.getTimeStamp());
        }
        Set<String> prot = protectedSet(ctx);
        // Maps each package to the time it was last closed. That time is passed to shouldClose as
        // prev, and 0 is used when the app was never closed.
        Map<String, Long> closed = LifeCore.parseClosed(
                p.getStringSet("idleClosed", new HashSet<String>()));
        Set<String> all = new HashSet<>();
        ArrayList<String> todo = new ArrayList<>();
        int checked = 0;
        for (ApplicationInfo ai : ctx.getPackageManager().getInstalledApplications(0)) {
            all.add(ai.packageName);
            // System, protected and disabled apps are skipped before counting. checked keeps
            // counting eligible apps even after the 120-entry list is full.
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
            if (prot.contains(ai.packageName) || !ai.enabled) continue;
            checked++;
            Long prev = closed.get(ai.packageName);
            // At most 120 apps are closed per run.
            if (todo.size() < 120
                    && LifeCore.shouldClose(now, aggs.get(ai.packageName), cutoff,
                    prev != null ? prev : 0)) todo.add(ai.packageName);
        }
        long freedMb = 0;
        if (!todo.isEmpty()) {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            long n1 = avail(am);
            for (String pkg : todo) {
                am.killBackgroundProcesses(pkg);
                // The close time is recorded for every package in the list, whether or not the
                // kill actually stopped anything.
                closed.put(pkg, now);
            }
            logClosed(ctx, todo, now, "Idle app guard");
            // Gives the system a moment to reclaim memory before measuring. This sleep is why
            // callers run this off the main thread.
            Thread.sleep(900);
            // Example: 1,500 MB available before and 1,620 MB after gives 120. A drop is clamped
            // to 0 instead of going negative.
            freedMb = Math.max(0, avail(am) - n1) / (1024 * 1024);
            dayRecord[5] += freedMb;
            // Counts this as one closing run in the day record. A pass with nothing to close adds
            // neither MB nor a run.
            dayRecord[6] += 1;
        }
        // Entries for uninstalled packages are dropped so the stored map does not keep growing.
        closed.keySet().retainAll(all);
        p.edit().putStringSet("idleClosed", new HashSet<>(LifeCore.fmtClosed(closed)))
                .putLong("idleLast", now).putLong("idleLastMb", freedMb)
                .putInt("idleLastN", todo.size()).apply();
        J.put(r, "ok", true);
        J.put(r, "checked", checked);
        J.put(r, "closed", todo.size());
        J.put(r, "freedMb", freedMb);
        return r;
    }

    /**
     * On-demand idle close under the same lock and day-record round trip as tick. It skips the
     * license check and 40-second gap that tick applies, and it does not reschedule. Exceptions
     * from idleClose reach the caller, and in that case the day record is not written.
     */
    static JSONObject runNow(Context ctx) throws Exception {
        synchronized (LOCK) {
            SharedPreferences p = sp(ctx);
            long now = System.currentTimeMillis();
            String day = dayKey(now);
            long[] dayRecord = LifeCore.parseDay(p.getString("care_" + day, ""));
            JSONObject r = idleClose(ctx, p, now, dayRecord);
            p.edit().putString("care_" + day, LifeCore.fmtDay(dayRecord)).apply();
            return r;
        }
    }

    /**
     * Percent of the data partition that is free, for example 6 GB free of 64 GB gives 9. It
     * returns -1 when the size is unknown or StatFs fails.
     */
    static int freePct() {
        try {
            StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
            long total = fs.getTotalBytes();
            if (total <= 0) return -1;
            return (int) (fs.getAvailableBytes() * 100 / total);
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Queues AutoCleanJob when free space is under 10 %, at most once every 12 hours. The stamp is
     * written before scheduling, so a schedule that throws is not retried until the 12 hours pass.
     */
    private static void lowStorage(Context ctx, SharedPreferences p, long now) {
        if (!p.getBoolean("lowClean", true)) return;
        int pct = freePct();
        if (pct < 0 || pct >= 10) return;
        if (now - p.getLong("lowCleanAt", 0L) < 12L * 3600000L) return;
        p.edit().putLong("lowCleanAt", now).apply();
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.schedule(new JobInfo.Builder(JOB_CLEAN_ID,
                new ComponentName(ctx, AutoCleanJob.class))
                .setOverrideDeadline(2000).build());
    }

    /**
     * Turns an alert code from LifeCore.step into notification text. Any code without a case here,
     * such as COOL, posts nothing.
     */
    private static void alert(Context ctx, String type, int pct, int tempC10,
            LifeCore.Cfg cfg, boolean intrusive) {
        String title, body;
        int gid;
        switch (type) {
            case "FULL":
                title = "Battery is full: unplug the charger";
                body = "Sitting at 100% on the charger keeps the battery under stress and warm.";
                gid = 0; break;
            case "STAY":
                title = "Still on the charger at 100%";
                body = "It has been full for 30 minutes. Unplugging now saves the battery"
                        + " from needless wear.";
                gid = 0; break;
            case "LIMIT":
                title = "Unplug now: battery is at " + pct + "%";
                body = "Stopping around " + cfg.limit + "% instead of 100% puts much less"
                        + " strain on a lithium battery, so it keeps its capacity longer."
                        + " Charge again whenever you need to.";
                gid = 0; break;
            case "LOW":
                title = "Battery is at " + pct + "%: charge soon";
                body = "Letting a battery drain to 0% again and again wears it faster."
                        + " Charge it when you can.";
                gid = 0; break;
            case "HEAT":
                // Splits tenths into whole and decimal parts, so 412 shows as "41.2 °C".
                title = "Phone is hot (" + (tempC10 / 10) + "." + (tempC10 % 10)
                        + " \u00b0C)";
                body = "Heat ages a battery faster than anything else. Take off the case,"
                        + " stop heavy use or charging for a while and keep the phone out"
                        + " of the sun.";
                gid = 1; break;
            default:
                return;
        }
        // Heat warnings always use the loud channel.
        try { care(ctx, 4300 + Math.abs(type.hashCode() % 50), title, body,
                gid != 0 || intrusive); } catch (Throwable t) {}
    }

    /**
     * Posts to one of two channels chosen by loudEnough: high importance, or low importance for
     * quiet night reminders. The channel is created on every call; once a channel exists, its
     * importance stays as first created. Tapping the notification opens MainActivity, and the
     * notification then dismisses itself.
     */
    static void care(Context ctx, int id, String title, String body, boolean loudEnough) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(
                Context.NOTIFICATION_SERVICE);
        String ch = loudEnough ? "imk_care" : "imk_care_quiet";
        nm.createNotificationChannel(new NotificationChannel(ch,
                loudEnough ? "Phone care reminders" : "Phone care (quiet at night)",
                loudEnough ? NotificationManager.IMPORTANCE_HIGH
                        : NotificationManager.IMPORTANCE_LOW));
        // Using the notification id as request code keeps one content PendingIntent per
        // notification.
        PendingIntent pi = PendingIntent.getActivity(ctx, id,
                new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(id, new Notification.Builder(ctx, ch)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pi).setAutoCancel(true).build());
    }

    /**
     * Rebuilt from preferences on every tick, so a change made through set applies from the next
     * tick. heatC is stored in whole degrees and multiplied to tenths to match the battery
     * reading, so 40 becomes 400.
     */
    private static LifeCore.Cfg loadCfg(SharedPreferences p) {
        LifeCore.Cfg c = new LifeCore.Cfg();
        c.limit = p.getInt("chgLimit", 80);
        c.lowWarn = p.getInt("lowWarn", 20);
        c.heatC10 = p.getInt("heatC", 40) * 10;
        return c;
    }
    /**
     * Each field has its own "ls_"-prefixed key. loadState and saveState must list the same keys,
     * or a field would reset to its default every tick.
     */
    private static LifeCore.State loadState(SharedPreferences p) {
        LifeCore.State s = new LifeCore.State();
        s.lastTick = p.getLong("ls_lastTick", 0L);
        s.plugged = p.getBoolean("ls_plugged", false);
        s.fullSince = p.getLong("ls_fullSince", 0L);
        s.aLimit = p.getBoolean("ls_aLimit", false);
        s.aFull = p.getBoolean("ls_aFull", false);
        s.aStay = p.getBoolean("ls_aStay", false);
        s.aLow = p.getBoolean("ls_aLow", false);
        s.aDeep = p.getBoolean("ls_aDeep", false);
        s.lastHeat = p.getLong("ls_lastHeat", 0L);
        s.lastCool = p.getLong("ls_lastCool", 0L);
        return s;
    }
    private static void saveState(SharedPreferences p, LifeCore.State s) {
        p.edit().putLong("ls_lastTick", s.lastTick).putBoolean("ls_plugged", s.plugged)
                .putLong("ls_fullSince", s.fullSince).putBoolean("ls_aLimit", s.aLimit)
                .putBoolean("ls_aFull", s.aFull).putBoolean("ls_aStay", s.aStay)
                .putBoolean("ls_aLow", s.aLow).putBoolean("ls_aDeep", s.aDeep)
                .putLong("ls_lastHeat", s.lastHeat).putLong("ls_lastCool", s.lastCool)
                .apply();
    }
    /**
     * Uses Locale.US so the digits are ASCII. Fixed-width yyyyMMdd sorts as text in date order,
     * which prune relies on. It uses the device's default time zone.
     */
    static String dayKey(long ms) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(ms));
    }
    /**
     * Local hour from 0 to 23, passed to LifeCore.isNight to decide whether reminders should be
     * quiet.
     */
    private static int hourOf(long ms) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c.get(java.util.Calendar.HOUR_OF_DAY);
    }
    /**
     * Deletes day records more than 14 days old. A key qualifies only if it is 13 characters long:
     * "care_" plus 8 digits. It is removed when its date text sorts before the cutoff's.
     */
    private static void prune(SharedPreferences p, long now) {
        String cutoff = dayKey(now - 14L * 86400000L);
        SharedPreferences.Editor ed = p.edit();
        boolean any = false;
        for (String k : p.getAll().keySet()) {
            if (!k.startsWith("care_") || k.length() != 13) continue;
            if (k.substring(5).compareTo(cutoff) < 0) {
                ed.remove(k);
                any = true;
            }
        }
        // Nothing is written when no key was old enough.
        if (any) ed.apply();
    }

    /**
     * Builds the JSON the UI shows: current settings, permission state, the last idle run, the
     * never-close list, the newest 20 close-log entries, the live battery reading and the last
     * seven days. Days without a stored record are left out, so both days and nDays can cover
     * fewer than seven.
     */
    static JSONObject report(Context ctx) {
        SharedPreferences p = sp(ctx);
        long now = System.currentTimeMillis();
        JSONObject r = new JSONObject();
        J.put(r, "idleOn", p.getBoolean("idleOn", true));
        J.put(r, "idleMin", p.getInt("idleMin", 10));
        J.put(r, "limit", p.getInt("chgLimit", 80));
        J.put(r, "lowWarn", p.getInt("lowWarn", 20));
        J.put(r, "heatC", p.getInt("heatC", 40));
        J.put(r, "night", p.getBoolean("careNight", true));
        J.put(r, "lowClean", p.getBoolean("lowClean", true));
        try { J.put(r, "usage", HealthReport.hasUsageAccess(ctx)); }
        catch (Throwable t) { J.put(r, "usage", false); }
        try {
            // Before API 33 there is no runtime permission for notifications, so the flag is true
            // there.
            J.put(r, "notif", Build.VERSION.SDK_INT < 33 || ctx.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED);
        } catch (Throwable t) { J.put(r, "notif", false); }
        J.put(r, "idleLast", p.getLong("idleLast", 0L));
        J.put(r, "idleLastMb", p.getLong("idleLastMb", 0L));
        J.put(r, "idleLastN", p.getInt("idleLastN", 0));
        J.put(r, "never", J.arr(new ArrayList<>(p.getStringSet("neverKill",
                new HashSet<String>()))));
        J.put(r, "closedLog", closedLog(ctx, 20));
        try { J.put(r, "callApps", CallSafe.collect(ctx).size()); }
        catch (Throwable t) {}
        try {
            Intent bi = ctx.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (bi != null) {
                int scale = bi.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                int level = bi.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                J.put(r, "level", level >= 0 && scale > 0 ? level * 100 / scale : -1);
                J.put(r, "plugged", bi.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
                J.put(r, "tempC10", bi.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0));
            }
        } catch (Throwable t) {}
        ArrayList<long[]> week = new ArrayList<>();
        long freed7 = 0;
        JSONArray days = new JSONArray();
        SimpleDateFormat fmt = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        for (int d = 0; d < 7; d++) {
            // Walks back in whole 24-hour steps from now, giving d = 0 for today through 6 for six
            // days ago.
            long ms = now - d * 86400000L;
            String v = p.getString("care_" + dayKey(ms), null);
            if (v == null) continue;
            long[] dc = LifeCore.parseDay(v);
            week.add(dc);
            freed7 += dc[5];
            JSONObject day = new JSONObject();
            J.put(day, "label", fmt.format(new Date(ms)));
            J.put(day, "fullMin", dc[1] / 60);
            J.put(day, "hotMin", dc[2] / 60);
            J.put(day, "chargeMin", dc[7] / 60);
            J.put(day, "maxT10", dc[3]);
            J.put(day, "sessions", dc[0]);
            J.put(day, "lows", dc[4]);
            J.put(day, "freedMb", dc[5]);
            J.put(day, "runs", dc[6]);
            J.put(day, "limitHits", dc[8]);
            days.put(day);
        }
        int free = freePct();
        // The array is read as: index 0 the overall score, 1 to 4 the charge, heat, deep-drain and
        // storage parts, and 5 the number of days used.
        int[] sc = LifeCore.careScore(week, free);
        J.put(r, "days", days);
        J.put(r, "nDays", sc[5]);
        J.put(r, "score", sc[0]);
        J.put(r, "pCharge", sc[1]);
        J.put(r, "pHeat", sc[2]);
        J.put(r, "pDeep", sc[3]);
        J.put(r, "pStorage", sc[4]);
        J.put(r, "freePct", free);
        J.put(r, "freed7Mb", freed7);
        return r;
    }

    /**
     * Whitelists a setting value. For example an idleMin of 7 is not in {5,10,15,30,60}, so the
     * current value is kept.
     */
    private static int pick(int v, int[] allowed, int curr) {
        for (int a : allowed) if (a == v) return v;
        return curr;
    }
    /**
     * Applies only the keys present in b, each checked against a fixed list of allowed values. It
     * then rearms and returns a fresh report. The tick started by arm runs on another thread, so
     * the returned report may not yet show that tick's effects.
     */
    static JSONObject set(Context ctx, JSONObject b) {
        SharedPreferences.Editor ed = sp(ctx).edit();
        SharedPreferences p = sp(ctx);
        if (b.has("idleOn")) ed.putBoolean("idleOn", b.optBoolean("idleOn", true));
        if (b.has("idleMin")) ed.putInt("idleMin", pick(b.optInt("idleMin"),
                new int[]{5, 10, 15, 30, 60}, p.getInt("idleMin", 10)));
        if (b.has("limit")) ed.putInt("chgLimit", pick(b.optInt("limit"),
                new int[]{0, 70, 75, 80, 85, 90}, p.getInt("chgLimit", 80)));
        if (b.has("lowWarn")) ed.putInt("lowWarn", pick(b.optInt("lowWarn"),
                new int[]{0, 10, 15, 20, 25}, p.getInt("lowWarn", 20)));
        if (b.has("heatC")) ed.putInt("heatC", pick(b.optInt("heatC"),
                new int[]{0, 38, 40, 42, 45}, p.getInt("heatC", 40)));
        if (b.has("night")) ed.putBoolean("careNight", b.optBoolean("night", true));
        if (b.has("lowClean")) ed.putBoolean("lowClean", b.optBoolean("lowClean", true));
        ed.apply();
        // Clears the 40-second gate so the tick arm starts runs with the new idle settings right
        // away instead of being skipped.
        if (b.has("idleMin") || b.has("idleOn"))
            p.edit().remove("lifeTick").apply();
        arm(ctx);
        return report(ctx);
    }

    /**
     * Keeps a newest-first log of at most 40 closes. New entries come first, up to 40, and old
     * ones fill the rest. For example 5 new and 38 old keep all 5 plus the first 35 old. If the
     * stored log cannot be parsed, nothing is written.
     */
    static void logClosed(Context ctx, List<String> pkgs, long now, String who) {
        if (pkgs == null || pkgs.isEmpty()) return;
        try {
            SharedPreferences p = sp(ctx);
            JSONArray old = new JSONArray(p.getString("closedLog", "[]"));
            JSONArray out = new JSONArray();
            int n = 0;
            for (String pkg : pkgs) {
                if (n++ >= 40) break;
                JSONObject e = new JSONObject();
                J.put(e, "t", now);
                J.put(e, "p", pkg);
                J.put(e, "w", who);
                out.put(e);
            }
            for (int i = 0; i < old.length() && out.length() < 40; i++)
                out.put(old.getJSONObject(i));
            p.edit().putString("closedLog", out.toString()).apply();
        } catch (Throwable t) {}
    }

    /**
     * Resolves labels when read, so an app uninstalled since then shows its package name. An entry
     * without a package shows its reason instead.
     */
    static JSONArray closedLog(Context ctx, int max) {
        JSONArray out = new JSONArray();
        try {
            PackageManager pm = ctx.getPackageManager();
            JSONArray log = new JSONArray(sp(ctx).getString("closedLog", "[]"));
            for (int i = 0; i < log.length() && out.length() < max; i++) {
                JSONObject e = log.getJSONObject(i);
                String pkg = e.optString("p");
                String label = pkg.isEmpty() ? e.optString("w") : pkg;
                if (!pkg.isEmpty()) {
                    try {
                        ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                        label = String.valueOf(pm.getApplicationLabel(ai));
                    } catch (Throwable t) {}
                }
                JSONObject o = new JSONObject();
                J.put(o, "t", e.optLong("t"));
                J.put(o, "label", label);
                J.put(o, "pkg", pkg);
                J.put(o, "why", e.optString("w"));
                out.put(o);
            }
        } catch (Throwable t) {}
        return out;
    }

    /**
     * Lists launchable non-system apps for the never-close picker, sorted by label ignoring case.
     * Booster.keep apps are left out because they are always protected anyway.
     */
    static JSONObject neverApps(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Set<String> never = sp(ctx).getStringSet("neverKill", new HashSet<String>());
        Set<String> hard = Booster.keep(ctx);
        ArrayList<JSONObject> rows = new ArrayList<>();
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
            if (hard.contains(ai.packageName)) continue;
            if (pm.getLaunchIntentForPackage(ai.packageName) == null) continue;
            JSONObject row = new JSONObject();
            String label = ai.packageName;
            try { label = String.valueOf(pm.getApplicationLabel(ai)); }
            catch (Throwable t) {}
            J.put(row, "pkg", ai.packageName);
            J.put(row, "label", label);
            J.put(row, "never", never.contains(ai.packageName));
            rows.add(row);
        }
        java.util.Collections.sort(rows, new java.util.Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("label").compareToIgnoreCase(b.optString("label"));
            }
        });
        JSONArray arr = new JSONArray();
        for (JSONObject o : rows) arr.put(o);
        return J.put(new JSONObject(), "apps", arr);
    }

    static JSONObject setNever(Context ctx, String pkg, boolean on) {
        SharedPreferences p = sp(ctx);
        // The stored set is copied before changing it, since a set returned by getStringSet must
        // not be modified. A null or empty pkg leaves it unchanged, but it is still written back
        // and ok is returned.
        Set<String> s = new HashSet<>(p.getStringSet("neverKill", new HashSet<String>()));
        if (pkg != null && !pkg.isEmpty()) {
            if (on) s.add(pkg); else s.remove(pkg);
        }
        p.edit().putStringSet("neverKill", s).apply();
        return J.put(new JSONObject(), "ok", true);
    }
}
