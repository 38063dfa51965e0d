/*
 * Calls LinkAnalyzer.analyze on single URLs and scan on whole messages. It checks the exact reason
 * text each signal adds and which combinations stay below reporting. It also checks that trusted
 * and official domains are never flagged.
 */
package com.calrito.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Jobs 10 and 13: the signals that make a link dangerous, and a message's scan. */
public class LinkAnalyzerTest {
    static String why(String url, boolean threat, boolean knownSender) {
        // my-shop.example is passed in as a trusted domain; a null hit means the link is not
        // reported.
        LinkAnalyzer.Hit h = LinkAnalyzer.analyze(url, threat, knownSender, Set.of("my-shop.example"));
        return h == null ? null : h.why;
    }

    @Test public void eachSignalAndWhatStaysSilent() {
        // Reasons are appended in a fixed order, each ending with "; ", and a trailing dot after
        // .apk still counts.
        assertEquals("downloads an APK app file; not encrypted; ", why("http://files.example.com/setup.apk.", false, false));
        assertEquals("uses a raw IP address; ", why("https://203.0.113.9/login", false, false));
        assertEquals("look-alike characters; not encrypted; ", why("http://xn--80ak6aa92e.com/id", false, false));
        assertEquals("scam-style domain ending; imitates hdfc; ", why("https://hdfc-netbanking.xyz/", false, false));
        // A shortener alone is not reported; with threat wording, it is.
        assertNull(why("https://bit.ly/x1", false, false));
        assertEquals("shortened link hides the real site; threat wording; ", why("https://bit.ly/x1", true, false));
        // Over plain http, the odd address and threat wording are enough to report; over https the
        // same host gives nothing.
        assertEquals("not encrypted; odd long address; threat wording; ", why("http://a-b-c-d.example.org/", true, false));
        assertNull(why("https://a-b-c-d.example.org/", true, false));
        // official and trusted domains never flag, whatever else they show
        assertNull(why("http://www.hdfcbank.com/app.apk", true, false));
        assertNull(why("http://portal.uidai.gov.in/app.apk", true, false));
        assertNull(why("http://my-shop.example/app.apk", true, false));
        // a known sender's shortener is fine, its APK is not
        assertNull(why("https://bit.ly/x1", true, true));
        // A known sender drops the encryption and threat reasons but keeps the APK reason.
        assertEquals("downloads an APK app file; ", why("http://files.example.com/setup.apk", true, true));
    }

    @Test public void aMessageIsScannedLinkByLink() {
        List<LinkAnalyzer.Hit> hits = LinkAnalyzer.scan("+919812345678",
                "Your account will be blocked. Click here http://sbi-secure-login.top/kyc or see www.amazon.in/offers",
                Set.of());
        assertEquals(1, hits.size());
        assertEquals("sbi-secure-login.top", hits.get(0).host);
        assertEquals(8, hits.get(0).score);
        // A null body gives an empty list.
        assertTrue(LinkAnalyzer.scan("+91", null, Set.of()).isEmpty());
        // trustedSender accepts the header-style sender and rejects both a phone number and
        // "AD-PROMOS".
        assertTrue(LinkAnalyzer.trustedSender("VM-SBIBNK-T"));
        assertFalse(LinkAnalyzer.trustedSender("+919812345678"));
        assertFalse(LinkAnalyzer.trustedSender("AD-PROMOS"));
    }
}
