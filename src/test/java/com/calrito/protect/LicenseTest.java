/*
 * Runs License against a Robolectric application context with no shop key paired. It checks that
 * malformed tokens, blank input and bad keys are refused without storing anything. It also checks
 * that the device code is derived from ANDROID_ID in a fixed format and that the status file
 * reports the same state.
 */
package com.calrito.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 3: the licence refuses what it cannot check; no key is made and no token signed here. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    @Test public void refusalsKeepNothing() {
        // Nothing stored yet reads as NONE and inactive.
        assertEquals("NONE", License.state(ctx).status);
        assertFalse(License.isActive(ctx));
        // Strings that do not parse as a token are BAD_TOKEN, through both the one- and
        // two-argument forms.
        assertEquals("BAD_TOKEN", License.activate(ctx, "not-a-token").status);
        assertEquals("BAD_TOKEN", License.activate(ctx, "e30.c2ln.c2ln").status);
        assertEquals("BAD_TOKEN", License.activate(ctx, "e30.%%%", "").status);
        // well formed, but no shop key to check it with
        assertEquals("NOT_PAIRED", License.activate(ctx, "e30.c2ln", "356938035643809").status);
        // A blank token is not an error; it leaves the state at NONE.
        assertEquals("NONE", License.activate(ctx, "  ").status);
        assertEquals("NONE", License.state(ctx).status);
        // No refused token reached the licToken preference.
        assertEquals("", ctx.getSharedPreferences("imk", 0).getString("licToken", ""));
    }

    @Test public void pairingRefusesABadKey() {
        // Text that is not a valid key, and an empty key, are both BAD_KEY and leave no key mode
        // or key id behind.
        assertEquals("BAD_KEY", License.pair(ctx, "bm90IGEga2V5"));
        assertEquals("BAD_KEY", License.pair(ctx, ""));
        assertEquals("none", License.keyMode(ctx));
        assertEquals("", License.keyId(ctx));
    }

    @Test public void deviceCodeIsStableReadableAndPerDevice() {
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String code = License.deviceCode(ctx);
        // Two groups of five, drawn from digits and capital letters without I, L, O or U.
        assertTrue(code, code.matches("[0-9A-HJKMNP-TV-Z]{5}-[0-9A-HJKMNP-TV-Z]{5}"));
        assertEquals(code, License.deviceCode(ctx));
        // A different ANDROID_ID must give a different code, so the code depends on it.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "1111d56d682e549c");
        assertNotEquals(code, License.deviceCode(ctx));
    }

    @Test public void statusFileHoldsTheStatusRow() throws Exception {
        License.writeStatusFile(ctx);
        String row = new String(Files.readAllBytes(
                new File(ctx.getExternalFilesDir(null), "imk_status.json").toPath()));
        // writeStatusFile wrote to the app's external files directory; the row must carry the
        // device code, licence NONE and key mode none.
        assertTrue(row, row.contains("\"code\":\"" + License.deviceCode(ctx) + "\"")
                && row.contains("\"license\":\"NONE\"") && row.contains("\"keymode\":\"none\""));
    }
}
