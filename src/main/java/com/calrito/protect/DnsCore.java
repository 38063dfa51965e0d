package com.calrito.protect;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** RFC-1035 message codec. Pure functions, no I/O. */
public final class DnsCore {

    private DnsCore() {}

    /** A parsed question. {@link #end} is the offset just past QNAME+QTYPE+QCLASS. */
    public static final class Question {
        public String name;
        public int type;
        public int end;
    }

    /**
     * Reads only the first question. The 17-byte minimum is the 12-byte header plus a root name
     * (1), QTYPE (2) and QCLASS (2). Returns null when truncated or compressed. Labels are
     * lower-cased and joined by dots.
     */
    public static Question parseQuestion(byte[] m, int len) {
        if (m == null || len < 12 + 5) return null;
        if ((((m[4] & 0xff) << 8) | (m[5] & 0xff)) < 1) return null; // QDCOUNT
        StringBuilder sb = new StringBuilder();
        int p = 12;
        while (true) {
            if (p >= len) return null;
            int l = m[p] & 0xff;
            if (l == 0) {
                p++;
                break;
            }
            if ((l & 0xc0) != 0) return null; // compression pointers are not supported here
            p++;
            if (p + l > len) return null;
            if (sb.length() > 0) sb.append('.');
            // Non-ASCII label bytes decode as replacement characters, not as an error.
            sb.append(new String(m, p, l, StandardCharsets.US_ASCII).toLowerCase(Locale.ROOT));
            p += l;
        }
        // QCLASS must be present but is not checked.
        if (p + 4 > len) return null;
        Question q = new Question();
        q.name = sb.toString();
        q.type = ((m[p] & 0xff) << 8) | (m[p + 1] & 0xff);
        q.end = p + 4;
        return q;
    }

    public static int rcode(byte[] msg) {
        // Callers must pass at least 4 bytes.
        return msg[3] & 0x0f;
    }

    /** Turns a query into an NXDOMAIN reply carrying only the header and question. */
    public static byte[] nxdomain(byte[] m, int len) {
        Question q = parseQuestion(m, len);
        if (q == null) return null;
        // The copy ends after the question, so any records the query carried, such as an EDNS OPT
        // record, are dropped.
        byte[] r = new byte[q.end];
        System.arraycopy(m, 0, r, 0, q.end);
        r[2] = (byte) ((m[2] & 0x79) | 0x80); // QR set, opcode and RD kept, AA/TC cleared
        // AD and CD are cleared along with Z.
        r[3] = (byte) 0x83; // RA, rcode 3
        for (int i = 6; i < 12; i++) r[i] = 0; // no answer/authority/additional records
        return r;
    }

    /**
     * Returns the offset just past a name; a pointer ends it in two bytes. Running off the end
     * yields len, so the caller's bounds checks fail.
     */
    private static int skipName(byte[] m, int p, int len) {
        while (p < len) {
            int l = m[p] & 0xff;
            if (l == 0) return p + 1;
            if ((l & 0xc0) == 0xc0) return p + 2; // compression pointer
            p += l + 1;
        }
        return len;
    }

    /**
     * True when the reply has at least one A/AAAA answer and every such answer
     * is all zeros (a sinkhole). Other record types are ignored.
     */
    public static boolean zeroAnswer(byte[] m, int len) {
        Question q = parseQuestion(m, len);
        if (q == null) return false;
        int ancount = ((m[6] & 0xff) << 8) | (m[7] & 0xff);
        int p = q.end;
        boolean sawAddr = false;
        for (int i = 0; i < ancount && p < len; i++) {
            p = skipName(m, p, len);
            // The fixed part of a record is 10 bytes: type 2, class 2, TTL 4, RDLENGTH 2.
            if (p + 10 > len) break;
            int type = ((m[p] & 0xff) << 8) | (m[p + 1] & 0xff);
            int rdlen = ((m[p + 8] & 0xff) << 8) | (m[p + 9] & 0xff);
            p += 10;
            if (p + rdlen > len) break;
            // Type 1 is A with 4 bytes and type 28 is AAAA with 16; other lengths are skipped.
            if ((type == 1 && rdlen == 4) || (type == 28 && rdlen == 16)) {
                sawAddr = true;
                for (int j = 0; j < rdlen; j++)
                    if (m[p + j] != 0) return false;
            }
            p += rdlen;
        }
        return sawAddr; // only sinkholed A/AAAA answers count
    }

    public static final int PASS = 0;
    public static final int ADS = 1;
    public static final int THREAT = 2;

