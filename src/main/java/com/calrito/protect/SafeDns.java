/*
 * Keeps the system private DNS setting in line with the owner's chosen direction, stored in the
 * "imk" preferences, and repairs it when it drifts. mode and wantedHost turn the stored choice,
 * licence state and secure-settings access into a wanted host. ensure reads the live settings and
 * the network state, asks DnsPlan for a numbered decision (probing the provider's port 853 when
 * asked to), performs at most one settings write and records the outcome. configure and report
 * serve the phone portal. armGuard, checkSoon and onBoot make sure ensure keeps running later from
 * jobs and network callbacks.
 */
package com.calrito.protect;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Safe DNS: apply, adapt, repair.
 *
 * On 28+ with a licence and secure-settings access this writes the system private DNS
 * and checks that the provider is reachable. On a network that blocks secure DNS it
 * falls back to opportunistic DNS and returns to the provider later.
 *
 * The decisions are made in {@link DnsPlan}; this class performs the writes.
 */
public final class SafeDns {
    /**
     * PI_REQ is a PendingIntent request code and JOB_ID a job id, so sharing a value does not
     * clash; JOB_SOON_ID must differ from JOB_ID, since scheduling under an existing id replaces
     * that job and would drop the periodic guard.
     */
    static final int PI_REQ = 4246;
    static final int JOB_ID = 4246;
    static final int JOB_SOON_ID = 4247;

    private SafeDns() {}

