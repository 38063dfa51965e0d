/*
 * Lists installed non-system apps and scores each one on how it could be used to watch or defraud
 * the owner. It returns a JSON report with the apps scoring 3 or more, plus device-wide counters.
 * scan first gathers shared lookups once: accessibility services, notification listeners, active
 * device admins, packages with a launcher icon, and the user's trusted apps. It then checks every
 * package against them, so the per-app work is only permission and app-op reads. The report also
 * carries loose APK files found on shared storage and, when full is set, SMS link findings from
 * the inbox.
 */
package com.calrito.protect;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "scam & spy detector".
 *
 * Scores every non-system app that could be used against the owner and
 * surfaces the ones scoring 3 or more, with plain-language reasons:
 *   - VENDOR apps (com.google.*, com.oplus.* ...) installed by a trusted store or
 *     OEM installer, and apps the user marked as trusted, are never counted as
 *     sideloaded or hidden.
 *   - SIDELOADED / hidden (no launcher icon) apps holding risky permissions
 *     get the extra weight.
 *   - Accessibility / Device Admin add +3, notification listener and overlay +1.
 * Apps the user trusts always score 0.
 */
public final class SecurityScanner {
    private SecurityScanner() {}

    /**
     * Short permission names, matched after scan strips the "android.permission." prefix; a
     * granted one adds weight only for sideloaded or hidden apps.
     */
    private static final Set<String> RISKY = new HashSet<>(Arrays.asList(
            "READ_SMS", "RECEIVE_SMS", "SEND_SMS", "RECORD_AUDIO", "CAMERA",
            "ACCESS_FINE_LOCATION", "ACCESS_BACKGROUND_LOCATION",
            "READ_CONTACTS", "READ_CALL_LOG"));
    /**
     * Subset of RISKY; holding any of these adds a flat 2 on top of the per-pair weight.
     */
    private static final Set<String> SMS_PERMS = new HashSet<>(Arrays.asList(
            "READ_SMS", "RECEIVE_SMS", "SEND_SMS"));

    // Packages that are part of the OS / OEM / Google stack. They carry sensitive
    // permissions + accessibility + device-admin by design — never treat as "spy".
    private static final Pattern VENDOR_PKG = Pattern.compile(
            "^(com\\.(oplus|coloros|heytap|oppo|android|google|samsung|sec|miui|xiaomi|huawei|honor|"
          + "vivo|bbk|realme|oneplus|nothing|motorola|lenovo|asus|sony|qualcomm|mediatek|dolby)\\..*|"
          + "andes\\.oplus.*|org\\.chromium\\.webapk.*|org\\.telegram\\.messenger(\\.web)?)$");

    // Installers whose apps we trust as a whole (OEM stacks).
    private static final Pattern VENDOR_INST = Pattern.compile(
            "^com\\.(oplus|coloros|heytap|oppo|xiaomi|miui|samsung|sec\\.android|huawei|"
          + "vivo|bbk|realme|oneplus)\\..*");

    // Names that themselves scream monitoring.
    private static final Pattern NAMEHINT = Pattern.compile(
            "(?i)spy|stalk|keylog|snoop|monitor|parental|tracker");

    /**
     * Matches the whole package name, so a vendor prefix appearing only in the middle of a name
     * does not count.
     */
    static boolean isVendor(String pkg) { return VENDOR_PKG.matcher(pkg).matches(); }

    /**
     * A null installer (unknown, or lookup failed) is never trusted, which makes the app count as
     * sideloaded in scan.
     */
    static boolean trustedInstaller(String inst) {
        return inst != null && (AppWatch.STORES.contains(inst) || VENDOR_INST.matcher(inst).matches());
    }

    /**
     * Uses the install-source API from API 30 on and the older call below that; any failure, such
     * as a package removed mid-scan, returns null.
     */
    static String installer(PackageManager pm, String pkg) {
        try {
            if (Build.VERSION.SDK_INT >= 30) return pm.getInstallSourceInfo(pkg).getInstallingPackageName();
            return pm.getInstallerPackageName(pkg);
        } catch (Exception e) { return null; }
    }

