package com.calrito.protect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * FILTERING MODE — the on-device DNS filter. Only DNS traffic to the fake
 * resolver address is routed into the tunnel; each lookup is sent to both
 * AdGuard (ads/trackers) and Quad9 (malware/phishing) and DnsCore.decide
 * chooses between forwarding the answer and replying NXDOMAIN.
 */
public class DnsShieldService extends VpnService {
    /**
     * Same address as the DNS server given to the Builder; DnsCore.isDnsToUs matches packets
     * against it.
     */
    private static final byte[] FAKE = {10, 111, (byte) 222, 2};

    /**
     * Read by other threads to tell whether a tunnel is live; a second start is ignored while it
     * is true.
     */
    public static volatile boolean running = false;

    // live stats + recent feed for the Shield panel
    public static final AtomicInteger ADS = new AtomicInteger();
    public static final AtomicInteger THREATS = new AtomicInteger();
    public static final AtomicInteger TOTAL = new AtomicInteger();
    /**
     * Newest first, capped at 60 entries of the form kind|name|millis; every access locks the list
     * itself.
     */
    public static final LinkedList<String> RECENT = new LinkedList<>();

    private ParcelFileDescriptor tun;
    private FileOutputStream tunOut;
    private volatile boolean stopping;
    /**
     * workers handles parsed packets (6 threads); upstream runs the blocking socket lookups so a
     * slow server does not hold a worker.
     */
    private ExecutorService workers, upstream;
    // cache: raw question bytes -> {reply, expiry(ms), kind}
    private final Map<String, Object[]> cache = new ConcurrentHashMap<>();
    private BroadcastReceiver pkgRx, powerRx;
    private SharedPreferences prefs;

    /**
     * Sends the "stop" action to the running instance, which onStartCommand turns into
     * shutdown(true) and stopSelf.
     */
    public static void stop(Context c) {
        Intent i = new Intent(c, DnsShieldService.class);
        i.setAction("stop");
        c.startService(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Remember when the system has bound us as the always-on VPN.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                if (isAlwaysOn())
                    getSharedPreferences("imk", MODE_PRIVATE).edit()
                            .putBoolean("alwaysOnSeen", true).apply();
            } catch (Throwable ignored) {}
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = getSharedPreferences("imk", MODE_PRIVATE);
        if (intent != null && "stop".equals(intent.getAction())) {
            shutdown(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // BootReceiver starts the shield with startForegroundService, which needs startForeground
        // within seconds on every path, even one that stops at once.
        startForeground(1, Notifier.shield(this));
        // Stops straight away unless the license is active and the chosen mode is "vpn".
        if (!License.isActive(this) || !"vpn".equals(SafeDns.mode(this))) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (running) return START_STICKY;

        try {
            // Only the /32 route to the fake resolver enters the tunnel, so all other traffic
            // bypasses it; blocking mode lets loop sleep in read.
            Builder b = new Builder()
                    .setSession("IMK Protect Shield")
                    .addAddress("10.111.222.1", 32)
                    .addDnsServer("10.111.222.2")
                    .addRoute("10.111.222.2", 32)
                    .setMtu(1500)
                    .setBlocking(true);
            // Keeps this app's own traffic out of the tunnel.
            try { b.addDisallowedApplication(getPackageName()); } catch (Exception ignored) {}
            tun = b.establish();
        } catch (Exception e) { tun = null; }
        if (tun == null) { stopSelf(); return START_NOT_STICKY; }

        stopping = false;
        running = true;
        // record the always-on state here as well, as in onBind
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                if (isAlwaysOn())
                    prefs.edit().putBoolean("alwaysOnSeen", true).apply();
            } catch (Throwable ignored) {}
        }
        // Counters continue from their saved totals instead of restarting at zero.
        ADS.set(prefs.getInt("ads_total", 0));
        THREATS.set(prefs.getInt("threats_total", 0));
        TOTAL.set(prefs.getInt("queries_total", 0));
        workers = Executors.newFixedThreadPool(6);
        upstream = Executors.newCachedThreadPool();
        tunOut = new FileOutputStream(tun.getFileDescriptor());
        final FileInputStream in = new FileInputStream(tun.getFileDescriptor());
        // Captured so the loop can later tell whether the service still holds this same tunnel.
        final ParcelFileDescriptor session = tun;
        new Thread(new Runnable() { public void run() { loop(in, session); } }, "imk-shield").start();

        // vet newly installed apps while the shield runs
        registerPackageWatch();
        // true records that the shield should be on; only shutdown(true) resets it to false.
        prefs.edit().putBoolean("shield", true).apply();
        return START_STICKY;
    }

