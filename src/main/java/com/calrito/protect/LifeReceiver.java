package com.calrito.protect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Runs a Life Guard tick off the main thread when the alarm from LifeGuard.scheduleNext fires. */
public class LifeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context ctx, Intent intent) {
        if (!LifeGuard.ACT_TICK.equals(intent.getAction())) return;
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            public void run() {
                try {
                    LifeGuard.tick(ctx.getApplicationContext());
                } finally {
                    result.finish();
                }
            }
        }).start();
    }
}
