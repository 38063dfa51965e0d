package com.calrito.protect;

import java.util.Locale;
import java.util.regex.Pattern;

/** Pure decisions for {@link com.calrito.protect.SafeDns}, with no Android in them. */
final class DnsPlan {
    private DnsPlan() {
    }

    // Modes
    static final String M_VPN = "vpn";
    static final String M_PRIVATE = "private";
    static final String M_OFF = "off";

    static final String P_ADGUARD = "adguard";
    static final String P_QUAD9 = "quad9";
    static final String P_CUSTOM = "custom";

    static final String ADGUARD_HOST = "dns.adguard-dns.com";
    static final String QUAD9_HOST = "dns.quad9.net";

    /** Plain IP addresses of the known providers. */
    static final String[] ADGUARD_IPS = {"94.140.14.14", "94.140.15.15"};
    static final String[] QUAD9_IPS = {"9.9.9.9", "149.112.112.112"};

    /** How long a query may stay unanswered before the provider is suspect. */
    static final long SUSPECT_MS = 20_000;

    static final int NONE = 0;
    static final int APPLY = 1;     // set our provider
    static final int PROBE = 2;     // a query has been silent too long
    static final int FALLBACK = 3;  // the provider does not answer
    static final int RESTORE = 4;   // the provider answers again
    static final int RELEASE = 5;   // the user's own host is in charge

    // Lower-case DNS hostname with at least two labels.
    private static final Pattern HOST = Pattern.compile(
            "^(?=.{4,253}$)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$");

    /**
     * Choose the mode. A stored choice wins (a stored "off" only when the owner chose
     * it); otherwise the mode follows the licence, whether this Android has Private DNS
     * and whether this app may write secure settings.
     */
    static String pickMode(String stored, boolean ownerChose,
            boolean licensed, boolean optedOut, boolean privateDnsSupported,
            boolean canSecure) {
        // A stored "off" counts only if the owner chose it; otherwise the rules below decide.
        // Unknown values become Private DNS.
        if (stored != null && (ownerChose || !M_OFF.equals(stored))) return cleanMode(stored);
        if (!licensed) return M_OFF;
        // Where Private DNS exists it is picked when this app may write it or the owner opted
        // out, else the VPN.
        if (privateDnsSupported) {
            if (canSecure || optedOut) return M_PRIVATE;
            return M_VPN;
        }
        // Without Private DNS an opt-out means off.
        if (optedOut) return M_OFF;
        return M_VPN;
    }

    /** True for the hostname of one of the known providers. */
    static boolean isOurHost(String h) {
        return h != null && (ADGUARD_HOST.equalsIgnoreCase(h) || QUAD9_HOST.equalsIgnoreCase(h));
    }

    static String cleanMode(String mode) {
        if (M_VPN.equals(mode)) return M_VPN;
        if (M_OFF.equals(mode)) return M_OFF;
        return M_PRIVATE; // anything else means Private DNS
    }

    static String cleanProvider(String provider) {
        if (P_QUAD9.equals(provider)) return P_QUAD9;
        if (P_CUSTOM.equals(provider)) return P_CUSTOM;
        // Null or unknown providers fall back to AdGuard.
        return P_ADGUARD;
    }

    static boolean validHost(String h) {
        if (h == null) return false;
        return HOST.matcher(h.trim().toLowerCase(Locale.ROOT)).matches();
    }

    static String hostFor(String provider, String custom) {
        String p = cleanProvider(provider);
        if (P_QUAD9.equals(p)) return QUAD9_HOST;
        if (P_CUSTOM.equals(p)) {
            String h = custom == null ? "" : custom.trim().toLowerCase(Locale.ROOT);
            // An invalid custom host gives null; a valid one is returned trimmed and lower-cased.
            return validHost(h) ? h : null;
        }
        return ADGUARD_HOST;
    }

    /** Fallback IPs for a known provider's host, or none for any other host. */
    static String[] knownIps(String host) {
        if (ADGUARD_HOST.equalsIgnoreCase(host)) return ADGUARD_IPS;
        if (QUAD9_HOST.equalsIgnoreCase(host)) return QUAD9_IPS;
        // Never null: unknown hosts get an empty array.
        return new String[0];
    }

    /** Human label for a provider; a custom provider is shown by its host. */
    static String label(String provider, String host) {
        String p = cleanProvider(provider);
        if (P_QUAD9.equals(p)) return "Quad9 (malware and phishing)";
        if (P_CUSTOM.equals(p)) return host == null ? "your own DNS" : host;
        return "AdGuard DNS (ads, trackers, phishing)";
    }

    /**
     * Decide which recovery action, if any, is needed right now.
     *
     * @param ours       our host, or null when we set none
     * @param sysMode    the system's Private DNS mode
     * @param sysHost    the system's Private DNS hostname
     * @param userHost   the user's own hostname
     * @param suspectAge ms by which a query has gone unanswered
     * @param probe      -1 not tested, 0 provider dead, 1 provider fine
     */
    static int decide(String ours, String sysMode, String sysHost, String userHost,
            boolean fellBack, boolean online, boolean applying,
            long suspectAge, int probe) {
        // Only an explicit hostname mode counts as a host being in charge.
        boolean hostname = "hostname".equals(sysMode);
        boolean userActive = hostname && sysHost != null && userHost != null
                && sysHost.equalsIgnoreCase(userHost);
        // Without a host of ours, act only to hand over to the user's active host.
        if (ours == null) return userActive ? RELEASE : NONE;
        boolean ourActive = hostname && sysHost != null && sysHost.equalsIgnoreCase(ours);
        // After a fallback: wait while offline, probe once, and restore only when the probe says
        // the provider answers.
        if (fellBack) {
            if (!online) return NONE;
            if (probe < 0) return PROBE;
            if (probe == 1) return RESTORE;
            return NONE;
        }
        if (ourActive) {
            // Suspicion needs a connection, no apply in progress and 20 s of silence; a probe
            // result of 1 clears it without action.
            if (online && !applying && suspectAge >= SUSPECT_MS) {
                if (probe < 0) return PROBE;
                if (probe == 0) return FALLBACK;
            }
            return NONE;
        }
        // A system host that is neither ours nor the user's is left in place; the user's host or
        // any non-hostname mode gets ours applied.
        if (hostname && !userActive) return NONE;
        return APPLY;
    }
}
