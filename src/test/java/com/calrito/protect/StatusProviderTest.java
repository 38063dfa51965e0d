/*
 * Reaches StatusProvider only through a ContentResolver, as an outside client would. It uses call
 * methods that answer with a Bundle holding status, openInputStream and delete on /report, and a
 * query for the status row. Shared storage is mounted before each test. No licence is ever stored,
 * so every licence-dependent answer is the unlicensed one.
 */
package com.calrito.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 4 and 17, and job 3's provider side: what the shop's PC gets from StatusProvider. */
@RunWith(RobolectricTestRunner.class)
public class StatusProviderTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final ContentResolver cr = ctx.getContentResolver();
    /**
     * The saved health report is served at the /report path of the provider's authority.
     */
    final Uri report = Start.PROVIDER.buildUpon().path("/report").build();

    @Before public void mount() { Start.mountStorage(); }

    /**
     * Returns only the status value of the Bundle that the call produces.
     */
    String call(String method, String arg) {
        return cr.call(Start.PROVIDER, method, arg, null).getString("status");
    }

    @Test public void healthReportIsSavedReadAndDeleted() throws Exception {
        // The "report" call writes the report; reading it back must give JSON carrying the device
        // code, licence NONE and the four check sections.
        assertEquals("OK", call("report", null));
        JSONObject r;
        try (InputStream in = cr.openInputStream(report)) {
            r = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
        assertEquals(License.deviceCode(ctx), r.getString("device"));
        assertEquals("NONE", r.getString("license"));
        assertTrue(r.has("security") && r.has("storage") && r.has("memory") && r.has("dns"));
        // Deleting an unknown path removes 0 rows and deleting the report removes 1; opening it
        // afterwards must throw FileNotFoundException.
        assertEquals(0, cr.delete(Start.PROVIDER.buildUpon().path("/other").build(), null, null));
        assertEquals(1, cr.delete(report, null, null));
        try (InputStream in = cr.openInputStream(report)) {
            fail("deleted report still served");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test public void licenceCallsAndStatusRow() {
        // A key that pair does not accept gives BAD_KEY, an unreadable token gives BAD_TOKEN, and
        // activate with no argument gives NONE.
        assertEquals("BAD_KEY", call("pair", "bm90IGEga2V5"));
        assertEquals("BAD_TOKEN", call("activate", "junk"));
        assertEquals("NONE", call("activate", null));
        // The status row carries the device code, the licence state, the key mode and the build
        // string 2.7.1.
        try (Cursor c = cr.query(Start.PROVIDER, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(License.deviceCode(ctx), c.getString(c.getColumnIndex("code")));
            assertEquals("NONE", c.getString(c.getColumnIndex("license")));
            assertEquals("none", c.getString(c.getColumnIndex("keymode")));
            assertEquals("2.7.1", c.getString(c.getColumnIndex("build")));
        }
    }

    @Test public void alwaysOnAttestationAndSafeDns() {
        // The default of true at the later check means "0" must store false, not just remove
        // alwaysOnSeen.
        assertEquals("OK", call("alwayson", "1"));
        assertTrue(ctx.getSharedPreferences("imk", 0).getBoolean("alwaysOnSeen", false));
        assertEquals("OK", call("alwayson", "0"));
        assertTrue(!ctx.getSharedPreferences("imk", 0).getBoolean("alwaysOnSeen", true));
        // The argument is mode and provider joined by "|"; without a licence the status is
        // FAILED_LICENCE and active is the string "false".
        Bundle b = cr.call(Start.PROVIDER, "safedns", "private|quad9", null);
        assertEquals("FAILED_LICENCE", b.getString("status"));
        assertEquals("false", b.getString("active"));
    }
}
