/*
 * Handles the DNS_NET broadcast by running SafeDns.ensure on a new thread, unless
 * SafeDns.throttled() returns true.
 */
package com.calrito.protect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Re-checks the DNS setup off the main thread when its broadcast arrives. */
public class DnsGuardReceiver extends BroadcastReceiver {
    static final String ACTION = "com.calrito.protect.DNS_NET";

    @Override
    public void onReceive(final Context ctx, Intent intent) {
        if (SafeDns.throttled()) return;
        // goAsync keeps the broadcast pending after onReceive returns, and the finally always
        // releases it, even if ensure throws.
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            public void run() {
                try {
                    SafeDns.ensure(ctx.getApplicationContext());
                } finally {
                    result.finish();
                }
            }
        }).start();
    }
}