    /**
     * REFUSED, or NOERROR with all-zero addresses.
     */
    private static boolean hard(byte[] m) {
        return m != null && (rcode(m) == 5 || (rcode(m) == 0 && zeroAnswer(m, m.length)));
    }

    private static boolean nx(byte[] m) {
        return m != null && rcode(m) == 3;
    }

    /**
     * NOERROR and not sinkholed; a reply with no answer records still counts.
     */
    private static boolean valid(byte[] m) {
        return m != null && rcode(m) == 0 && !zeroAnswer(m, m.length);
    }

    public static final class Decision {
        public int kind;
        public byte[] reply; // set only for PASS
    }

    /**
     * Combine the two answers for one query: THREAT when the filter blocked it,
     * ADS when the system resolver blocked it, otherwise PASS with the better reply.
     * A refusal or a sinkhole counts as a block; so does NXDOMAIN when the other
     * side resolved the name.
     */
    public static Decision decide(byte[] sys, byte[] filter) {
        Decision d = new Decision();
        boolean filterBlocked = hard(filter) || (nx(filter) && valid(sys));
        boolean systemBlocked = hard(sys) || (nx(sys) && valid(filter));
        // If both sides blocked it, THREAT wins.
        d.kind = filterBlocked ? THREAT : systemBlocked ? ADS : PASS;
        // The filter's valid reply is preferred; if neither is valid, whichever exists is passed
        // on. With both null this is PASS with a null reply.
        if (d.kind == PASS) d.reply = valid(filter) ? filter : (valid(sys) ? sys : (filter != null ? filter : sys));
        return d;
    }

    /** True for a DNS query we should answer: an IPv4/UDP packet to {@code dns}:53. */
    public static boolean isDnsToUs(byte[] p, int len, byte[] dns) {
        if (len < 28 || (p[0] >> 4) != 4) return false;
        // IHL counts 32-bit words: 5 gives 20 bytes.
        int ihl = (p[0] & 0x0f) * 4;
        if (ihl < 20 || len < ihl + 8 || p[9] != 17) return false; // UDP only
        // Rejects MF and any fragment offset; DF (0x40) may be set.
        if ((p[6] & 0x3f) != 0 || p[7] != 0) return false; // fragment: no ports to trust
        for (int i = 0; i < 4; i++)
            if (p[16 + i] != dns[i]) return false;
        return (((p[ihl + 2] & 0xff) << 8) | (p[ihl + 3] & 0xff)) == 53;
    }

    /**
     * Ones' complement sum of 16-bit words. An odd last byte is padded as the high byte, and
     * carries are folded back in.
     */
    public static int checksum(byte[] b, int off, int len) {
        long sum = 0;
        for (int i = 0; i + 1 < len; i += 2)
            sum += ((b[off + i] & 0xff) << 8) | (b[off + i + 1] & 0xff);
        if ((len & 1) == 1) sum += (b[off + len - 1] & 0xff) << 8;
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return (int) (~sum & 0xffff);
    }

    /**
     * Build a full IPv4/UDP datagram carrying {@code dnsReply}, addressed back to the query.
     * {@code udpOff} is the offset of the UDP header in {@code query}.
     */
    public static byte[] reply(byte[] query, int udpOff, byte[] dnsReply) {
        // The header is always 20 bytes with no options, whatever the query's header length.
        int total = 20 + 8 + dnsReply.length;
        byte[] p = new byte[total];
        p[0] = 0x45;
        p[2] = (byte) (total >> 8);
        p[3] = (byte) total;
        p[6] = 0x40; // don't fragment
        p[8] = 64;
        p[9] = 17;
        System.arraycopy(query, 16, p, 12, 4); // swap src <-> dst
        System.arraycopy(query, 12, p, 16, 4);
        // Taken while bytes 10 and 11 are still zero, as the header checksum requires.
        int sum = checksum(p, 0, 20);
        p[10] = (byte) (sum >> 8);
        p[11] = (byte) sum;
        // The UDP checksum stays zero, which IPv4 reads as none computed.
        p[20] = 0;
        p[21] = 53; // UDP src port
        p[22] = query[udpOff];
        p[23] = query[udpOff + 1]; // mirror query's src port
        int ulen = 8 + dnsReply.length;
        p[24] = (byte) (ulen >> 8);
        p[25] = (byte) ulen;
        System.arraycopy(dnsReply, 0, p, 28, dnsReply.length);
        return p;
    }
}
