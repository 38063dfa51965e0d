/*
 * Starts MainActivity under Robolectric and reaches its WebView page and the JavaScript bridge it
 * registers as "Android". Calls go through bridge.call with an id, and each answer is read back as
 * the script the app sends to the page. With no licence, status answers but other calls come back
 * locked. Intents, the clipboard, permission requests and back handling still reach the activity.
 */
package com.calrito.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 1, 2 and 16: the app opens on its page, and the bridge answers and reaches the activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity act;
    ShadowWebView page;
    Bridge bridge;
    int calls;

    @Before public void open() {
        // setup() runs the activity from create through resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        act = controller.get();
        // The WebView is the first child of the first view inside the content frame.
        ViewGroup root = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        page = Shadows.shadowOf(web);
        // Robolectric does not load the page, so the client's onPageFinished is fired by hand.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        bridge = (Bridge) page.getJavascriptInterface("Android");
    }

    String call(String method, String args) throws Exception {
        // Ids count up within each test, since JUnit makes a new instance per test, so the second
        // call's reply is for "t2".
        String id = "t" + ++calls;
        bridge.call(id, method, args);
        return Start.awaitReply(page, id);
    }

    @Test public void opensThePageAndTheBridgeAnswers() throws Exception {
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        String status = call("status", "{}");
        // status answers without a licence and carries a device field.
        assertTrue(status, status.contains("\"license\":\"NONE\"") && status.contains("\"device\":\""));
        // Other features reply with an error of "locked".
        assertEquals("IMK._done(\"t2\",{\"error\":\"locked\"})", call("junkScan", "{}"));
    }

    @Test public void extrasFromTheShopsPcActivateAndSaveTheReport() throws Exception {
        Start.mountStorage();
        File report = new File(act.getFilesDir(), "imk_report.json");
        // The old report is removed so that its presence proves this run wrote it.
        report.delete();
        controller.newIntent(new Intent().putExtra("license", "junk").putExtra("run", true));
        // The report may appear after newIntent returns, so the test polls for up to 500 × 20 ms.
        for (int i = 0; i < 500 && !report.exists(); i++) Thread.sleep(20);
        assertTrue(report.exists());
        // The junk licence was refused and nothing was stored.
        assertEquals("", act.getSharedPreferences("imk", 0).getString("licToken", ""));
    }

    @Test public void refreshResumeAndBackReachThePage() {
        act.refresh();
        // refresh calls IMK._refresh only when the page defines it.
        assertEquals("window.IMK&&IMK._refresh&&IMK._refresh()", page.getLastEvaluatedJavascript());
        controller.pause().resume();
        assertTrue(page.getLastEvaluatedJavascript().contains("IMK._resume()"));
        ShadowActivity sa = Shadows.shadowOf(act);
        // Back asks the page first: "true" means the page handled back and the task stays; "null"
        // moves the task to the back.
        act.onBackPressed();
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(sa.isTaskMovedToBack());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(sa.isTaskMovedToBack());
    }

    @Test public void openCopyAndPermReachTheActivity() throws Exception {
        // "uninstall" opens the system uninstall screen for the package, and an unknown screen
        // opens Settings.
        call("open", "{\"what\":\"uninstall\",\"pkg\":\"com.bad.app\"}");
        Intent i = Shadows.shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, i.getAction());
        assertEquals("package:com.bad.app", i.getDataString());
        call("open", "{\"what\":\"nosuchscreen\"}");
        assertEquals(Settings.ACTION_SETTINGS, Shadows.shadowOf(act).getNextStartedActivity().getAction());

        // copy puts the given text on the clipboard.
        call("copy", "{\"text\":\"WERC8-GMRZG\"}");
        ClipboardManager cm = (ClipboardManager) act.getSystemService("clipboard");
        assertEquals("WERC8-GMRZG", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // The page's perm call is locked, but askPermission itself still requests RECEIVE_SMS.
        assertTrue(call("perm", "{\"which\":\"sms\"}").contains("locked"));
        act.askPermission("sms");
        assertTrue(Arrays.asList(Shadows.shadowOf(act).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECEIVE_SMS));
    }
}