    private void loop(FileInputStream in, ParcelFileDescriptor session) {
        // One buffer is reused for every read, so each accepted packet is copied before it goes to
        // a worker.
        byte[] buf = new byte[32767];
        while (!stopping) {
            int n;
            try {
                // Closing the tunnel in shutdown makes this read fail, which ends the loop.
                n = in.read(buf);
            } catch (IOException e) { break; }
            if (n <= 0 || !DnsCore.isDnsToUs(buf, n, FAKE)) continue;
            final byte[] pkt = Arrays.copyOf(buf, n);
            try {
                // After shutdownNow the pool rejects new work, which also ends the loop.
                workers.execute(new Runnable() { public void run() { handle(pkt); } });
            } catch (Exception e) { break; }
        }
        // Only this loop's own session is shut down; a restart may already run a new tunnel.
        synchronized (this) { if (tun == session) shutdown(false); }
    }

    private void handle(byte[] pkt) {
        try {
            // IP header length from the low nibble of the first byte, e.g. 0x45 gives 5*4 = 20, so
            // with the 8-byte UDP header the DNS message starts at offset 28.
            int ihl = (pkt[0] & 0x0F) * 4;
            byte[] dns = Arrays.copyOfRange(pkt, ihl + 8, pkt.length);
            DnsCore.Question q = DnsCore.parseQuestion(dns, dns.length);
            if (q == null) return;
            TOTAL.incrementAndGet();
            // The key is the question section from byte 12 to q.end, leaving out the header with
            // its transaction ID, so the same lookup hits the cache whatever ID it carries.
            String key = new String(dns, 12, q.end - 12, "ISO-8859-1");
            long now = System.currentTimeMillis();
            byte[] reply; int kind;

            Object[] cached = cache.get(key);
            if (cached != null && (Long) cached[1] > now) {
                reply = ((byte[]) cached[0]).clone();
                // A cached reply carries the old query's ID; the first two bytes are overwritten
                // with the new one.
                reply[0] = dns[0]; reply[1] = dns[1];
            } else {
                Future<byte[]> fa = upstream.submit(ask(DnsPlan.ADGUARD_IPS, dns));
                Future<byte[]> fq = upstream.submit(ask(DnsPlan.QUAD9_IPS, dns));
                // Both futures wait at most 5 seconds each in result, and a failed or timed-out
                // side reaches decide as null.
                DnsCore.Decision d = DnsCore.decide(result(fa), result(fq));
                kind = d.kind;
                reply = (kind == DnsCore.PASS) ? d.reply : DnsCore.nxdomain(dns, dns.length);
                if (reply != null) {
                    // Clearing everything once there are more than 2000 entries keeps memory
                    // bounded without tracking which entry is oldest.
                    if (cache.size() > 2000) cache.clear();
                    // Passed answers stay 30 seconds and blocked ones 120 seconds; a clone is
                    // stored so the outgoing copy cannot change the cached bytes.
                    cache.put(key, new Object[]{reply.clone(),
                            now + (kind == DnsCore.PASS ? 30_000L : 120_000L), kind});
                }
                if (kind != DnsCore.PASS) noteBlock(q.name, kind);
            }
            if (reply == null) return;
            // The original packet and its header length go to DnsCore.reply to build the packet
            // sent back through the tunnel.
            byte[] out = DnsCore.reply(pkt, ihl, reply);
            // Locked on the service so concurrent workers do not interleave writes and none writes
            // while shutdown closes the tunnel.
            synchronized (this) { tunOut.write(out); }
        } catch (Exception ignored) {}
    }

