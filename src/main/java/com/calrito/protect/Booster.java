package com.calrito.protect;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Frees RAM/CPU/animation work. */
public final class Booster {

    private Booster() {}

    private static long avail(ActivityManager am) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    /** Packages that must never be killed or silenced. Best-effort, fail-safe. */
    static Set<String> keep(Context ctx) {
        Set<String> k = new HashSet<>();
        k.add(ctx.getPackageName());
        try {
            // Default keyboard.
            String ime = J.secure(ctx, "default_input_method");
            // The setting holds "package/service"; only the package part is kept.
            if (ime != null && ime.contains("/")) k.add(ime.substring(0, ime.indexOf('/')));
            // Default launcher (home).
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            ResolveInfo h = ctx.getPackageManager().resolveActivity(home, 0);
            if (h != null) k.add(h.activityInfo.packageName);
            // Default phone + SMS apps.
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null && tm.getDefaultDialerPackage() != null) k.add(tm.getDefaultDialerPackage());
            String sms = Telephony.Sms.getDefaultSmsPackage(ctx);
            if (sms != null) k.add(sms);
        } catch (Throwable ignored) {}
        try { k.addAll(CallSafe.collect(ctx)); } catch (Throwable ignored) {}
        return k;
    }

    /** Frees memory by asking background apps to stop. */
    public static JSONObject ram(Context ctx) throws Exception {
        return ram(ctx, "Free memory button");
    }

    /**
     * The shared background-app closer. Every caller says why, and that reason is
     * written to the closed-apps log.
     */
    public static JSONObject ram(Context ctx, String reason) throws Exception {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        long before = avail(am);
        // This uses LifeGuard.protectedSet, not keep(), so the two closers may spare different
        // apps.
        Set<String> keep = LifeGuard.protectedSet(ctx);
        PackageManager pm = ctx.getPackageManager();
        int killed = 0;
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;   // never system apps
            if (keep.contains(ai.packageName)) continue;
            // killed counts requests, not processes that actually stopped.
            am.killBackgroundProcesses(ai.packageName);
            killed++;
        }
        // Record in the closed-apps log how many apps were asked to stop and why.
        if (killed > 0)
            LifeGuard.logClosed(ctx, Collections.singletonList(""),
                    System.currentTimeMillis(),
                    reason + ": asked " + killed + " background apps to stop");
        // Gives the system time to reclaim memory before measuring again. It blocks the calling
        // thread for 1.5 s.
        Thread.sleep(1500);
        long after = avail(am);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        JSONObject j = new JSONObject();
        J.put(j, "apps", killed);
        // A negative difference is reported as 0, and MB values are rounded down.
        J.put(j, "freedMb", Math.max(0, after - before) / (1024 * 1024));
        J.put(j, "availMb", mi.availMem / (1024 * 1024));
        J.put(j, "totalMb", mi.totalMem / (1024 * 1024));
        return j;
    }

    // ---- CPU viewer + cooling (full view needs android.permission.DUMP) ----

    /** Run a shell command, reading its output for at most timeoutSec seconds. */
    static String shell(String cmd, int timeoutSec) {
        try {
            Process p = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
            StringBuilder b = new StringBuilder();
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
            String ln; long end = System.currentTimeMillis() + timeoutSec * 1000L;
            while ((ln = r.readLine()) != null && System.currentTimeMillis() < end) b.append(ln).append('\n');
            // Waits at most 1 s for the process to exit before it is destroyed. Any exception
            // yields "".
            p.waitFor(1, TimeUnit.SECONDS);
            p.destroy();
            return b.toString();
        } catch (Exception e) { return ""; }
    }

    /** Top CPU-using apps right now + "cool down" = close the heavy ones. */
    public static JSONObject cpu(Context ctx) {
        JSONObject out = new JSONObject();
        boolean dump = ctx.checkSelfPermission(android.Manifest.permission.DUMP)
                == PackageManager.PERMISSION_GRANTED;
        J.put(out, "ok", dump);
        JSONArray top = new JSONArray();

        // Without DUMP: run a "calm" pass instead, closing every closable background app
        // through the same path as the memory button.
        if (!dump) {
            try {
                JSONObject r = ram(ctx, "CPU load relief");
                // When the calm pass succeeds, ok is reported true even without DUMP.
                J.put(out, "ok", true);
                J.put(out, "mode", "calm");
                J.put(out, "closed", r.optInt("apps"));
                J.put(out, "freedMb", r.optLong("freedMb"));
            } catch (Throwable t) { J.put(out, "ok", false); }
        }
        if (dump) {
        String txt = shell("dumpsys cpuinfo", 8);
        // lines like:  "  42% 19501/com.whatsapp: 14% user + 7% kernel"
        Matcher m = Pattern
                .compile("(?m)^\\s*([\\d.]+)% \\d+/([\\w.]+)").matcher(txt);
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = ctx.getPackageManager();
        Set<String> keep = keep(ctx);
        // At most 6 entries, taken in cpuinfo order, including ones that are not stopped.
        while (m.find() && top.length() < 6) {
            String pkg = m.group(2);
            double pct = Double.parseDouble(m.group(1));
            boolean userApp;
            // Packages that cannot be resolved count as system and are never stopped.
            try { userApp = (pm.getApplicationInfo(pkg, 0).flags & ApplicationInfo.FLAG_SYSTEM) == 0; }
            catch (Exception e) { userApp = false; }
            // Only user apps outside keep() using at least 3% are stopped; "stopped" below repeats
            // the same test.
            if (userApp && !keep.contains(pkg) && pct >= 3) am.killBackgroundProcesses(pkg);
            JSONObject o = new JSONObject();
            J.put(o, "pkg", pkg); J.put(o, "pct", pct);
            J.put(o, "stopped", userApp && !keep.contains(pkg) && pct >= 3);
            top.put(o);
        }
        // Load average from cpuinfo output.
        Matcher lm = Pattern.compile("Load: ([\\d.]+)").matcher(txt);
        // Only the first number after "Load:" is kept.
        if (lm.find()) J.put(out, "load", Double.parseDouble(lm.group(1)));
        }    // end DUMP-only section
        J.put(out, "apps", top);
        J.put(out, "cores", Runtime.getRuntime().availableProcessors());
        return out;
    }

    /** True once WRITE_SECURE_SETTINGS has been granted. */
    static boolean canSecure(Context ctx) {
        return ctx.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED;
    }

    /** Sets all three animation scales to 0.5 when reduce is true, else back to 1.0. */
    public static JSONObject animations(Context ctx, boolean reduce) {
        JSONObject o = new JSONObject();
        if (!canSecure(ctx)) {
            J.put(o, "ok", false);
            J.put(o, "needs", "secure");
            return o;
        }
        float scale = reduce ? 0.5f : 1.0f;
        ContentResolver cr = ctx.getContentResolver();
        try {
            // If a later write fails, earlier scales stay changed while ok is reported false.
            Settings.Global.putFloat(cr, Settings.Global.WINDOW_ANIMATION_SCALE, scale);
            Settings.Global.putFloat(cr, Settings.Global.TRANSITION_ANIMATION_SCALE, scale);
            Settings.Global.putFloat(cr, Settings.Global.ANIMATOR_DURATION_SCALE, scale);
            J.put(o, "ok", true);
        } catch (Throwable t) {
            J.put(o, "ok", false);
            J.put(o, "error", String.valueOf(t));
        }
        return o;
    }

    /** Best-effort: turn Battery Saver off. */
    public static JSONObject lowPowerOff(Context ctx) {
        JSONObject o = new JSONObject();
        boolean ok = false;
        if (canSecure(ctx)) {
            try { ok = Settings.Global.putInt(ctx.getContentResolver(), "low_power", 0); }
            catch (Exception ignored) {}
        }
        J.put(o, "ok", ok);
        return o;
    }

    /**
     * Returns the current Global private_dns_mode. When 'fix' is true, also runs
     * SafeDns.ensure and reports whether it succeeded.
     */
    public static JSONObject dnsMode(Context ctx, boolean fix) {
        JSONObject o = new JSONObject();
        String mode = J.global(ctx, "private_dns_mode");
        // A missing setting is reported as "".
        J.put(o, "mode", mode == null ? "" : mode);
        if (fix) {
            int st = SafeDns.ensure(ctx);
            // Only the decisions that write our host count as fixed.
            J.put(o, "fixed", st == DnsPlan.APPLY || st == DnsPlan.RESTORE);
        }
        return o;
    }
}
