/*
 * Receives calls from the page's JavaScript, runs each one on a small worker pool, routes it by
 * method name to the feature classes, and sends the JSON result back by evaluating IMK._done(id,
 * json) on the UI thread. A licence gate in dispatch lets only status, activate, copy and open
 * through while License reports the licence as inactive. Work that touches the activity is posted
 * to the UI thread, and the method returns ok at once without waiting for it. That work covers
 * permission prompts, starting the shield, opening settings screens and writing the clipboard.
 * Auto-clean settings, trust lists and stored shield counters all live in the private "imk"
 * preferences file.
 */
package com.calrito.protect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Page <-> native bridge. The page calls call(id,method,argsJson) and
 * gets the result back via IMK._done(id,json).
 */
public class Bridge {

  private final MainActivity act;
  private final WebView web;
  /**
   * Three workers, so calls can run at the same time and finish out of order. Each reply carries
   * its caller's id so replies can be told apart.
   */
  private final ExecutorService exec = Executors.newFixedThreadPool(3);

  Bridge(MainActivity act, WebView web) {
    this.act = act;
    this.web = web;
  }

  // JS -> native; every call is answered asynchronously through IMK._done.
  @JavascriptInterface
  public void call(final String id, final String method, final String argsJson) {
    exec.execute(new Runnable() {
      public void run() {
        String result;
        try {
          // Null or empty arguments become an empty object, so every opt* lookup in dispatch falls
          // back to its default.
          JSONObject args = new JSONObject(argsJson == null || argsJson.isEmpty() ? "{}" : argsJson);
          result = dispatch(method, args).toString();
        } catch (Throwable t) {
          // Any failure becomes {"error": ...}, whether it is a JSON parse error, an exception
          // from a feature class or an Error. Every call therefore still produces a reply for its
          // id.
          result = J.put(new JSONObject(), "error", String.valueOf(t)).toString();
        }
        // The id is quoted as a JS string literal, and the result is spliced in raw as an object
        // literal. U+2028 and U+2029 are legal inside JSON strings but end lines in older
        // JavaScript string literals, so they are escaped to keep the script parseable.
        final String js = "IMK._done(" + JSONObject.quote(id) + "," + result.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ")";
        act.runOnUiThread(new Runnable() { public void run() {
          // WebView methods must be called on the UI thread, while this code runs on a pool
          // thread.
          web.evaluateJavascript(js, null);
        }});
      }
    });
  }

  // Only these methods work WITHOUT an active licence; everything else is locked.
  private static final java.util.Set<String> OPEN = new java.util.HashSet<>(java.util.Arrays.asList("status", "activate", "copy", "open"));