    private Callable<byte[]> ask(final String[] servers, final byte[] query) {
        return new Callable<byte[]>() {
            public byte[] call() {
                // Servers are tried in order until one returns a usable answer, with a 2-second
                // receive timeout each.
                for (String s : servers) {
                    DatagramSocket ds = null;
                    try {
                        ds = new DatagramSocket();
                        // VpnService.protect makes this socket go out on the underlying network
                        // instead of looping back into the tunnel.
                        protect(ds); // un-route this so it uses the real network
                        ds.setSoTimeout(2000);
                        ds.send(new DatagramPacket(query, query.length,
                                InetAddress.getByName(s), 53));
                        byte[] b = new byte[4096];
                        DatagramPacket rp = new DatagramPacket(b, b.length);
                        ds.receive(rp);
                        // An answer counts only if it is longer than the 12-byte DNS header and
                        // echoes the query's two ID bytes.
                        if (rp.getLength() > 12 && b[0] == query[0] && b[1] == query[1])
                            return Arrays.copyOf(b, rp.getLength());
                    } catch (Exception ignored) {
                    } finally {
                        if (ds != null) ds.close();
                    }
                }
                // null means every server failed, timed out or gave a mismatched reply.
                return null;
            }
        };
    }

    private byte[] result(Future<byte[]> f) {
        try { return f.get(5, TimeUnit.SECONDS); }
        catch (Exception e) { return null; }
    }

    private void noteBlock(String name, int kind) {
        (kind == DnsCore.ADS ? ADS : THREATS).incrementAndGet();
        synchronized (RECENT) {
            RECENT.addFirst(kind + "|" + name + "|" + System.currentTimeMillis());
            while (RECENT.size() > 60) RECENT.removeLast();
        }
        // Saves when the block total reaches a multiple of 15, e.g. at 15, 30 and 45, limiting
        // preference writes.
        if ((ADS.get() + THREATS.get()) % 15 == 0) saveCounters();
        if (kind == DnsCore.THREAT)
            Notifier.alert(this, name.hashCode(), "IMK Protect blocked a dangerous site",
                    name + " is on a malware/phishing list and was blocked.");
    }

    private void saveCounters() {
        if (prefs == null) return;
        prefs.edit()
                .putInt("ads_total", ADS.get())
                .putInt("threats_total", THREATS.get())
                .putInt("queries_total", TOTAL.get()).apply();
    }

    /** Register a receiver that vets every newly-installed app — runs as long
     *  as the Shield runs. */
    private void registerPackageWatch() {
        pkgRx = new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                // Updates of an installed app also send ACTION_PACKAGE_ADDED with EXTRA_REPLACING
                // set; only fresh installs are assessed.
                if (i.getBooleanExtra(Intent.EXTRA_REPLACING, false)) return;
                Uri d = i.getData();
                if (d == null) return;
                // For a package: URI the scheme-specific part is the package name.
                AppWatch.assess(c, c.getPackageManager(), d.getSchemeSpecificPart());
            }
        };
        IntentFilter f = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        f.addDataScheme("package");
        registerReceiver(pkgRx, f);
        // Nudge LifeGuard on power and screen events while the shield runs;
        // registration failures are tolerated.
        try {
            powerRx = new BroadcastReceiver() {
                public void onReceive(Context c, Intent i) {
                    LifeGuard.tickAsync(c, 2500L);
                }
            };
            IntentFilter p = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
            p.addAction(Intent.ACTION_POWER_DISCONNECTED);
            p.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(powerRx, p);
        } catch (Throwable t) { powerRx = null; }
    }

    /**
     * Synchronized with the write in handle and the check at the end of loop, so a session is torn
     * down once and never while a reply is being written.
     */
    private synchronized void shutdown(boolean clearFlag) {
        stopping = true;
        running = false;
        // Closing the descriptor is what unblocks the read in loop.
        try { if (tun != null) tun.close(); } catch (IOException ignored) {}
        tun = null;
        if (workers != null) workers.shutdownNow();
        if (upstream != null) upstream.shutdownNow();
        if (pkgRx != null) {
            try { unregisterReceiver(pkgRx); } catch (Exception ignored) {}
            pkgRx = null;
        }
        if (powerRx != null) {
            try { unregisterReceiver(powerRx); } catch (Exception ignored) {}
            powerRx = null;
        }
        saveCounters();
        stopForeground(STOP_FOREGROUND_REMOVE);
        // Only the stop action and revocation pass true; destruction and the loop's own end leave
        // the "shield" flag set.
        if (clearFlag && prefs != null) prefs.edit().putBoolean("shield", false).apply();
    }

    /**
     * Called when the user withdraws VPN permission or another VPN takes over, which is treated
     * like an explicit stop.
     */
    @Override public void onRevoke() { shutdown(true); super.onRevoke(); }
    @Override public void onDestroy() { shutdown(false); super.onDestroy(); }
}
