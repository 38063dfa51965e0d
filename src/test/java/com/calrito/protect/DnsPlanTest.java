/*
 * Drives DnsPlan's pure decision functions with fixed inputs and touches no Android state. decide
 * maps the private DNS state and a probe outcome to one action, and pickMode resolves a mode from
 * a stored choice and five flags. hostFor and knownIps turn a provider choice into a host and its
 * addresses.
 */
package com.calrito.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 12: Safe DNS's decisions. */
public class DnsPlanTest {
    /**
     * Used as "ours" and as the applied host in most of the rows below.
     */
    static final String OURS = DnsPlan.ADGUARD_HOST;

    static int decide(String ours, String mode, String host, String applied, boolean fellBack,
            boolean online, boolean validated, long suspectAge, int probe) {
        return DnsPlan.decide(ours, mode, host, applied, fellBack, online, validated, suspectAge, probe);
    }

    @Test public void decideCoversEveryBranch() {
        // With ours null, a different host gives NONE, but our own host, matched
        // case-insensitively, gives RELEASE.
        assertEquals(DnsPlan.NONE, decide(null, "hostname", "dns.home.net", OURS, false, true, true, 0, -1));
        assertEquals(DnsPlan.RELEASE, decide(null, "hostname", OURS.toUpperCase(), OURS, false, true, true, 0, -1));
        // After a fallback to opportunistic mode, the probe result picks the step: offline gives
        // NONE, no probe yet (-1) gives PROBE, 1 gives RESTORE and 0 gives NONE.
        assertEquals(DnsPlan.NONE, decide(OURS, "opportunistic", null, null, true, false, false, 0, -1));
        assertEquals(DnsPlan.PROBE, decide(OURS, "opportunistic", null, null, true, true, true, 0, -1));
        assertEquals(DnsPlan.RESTORE, decide(OURS, "opportunistic", null, null, true, true, true, 0, 1));
        assertEquals(DnsPlan.NONE, decide(OURS, "opportunistic", null, null, true, true, true, 0, 0));
        // Unvalidated on our host, 19,999 is under the threshold and 20,000 reaches it; at the
        // threshold, -1 asks for PROBE, 0 for FALLBACK and 1 for nothing.
        assertEquals(DnsPlan.NONE, decide(OURS, "hostname", OURS, OURS, false, true, false, 19_999, -1));
        assertEquals(DnsPlan.PROBE, decide(OURS, "hostname", OURS, OURS, false, true, false, 20_000, -1));
        assertEquals(DnsPlan.FALLBACK, decide(OURS, "hostname", OURS, OURS, false, true, false, 20_000, 0));
        assertEquals(DnsPlan.NONE, decide(OURS, "hostname", OURS, OURS, false, true, false, 20_000, 1));
        // A validated or offline state leaves things alone even when a minute old, and so does a
        // user's hostname that is not ours.
        assertEquals(DnsPlan.NONE, decide(OURS, "hostname", OURS, OURS, false, true, true, 60_000, -1));
        assertEquals(DnsPlan.NONE, decide(OURS, "hostname", OURS, OURS, false, false, false, 60_000, -1));
        assertEquals(DnsPlan.NONE, decide(OURS, "hostname", "dns.home.net", OURS, false, true, true, 0, -1));
        // A different ours, opportunistic mode without a fallback, and a null mode all call for
        // APPLY, the last even when offline.
        assertEquals(DnsPlan.APPLY, decide(DnsPlan.QUAD9_HOST, "hostname", OURS, OURS, false, true, true, 0, -1));
        assertEquals(DnsPlan.APPLY, decide(OURS, "opportunistic", null, null, false, true, true, 0, -1));
        assertEquals(DnsPlan.APPLY, decide(OURS, null, null, null, false, false, false, 0, -1));
    }

    @Test public void pickModeHonoursAChoiceThenDetects() {
        // A "vpn" choice holds even with every flag false, while "off" holds only with the first
        // flag true; "bogus", null and the unheld "off" go to detection.
        assertEquals("vpn", DnsPlan.pickMode("vpn", false, false, false, false, false));
        assertEquals("off", DnsPlan.pickMode("off", true, true, false, true, true));
        // Detection as traced here: with the second flag false it gives "off". With the second
        // flag true, either the fourth and fifth flags both true or the third and fourth both true
        // give "private", the third true with the fourth false gives "off", and the other mixes
        // give "vpn".
        assertEquals("private", DnsPlan.pickMode("bogus", false, true, false, true, true));
        assertEquals("off", DnsPlan.pickMode(null, false, false, false, true, true));
        assertEquals("private", DnsPlan.pickMode("off", false, true, false, true, true));
        assertEquals("vpn", DnsPlan.pickMode(null, false, true, false, true, false));
        assertEquals("private", DnsPlan.pickMode(null, false, true, true, true, false));
        assertEquals("off", DnsPlan.pickMode(null, false, true, true, false, false));
        assertEquals("vpn", DnsPlan.pickMode(null, false, true, false, false, true));
    }

    @Test public void providersAndCustomHosts() {
        // Unknown provider names fall back to the same host as ADGUARD_HOST.
        assertEquals(DnsPlan.QUAD9_HOST, DnsPlan.hostFor("quad9", "x"));
        assertEquals(OURS, DnsPlan.hostFor("nonsense", "x"));
        // Custom hosts are trimmed and lower-cased; text that is not a hostname, and "localhost",
        // give null.
        assertEquals("dns.example.net", DnsPlan.hostFor("custom", "  DNS.Example.NET "));
        assertNull(DnsPlan.hostFor("custom", "not a host"));
        assertNull(DnsPlan.hostFor("custom", "localhost"));
        // No addresses are known for a custom host.
        assertEquals(0, DnsPlan.knownIps("dns.example.net").length);
    }
}
