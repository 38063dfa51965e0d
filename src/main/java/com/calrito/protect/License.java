package com.calrito.protect;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The licence on this phone: the shop's paired key, the kept token and its state, all in the
 * "imk" preferences. The check itself is in {@link LicenseCore}.
 */
public final class License {
    private License() {}

    private static final String CODE_CHARS = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("imk", Context.MODE_PRIVATE);
    }

    private static byte[] sha256(byte[] b) {
        try { return MessageDigest.getInstance("SHA-256").digest(b); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Ten characters from a hash of ANDROID_ID, without look-alike letters, e.g. "7KQ2M-XD90A". */
    static String deviceCode(Context ctx) {
        String id = J.secure(ctx, Settings.Secure.ANDROID_ID);
        byte[] h = sha256((id == null ? "" : id).getBytes(StandardCharsets.UTF_8));
        long v = 0;
        for (int i = 0; i < 8; i++) v = (v << 8) | (h[i] & 0xff);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            if (i == 5) b.append('-');
            b.append(CODE_CHARS.charAt((int) (v >>> 59)));
            v <<= 5;
        }
        return b.toString();
    }

    /**
     * Keeps the shop's public key (base64 X.509 EC). Answers OK, BAD_KEY, or ALREADY_PAIRED when
     * a different key is kept already.
     */
    static synchronized String pair(Context ctx, String key) {
        String k = key.replaceAll("\\s", "");
        if (LicenseCore.publicKey(k) == null) return "BAD_KEY";
        String old = sp(ctx).getString("licKey", "");
        if (!old.isEmpty() && !old.equals(k)) return "ALREADY_PAIRED";
        sp(ctx).edit().putString("licKey", k).commit();
        writeStatusFile(ctx);
        return "OK";
    }

    /** A short fingerprint of the paired key, "" when none. */
    static String keyId(Context ctx) {
        String k = sp(ctx).getString("licKey", "");
        if (k.isEmpty()) return "";
        byte[] h = sha256(Base64.getDecoder().decode(k));
        return String.format("%02X%02X-%02X%02X", h[0], h[1], h[2], h[3]);
    }

    static String keyMode(Context ctx) {
        return sp(ctx).getString("licKey", "").isEmpty() ? "none" : "paired";
    }

    static LicenseCore.Result activate(Context ctx, String token) {
        return activate(ctx, token, "");
    }

    /** Checks a token and keeps it, with the IMEI given, only when it is OK. */
    static synchronized LicenseCore.Result activate(Context ctx, String token, String imei) {
        String t = token == null ? "" : token.trim();
        String im = imei == null ? "" : imei.trim();
        LicenseCore.Result r = check(ctx, t, im);
        if (LicenseCore.OK.equals(r.status))
            sp(ctx).edit().putString("licToken", t).putString("licImei", im).commit();
        return r;
    }

    /** The kept token checked again now, so an expiry takes effect at once. */
    static LicenseCore.Result state(Context ctx) {
        SharedPreferences p = sp(ctx);
        return check(ctx, p.getString("licToken", ""), p.getString("licImei", ""));
    }

    static boolean isActive(Context ctx) {
        return LicenseCore.OK.equals(state(ctx).status);
    }

    /** An empty imei means none was given: a token bound to IMEIs then reads the phone's own. */
    private static LicenseCore.Result check(Context ctx, String token, String imei) {
        String key = sp(ctx).getString("licKey", "");
        String dev = deviceCode(ctx);
        long now = System.currentTimeMillis();
        List<String> given = imei.isEmpty() ? null : Collections.singletonList(imei);
        LicenseCore.Result r = LicenseCore.check(key, token, dev, given, now);
        if (given == null && LicenseCore.NEED_PERMISSION.equals(r.status)) {
            List<String> own = phoneImeis(ctx);
            if (own != null) r = LicenseCore.check(key, token, dev, own, now);
        }
        return r;
    }

    /** The phone's IMEIs, or null without READ_PHONE_STATE. */
    private static List<String> phoneImeis(Context ctx) {
        if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) return null;
        List<String> out = new ArrayList<>();
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            for (int slot = 0; slot < tm.getPhoneCount(); slot++) {
                try {
                    String im = tm.getImei(slot);
                    if (im != null) out.add(im);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** Arms what BootReceiver arms, then rewrites the status file and the open screen. */
    static void onActivated(Context ctx) {
        AppWatchJob.schedule(ctx);
        AutoCleanJob.apply(ctx);
        LifeGuard.arm(ctx);
        SafeDns.armGuard(ctx);
        writeStatusFile(ctx);
        MainActivity.pokeRefresh();
    }

    /**
     * Writes StatusProvider's status row as JSON to imk_status.json in the app's external files
     * folder, where the shop's PC can read it. Failures are ignored.
     */
    static void writeStatusFile(Context ctx) {
        try {
            LicenseCore.Result r = state(ctx);
            JSONObject o = new JSONObject();
            J.put(o, "code", deviceCode(ctx));
            J.put(o, "license", r.status);
            J.put(o, "expiry", r.expiry);
            J.put(o, "fp", keyId(ctx));
            J.put(o, "keymode", keyMode(ctx));
            J.put(o, "imeis", r.imeis);
            J.put(o, "version", r.version);
            J.put(o, "customer", r.customer);
            J.put(o, "build", "2.7.1");
            File f = new File(ctx.getExternalFilesDir(null), "imk_status.json");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {}
    }
}
