package com.calrito.protect;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric, its host on this machine: MainActivity is created as the
 * system creates it, with the extras given as arguments (license=TOKEN, imei=IMEI, run), and
 * the page is let finish loading. Then this does the page's part and no more. Each line read:
 * "METHOD {json}" calls the bridge registered as "Android" and prints the IMK._done reply;
 * "content METHOD ARG" calls StatusProvider as the shop's PC does; "query" prints its status
 * row; "read /report" and "delete /report" reach the saved health report.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final Uri PROVIDER = Uri.parse("content://com.calrito.protect.status");

    public static void main(String[] args) {
        System.setProperty("imk.start.args", String.join("\n", args));
        Result r = JUnitCore.runClasses(Start.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (String a : System.getProperty("imk.start.args", "").split("\n")) {
            if (a.startsWith("license=")) start.putExtra("license", a.substring(8));
            else if (a.startsWith("imei=")) start.putExtra("imei", a.substring(5));
            else if (a.equals("run")) start.putExtra("run", true);
        }
        mountStorage();
        MainActivity act = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        ShadowWebView page = Shadows.shadowOf(web);
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        Bridge bridge = (Bridge) page.getJavascriptInterface("Android");
        ContentResolver cr = act.getContentResolver();
        System.out.println("IMK Protect is open on " + page.getLastLoadedUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int id = 0;
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            if (w[0].isEmpty()) continue;
            if (w[0].equals("query")) {
                try (Cursor c = cr.query(PROVIDER, null, null, null, null)) {
                    JSONObject row = new JSONObject();
                    c.moveToFirst();
                    for (int i = 0; i < c.getColumnCount(); i++) row.put(c.getColumnName(i), c.getString(i));
                    System.out.println(row);
                }
            } else if (w[0].equals("content") && w.length > 1) {
                Bundle b = cr.call(PROVIDER, w[1], w.length > 2 ? w[2] : null, null);
                JSONObject out = new JSONObject();
                for (String k : b.keySet()) out.put(k, b.get(k));
                System.out.println(out);
            } else if (w[0].equals("read") && w.length > 1) {
                try (InputStream s = cr.openInputStream(PROVIDER.buildUpon().path(w[1]).build())) {
                    System.out.println(new String(s.readAllBytes(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    System.out.println(e);
                }
            } else if (w[0].equals("delete") && w.length > 1) {
                System.out.println(cr.delete(PROVIDER.buildUpon().path(w[1]).build(), null, null));
            } else {
                String call = String.valueOf(++id);
                bridge.call(call, w[0], w.length > 1 ? line.trim().substring(w[0].length()).trim() : "{}");
                System.out.println(awaitReply(page, call));
            }
        }
    }

    /** As on a phone, shared storage is mounted (Environment's all-files check asks for it). */
    static File mountStorage() {
        File dir = ShadowEnvironment.addExternalDir("emulated-0");
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        return dir;
    }

    /** Runs the main thread's posted work until the bridge answers call id, for at most a minute. */
    static String awaitReply(ShadowWebView page, String id) throws InterruptedException {
        String want = "IMK._done(" + JSONObject.quote(id) + ",";
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            String js = page.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(want)) return js;
            Thread.sleep(20);
        }
        return "no answer";
    }
}
