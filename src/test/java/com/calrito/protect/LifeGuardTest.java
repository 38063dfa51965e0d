/*
 * Runs LifeGuard on a Robolectric application and checks how it stores and reads Life Guard state
 * in the "imk" preferences. This covers settings as sent from the page, the report built from
 * per-day "care_" records, and the idle-app run over shadow usage events. It also covers the
 * never-close list drawn from the package manager.
 */
package com.calrito.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Job 9: Life Guard's settings, report, idle closing and never-close list. */
@RunWith(RobolectricTestRunner.class)
public class LifeGuardTest {
    final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * The same preference file LifeGuard writes, read directly to check what it stored.
     */
    final SharedPreferences p = ctx.getSharedPreferences("imk", 0);

    @Test public void settingsKeepOnlyAllowedValues() throws Exception {
        // limit 85, heatC 0 and night false are kept, while idleMin 7 comes back as 10 and lowWarn
        // 99 as 20.
        JSONObject r = LifeGuard.set(ctx, new JSONObject(
                "{\"idleMin\":7,\"limit\":85,\"lowWarn\":99,\"heatC\":0,\"night\":false}"));
        assertEquals(10, r.getInt("idleMin"));
        assertEquals(85, r.getInt("limit"));
        assertEquals(20, r.getInt("lowWarn"));
        assertEquals(0, r.getInt("heatC"));
        assertFalse(r.getBoolean("night"));
        // lowClean was not sent and reads true.
        assertTrue(r.getBoolean("lowClean"));
    }

    @Test public void reportReadsTheDayRecords() throws Exception {
        long now = System.currentTimeMillis();
        // Today's record is in the nine-field form, and yesterday's record is unreadable.
        p.edit().putString("care_" + LifeGuard.dayKey(now), "1,120,60,355,1,200,3,600,1")
                .putString("care_" + LifeGuard.dayKey(now - 86400000L), "garbage").commit();
        JSONObject r = LifeGuard.report(ctx);
        // The unreadable day still counts as a day; days[0] is today.
        assertEquals(2, r.getInt("nDays"));
        JSONObject d = r.getJSONArray("days").getJSONObject(0);
        // Totals in seconds become minutes (120 to 2, 60 to 1, 600 to 10), while the other slots
        // come through as counts.
        assertEquals(2, d.getInt("fullMin"));
        assertEquals(1, d.getInt("hotMin"));
        assertEquals(10, d.getInt("chargeMin"));
        assertEquals(355, d.getInt("maxT10"));
        assertEquals(1, d.getInt("sessions"));
        assertEquals(1, d.getInt("lows"));
        assertEquals(3, d.getInt("runs"));
        assertEquals(1, d.getInt("limitHits"));
        // freed7Mb comes from slot 5's 200, and the score of 95 is 100 less the 5 reported as
        // pDeep.
        assertEquals(200, r.getLong("freed7Mb"));
        assertEquals(95, r.getInt("score"));
        assertEquals(5, r.getInt("pDeep"));
    }

    @Test public void idleRunClosesTheIdleAppAndSparesTheProtectedOne() throws Exception {
        // Both apps are installed as user apps, and one of them is put on the never-close list.
        Apps.install(ctx, "com.idle.game", false, null);
        Apps.install(ctx, "com.kept.chat", false, null);
        LifeGuard.setNever(ctx, "com.kept.chat", true);
        // An hour ago each app was resumed, then paused a second later, well past the idle cutoff.
        long t = System.currentTimeMillis() - 3600_000L;
        UsageStatsManager usm = ctx.getSystemService(UsageStatsManager.class);
        for (String pkg : new String[] {"com.idle.game", "com.kept.chat"}) {
            Shadows.shadowOf(usm).addEvent(pkg, t, UsageEvents.Event.ACTIVITY_RESUMED);
            Shadows.shadowOf(usm).addEvent(pkg, t + 1000, UsageEvents.Event.ACTIVITY_PAUSED);
        }
        JSONObject r = LifeGuard.runNow(ctx);
        // Only the unprotected app is checked and closed.
        assertEquals(1, r.getInt("closed"));
        assertEquals(1, r.getInt("checked"));
        // Robolectric records the package passed to killBackgroundProcesses.
        assertEquals("com.idle.game", Shadows.shadowOf(ctx.getSystemService(ActivityManager.class)).getBackgroundPackage());
        // The close is stored in idleClosed as "package|time".
        Set<String> closed = p.getStringSet("idleClosed", Set.of());
        assertEquals(1, closed.size());
        assertTrue(closed.iterator().next().startsWith("com.idle.game|"));
        // Slot 6 of today's record counts the run.
        assertEquals(1, LifeCore.parseDay(p.getString("care_" + LifeGuard.dayKey(System.currentTimeMillis()), ""))[6]);
        // A second run closes nothing, since the app was closed after its last use.
        assertEquals(0, LifeGuard.runNow(ctx).getInt("closed"));
    }

    @Test public void neverCloseListMarksLaunchableUserApps() throws Exception {
        Apps.install(ctx, "com.user.notes", false, null);
        ComponentName main = new ComponentName("com.user.notes", "com.user.notes.Main");
        // Registers a launcher activity so the app shows up as launchable.
        Shadows.shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(main, f);
        LifeGuard.setNever(ctx, "com.user.notes", true);
        JSONArray apps = LifeGuard.neverApps(ctx).getJSONArray("apps");
        assertEquals(1, apps.length());
        assertEquals("com.user.notes", apps.getJSONObject(0).getString("pkg"));
        assertTrue(apps.getJSONObject(0).getBoolean("never"));
        // setNever flips the flag the list reports, in both directions.
        LifeGuard.setNever(ctx, "com.user.notes", false);
        assertFalse(LifeGuard.neverApps(ctx).getJSONArray("apps").getJSONObject(0).getBoolean("never"));
    }
}
