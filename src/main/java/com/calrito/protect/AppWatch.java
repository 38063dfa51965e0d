/*
 * Finds non-system packages that have appeared since the last check and rates each new one for
 * risk, posting an alert when its score reaches 3. check compares the installed set with the set
 * saved under "pkgs" in the "imk" preferences, calls assess for each newcomer, then replaces the
 * saved set. Points come from an installer that SecurityScanner.trustedInstaller rejects,
 * sensitive permissions, and a service bound by the accessibility permission.
 */
package com.calrito.protect;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Spots newly installed apps and warns about risky ones (permissions + installer). */
class AppWatch {

    static final Set<String> STORES = new HashSet<>(Arrays.asList(
            "com.android.vending", "com.sec.android.app.samsungapps", "com.amazon.venezia",
            "com.huawei.appmarket", "com.xiaomi.mipicks", "com.xiaomi.discover",
            "com.heytap.market", "com.oppo.market", "com.vivo.appstore", "com.oplus.sau",
            "com.android.chrome", "com.google.android.gms"));

    static void check(Context ctx) {
        // While the license is inactive the baseline is not refreshed, so apps installed in that
        // time are assessed on the next active run.
        if (!License.isActive(ctx)) return;
        SharedPreferences sp = ctx.getSharedPreferences("imk", Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> known = new HashSet<>(sp.getStringSet("pkgs", new HashSet<String>()));
        // An empty baseline means a first run, so every installed app is recorded but none is
        // assessed.
        boolean seeded = !known.isEmpty();
        PackageManager pm = ctx.getPackageManager();
        Set<String> now = new HashSet<>();
        for (ApplicationInfo ai : pm.getInstalledApplications(0))
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 0) now.add(ai.packageName);
        if (seeded) {
            for (String pkg : now) {
                if (!known.contains(pkg)) {
                    assess(ctx, pm, pkg);
                }
            }
        }
        // Overwriting drops uninstalled packages, so a later reinstall counts as new again.
        sp.edit().putStringSet("pkgs", now).apply();
    }

    static void assess(Context ctx, PackageManager pm, String pkg) {
        // The app's own package is never assessed.
        if (pkg == null || pkg.equals(ctx.getPackageName())) return;
        SharedPreferences sp = ctx.getSharedPreferences("imk", Context.MODE_PRIVATE);
        // Packages the user listed under trustApps are never assessed.
        if (sp.getStringSet("trustApps", new HashSet<String>()).contains(pkg)) return;
        String installer = SecurityScanner.installer(pm, pkg);
        boolean trustedStore = SecurityScanner.trustedInstaller(installer);
        // Vendor apps from a trusted installer are skipped entirely; a vendor name alone is not.
        if (SecurityScanner.isVendor(pkg) && trustedStore) return;
        int score = 0;
        List<String> why = new ArrayList<>();
        // Worked example: a sideloaded app asking for the microphone scores 2 + 1 = 3 and alerts.
        // A store app reading SMS scores only 2 and stays silent.
        if (!trustedStore) { score += 2; why.add("installed outside a trusted app store"); }
        // If package info cannot be read, for example because the app was removed meanwhile, only
        // the installer points remain.
        try {
            PackageInfo p = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS
                    | PackageManager.GET_SERVICES);
            Set<String> perms = new HashSet<>();
            if (p.requestedPermissions != null) perms.addAll(Arrays.asList(p.requestedPermissions));
            // Either SMS permission, or both, adds 2 points once.
            if (perms.contains("android.permission.READ_SMS") || perms.contains("android.permission.RECEIVE_SMS")) {
                score += 2; why.add("wants to read your SMS");
            }
            if (perms.contains("android.permission.READ_CALL_LOG")) { score++; why.add("wants your call log"); }
            if (perms.contains("android.permission.RECORD_AUDIO"))  { score++; why.add("wants the microphone"); }
            if (perms.contains("android.permission.REQUEST_INSTALL_PACKAGES")) { score++; why.add("can install other apps"); }
            if (perms.contains("android.permission.SYSTEM_ALERT_WINDOW")) { score++; why.add("can draw over other apps"); }
            if (p.services != null) {
                for (ServiceInfo s : p.services) {
                    if ("android.permission.BIND_ACCESSIBILITY_SERVICE".equals(s.permission)) {
                        // The break makes several accessibility services count only once.
                        score += 3; why.add("offers an Accessibility service (can read your screen)"); break;
                    }
                }
            }
        } catch (Exception ignored) {}
        // An accessibility service alone reaches the threshold, even for a store-installed app.
        if (score >= 3) {
            String name = pkg;
            // Falls back to the package name when the label lookup fails.
            try { name = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0))); } catch (Exception ignored) {}
            StringBuilder msg = new StringBuilder();
            for (String r : why) msg.append("- ").append(r).append("\n");
            // The package's hash is the notification id, so a repeat alert for the same package
            // replaces the earlier one.
            Notifier.alert(ctx, pkg.hashCode(), "New app: " + name,
                    pkg + "\n" + msg + "If you did not install it on purpose: Settings > Apps > " + name + " > Uninstall.");
        }
    }
}
