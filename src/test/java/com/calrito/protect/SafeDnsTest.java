/*
 * Checks Safe DNS with no licence stored. Both tests share the application's "imk" preferences and
 * the global private DNS settings under Robolectric. The first test checks that configure refuses
 * and writes nothing, and that report then describes a DNS host someone else set. The second
 * checks that ensure gives back a host the app had applied, and does so only once.
 */
package com.calrito.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Job 12: Safe DNS as the page and the guard reach it, without a licence. */
@RunWith(RobolectricTestRunner.class)
public class SafeDnsTest {
    final Application ctx = RuntimeEnvironment.getApplication();
    final ContentResolver cr = ctx.getContentResolver();
    final SharedPreferences p = ctx.getSharedPreferences("imk", 0);

    @Test public void configureRefusesWithoutALicenceAndReportShowsAForeignHost() throws Exception {
        // Mode "private", provider "quad9" and an empty third argument; the refusal names
        // "licence" as its reason and must leave the dnsMode preference unset.
        JSONObject r = SafeDns.configure(ctx, "private", "quad9", "");
        assertFalse(r.getBoolean("ok"));
        assertEquals("licence", r.getString("reason"));
        assertFalse(p.contains("dnsMode"));

        // Hostname mode plus a specifier is how the global settings hold a strict private DNS
        // host; here the host is not one the app applied.
        Settings.Global.putString(cr, "private_dns_mode", "hostname");
        Settings.Global.putString(cr, "private_dns_specifier", "dns.home.net");
        JSONObject rep = SafeDns.report(ctx);
        // Report still gives the default label while mode is off, and it sets other and otherHost
        // because the live setting names a foreign host.
        assertEquals("off", rep.getString("mode"));
        assertEquals("AdGuard DNS (ads, trackers, phishing)", rep.getString("label"));
        assertFalse(rep.getBoolean("active"));
        assertTrue(rep.getBoolean("other"));
        assertEquals("dns.home.net", rep.getString("otherHost"));
    }

    @Test public void ensureWithoutALicenceHandsOurHostBack() {
        // WRITE_SECURE_SETTINGS lets ensure rewrite the global keys; the settings and dnsApplied
        // below hold the state an applied AdGuard host would leave.
        Shadows.shadowOf(ctx).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        Settings.Global.putString(cr, "private_dns_mode", "hostname");
        Settings.Global.putString(cr, "private_dns_specifier", DnsPlan.ADGUARD_HOST);
        p.edit().putString("dnsApplied", DnsPlan.ADGUARD_HOST).commit();
        // The first ensure returns RELEASE, switches the mode to opportunistic and drops
        // dnsApplied; with nothing recorded, the second call returns NONE.
        assertEquals(DnsPlan.RELEASE, SafeDns.ensure(ctx));
        assertEquals("opportunistic", Settings.Global.getString(cr, "private_dns_mode"));
        assertFalse(p.contains("dnsApplied"));
        assertEquals(DnsPlan.NONE, SafeDns.ensure(ctx));
    }
}
