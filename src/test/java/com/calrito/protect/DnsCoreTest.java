/*
 * Builds DNS queries, DNS replies and IPv4/UDP packets byte by byte, then checks the DnsCore codec
 * against them. It covers question parsing, the NXDOMAIN reply, the block decision between two
 * replies, the filter that picks DNS packets addressed to the shield, and the reply packet sent
 * back. The helpers chain together: query makes the DNS payload, answer parses that payload's
 * question to turn it into a server reply, and packet wraps any payload in IPv4 and UDP headers.
 */
package com.calrito.protect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** Job 11: the shield's DNS codec and its block decision. */
public class DnsCoreTest {
    /**
     * Shield address the test packets are sent to; packet() copies it into destination bytes 16 to
     * 19.
     */
    static final byte[] FAKE = {10, 111, (byte) 222, 2};

    static byte[] query(String name) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Header: ID 0x1234, flags with recursion desired and the AD bit, one question, no answer
        // or authority records, and one additional record for the OPT record added last.
        b.writeBytes(new byte[] {0x12, 0x34, 0x01, 0x20, 0, 1, 0, 0, 0, 0, 0, 1});
        // Each label goes out as a length byte followed by its characters, so "ads.example.com"
        // takes 4 + 8 + 4 bytes.
        for (String l : name.split("\\.")) { b.write(l.length()); b.writeBytes(l.getBytes()); }
        // A zero byte ends the name, then come QTYPE 1 (A) and QCLASS 1 (IN).
        b.writeBytes(new byte[] {0, 0, 1, 0, 1});
        // Root name, type 41, payload size 4096, zero extended flags and no data; these 11 bytes
        // lie after the question's end.
        b.writeBytes(new byte[] {0, 0, 41, 16, 0, 0, 0, 0, 0, 0, 0}); // EDNS OPT record
        return b.toByteArray();
    }

    /** A NOERROR reply to q with one A record, or REFUSED when ip is null. */
    static byte[] answer(byte[] q, int... ip) {
        DnsCore.Question qq = DnsCore.parseQuestion(q, q.length);
        // The copy stops at the question's end, which drops the OPT record, and grows by 16 bytes
        // for one A record when an address is given; with no arguments ip is empty and the reply
        // is REFUSED.
        byte[] r = Arrays.copyOf(q, qq.end + (ip.length == 0 ? 0 : 16));
        // 0x81 sets QR and keeps recursion desired.
        r[2] = (byte) 0x81;
        // 0x80 is recursion available with rcode 0; 0x85 adds rcode 5, REFUSED.
        r[3] = (byte) (ip.length == 0 ? 0x85 : 0x80);
        r[7] = (byte) (ip.length == 0 ? 0 : 1);
        // ARCOUNT goes to zero because the OPT record was cut off.
        r[11] = 0;
        if (ip.length > 0) {
            // The name is a compression pointer to offset 12, the question name, followed by type
            // A, class IN, TTL 60 and a 4-byte address.
            byte[] rr = {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4,
                    (byte) ip[0], (byte) ip[1], (byte) ip[2], (byte) ip[3]};
            System.arraycopy(rr, 0, r, qq.end, 16);
        }
        return r;
    }

    static byte[] packet(byte[] dst, int port, byte[] dns) {
        // A 20-byte IPv4 header with no options plus an 8-byte UDP header sit ahead of the
        // payload.
        byte[] p = new byte[28 + dns.length];
        // Version 4 with a header length of 5 words, the Don't Fragment flag, TTL 64 and protocol
        // 17 (UDP); the length and checksum fields stay zero.
        p[0] = 0x45; p[6] = 0x40; p[8] = 64; p[9] = 17;
        // Source address, which reply() must move into the destination field.
        p[12] = 10; p[13] = 111; p[14] = (byte) 222; p[15] = 1;
        System.arraycopy(dst, 0, p, 16, 4);
        // Source port 0xc350 (50000), then the destination port, both big-endian.
        p[20] = (byte) 0xc3; p[21] = 0x50; p[22] = (byte) (port >> 8); p[23] = (byte) port;
        System.arraycopy(dns, 0, p, 28, dns.length);
        return p;
    }

    @Test public void questionsParseAndBrokenOnesAreRefused() {
        byte[] q = query("Ads.Example.COM");
        DnsCore.Question qq = DnsCore.parseQuestion(q, q.length);
        assertEquals("ads.example.com", qq.name);
        assertEquals(1, qq.type);
        // 12-byte header, 17-byte name and 4 bytes of type and class; end points just past the
        // question, before the OPT record.
        assertEquals(12 + 17 + 4, qq.end);
        // Lengths 16 and 20 stop inside the name, and end - 2 cuts into the type and class; each
        // must give null rather than read past the given length.
        assertNull(DnsCore.parseQuestion(q, 16));
        assertNull(DnsCore.parseQuestion(q, qq.end - 2));
        assertNull(DnsCore.parseQuestion(q, 20));
        // Zeroing the low byte of QDCOUNT leaves no question to parse.
        byte[] none = q.clone(); none[5] = 0;
        assertNull(DnsCore.parseQuestion(none, none.length));
        // A compression pointer in place of the first label is refused.
        byte[] ptr = q.clone(); ptr[12] = (byte) 0xc0;
        assertNull(DnsCore.parseQuestion(ptr, ptr.length));
    }

    @Test public void nxdomainKeepsIdQuestionAndRecursionOnly() {
        byte[] q = query("ads.example.com");
        byte[] r = DnsCore.nxdomain(q, q.length);
        // The reply is the same 33 bytes as the question's end, so the OPT record is not echoed.
        assertEquals(12 + 17 + 4, r.length);
        assertArrayEquals(Arrays.copyOf(q, 2), Arrays.copyOf(r, 2));
        assertEquals((byte) 0x81, r[2]);
        assertEquals(3, DnsCore.rcode(r));
        assertEquals(0, r[11]);
        // Ten bytes cannot hold the 12-byte header.
        assertNull(DnsCore.nxdomain(q, 10));
    }

    @Test public void decideTellsThreatAdAndPass() {
        byte[] q = query("site.example");
        byte[] real = answer(q, 93, 184, 216, 34), sink = answer(q, 0, 0, 0, 0);
        byte[] nx = DnsCore.nxdomain(q, q.length), refused = answer(q);
        // decide compares two replies to the same query. It gives THREAT when the first holds a
        // real address and the second is NXDOMAIN or REFUSED, or when both hold 0.0.0.0. It gives
        // ADS when the first is blocked (zero address or NXDOMAIN) while the second resolves.
        assertEquals(DnsCore.THREAT, DnsCore.decide(real, nx).kind);
        assertEquals(DnsCore.THREAT, DnsCore.decide(real, refused).kind);
        assertEquals(DnsCore.THREAT, DnsCore.decide(sink, sink).kind);
        assertEquals(DnsCore.ADS, DnsCore.decide(sink, real).kind);
        assertEquals(DnsCore.ADS, DnsCore.decide(nx, real).kind);
        // Identical replies pass, and so do two NXDOMAINs; with no second reply, the first array
        // itself is returned as the reply.
        DnsCore.Decision pass = DnsCore.decide(real, real.clone());
        assertEquals(DnsCore.PASS, pass.kind);
        assertSame(real, DnsCore.decide(real, null).reply);
        assertEquals(DnsCore.PASS, DnsCore.decide(nx, nx).kind);
        assertTrue(DnsCore.zeroAnswer(sink, sink.length));
        assertFalse(DnsCore.zeroAnswer(real, real.length));
    }

    @Test public void onlyUnfragmentedUdpToTheShieldOnPort53IsTaken() {
        byte[] p = packet(FAKE, 53, query("a.example"));
        assertTrue(DnsCore.isDnsToUs(p, p.length, FAKE));
        // 27 bytes is one short of the IPv4 and UDP headers together.
        assertFalse(DnsCore.isDnsToUs(p, 27, FAKE));
        assertFalse(DnsCore.isDnsToUs(packet(FAKE, 5353, query("a.example")), p.length, FAKE));
        assertFalse(DnsCore.isDnsToUs(packet(new byte[] {8, 8, 8, 8}, 53, query("a.example")), p.length, FAKE));
        byte[] tcp = p.clone(); tcp[9] = 6;
        assertFalse(DnsCore.isDnsToUs(tcp, tcp.length, FAKE));
        // 0x20 in byte 6 is the More Fragments flag, which here replaces Don't Fragment.
        byte[] frag = p.clone(); frag[6] = 0x20;
        assertFalse(DnsCore.isDnsToUs(frag, frag.length, FAKE));
    }

    @Test public void replyGoesBackToTheAskerWithAValidChecksum() {
        byte[] q = query("a.example");
        byte[] p = packet(FAKE, 53, q);
        byte[] dns = answer(q, 1, 2, 3, 4);
        byte[] r = DnsCore.reply(p, 20, dns);
        assertEquals(28 + dns.length, r.length);
        // Summing a header that carries a correct checksum gives zero under the ones' complement
        // rule.
        assertEquals(0, DnsCore.checksum(r, 0, 20));
        assertArrayEquals(FAKE, Arrays.copyOfRange(r, 12, 16));
        assertArrayEquals(Arrays.copyOfRange(p, 12, 16), Arrays.copyOfRange(r, 16, 20));
        // The ports swap, so the reply comes from 53 and goes to 50000, and the UDP length is 8
        // plus the payload.
        assertArrayEquals(new byte[] {0, 53, (byte) 0xc3, 0x50, 0, (byte) (8 + dns.length)}, Arrays.copyOfRange(r, 20, 26));
        assertArrayEquals(dns, Arrays.copyOfRange(r, 28, r.length));
    }
}
