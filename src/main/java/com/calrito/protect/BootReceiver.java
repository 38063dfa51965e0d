package com.calrito.protect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

/** Reactivates the cleaner's scheduled protections after a reboot. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // Background protections stay dark for unlicensed devices (same rule as the jobs).
        if (!License.isActive(ctx)) return;
        // Runs on the main thread; schedule starts its own scan thread.
        AppWatchJob.schedule(ctx);
        AutoCleanJob.apply(ctx);
        LifeGuard.arm(ctx);
        // The application context is taken because the work continues after onReceive returns.
        final Context app = ctx.getApplicationContext();
        // goAsync keeps the broadcast alive while the thread works. pr.finish must run on every
        // path, hence the finally.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                SafeDns.onBoot(app);
                // Restart the DNS shield when it was on, VPN mode is selected and consent is still held.
                if (app.getSharedPreferences("imk", Context.MODE_PRIVATE).getBoolean("shield", false)
                        && "vpn".equals(SafeDns.mode(app)) && VpnService.prepare(app) == null) {
                    // From the background Android 8+ refuses startService; a foreground start is
                    // allowed after boot, and the service calls startForeground at once.
                    try { app.startForegroundService(new Intent(app, DnsShieldService.class)); }
                    catch (Exception ignored) {}
                }
            } catch (Throwable ignored) {
            } finally { pr.finish(); }
        }).start();
    }
}
