/*
 * Hosts the app's screen as a WebView that shows only the bundled index.html and talks to it
 * through a JavaScript bridge named "Android" plus calls into a global IMK object on the page.
 * Intents carrying a license token or a run flag are handled on launch and again in onNewIntent,
 * after which the page is asked to refresh. Starting the shield goes through the system VPN
 * consent step before DnsShieldService is started. The static live field lets other threads reach
 * the current instance through pokeRefresh, and every call into the page waits until the loaded
 * flag shows the page has finished loading.
 */
package com.calrito.protect;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class MainActivity extends Activity {
    /**
     * Request code for the VPN consent screen; onActivityResult starts the shield only when this
     * code comes back with RESULT_OK.
     */
    static final int REQ_VPN = 7;
    private WebView web;
    /**
     * Set in onPageFinished; until then refresh and resumed do nothing, so calls made before the
     * page loads are dropped rather than queued.
     */
    private boolean loaded;
    /** The live instance, used to refresh the screen from other threads. */
    private static volatile MainActivity live;

    /** Refreshes the screen from any thread, if the activity is alive. */
    static void pokeRefresh(){
        // Reads the volatile field once so the null check and the posted call use the same
        // instance even if onDestroy clears it in between.
        MainActivity a = live;
        if (a != null) a.runOnUiThread(new Runnable(){ public void run(){ a.refresh(); } });
    }

    @Override protected void onCreate(Bundle b){
        // Registered first so pokeRefresh can reach this instance; onDestroy clears it only if it
        // still points here.
        super.onCreate(b); live = this;
        getWindow().setStatusBarColor(Color.parseColor("#06142b"));
        getWindow().setNavigationBarColor(Color.parseColor("#06142b"));
        License.writeStatusFile(this);
        // Any failure while arming is swallowed so the screen still comes up.
        try{ if (License.isActive(this)) LifeGuard.arm(this); }catch(Throwable e){}
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setBlockNetworkLoads(true); // screen only loads the bundled asset
        s.setAllowContentAccess(false);
        s.setTextZoom(100);
        web.setBackgroundColor(Color.parseColor("#06142b"));
        // Exposed to page scripts as window.Android.
        web.addJavascriptInterface(new Bridge(this, web), "Android");
        web.setWebViewClient(new WebViewClient(){
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){
                String u = r.getUrl().toString();
                // Returning true cancels the navigation, so only bundled asset URLs can replace
                // the page inside this WebView.
                return !u.startsWith("file:///android_asset/"); // block anything else from the page
            }
            @Override public void onPageFinished(WebView v, String url){ loaded = true; }
        });
        // Container padded by the system bar and cutout insets so the page is not drawn under them.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#06142b"));
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener(){
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets){
                int left, top, right, bottom;
                // API 30 and later read the system-bar and cutout insets together; older versions
                // fall back to the system window insets.
                if (Build.VERSION.SDK_INT >= 30){
                    android.graphics.Insets i = insets.getInsets(
                            WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    left = i.left; top = i.top; right = i.right; bottom = i.bottom;
                } else {
                    left = insets.getSystemWindowInsetLeft(); top = insets.getSystemWindowInsetTop();
                    right = insets.getSystemWindowInsetRight(); bottom = insets.getSystemWindowInsetBottom();
                }
                v.setPadding(left, top, right, bottom);
                return insets;
            }
        });
        setContentView(root);
        // Asks for insets after the view is attached so the listener runs and applies the padding.
        root.requestApplyInsets();
        web.loadUrl("file:///android_asset/index.html");
        // On first launch loaded is still false, so the refresh at the end of handleIntent has no
        // effect here.
        handleIntent(getIntent());
    }

    /** Handles license activation extras and scan requests. */
    private void handleIntent(Intent i){
        if (i==null) return;
        String tok = i.getStringExtra("license");
        if (tok!=null && !tok.isEmpty()){
            // The imei extra may be absent and is passed as null; only an "OK" status leads to
            // onActivated and a shield start, whose exceptions are ignored.
            String st = License.activate(this, tok, i.getStringExtra("imei")).status;
            if ("OK".equals(st)){ License.onActivated(this); try{ startShield(); }catch(Throwable e){} }
        }
        if (i.getBooleanExtra("run", false)){
            // The health report runs off the UI thread and gets the application context rather
            // than the activity.
            new Thread(new Runnable(){ public void run(){ HealthReport.run(getApplicationContext()); } }).start();
        }
        refresh();
    }

    @Override protected void onNewIntent(Intent intent){
        // setIntent makes later getIntent calls return this newest intent.
        super.onNewIntent(intent); setIntent(intent); handleIntent(intent);
    }

    void refresh(){
        if (loaded) web.evaluateJavascript("window.IMK&&IMK._refresh&&IMK._refresh()", null);
    }
    void resumed(){
        // Prefers the page's resume hook and falls back to its refresh hook; each step is guarded,
        // so a missing hook does nothing.
        if (loaded) web.evaluateJavascript("window.IMK&&(IMK._resume?IMK._resume():(IMK._refresh&&IMK._refresh()))", null);
    }

    void startShield(){
        // prepare returns null when VPN consent is already granted; otherwise it returns the
        // consent screen, whose answer arrives in onActivityResult.
        Intent vpn = VpnService.prepare(this);
        if (vpn == null){
            startService(new Intent(this, DnsShieldService.class));
            // re-check after the service comes up
            web.postDelayed(refreshJs, 900);
        }
        else { startActivityForResult(vpn, REQ_VPN); }
    }

    void askPermission(String kind){
        // Request codes are 1 for sms, 3 for phone and 2 for notifications, but the result handler
        // ignores them and always calls resumed; an unknown kind requests nothing.
        if ("sms".equals(kind)) requestPermissions(new String[]{
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE }, 1);
        else if ("phone".equals(kind)) requestPermissions(new String[]{
                Manifest.permission.READ_PHONE_STATE }, 3);
        else if ("notif".equals(kind) && Build.VERSION.SDK_INT >= 33)
                requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 2);
    }

    @Override protected void onActivityResult(int req, int res, Intent d){
        super.onActivityResult(req, res, d);
        if (req == REQ_VPN && res == RESULT_OK){
            startService(new Intent(this, DnsShieldService.class));
        }
        // Refresh runs whether consent was granted or refused, so the page also reflects a
        // refusal.
        web.postDelayed(refreshJs, 900);
    }
    private final Runnable refreshJs = new Runnable(){ public void run(){ refresh(); } };
    @Override public void onRequestPermissionsResult(int a, String[] p, int[] g){
        super.onRequestPermissionsResult(a, p, g); resumed();
    }
    @Override protected void onDestroy(){ if (live == this) live = null; super.onDestroy(); }

    @Override protected void onResume(){ super.onResume(); SafeDns.ensureAsync(this); resumed(); }
    // Back is handled by the page first; otherwise the app goes to the background.
    @Override public void onBackPressed(){
        web.evaluateJavascript("window.IMK&&IMK._back&&IMK._back()", new ValueCallback<String>(){
            @Override public void onReceiveValue(String v){
                // The callback gets the JSON form of the page's result, so only a literal true
                // means the page handled Back.
                if (!"true".equals(v)) moveTaskToBack(true); // never a hard close
            }
        });
    }
}
