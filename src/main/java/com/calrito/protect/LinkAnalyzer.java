package com.calrito.protect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Phishing link detector. Scores each link in a message from heuristic signals and
 * checks whether the host belongs to a well-known organisation. Words around the link
 * are only a weak extra signal.
 *
 * Links to trusted or official domains are never flagged; a link is reported only when
 * the web address itself looks deceptive (imitates a brand on the wrong domain, uses an IP,
 * a look-alike name, a suspicious domain ending, or a URL shortener from a non-trusted sender).
 */
public final class LinkAnalyzer {

    /**
     * url is the link minus trailing punctuation and host is lowercased. why joins every reason,
     * each ending "; ". score is the sum of the weights below and is at least 4.
     */
    public static final class Hit { public String url, host, why; public int score; }

    // Real, well-known domains — a link is only flagged if the host does not belong here.
    private static final String[] TRUST = {
        "sbi.co.in","onlinesbi.sbi","sbicard.com",
        "hdfcbank.com","hdfcbk.io","icicibank.com","axisbank.com","kotak.com","pnbindia.in",
        "bankofbaroda.in","canarabank.com","unionbankofindia.co.in","idfcfirstbank.com",
        "yesbank.in","indusind.com","federalbank.co.in","rblbank.com","bandhanbank.com",
        "aubank.in","idbibank.in","centralbankofindia.co.in","indianbank.in","npci.org.in",
        "paytm.com","paytm.me","phonepe.com",
        "amazon.in","amazon.com","amzn.in","amzn.to","flipkart.com","fkrt.it","fkrt.cc",
        "swiggy.com","zomato.com",
        "jio.com","jio.in","jiopay.com","airtel.in","airtel.com",
        "myvi.in","vi.in","vodafoneidea.com","bsnl.co.in","bsnl.in","mtnl.in","irctc.co.in",
        "licindia.in",
        "whatsapp.com","wa.me","facebook.com","instagram.com","netflix.com","apple.com",
        "microsoft.com","google.com","youtube.com"
    };

    // brand keyword -> allowed official domains (used only to catch brand impersonation)
    private static final String[][] BRANDS = {
        {"sbi","sbi.co.in","onlinesbi.sbi"},{"hdfc","hdfcbank.com","hdfcbk.io"},
        {"icici","icicibank.com"},{"axis","axisbank.com"},{"kotak","kotak.com"},
        {"paytm","paytm.com","paytm.me"},{"phonepe","phonepe.com"},{"amazon","amazon.in","amazon.com","amzn.in"},
        {"flipkart","flipkart.com"},{"jio","jio.com","jio.in"},{"airtel","airtel.in","airtel.com"},
        {"irctc","irctc.co.in"},{"aadhaar","uidai.gov.in"},{"whatsapp","whatsapp.com"},
        {"facebook","facebook.com"},{"instagram","instagram.com"},{"netflix","netflix.com"},
        {"apple","apple.com"},{"microsoft","microsoft.com"}
    };