    /**
     * Turns a colon-separated list of "package/component" entries into package names; e.g.
     * "com.a/.Svc:com.b/com.b.X" gives {com.a, com.b}, entries with no slash are dropped, and a
     * null setting gives an empty set.
     */
    private static Set<String> pkgs(String setting) {
        Set<String> s = new HashSet<>();
        if (setting == null) return s;
        for (String c : setting.split(":")) {
            if (c.contains("/")) s.add(c.substring(0, c.indexOf('/')));
        }
        return s;
    }

    /**
     * Builds the whole report in one pass; full only controls whether the SMS inbox is read, which
     * also needs READ_SMS.
     */
    public static JSONObject scan(Context ctx, boolean full) throws Exception {
        SharedPreferences p = ctx.getSharedPreferences("imk", Context.MODE_PRIVATE);
        Set<String> trust = p.getStringSet("trustApps", new HashSet<String>());
        PackageManager pm = ctx.getPackageManager();
        // Collected once before the loop so each per-app check is a set lookup.
        Set<String> acc = pkgs(J.secure(ctx, "enabled_accessibility_services"));
        Set<String> notif = pkgs(J.secure(ctx, "enabled_notification_listeners"));
        Set<String> admins = new HashSet<>();
        DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // May be null when no admin is active, hence the check.
        List<ComponentName> ad = dpm.getActiveAdmins();
        if (ad != null) for (ComponentName c : ad) admins.add(c.getPackageName());

        // packages that have a launcher icon (so missing-icon == possibly hidden)
        Set<String> launchable = new HashSet<>();
        for (ResolveInfo r : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            launchable.add(r.activityInfo.packageName);
        }

        AppOpsManager aom = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);

        // Each entry pairs the score with its JSON object so the list can be sorted by score
        // before the objects are emitted.
        List<Object[]> scored = new ArrayList<>();
        List<String> side = new ArrayList<>();
        // Summary counters; they cover every scanned app, not just the ones that end up in apps.
        int total = 0, sideN = 0, accN = 0, admN = 0, notN = 0, ovN = 0, instN = 0;