    /**
     * Every key this class reads or writes (dnsMode, dnsApplied, dnsFallback, dnsSuspectAt, dnsIps
     * and others) lives in this one private file.
     */
    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("imk", Context.MODE_PRIVATE);
    }

    static boolean supported() {
        // Private DNS settings exist from API 28, Build.VERSION_CODES.P, so every write path
        // checks this first.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * The effective direction. When the record is empty, or holds an "off" the owner did
     * not choose, and the licence is active, the picked direction is written back with
     * the default provider.
     */
    static synchronized String mode(Context c) {
        // Shares the class lock with ensure and configure, so the read and write-back below never
        // interleave with their edits.
        SharedPreferences s = sp(c);
        String stored = s.getString("dnsMode", null);
        boolean chose = s.getBoolean("dnsUser", false);
        boolean active = License.isActive(c);
        String eff = DnsPlan.pickMode(stored, chose, active, s.getBoolean("optout", false),
                supported(), Booster.canSecure(c));
        // a licence that runs out then back must not carry a forced "off" forward
        if ((stored == null || (!chose && "off".equals(stored))) && active) {
            // For example, a stored "off" with dnsUser false and an active licence is replaced by
            // the picked direction, with the default provider and an empty custom host; an "off"
            // the owner chose is left untouched.
            s.edit().putString("dnsMode", eff)
                    .putString("dnsProv", "adguard")
                    .putString("dnsHost", "").apply();
        }
        return eff;
    }

    /** The provider host that should be live right now, or null. */
    static String wantedHost(Context c) {
        // Null means "no host should be live": an old Android, no secure-settings access, no
        // licence, or any direction other than "private".
        if (!supported() || !Booster.canSecure(c) || !License.isActive(c)) return null;
        if (!"private".equals(mode(c))) return null;
        SharedPreferences s = sp(c);
        // hostFor may return null (configure rejects that case), so callers must handle null here
        // too.
        return DnsPlan.hostFor(s.getString("dnsProv", "adguard"),
                s.getString("dnsHost", ""));
    }

    /** {internet, validated} for the active network. never throws; a failure reads as both false. */
    private static boolean[] net(Context c) {
        // Index 0 is "has internet", index 1 is "validated"; {true, false} is exactly the case
        // ensure treats as a suspect host.
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network n = cm.getActiveNetwork();
            NetworkCapabilities caps = n == null ? null : cm.getNetworkCapabilities(n);
            if (caps == null) return new boolean[] {false, false};
            return new boolean[] {
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)};
        } catch (Throwable t) {
            return new boolean[] {false, false};
        }
    }

    /** the only place that writes the system DNS settings. */
    private static boolean putPrivate(Context c, String mode, String host) {
        try {
            ContentResolver r = c.getContentResolver();
            // The specifier is written before the mode, so switching to "hostname" always sees the
            // new host; if the specifier write is refused the mode is left as it was. A null host
            // leaves the specifier unchanged, which the opportunistic writes rely on.
            if (host != null && !Settings.Global.putString(r, "private_dns_specifier", host))
                return false;
            return Settings.Global.putString(r, "private_dns_mode", mode);
        } catch (Throwable t) {
            // Without secure-settings permission the write throws, and that reads as a plain
            // false.
            return false;
        }
    }

    /**
     * A plain TCP connect to port 853 on the given address, bounded by a hard timeout.
     * Never throws.
     */
    private static boolean open853(String ip) {
        Socket s = new Socket();
        try {
            // Port 853 is the DNS-over-TLS port; a successful TCP connect is taken as "provider
            // reachable", with no TLS handshake. Each attempt may block up to 3 s.
            s.connect(new InetSocketAddress(ip, 853), 3000);
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            // Closed on success and failure alike.
            try { s.close(); } catch (Throwable ignored) {}
        }
    }

    /** tries up to three addresses of the host: known ones, then remembered ones, then DNS. */
    private static boolean probe(Context c, String host) {
        // Addresses listed in DnsPlan win; the remembered list and a live lookup are used only
        // when the list before them is empty.
        List<String> ips = new ArrayList<>(Arrays.asList(DnsPlan.knownIps(host)));
        if (ips.isEmpty()) {
            for (String ip : sp(c).getString("dnsIps", "").split(","))
                if (!ip.isEmpty()) ips.add(ip);
        }
        if (ips.isEmpty()) {
            try {
                InetAddress[] found = InetAddress.getAllByName(host);
                for (InetAddress a : found) ips.add(a.getHostAddress());
            } catch (Throwable t) { /* a name that never resolves fails the probe */ }
        }
        // Only the first three addresses are tried; with five addresses, the fourth and fifth are
        // never dialled, which caps the probe at about 9 s of connect time plus the lookup.
        int tried = 0;
        for (String ip : ips) {
            if (tried++ >= 3) break;
            if (open853(ip)) return true;
        }
        return false;
    }

    /** remember up to four addresses of a host that has no known addresses. */
    private static void rememberIps(Context c, String host) {
        // Hosts with addresses listed in DnsPlan need no memory.
        if (DnsPlan.knownIps(host).length > 0) return;
        try {
            StringBuilder sb = new StringBuilder();
            InetAddress[] found = InetAddress.getAllByName(host);
            int n = 0;
            for (InetAddress a : found) {
                // Keeps at most four: with six results, only the first four are joined, comma
                // separated.
                if (n++ >= 4) break;
                if (sb.length() > 0) sb.append(',');
                sb.append(a.getHostAddress());
            }
            sp(c).edit().putString("dnsIps", sb.toString()).apply();
        } catch (Throwable t) { /* unresolvable: keep nothing */ }
    }

    /**
     * The single convergence routine: inputs to a decision, then one system write.
     * Safe to run from anywhere (UI, job, network callback). Never throws to the caller.
     *
     * @return the decision taken.
     */
    public static synchronized int ensure(Context c) {
        // May block for several seconds on a probe or a lookup; callers on a UI or callback thread
        // should use ensureAsync.
        try {
            SharedPreferences s = sp(c);
            // Runs mode first so any write-back has landed before wantedHost and the second mode
            // call read the record.
            mode(c); // settle any licence edge first
            String want = wantedHost(c);
            String cur = J.global(c, "private_dns_mode");
            String curSpec = J.global(c, "private_dns_specifier");
            // only count it as ours when our host is actually the one set
            String our = "private".equals(mode(c))
                    ? DnsPlan.hostFor(s.getString("dnsProv", "adguard"),
                    s.getString("dnsHost", ""))
                    : null;
            // Compared without case, because the system may hold the host in another case.
            boolean ours = (our != null && "hostname".equals(cur)
                    && our.equalsIgnoreCase(curSpec));
            // The VPN shield is stopped whenever private DNS is wanted or already set to our host,
            // so the two never run together.
            if ((want != null || ours) && DnsShieldService.running) {
                try { DnsShieldService.stop(c); } catch (Throwable ignored) {}
            }
            String applied = s.getString("dnsApplied", null);
            boolean fallback = s.getBoolean("dnsFallback", false);
            boolean[] n = net(c);
            long now = System.currentTimeMillis();

            // our host is set but the network does not validate: remember when that began
            long pendingAt = s.getLong("dnsSuspectAt", 0);
            // Pending means our wanted host is the live specifier, not in fallback, and the
            // network has internet but has not validated.
            boolean pending = want != null && !fallback && "hostname".equals(cur)
                    && want.equalsIgnoreCase(curSpec) && n[0] && !n[1];
            // The first sighting stamps the time and asks for a guard run in 22 s, so the plan can
            // look again once the suspicion has aged.
            if (pending && pendingAt == 0L) {
                s.edit().putLong("dnsSuspectAt", now).apply();
                checkSoon(c, 22000L);
                pendingAt = now;
            } else if (!pending && pendingAt != 0L) {
                s.edit().remove("dnsSuspectAt").apply();
                pendingAt = 0L;
            }
            // For example, a stamp at 1000 and now at 23000 gives an age of 22000 ms; with no
            // stamp the age is 0.
            long pendingAge = pendingAt == 0L ? 0L : now - pendingAt;

            // The last argument -1 means "no probe result yet"; the plan answers PROBE when it
            // needs one.
            int d = DnsPlan.decide(want, cur, curSpec, applied, fallback,
                    n[0], n[1], pendingAge, -1);
            if (d == DnsPlan.PROBE) {
                // The probe result is passed as 1 or 0 on the second call; its answer is the
                // decision that is acted on.
                d = DnsPlan.decide(want, cur, curSpec, applied, fallback,
                        n[0], n[1], pendingAge, probe(c, want) ? 1 : 0);
            }

            SharedPreferences.Editor e = s.edit();
            switch (d) {
                case DnsPlan.APPLY:
                    // Looked up before the write, while the current DNS still resolves, so later
                    // probes have addresses even when the provider's own DNS fails.
                    rememberIps(c, want);
                    // State is only recorded when Android accepted the write; a refusal leaves a
                    // note and changes nothing else.
                    if (putPrivate(c, "hostname", want)) {
                        e.putString("dnsApplied", want)
                                .putBoolean("dnsFallback", false)
                                .putString("dnsNote", "").remove("dnsSuspectAt");
                    } else {
                        e.putString("dnsNote",
                                "Android did not accept the change. Ask your Harbor shop to run the Harbor software on this phone once.");
                    }
                    break;
                case DnsPlan.FALLBACK: // fall back to the network's own DNS
                    // Stamps dnsFallbackAt so the plan can later decide to return to the provider.
                    if (putPrivate(c, "opportunistic", null)) {
                        e.putBoolean("dnsFallback", true)
                                .putLong("dnsFallbackAt", now)
                                .remove("dnsSuspectAt")
                                .putString("dnsNote",
                                        "This network does not allow Safe DNS, so the phone uses the network's own DNS here. Safe DNS comes back by itself on a network that allows it.");
                    }
                    break;
                case DnsPlan.RESTORE: // write the wanted host again
                    if (putPrivate(c, "hostname", want)) {
                        e.putString("dnsApplied", want)
                                .putBoolean("dnsFallback", false)
                                .putString("dnsNote", "").remove("dnsSuspectAt");
                    }
                    break;
                case DnsPlan.RELEASE: // drop our host
                    // Clears dnsApplied so report no longer treats the removed host as ours.
                    if (putPrivate(c, "opportunistic", null)) {
                        e.remove("dnsApplied").putBoolean("dnsFallback", false)
                                .putString("dnsNote", "");
                    }
                    break;
                case DnsPlan.NONE:
                    // Nothing is written to the system, but when it already carries the wanted
                    // host under a different recorded value, that host is adopted as applied.
                    if (want != null && "hostname".equals(cur)
                            && want.equalsIgnoreCase(curSpec) && !want.equalsIgnoreCase(applied))
                        e.putString("dnsApplied", want);
                    break;
                default:
                    break;
            }
            // One apply for the whole switch; the dnsSuspectAt edits above were applied on their
            // own earlier.
            e.apply();
            return d;
        } catch (Throwable t) {
            // Any failure reports NONE, the same code as "nothing to do".
            return DnsPlan.NONE;
        }
    }

    // ---- off-thread / storm-safe entry points ------------------------------------------

    /** Coalesce a network storm: at most one sweep off the calling thread per window. */
    private static final Object THROTTLE = new Object();
    /**
     * Shared by ensureAsync and throttled, so a pass through either one closes the window for
     * both.
     */
    private static long lastAsync = 0;

    /** Best-effort non-blocking ensure: runs at most once per 8 s window, off the caller's thread. */
    static void ensureAsync(Context c) {
        long now = System.currentTimeMillis();
        synchronized (THROTTLE) {
            // For example, calls at 0 s and 9 s run, and one at 5 s is dropped. If the wall clock
            // moves back, the difference goes negative and calls are dropped until 8 s past the
            // stored time.
            if (now - lastAsync < 8000L) return;
            lastAsync = now;
        }
        // The application context is kept so the thread holds no activity alive.
        final Context app = c.getApplicationContext();
        new Thread(new Runnable() { public void run() { ensure(app); } }).start();
    }

    /** The throttle gate alone (no work): true if this tick should be skipped. */
    static boolean throttled() {
        long now = System.currentTimeMillis();
        synchronized (THROTTLE) {
            // Unlike ensureAsync, a pass here runs nothing; the caller does the work itself.
            if (now - lastAsync < 8000L) return true;
            lastAsync = now;
            return false;
        }
    }


    // ---- actions from the phone portal -------------------------------------------------

    /**
     * The owner changed the direction on the phone. Refuses without a licence and
     * returns the result object for the page.
     */
    public static synchronized JSONObject configure(Context c, String mode, String prov, String host) {
        JSONObject out = new JSONObject();
        try {
            // Each refusal returns ok false with a short reason code the page reads: "licence",
            // "android", "host" or "secure".
            if (!License.isActive(c)) return J.put(J.put(out, "ok", false), "reason", "licence");
            SharedPreferences s = sp(c);
            String m = DnsPlan.cleanMode(mode);
            if ("private".equals(m)) {
                if (!supported()) return J.put(J.put(out, "ok", false), "reason", "android");
                String p = DnsPlan.cleanProvider(prov);
                String h = DnsPlan.hostFor(p, host);
                if (h == null) return J.put(J.put(out, "ok", false), "reason", "host");
                // dnsUser true marks this as the owner's choice, which stops mode from rewriting
                // it; dnsIps is cleared so remembered addresses from an earlier host are not
                // reused.
                s.edit().putString("dnsMode", "private")
                        .putBoolean("dnsUser", true)
                        .putString("dnsProv", p)
                        .putString("dnsHost", "custom".equals(p) ? h : "")
                        .putBoolean("optout", false)
                        .putBoolean("dnsFallback", false)
                        .remove("dnsSuspectAt")
                        .remove("dnsIps").apply();
                if (!Booster.canSecure(c)) {
                    // without secure-settings access only report whether the host is already set
                    boolean ok = "hostname".equals(J.global(c, "private_dns_mode"))
                            && h.equalsIgnoreCase(J.global(c, "private_dns_specifier"));
                    if (ok) s.edit().putString("dnsApplied", h).apply();
                    return J.put(J.put(out, "ok", ok), "reason", ok ? "" : "secure");
                }
                String cur = J.global(c, "private_dns_mode");
                String curSpec = J.global(c, "private_dns_specifier");
                // With secure-settings access, whatever hostname is already set is recorded as
                // applied, even one that is not ours, so ensure below replaces it with ours.
                if ("hostname".equals(cur) && curSpec != null && !curSpec.isEmpty())
                    s.edit().putString("dnsApplied", curSpec).apply();
                if (DnsShieldService.running) {
                    try { DnsShieldService.stop(c); } catch (Throwable ignored) {}
                }
                // The always-on VPN setting is released and the guard armed before ensure runs
                // below.
                clearAlwaysOn(c);
                armGuard(c);
            } else if ("vpn".equals(m)) {
                s.edit().putString("dnsMode", "vpn")
                        .putBoolean("dnsUser", true).putBoolean("optout", false)
                        .putBoolean("dnsFallback", false).remove("dnsSuspectAt").apply();
                markOurs(c, s);
                // The VPN itself is not started here; the page is told to start it.
                J.put(out, "startVpn", true);
            } else {
                s.edit().putString("dnsMode", "off")
                        .putBoolean("dnsUser", true).putBoolean("optout", true)
                        .putBoolean("dnsFallback", false).remove("dnsSuspectAt").apply();
                markOurs(c, s);
                if (DnsShieldService.running) { try { DnsShieldService.stop(c); } catch (Throwable ignored) {} }
            }
            // Runs for every branch that reaches it; its decision code is not returned, only ok
            // true.
            ensure(c);
            J.put(out, "ok", true);
        } catch (Throwable t) {
            J.put(out, "ok", false);
            // The reason carries the exception text.
            J.put(out, "reason", String.valueOf(t));
        }
        return out;
    }

    /** one of our hosts in the setting is remembered as applied. */
    private static void markOurs(Context c, SharedPreferences s) {
        String cur = J.global(c, "private_dns_mode");
        String spec = J.global(c, "private_dns_specifier");
        // Only a host DnsPlan recognises as ours is recorded, so switching to vpn or off does not
        // adopt a foreign specifier.
        if ("hostname".equals(cur) && DnsPlan.isOurHost(spec))
            s.edit().putString("dnsApplied", spec).apply();
    }

    /** release the always-on VPN setting only when it names this app. */
    private static void clearAlwaysOn(Context c) {
        try {
            // The seen flag is reset in every case; the setting itself is only cleared when it
            // names this package.
            sp(c).edit().putBoolean("alwaysOnSeen", false).apply();
            if (Booster.canSecure(c) && c.getPackageName().equals(
                    J.secure(c, "always_on_vpn_app")))
                Settings.Secure.putString(c.getContentResolver(), "always_on_vpn_app", null);
        } catch (Throwable ignored) {}
    }

    /** the portal card's current state. */
    public static JSONObject report(Context c) {
        JSONObject j = new JSONObject();
        try {
            SharedPreferences s = sp(c);
            String mode = mode(c);
            String prov = DnsPlan.cleanProvider(s.getString("dnsProv", "adguard"));
            String hostRaw = s.getString("dnsHost", "");
            String host = DnsPlan.hostFor(prov, hostRaw);
            String cur = J.global(c, "private_dns_mode");
            String curSpec = J.global(c, "private_dns_specifier");
            boolean fallback = s.getBoolean("dnsFallback", false);
            boolean enforce = "hostname".equals(cur) && curSpec != null && !curSpec.isEmpty();
            boolean sameHost = enforce && host != null && host.equalsIgnoreCase(curSpec);
            String applied = s.getString("dnsApplied", "");
            J.put(j, "mode", mode);
            J.put(j, "provider", prov);
            J.put(j, "custom", hostRaw == null ? "" : hostRaw);
            J.put(j, "host", host == null ? "" : host);
            J.put(j, "label", DnsPlan.label(prov, host));
            J.put(j, "supported", supported());
            J.put(j, "canSet", Booster.canSecure(c));
            // Active needs all three: direction private, our host live, and no fallback.
            J.put(j, "active", "private".equals(mode) && sameHost && !fallback);
            J.put(j, "fallback", fallback);
            J.put(j, "note", s.getString("dnsNote", ""));
            // another host than ours is set, and it was not applied by us
            boolean other = enforce && !sameHost && !curSpec.equalsIgnoreCase(applied);
            J.put(j, "other", other);
            J.put(j, "otherHost", enforce && !sameHost ? curSpec : "");
            J.put(j, "curMode", cur == null ? "" : cur);
            // Read straight from the service's flag, not from preferences.
            J.put(j, "vpn", DnsShieldService.running);
        } catch (Throwable t) {
            J.put(j, "error", String.valueOf(t));
        }
        return j;
    }

    // ---- the backstop ------------------------------------------------------------------

    /**
     * Put the periodic guard job and the network callback in place. Idempotent for the job.
     */
    public static void armGuard(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Skipping an existing job keeps its period timer instead of restarting it. 900000 ms
            // is 15 minutes, the shortest period JobScheduler allows, and persisted jobs survive a
            // reboot.
            if (js.getPendingJob(JOB_ID) == null) {
                js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, DnsGuardJob.class))
                        .setPeriodic(900000L)
                        .setPersisted(true)
                        .build());
            }
        } catch (Throwable ignored) {}
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The same request code and FLAG_UPDATE_CURRENT reuse one PendingIntent across calls.
            // From API 31 it must be mutable, because the system adds network details to the
            // broadcast.
            PendingIntent pi = PendingIntent.getBroadcast(c, PI_REQ,
                    new Intent(c, DnsGuardReceiver.class).setAction(DnsGuardReceiver.ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            cm.registerNetworkCallback(
                    new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                    pi);
        } catch (Throwable ignored) {}
    }

    /** schedule one early run of the guard job. */
    static void checkSoon(Context c, long afterMs) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Reusing JOB_SOON_ID replaces any early run still waiting. For example, afterMs of
            // 22000 runs the job between 22 s and 62 s from now.
            js.schedule(new JobInfo.Builder(JOB_SOON_ID, new ComponentName(c, DnsGuardJob.class))
                    .setMinimumLatency(afterMs)
                    .setOverrideDeadline(afterMs + 40000L)
                    .build());
        } catch (Throwable ignored) {}
    }

    /** boot path: re-arm and re-converge. */
    static void onBoot(Context c) {
        // Settles the stored direction, then restores the callback (which does not survive a
        // reboot), then converges.
        mode(c);
        armGuard(c);
        ensure(c);
    }
}
