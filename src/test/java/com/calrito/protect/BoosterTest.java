/*
 * Robolectric tests for Booster's memory and CPU passes and its animation and battery-saver
 * toggles. They check both the JSON that Booster returns and its side effects, as seen through
 * shadows, the "imk" preferences, LifeGuard's closed-app log and Settings.Global.
 */
package com.calrito.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.provider.Settings;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Jobs 7 and 8: boost, animations and battery saver. */
@RunWith(RobolectricTestRunner.class)
public class BoosterTest {
    final Application ctx = RuntimeEnvironment.getApplication();

    /**
     * Of the three installed apps, only the one that is neither a system app nor listed in
     * neverKill may be stopped, so both passes report exactly one app.
     */
    @Test public void freeMemoryAndCalmPassStopOnlyUnprotectedUserApps() throws Exception {
        Apps.install(ctx, "com.user.game", false, null);
        Apps.install(ctx, "com.vendor.system", true, null);
        Apps.install(ctx, "com.user.kept", false, null);
        ctx.getSharedPreferences("imk", 0).edit().putStringSet("neverKill", Set.of("com.user.kept")).commit();
        ActivityManager am = ctx.getSystemService(ActivityManager.class);

        assertEquals(1, Booster.ram(ctx).getInt("apps"));
        assertEquals("com.user.game", Shadows.shadowOf(am).getBackgroundPackage());
        // Index 0 is expected to hold the latest log entry; the CPU check below relies on this
        // after a second pass has logged.
        assertEquals("Free memory button: asked 1 background apps to stop",
                LifeGuard.closedLog(ctx, 1).getJSONObject(0).getString("why"));

        JSONObject cpu = Booster.cpu(ctx);
        assertEquals("calm", cpu.getString("mode"));
        assertTrue(cpu.getBoolean("ok"));
        assertEquals(1, cpu.getInt("closed"));
        assertTrue(LifeGuard.closedLog(ctx, 1).getJSONObject(0).getString("why").startsWith("CPU load relief"));
    }

    /**
     * Without WRITE_SECURE_SETTINGS, both calls fail with needs "secure" and leave low_power and
     * the scales unchanged. After the grant, animations(true) sets all three scales to 0.5, false
     * sets them back to 1, and lowPowerOff clears low_power.
     */
    @Test public void animationsAndBatterySaverNeedSecureSettings() throws Exception {
        Settings.Global.putInt(ctx.getContentResolver(), "low_power", 1);
        JSONObject o = Booster.animations(ctx, true);
        assertFalse(o.getBoolean("ok"));
        assertEquals("secure", o.getString("needs"));
        assertFalse(Booster.lowPowerOff(ctx).getBoolean("ok"));
        assertEquals(1, Settings.Global.getInt(ctx.getContentResolver(), "low_power"));
        // With a default of 1f, this passes whether the scale is unset or stored as 1; it only
        // proves nothing else was written.
        assertEquals(1f, J.globalFloat(ctx, Settings.Global.WINDOW_ANIMATION_SCALE, 1f), 0f);

        Shadows.shadowOf(ctx).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        assertTrue(Booster.animations(ctx, true).getBoolean("ok"));
        for (String s : new String[] {Settings.Global.WINDOW_ANIMATION_SCALE,
                Settings.Global.TRANSITION_ANIMATION_SCALE, Settings.Global.ANIMATOR_DURATION_SCALE})
            assertEquals(0.5f, J.globalFloat(ctx, s, 1f), 0f);
        assertTrue(Booster.animations(ctx, false).getBoolean("ok"));
        // Here the default is 0f, so reading 1 proves that 1 was actually written back rather than
        // defaulted.
        assertEquals(1f, J.globalFloat(ctx, Settings.Global.ANIMATOR_DURATION_SCALE, 0f), 0f);
        assertTrue(Booster.lowPowerOff(ctx).getBoolean("ok"));
        assertEquals(0, Settings.Global.getInt(ctx.getContentResolver(), "low_power"));
    }
}