    private static final Pattern URL = Pattern.compile(
        "(?i)\\b(?:https?://|www\\.)[^\\s<>\"')\\]]+|\\b(?:bit\\.ly|tinyurl\\.com|cutt\\.ly|rb\\.gy|is\\.gd|shorturl\\.at|t\\.ly|tiny\\.cc)/[^\\s<>\"')\\]]+");
    private static final Pattern HOST = Pattern.compile("^(?:[a-z][a-z0-9+.-]*://)?(?:[^@/?#]*@)?(\\[[^\\]]+\\]|[^/:?#]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SENDER_BRAND = Pattern.compile("SBI|HDFC|ICICI|AXIS|KOTAK|PNB|BOB|BOI|CANARA|UNION|IDFC|YESBNK|INDUS|RBL|FEDRAL|AUBANK|BANDHN|IDBI|PAYTM|PHONEPE|GPAY|AMAZON|AMZN|FLIPKT|FLPKRT|JIO|AIRTEL|AIRMSG|ATL|VODAFN|VILIND|VIINFO|BSNL|MTNL|IRCTC|UIDAI|EPFO|NPCI|LICIND|SWIGGY|ZOMATO|MYNTRA|MEESHO");
    // Strong threat framing (account blocked / KYC / prize).
    private static final Pattern THREAT = Pattern.compile("(?is)(account|card|sim|number|service|upi).{0,25}(blocked|suspended|closed|deactivat)|kyc.{0,30}(update|expire|pending|verify)|lottery|you have won|claim your|refund.{0,25}(click|link)|click here");
    private static final Pattern BADTLD = Pattern.compile("\\.(xyz|top|click|icu|cfd|sbs|buzz|vip|tk|ml|ga|cf|gq|monster|rest|support|cyou|bond|lol|quest)$");
    private static final Pattern SHORT = Pattern.compile("^(bit\\.ly|tinyurl\\.com|t\\.co|cutt\\.ly|rb\\.gy|is\\.gd|goo\\.gl|shorturl\\.at|rebrand\\.ly|tiny\\.cc|t\\.ly|ow\\.ly)$");
    private static final Pattern OFFICIAL_TLD = Pattern.compile("\\.(gov|nic|bank|fin)\\.in$");

    private LinkAnalyzer(){}

    public static boolean trustedSender(String s){
        // Drops a two-letter prefix and a one-letter suffix, e.g. "VM-ABCBNK-T" becomes "ABCBNK".
        // It then needs a letter, a sender not made only of digits (optional '+'), and a
        // SENDER_BRAND match anywhere in the name. s must be non-null; scan maps null to "".
        String l = s.toUpperCase(Locale.ROOT).replaceAll("^[A-Z]{2}-","").replaceAll("-[A-Z]$","");
        return l.matches(".*[A-Z].*") && !s.matches("^\\+?\\d+$") && SENDER_BRAND.matcher(l).find();
    }

    /**
     * Matches only the exact host or a subdomain: "a.example.com" matches "example.com", but
     * "badexample.com" does not.
     */
    private static boolean onDomain(String h, String base){
        return h.equals(base) || h.endsWith("." + base);
    }

    /** Scan a message; return only the links that look genuinely deceptive. */
    public static List<Hit> scan(String sender, String body, Set<String> extraTrust){
        ArrayList<Hit> out = new ArrayList<>();
        if (body == null) return out;
        boolean knownSender = trustedSender(sender == null ? "" : sender);
        // Checked once for the whole body, so threat wording raises every link in the message.
        boolean threat = THREAT.matcher(body).find();
        Set<String> seen = new HashSet<>();
        Matcher m = URL.matcher(body);
        while (m.find()){
            String raw = m.group();
            // Duplicates are judged on the exact raw text; the same link with different trailing
            // punctuation is analysed twice.
            if (!seen.add(raw)) continue;
            Hit h = analyze(raw, threat, knownSender, extraTrust);
            if (h != null) out.add(h);
        }
        return out;
    }

    /** Score a single link; null if it looks legitimate or goes to a real organisation. */
    public static Hit analyze(String raw, boolean threat, boolean knownSender, Set<String> extraTrust){
        // Sentence punctuation after a link is removed before the host and .apk checks.
        String u = raw.replaceAll("[.,;!]+$","");
        Matcher mh = HOST.matcher(u);
        if (!mh.find()) return null;
        String host = mh.group(1).toLowerCase(Locale.ROOT);
        // Hosts in TRUST, extraTrust or an OFFICIAL_TLD ending return null before any scoring,
        // whatever other signals they show.
        for (String b : TRUST) if (onDomain(host, b)) return null;              // real org -> silent
        if (extraTrust != null) for (String b : extraTrust) if (onDomain(host, b)) return null;
        if (OFFICIAL_TLD.matcher(host).find()) return null;                     // .gov.in / .bank.in etc.

        StringBuilder why = new StringBuilder();
        int s = 0;
        if (u.toLowerCase(Locale.ROOT).matches("(?s).*\\.apk([?#].*)?$")){ s += 4; why.append("downloads an APK app file; "); }
        if (host.matches("\\d{1,3}(\\.\\d{1,3}){3}")){ s += 4; why.append("uses a raw IP address; "); }
        if (host.contains("xn--")){ s += 3; why.append("look-alike characters; "); }
        if (BADTLD.matcher(host).find()){ s += 2; why.append("scam-style domain ending; "); }

        // For a known sender only the APK, IP, punycode and domain-ending signals can score.
        if (!knownSender){
            if (SHORT.matcher(host).find()){ s += 2; why.append("shortened link hides the real site; "); }
            if (u.toLowerCase(Locale.ROOT).startsWith("http:")){ s += 1; why.append("not encrypted; "); }
            // brand used on a non-official domain (the classic phishing impersonation)
            for (String[] b : BRANDS){
                // A brand only needs to appear inside one label, e.g. "mybrand-login.xyz" splits
                // into "mybrand", "login", "xyz". The first brand found adds 3 and stops the loop.
                String[] parts = host.split("[.-]");
                boolean hasBrandWord = false; for (String p : parts) if (p.contains(b[0])) hasBrandWord = true;
                boolean onOwn = false;
                for (int i = 1; i < b.length; i++) if (onDomain(host, b[i])) onOwn = true;
                if (hasBrandWord && !onOwn){ s += 3; why.append("imitates ").append(b[0]).append("; "); break; }
            }
            int dashes = host.length() - host.replace("-", "").length();
            if (host.length() > 40 || dashes >= 3){ s += 1; why.append("odd long address; "); }
            // Adds only when another signal has already scored, so wording alone never flags a
            // link.
            if (threat && s > 0){ s += 2; why.append("threat wording; "); }
        }
        // One APK or IP signal is enough on its own. A shortener (2) plus http (1) gives 3 and is
        // dropped; add threat (2) and it reaches 5.
        if (s < 4) return null;
        Hit h = new Hit(); h.url = u; h.host = host; h.score = s; h.why = why.toString(); return h;
    }
}