  private SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("imk", Context.MODE_PRIVATE);
  }

  /**
   * Copies the stored set before adding, because the set returned by getStringSet must not be
   * modified in place. Null or empty values are ignored, and adding a value already present leaves
   * the set unchanged.
   */
  private void addToSet(Context c, String key, String value) {
    if (value == null || value.isEmpty()) return;
    java.util.Set<String> s = new java.util.HashSet<>(prefs(c).getStringSet(key, new java.util.HashSet<String>()));
    s.add(value);
    prefs(c).edit().putStringSet(key, s).apply();
  }

  private JSONObject dispatch(String m, JSONObject a) throws Exception {
    Context ctx = act.getApplicationContext();
    JSONObject r = new JSONObject();

    // For example, "scan" with an inactive licence returns {"error":"locked"} without reaching the
    // switch. Unknown names are also caught here first, so they only reach the default branch when
    // the licence is active.
    if (!OPEN.contains(m) && !License.isActive(ctx)) {
      return J.put(r, "error", "locked");
    }

    switch (m) {
      case "status": return status(ctx);

      case "activate": {
        // The page receives the activation status string in every case. Only "OK" runs
        // onActivated, and "NEED_PERMISSION" additionally prompts for the phone permission.
        LicenseCore.Result res = License.activate(ctx, a.optString("token"), a.optString("imei"));
        if ("OK".equals(res.status)) {
          License.onActivated(ctx);
        }
        // Ask for the phone permission the check needs.
        if ("NEED_PERMISSION".equals(res.status)) {
          act.runOnUiThread(new Runnable() { public void run() { act.askPermission("phone"); } });
        }
        return J.put(r, "result", res.status);
      }

      case "health":    return HealthReport.collect(ctx);
      case "perm": {
        final String which = a.optString("which");
        // Replies ok as soon as the prompt is queued, before the user answers. The granted state
        // shows up later in status under perms.
        act.runOnUiThread(new Runnable() { public void run() { act.askPermission(which); } });
        return J.put(r, "ok", true);                            // request a permission
      }
      case "junkScan":  return Cleaner.scan(ctx);
      case "junkClean": return Cleaner.clean(ctx, a.optJSONArray("ids")); // clean only the given category ids

      case "trim": {
        return Cleaner.trimCaches(ctx);
      }
      case "delfile":   return Cleaner.deleteFile(a.optString("path")); // delete one file
      case "lowpower": {
        return Booster.lowPowerOff(ctx);
      }

      case "autoClean": {
        // Persist the mode + charging flag, then (re)schedule the background job.
        prefs(ctx).edit()
            .putString("autoMode", a.optString("mode", "off"))
            .putBoolean("autoCharging", a.optBoolean("charging", true))
            .apply();
        // The preferences are written before AutoCleanJob.apply is called. Mode defaults to "off"
        // and charging to true when the page omits them.
        return J.put(r, "ok", AutoCleanJob.apply(ctx));
      }

      case "cpu": return Booster.cpu(ctx);

      case "ram": return Booster.ram(ctx);
      case "anim": {
        return Booster.animations(ctx, a.optBoolean("fast", true));
      }
      case "idleRun":   return LifeGuard.runNow(ctx);          // run the idle chores now
      case "neverApps": return LifeGuard.neverApps(ctx);
      case "care":      return LifeGuard.report(ctx);          // Life Guard report

      case "careSet": return LifeGuard.set(ctx, a);            // change a Life Guard setting

      case "neverSet": return LifeGuard.setNever(ctx, a.optString("pkg"), a.optBoolean("on", true)); // exclude/include an app

      case "scan":      return SecurityScanner.scan(ctx, true);

      case "shield": {
        // Switching on sets SafeDns to "vpn" and starts the shield through the activity on the UI
        // thread. Switching off sets "off" and stops the service directly from this worker.
        if (a.optBoolean("on")) {
          SafeDns.configure(ctx, "vpn", "", "");
          act.runOnUiThread(new Runnable() { public void run() { act.startShield(); } });
        } else {
          SafeDns.configure(ctx, "off", "", "");
          DnsShieldService.stop(ctx);
        }
        return J.put(r, "ok", true);
      }
      case "recent": {
        JSONArray arr = new JSONArray();
        // Copies RECENT while holding its own monitor, so the copy is taken under the same lock
        // any writer synchronizing on RECENT uses.
        synchronized (DnsShieldService.RECENT) { for (String h : DnsShieldService.RECENT) arr.put(h); }
        return J.put(r, "list", arr);
      }

      case "trustApp": addToSet(ctx, "trustApps", a.optString("pkg")); return J.put(r, "ok", true);
      case "trustLink": {
        addToSet(ctx, "trustDomains", a.optString("host"));
        String from = a.optString("from");
        // Only sender ids containing a letter are stored. For example, "BANK-X" is added, while
        // "12345" is skipped and only the host is trusted.
        if (from.matches(".*[A-Za-z].*")) addToSet(ctx, "trustSenders", from);   // only sender ids containing a letter
        return J.put(r, "ok", true);
      }

      case "dnsmode": return Booster.dnsMode(ctx, a.optBoolean("fix", false));

      case "safedns": {
        if (a.has("mode")) {                                     // set mode (+ provider|host)
          // The provider defaults to "adguard" and the host to "". The configure outcome (ok,
          // reason, startVpn) is merged into a fresh report, with missing keys read as false or
          // "".
          JSONObject res = SafeDns.configure(ctx, a.optString("mode"), a.optString("provider", "adguard"), a.optString("host", ""));
          JSONObject out = SafeDns.report(ctx);
          J.put(out, "ok", res.optBoolean("ok", false));
          J.put(out, "reason", res.optString("reason", ""));
          J.put(out, "startVpn", res.optBoolean("startVpn", false));
          return out;
        }
        // With no mode given, this only ensures the current configuration and then reports it.
        SafeDns.ensure(ctx);
        return SafeDns.report(ctx);
      }
      case "open":      { final String what=a.optString("what"); final String pkg=a.optString("pkg");
                          act.runOnUiThread(new Runnable(){public void run(){open(what,pkg);}}); return J.put(r,"ok",true);  }
      // The clipboard is written on the UI thread, and the reply is ok before the copy has
      // happened.
      case "copy":      { final String t=a.optString("text"); act.runOnUiThread(new Runnable(){public void run(){ android.content.ClipboardManager cm=(android.content.ClipboardManager)act.getSystemService(Context.CLIPBOARD_SERVICE); cm.setPrimaryClip(android.content.ClipData.newPlainText("IMK Protect", t)); }}); return J.put(r,"ok",true); }
      default:          return J.put(r, "error", "unknown method " + m);
    }
  }

  /**
   * Builds the payload in independent sections, each in its own try. A failing section leaves a
   * warn_* or error key while the other sections still appear. Model, brand, sdk and version are
   * added outside any try.
   */
  private JSONObject status(Context ctx) {
    JSONObject o = new JSONObject();
    SharedPreferences p = prefs(ctx);

    // Each section is independent: a failure in one must never wipe the whole payload.
    try {
      LicenseCore.Result res = License.state(ctx);
      J.put(o, "license", res.status);
      J.put(o, "customer", res.customer);
      J.put(o, "expiry", res.expiry);
      J.put(o, "plan", res.plan);
      J.put(o, "device", License.deviceCode(ctx));
      J.put(o, "imeis", res.imeis);
      J.put(o, "fp", License.keyId(ctx));

      J.put(o, "keymode", License.keyMode(ctx));
    } catch (Throwable t) { J.put(o, "license", "ERROR"); J.put(o, "error", "licence check: " + t); }

    try {
      JSONObject auto = new JSONObject();
      J.put(auto, "mode", p.getString("autoMode", "off"));
      J.put(auto, "charging", p.getBoolean("autoCharging", true));
      J.put(auto, "last", p.getLong("autoLast", 0L));
      J.put(auto, "freed", p.getLong("autoFreed", 0L));
      J.put(o, "auto", auto);
    } catch (Throwable t) { J.put(o, "warn_auto", String.valueOf(t)); }

    try {
      boolean running = DnsShieldService.running;
      J.put(o, "shield", running);
      J.put(o, "shieldWanted", p.getBoolean("shield", false));
      J.put(o, "optout", p.getBoolean("optout", false));
      // VpnService.prepare returns an intent only when the user still has to grant VPN consent.
      J.put(o, "vpnReady", android.net.VpnService.prepare(ctx) == null); // null = consented, no tap needed
      // Live counters while the service runs, otherwise the stored totals.
      J.put(o, "ads", running ? DnsShieldService.ADS.get() : p.getInt("ads_total", 0));
      J.put(o, "threats", running ? DnsShieldService.THREATS.get() : p.getInt("threats_total", 0));
      J.put(o, "queries", running ? DnsShieldService.TOTAL.get() : p.getInt("queries_total", 0));
    } catch (Throwable t) { J.put(o, "warn_shield", String.valueOf(t)); }

    try {
      JSONObject dns = SafeDns.report(ctx);
      J.put(o, "dns", dns);
      // Protection counts as on when the DNS report says active or the shield service is running.
      J.put(o, "protect", dns.optBoolean("active") || DnsShieldService.running);
    } catch (Throwable t) { J.put(o, "warn_dns", String.valueOf(t)); }

    try {
      JSONObject perms = new JSONObject();
      // Each permission check has its own catch, so one failing check records false for that key
      // and the rest are still filled in.
      try { J.put(perms, "sms", ctx.checkSelfPermission(android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED); } catch (Throwable t) { J.put(perms, "sms", false); }
      try { J.put(perms, "usage", HealthReport.hasUsageAccess(ctx)); } catch (Throwable t) { J.put(perms, "usage", false); }
      try { J.put(perms, "files", Cleaner.hasAllFiles()); } catch (Throwable t) { J.put(perms, "files", false); }
      // Notification permission is a runtime permission only from API 33. Below that it is
      // reported as granted.
      try { J.put(perms, "notif", Build.VERSION.SDK_INT < 33 || ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED); } catch (Throwable t) { J.put(perms, "notif", false); }
      try { J.put(perms, "battery", ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(ctx.getPackageName())); } catch (Throwable t) { J.put(perms, "battery", false); }
      try { J.put(perms, "secure", Booster.canSecure(ctx)); } catch (Throwable t) { J.put(perms, "secure", false); }
      try { J.put(perms, "dump", ctx.checkSelfPermission("android.permission.DUMP") == PackageManager.PERMISSION_GRANTED); } catch (Throwable t) { J.put(perms, "dump", false); }
      J.put(o, "perms", perms);
    } catch (Throwable t) { J.put(o, "warn_perms", String.valueOf(t)); }

    try {
      String priv = J.global(ctx, "private_dns_mode");                 // off | opportunistic | hostname
      J.put(o, "privateDns", priv == null ? "" : priv);

      // Always-on VPN app: if the secure setting can't be read, fall back to whether
      // this app was remembered as always-on.
      String aoVpn = null; boolean aoRead = true;
      try { aoVpn = Settings.Secure.getString(ctx.getContentResolver(), "always_on_vpn_app"); }
      catch (Throwable t) { aoRead = false; }
      // If reading the setting throws and alwaysOnSeen is true, alwaysOn and alwaysOnKnown are
      // both true. If it throws and nothing was remembered, alwaysOnKnown is false, which
      // separates "unknown" from "off".
      boolean aoSeen = p.getBoolean("alwaysOnSeen", false);
      J.put(o, "alwaysOn", aoRead ? ctx.getPackageName().equals(aoVpn) : aoSeen);
      J.put(o, "alwaysOnKnown", aoRead || aoSeen);

      JSONArray anim = new JSONArray();
      // Three scales in a fixed order (window, transition, animator), each defaulting to 1.
      J.add(anim, J.globalFloat(ctx, "window_animation_scale", 1f));
      J.add(anim, J.globalFloat(ctx, "transition_animation_scale", 1f));
      J.add(anim, J.globalFloat(ctx, "animator_duration_scale", 1f));
      J.put(o, "anim", anim);
    } catch (Throwable t) { J.put(o, "warn_settings", String.valueOf(t)); }

    J.put(o, "model", Build.MODEL);
    // The brand is lowercased, and a null manufacturer becomes an empty string.
    J.put(o, "brand", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase());
    J.put(o, "sdk", Build.VERSION.SDK_INT);
    J.put(o, "version", "2.7.1");
    return o;
  }

  // Open a settings screen. Every launch is wrapped and falls back to the top
  // Settings screen if the intent can't be started.
  private void open(String what, String pkg) {
    // Package-specific screens use this app's package name, except "app" and "uninstall", which
    // use the package supplied by the page.
    String pn = act.getPackageName();
    Intent i;
    switch (what) {
      case "security":      i = new Intent(Settings.ACTION_SECURITY_SETTINGS); break;
      case "messages":
        // Open the phone's default SMS app directly.
        String sms = Telephony.Sms.getDefaultSmsPackage(act);
        // No default SMS app, or an app with no launch intent, leaves the intent null, and the
        // plain Settings screen is opened below.
        i = sms == null ? null : act.getPackageManager().getLaunchIntentForPackage(sms);
        break; // a null intent falls back to Settings below
      case "a11y":          i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS); break;
      case "usage":         i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS); break;
      case "files":
        i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + pn)); break;
      case "notifications":
        i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, pn); break;
      case "battery":       i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + pn)); break;
      case "batterymain":
        i = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY); break;
      case "batterysaver":  i = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS); break;
      case "storage":       i = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS); break;
      case "vpn":           i = new Intent(Settings.ACTION_VPN_SETTINGS); break;
      case "privatedns":
        i = null; break; // dedicated intent-list fallback below
      case "display":       i = new Intent(Settings.ACTION_DISPLAY_SETTINGS); break;
      case "network":       i = new Intent(Settings.ACTION_WIRELESS_SETTINGS); break;
      case "devopts":       i = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS); break;
      case "app":           i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)); break;
      case "uninstall":
        i = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg)); break;
      default:              i = new Intent(Settings.ACTION_SETTINGS);
    }
    // Private DNS: try the dedicated screen, then the wireless settings; the first
    // that starts wins, otherwise fall through to the plain Settings screen.
    if ("privatedns".equals(what)) {
      // The first candidate names the settings app's private DNS activity directly. The second is
      // the wireless settings screen.
      Intent[] cands = new Intent[]{
        new Intent().setClassName("com.android.settings",
            "com.android.settings.Settings$PrivateDnsSettingsActivity"),
        new Intent(Settings.ACTION_WIRELESS_SETTINGS)
      };
      for (Intent c : cands) {
        // startActivity throws when the target can't be started, so the first candidate that does
        // not throw ends the method.
        try { act.startActivity(c); return; } catch (Throwable t) { /* try next */ }
      }
      try { act.startActivity(new Intent(Settings.ACTION_SETTINGS)); } catch (Throwable t) { }
      return;
    }
    // Covers the null case from "messages" so startActivity is never given a null intent.
    if (i == null) i = new Intent(Settings.ACTION_SETTINGS); // safety: no intent built (e.g. null default SMS)
    try {
      act.startActivity(i);
    } catch (Exception e) {
      // A second failure is swallowed, so open never throws back into its UI-thread runnable.
      try { act.startActivity(new Intent(Settings.ACTION_SETTINGS)); } catch (Exception ignore) { }
    }
  }
}
