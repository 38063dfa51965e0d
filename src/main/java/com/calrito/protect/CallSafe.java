/*
 * Decides which installed packages can handle calls. isCallPkg tests a single package against a
 * fixed list of package names and a set of call-related permissions. collect applies that test to
 * every installed package, then adds implementers of telecom services, handlers of the DIAL action
 * and the default dialer. Each source is queried in its own try, so one failing query still leaves
 * the others' results. The combined set is kept in static fields, guarded by collect's class lock,
 * and reused for ten minutes.
 */
package com.calrito.protect;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * Shared call-app recognition: finds packages that handle calls.
 */
final class CallSafe {
  private CallSafe() {}

  static final java.util.Set<String> KNOWN = new java.util.HashSet<>(java.util.Arrays.asList(
      "com.whatsapp", "com.whatsapp.w4b", "org.telegram.messenger", "org.telegram.messenger.web",
      "org.thoughtcrime.securesms", "com.truecaller", "com.eyecon.global", "com.google.android.apps.tachyon",
      "com.facebook.orca", "com.facebook.mlite", "com.skype.raider", "com.viber.voip",
      "jp.naver.line.android", "com.imo.android.imoim", "us.zoom.videomeetings",
      "com.microsoft.teams", "com.jio.join"
  ));

  // Declared permissions that mark a package as handling calls.
  static final String[] CALL_PERMS = {
      "android.permission.READ_CALL_LOG",
      "android.permission.ANSWER_PHONE_CALLS",
      "android.permission.MANAGE_OWN_CALLS",
      "android.permission.USE_SIP",
  };

  /** Known app, or declares a call permission. */
  static boolean isCallPkg(String pkg, String[] declaredPerms) {
    if (pkg == null) return false;
    // A listed package name matches even if it requests none of the call permissions.
    if (KNOWN.contains(pkg)) return true;
    // PackageInfo.requestedPermissions is null for a package that requests no permissions.
    if (declaredPerms == null) return false;
    for (String p : declaredPerms)
      for (String cp : CALL_PERMS) if (cp.equals(p)) return true;
    return false;
  }

  private static java.util.Set<String> cache;
  private static long cacheAt;

  /** Every package with a call signal, cached for 10 minutes. Signals:
   *  - known list + declared call permissions (isCallPkg)
   *  - InCallService/ConnectionService/CallScreeningService implementations
   *  - DIAL handlers + the system default dialer. */
  static synchronized java.util.Set<String> collect(Context c) {
    long now = System.currentTimeMillis();
    // 600,000 ms is ten minutes. Within that window every caller gets the same set object, without
    // rescanning.
    if (cache != null && now - cacheAt < 600_000L) return cache;
    java.util.Set<String> out = new java.util.HashSet<>();
    PackageManager pm = c.getPackageManager();
    try {
      // GET_PERMISSIONS is needed for requestedPermissions to be filled in.
      for (PackageInfo pi : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
        if (isCallPkg(pi.packageName, pi.requestedPermissions)) out.add(pi.packageName);
      }
    } catch (Throwable ignored) {}
    String[] svcActions = {
        "android.telecom.InCallService",
        "android.telecom.ConnectionService",
        "android.telecom.CallScreeningService"};
    for (String a : svcActions) {
      try {
        for (ResolveInfo r : pm.queryIntentServices(new Intent(a), 0))
          if (r.serviceInfo != null) out.add(r.serviceInfo.packageName);
      } catch (Throwable ignored) {}
    }
    try {
      // The "tel:123" URI is only there to make the DIAL query match apps that handle tel: links.
      for (ResolveInfo r : pm.queryIntentActivities(
          new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:123")), 0))
        if (r.activityInfo != null) out.add(r.activityInfo.packageName);
    } catch (Throwable ignored) {}
    try {
      android.telecom.TelecomManager tm = (android.telecom.TelecomManager)
          c.getSystemService(Context.TELECOM_SERVICE);
      if (tm != null && tm.getDefaultDialerPackage() != null)
        out.add(tm.getDefaultDialerPackage());
    } catch (Throwable ignored) {}
    // The timestamp taken before the scan is stored, so the ten minutes count from the start of
    // collection.
    cache = out;
    cacheAt = now;
    return out;
  }
}