        // GET_PERMISSIONS fills requestedPermissions and the grant flags read below.
        for (PackageInfo pi : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_SERVICES)) {
            ApplicationInfo ai = pi.applicationInfo;
            if (ai == null) continue;
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue; // pre-installed
            String pkg = pi.packageName;
            // The scanner's own package is neither counted nor scored.
            if (pkg.equals(ctx.getPackageName())) continue;
            total++;

            String inst = installer(pm, pkg);
            // A vendor name alone is no proof: a sideloaded app can take any package name.
            boolean vendor = isVendor(pkg) && trustedInstaller(inst);
            boolean trusted = trust.contains(pkg);
            // Sideloaded means not trusted by the user and not from a trusted store or vendor
            // installer; a vendor package name alone does not clear it.
            boolean sideloaded = !trusted && !trustedInstaller(inst);
            // The size check means a launcher query returning 3 or fewer packages flags no app as
            // hidden; vendor-installed and user-trusted apps are never hidden.
            boolean hiddenNoIcon = !vendor && !trusted && launchable.size() > 3 && !launchable.contains(pkg);

            Set<String> perms = new HashSet<>();
            boolean canInstallOthers = false;
            if (pi.requestedPermissions != null) {
                for (int i = 0; i < pi.requestedPermissions.length; i++) {
                    String perm = pi.requestedPermissions[i];
                    // A flags array that is missing or shorter than the permissions list leaves
                    // those permissions counted as not granted.
                    int flags = (pi.requestedPermissionsFlags != null && i < pi.requestedPermissionsFlags.length)
                            ? pi.requestedPermissionsFlags[i] : 0;
                    if (perm.equals("android.permission.REQUEST_INSTALL_PACKAGES")) canInstallOthers = true;
                    // only count permissions the app actually HOLDS
                    if (perm.startsWith("android.permission.")
                            && (flags & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                        // Strips the 19-character "android.permission." prefix, e.g.
                        // "android.permission.READ_SMS" becomes "READ_SMS"; permissions in other
                        // namespaces are skipped.
                        perms.add(perm.substring(19));
                    }
                }
            }
            List<String> risky = new ArrayList<>();
            for (String perm : perms) if (RISKY.contains(perm)) risky.add(perm);
            // Sorted so the reason text and the risky list come out in a stable order.
            Collections.sort(risky);

            boolean overlay = false;
            try {
                // Overlay counts only when the app-op is plainly allowed; default mode or a failed
                // check leaves it false.
                overlay = aom.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, ai.uid, pkg) == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) { /* ignore */ }

            if (sideloaded) { sideN++; side.add(pkg); }
            if (acc.contains(pkg)) accN++;
            if (admins.contains(pkg)) admN++;
            if (notif.contains(pkg)) notN++;
            if (overlay) ovN++;
            if (canInstallOthers) instN++;

            int score = 0;
            List<String> why = new ArrayList<>();
            // unknown / sideloaded apps carry inherent risk even when "clean" —
            // they're worth a look, they just aren't scam-specific yet.
            if (sideloaded) { score += 2; why.add("installed outside a trusted app store"); }
            // hidden app = no launcher icon; weighs more when also sideloaded
            if (hiddenNoIcon) {
                score += sideloaded ? 3 : 1;
                why.add("no launcher icon (hidden app)");
            }
            if (acc.contains(pkg))   { score += 3; why.add("has Accessibility control (can read the screen and keystrokes)"); }
            if (admins.contains(pkg)){ score += 3; why.add("is a Device Administrator (hard to uninstall)"); }
            if (notif.contains(pkg)) { score += 1; why.add("reads all notifications (OTPs, messages)"); }
            if (overlay)             { score += 1; why.add("can draw over other apps"); }
            if ((sideloaded || hiddenNoIcon) && canInstallOthers) { score += 1; why.add("can install other apps"); }
            if ((sideloaded || hiddenNoIcon) && !risky.isEmpty()) {
                // only puts a real scam cluster (sideload/hidden + sensitive access) over the line
                boolean hasSms = false;
                for (String r : risky) if (SMS_PERMS.contains(r)) hasSms = true;
                // Worked example: a sideloaded app with no icon holding CAMERA and READ_SMS scores
                // 2 + 3 + (2/2 = 1) + 2 = 8, and its reason reads "sensitive access: camera,
                // read_sms". A single non-SMS risky permission adds 0 here, since 1/2 is 0.
                score += (risky.size() / 2) + (hasSms ? 2 : 0);
                StringBuilder sb = new StringBuilder();
                for (String r : risky) sb.append(sb.length() > 0 ? ", " : "").append(r.toLowerCase(Locale.ROOT));
                why.add("sensitive access: " + sb);
            }
            // Unanchored and case-insensitive, so a match anywhere in the package name counts,
            // e.g. a segment containing "Tracker".
            if (NAMEHINT.matcher(pkg).find()) { score += 2; why.add("monitoring-style app name"); }

            // Zeroing after all the checks keeps a trusted app out of the list even when it holds
            // accessibility or admin rights; the counters above still include it.
            if (trusted) score = 0;
            // A sideloaded app with nothing else scores 2 and is left out, while adding
            // accessibility or admin (3) brings it to 5.
            if (score >= 3) {
                JSONObject o = new JSONObject();
                J.put(o, "pkg", pkg);
                J.put(o, "label", String.valueOf(pm.getApplicationLabel(ai)));
                J.put(o, "score", score);
                J.put(o, "why", J.arr(why));
                J.put(o, "risky", J.arr(risky));
                J.put(o, "installer", inst == null ? "unknown" : inst);
                scored.add(new Object[]{score, o});
            }
        }
        // Highest score first; apps with equal scores keep their scan order because the list sort
        // is stable.
        Collections.sort(scored, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) { return (Integer) b[0] - (Integer) a[0]; }
        });
        JSONArray apps = new JSONArray();
        for (Object[] s : scored) apps.put(s[1]);

        JSONObject out = new JSONObject();
        J.put(out, "apps", apps);
        J.put(out, "total", total);
        J.put(out, "side", sideN);
        // Only the first 12 sideloaded names are sent, while side still reports the full count.
        J.put(out, "sideNames", J.arr(side.subList(0, Math.min(side.size(), 12))));
        J.put(out, "acc", accN);
        J.put(out, "admin", admN);
        J.put(out, "notif", notN);
        J.put(out, "overlay", ovN);
        J.put(out, "canInstall", instN);
        J.put(out, "apks", apks(ctx));
        // Without full, the sms key holds an empty object.
        J.put(out, "sms", full ? smsHits(ctx, p) : new JSONObject());
        return out;
    }

    /** Loose APK files in download-ish folders. */
    private static JSONArray apks(Context ctx) {
        JSONArray out = new JSONArray();
        // Returns an empty list on API 30 and above unless the app has all-files access.
        if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) return out;
        File root = Environment.getExternalStorageDirectory();
        String[] dirs = {"Download", "Documents", "Telegram", "Android/media", "WhatsApp"};
        // All folders share one output array, so the 40-entry cap in walk applies across them
        // together.
        for (String d : dirs) walk(new File(root, d), 0, out);
        return out;
    }

    private static void walk(File dir, int depth, JSONArray out) {
        // Depth 0 is the named folder itself, so files up to four levels below it are searched;
        // the walk stops once 40 entries are collected.
        if (depth > 4 || out.length() >= 40) return;
        File[] kids = dir.listFiles();
        // listFiles gives null for a missing or unreadable folder, which is then skipped.
        if (kids == null) return;
        for (File f : kids) {
            // Rechecked for each entry because a nested walk may have filled the array.
            if (out.length() >= 40) return;
            if (f.isDirectory()) { walk(f, depth + 1, out); continue; }
            // Case-insensitive, so "App.APK" also matches.
            if (f.getName().toLowerCase(Locale.ROOT).endsWith(".apk")) {
                JSONObject o = new JSONObject();
                J.put(o, "path", f.getAbsolutePath());
                J.put(o, "size", f.length());
                out.put(o);
            }
        }
    }

    /** Recent inbox: extract URLs with the LinkAnalyzer, skip trusted senders. */
    private static JSONObject smsHits(Context ctx, SharedPreferences p) {
        JSONObject out = new JSONObject();
        // Without READ_SMS the result holds only ok=false, with no messages or hits keys.
        if (ctx.checkSelfPermission("android.permission.READ_SMS") != PackageManager.PERMISSION_GRANTED) {
            J.put(out, "ok", false);
            return out;
        }
        Set<String> trust = p.getStringSet("trustDomains", new HashSet<String>());
        Set<String> tnum = p.getStringSet("trustSenders", new HashSet<String>());
        JSONArray hits = new JSONArray();
        int scanned = 0;
        Cursor c = ctx.getContentResolver().query(
                Uri.parse("content://sms/inbox"), new String[]{"address", "body"},
                null, null, "date DESC");
        if (c != null) {
            // The try/finally closes the cursor even if scanning a message throws.
            try {
                // Rows come newest first, and at most 300 are read; messages from trusted senders
                // still count toward that limit and toward the messages total.
                while (c.moveToNext() && scanned < 300) {
                    scanned++;
                    String addr = c.getString(0);
                    if (addr != null && tnum.contains(addr)) continue;
                    // One message can yield several hits, and each becomes its own entry.
                    for (LinkAnalyzer.Hit h : LinkAnalyzer.scan(addr, c.getString(1), trust)) {
                        JSONObject o = new JSONObject();
                        J.put(o, "from", addr == null ? "?" : addr);
                        J.put(o, "url", h.url);
                        J.put(o, "host", h.host);
                        J.put(o, "score", h.score);
                        J.put(o, "why", h.why);
                        hits.put(o);
                    }
                }
            } finally { c.close(); }
        }
        J.put(out, "ok", true);
        J.put(out, "messages", scanned);
        J.put(out, "hits", hits);
        return out;
    }
}
