/*
 * Stages a fake phone and checks what the scan and the new-app watch make of it. The phone has a
 * file in shared storage, apps installed with a chosen installer and chosen permissions, trusted
 * apps and senders in "imk", and an SMS provider. SecurityScanner.scan(ctx, true) is then read
 * field by field: app counts, the scored list of apps with their reasons, APK files found in
 * storage, and SMS link hits. Passing false leaves the sms object empty. In the second test,
 * AppWatch.assess runs once per installed package, and only the notifications it posts are
 * counted.
 */
package com.calrito.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Jobs 10 and 14: the scam and spy scan, and the watch on new apps. */
@RunWith(RobolectricTestRunner.class)
public class SecurityScannerTest {
    final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Full permission names, passed to Apps.install as the permissions each test app requests.
     */
    static final String SMS = "android.permission.READ_SMS", MIC = "android.permission.RECORD_AUDIO",
            CAM = "android.permission.CAMERA";

    /** The phone's SMS inbox, as the telephony provider gives it. */
    public static class Inbox extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets the same three rows, whatever its arguments. The scan counts all three,
         * and the test expects a hit only for the first, whose link goes to sbi-kyc.xyz. The third
         * comes from the sender listed in trustSenders.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"address", "body"});
            c.addRow(new Object[] {"+919800000001", "Your KYC expires today, update at http://sbi-kyc.xyz/login"});
            c.addRow(new Object[] {"VM-SBIBNK", "Log in at https://onlinesbi.sbi"});
            c.addRow(new Object[] {"+919800000002", "Get it at http://203.0.113.9/app.apk"});
            return c;
        }
        /**
         * The remaining methods are inert: nothing is typed, inserted, deleted or updated.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void scanFlagsTheSideloadedSpyAppsAndScamLinks() throws Exception {
        // Start.mountStorage mounts shared storage; a ten-byte file in Download is enough for the
        // scan to list it under apks by absolute path.
        File root = Start.mountStorage();
        File apk = new File(root, "Download/free-data.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[10]);
        // Arguments are package, a flag, installer (null for none) and permissions. Three apps
        // share the same three permissions, so the installer and the trust list are what set them
        // apart.
        Apps.install(ctx, "com.free.torch", false, null, SMS, MIC, CAM);
        Apps.install(ctx, "com.store.torch", false, "com.android.vending", SMS, MIC, CAM);
        Apps.install(ctx, "com.shop.tool", false, null, SMS, MIC, CAM);
        Apps.install(ctx, "com.google.android.update", false, null, SMS);
        // com.shop.tool and the sender +919800000002 are trusted, so neither should appear among
        // the hits.
        ctx.getSharedPreferences("imk", 0).edit().putStringSet("trustApps", Set.of("com.shop.tool"))
                .putStringSet("trustSenders", Set.of("+919800000002")).commit();
        Robolectric.buildContentProvider(Inbox.class).create("sms");
        Shadows.shadowOf(ctx).grantPermissions(Manifest.permission.READ_SMS);

        // The four installs give total 4. side comes to 2 even though three packages have no
        // installer, with com.shop.tool on the trust list.
        JSONObject r = SecurityScanner.scan(ctx, true);
        assertEquals(4, r.getInt("total"));
        assertEquals(2, r.getInt("side"));
        JSONArray apps = r.getJSONArray("apps");
        // Only com.free.torch (score 6) and com.google.android.update (score 5) are listed, in
        // that order. The store-installed torch and the trusted tool are absent.
        assertEquals(2, apps.length());
        // a vendor name is trusted only with a trusted installer: sideloaded (2) + SMS (2) + overlay
        assertEquals("com.google.android.update", apps.getJSONObject(1).getString("pkg"));
        assertEquals(5, apps.getJSONObject(1).getInt("score"));
        JSONObject torch = apps.getJSONObject(0);
        assertEquals("com.free.torch", torch.getString("pkg"));
        // Robolectric allows every app op, so each app also draws over others (+1)
        assertEquals(6, torch.getInt("score"));
        assertEquals("unknown", torch.getString("installer"));
        // The third reason names the permissions in lowercase without their prefix, alphabetically
        // in this case.
        assertEquals("sensitive access: camera, read_sms, record_audio", torch.getJSONArray("why").getString(2));
        assertEquals(apk.getAbsolutePath(), r.getJSONArray("apks").getJSONObject(0).getString("path"));
        JSONObject sms = r.getJSONObject("sms");
        assertEquals(3, sms.getInt("messages"));
        assertEquals(1, sms.getJSONArray("hits").length());
        // Only the link's host is reported, without its scheme or path.
        assertEquals("sbi-kyc.xyz", sms.getJSONArray("hits").getJSONObject(0).getString("host"));
        assertEquals(0, SecurityScanner.scan(ctx, false).getJSONObject("sms").length());
    }

    /**
     * Five installs cover an untrusted recorder and an SMS reader from the Play Store installer.
     * They also cover a trusted package and two vendor-style names, one with no installer and one
     * from the store.
     */
    @Test public void newAppAlertsOnlyForARiskyUntrustedInstall() {
        Apps.install(ctx, "com.new.recorder", false, null, MIC);
        Apps.install(ctx, "com.new.sms", false, "com.android.vending", SMS);
        Apps.install(ctx, "com.new.trusted", false, null, MIC);
        Apps.install(ctx, "com.google.android.recorder", false, null, MIC);
        Apps.install(ctx, "com.google.android.voice", false, "com.android.vending", MIC, SMS);
        ctx.getSharedPreferences("imk", 0).edit().putStringSet("trustApps", Set.of("com.new.trusted")).commit();
        for (String pkg : new String[] {"com.new.recorder", "com.new.sms", "com.new.trusted",
                "com.google.android.recorder", "com.google.android.voice"})
            AppWatch.assess(ctx, ctx.getPackageManager(), pkg);
        // Only the two apps with no trusted installer and no trust entry alert. A vendor-style
        // name does not hold back the alert when the installer is missing.
        List<Notification> shown = Shadows.shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, shown.size());
        // Both texts are joined so the checks do not depend on the order in which the
        // notifications were posted.
        String text = shown.get(0).extras.getString(Notification.EXTRA_TEXT) + shown.get(1).extras.getString(Notification.EXTRA_TEXT);
        // Each alert's text gives the package, then one reason per line, each starting with "- ".
        assertTrue(text, text.contains("com.new.recorder\n- installed outside a trusted app store\n- wants the microphone"));
        assertTrue(text, text.contains("com.google.android.recorder\n- installed outside a trusted app store"));
    }
}
