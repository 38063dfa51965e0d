/*
 * Gathers one snapshot of the phone's state into a JSON object and writes it as UTF-8 to
 * imk_report.json in the app's internal files folder. collect builds the object from License,
 * SecurityScanner, Cleaner, SafeDns, ActivityManager memory info and the DnsShieldService.running
 * flag. run wraps collect and the file write so that any Throwable comes back as a string instead
 * of propagating. hasUsageAccess is a separate check of the usage-stats app op.
 */
package com.calrito.protect;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** The phone's health report, shown on the screen and saved for the shop's PC. */
final class HealthReport {
    private HealthReport() {}

    /** True when this app may read usage stats (the usage access setting). */
    static boolean hasUsageAccess(Context ctx) {
        AppOpsManager aom = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing, and only MODE_ALLOWED counts, so
        // MODE_DEFAULT also reads as false.
        return aom.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                ctx.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    static JSONObject collect(Context ctx) throws Exception {
        JSONObject o = new JSONObject();
        J.put(o, "time", System.currentTimeMillis());
        J.put(o, "device", License.deviceCode(ctx));
        // state() re-checks the kept token against the clock, so a token past its expiry shows
        // here as EXPIRED.
        J.put(o, "license", License.state(ctx).status);
        J.put(o, "security", SecurityScanner.scan(ctx, false));
        JSONObject storage = new JSONObject();
        J.put(storage, "free", Cleaner.free());
        J.put(storage, "total", Cleaner.total());
        J.put(o, "storage", storage);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        JSONObject mem = new JSONObject();
        // availMem is a long, so this is whole-MiB integer division: 3,000,000,000 bytes gives
        // 2861.
        J.put(mem, "availMb", mi.availMem / (1024 * 1024));
        J.put(mem, "totalMb", mi.totalMem / (1024 * 1024));
        J.put(mem, "low", mi.lowMemory);
        J.put(o, "memory", mem);
        J.put(o, "dns", SafeDns.report(ctx));
        J.put(o, "shield", DnsShieldService.running);
        return o;
    }

    /** Saves collect() to files/imk_report.json, which StatusProvider serves; "OK" or the error. */
    static String run(Context ctx) {
        try {
            // The report is built and encoded before the file is opened, so a failure in collect
            // leaves any earlier report file as it was.
            byte[] report = collect(ctx).toString().getBytes(StandardCharsets.UTF_8);
            // FileOutputStream truncates an existing file, and try-with-resources closes it even
            // when write throws.
            try (FileOutputStream out = new FileOutputStream(
                    new File(ctx.getFilesDir(), "imk_report.json"))) {
                out.write(report);
            }
            return "OK";
        } catch (Throwable t) {
            // String.valueOf gives the exception class name followed by its message, if any.
            return String.valueOf(t);
        }
    }
}
