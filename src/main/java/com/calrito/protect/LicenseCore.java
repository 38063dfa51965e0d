package com.calrito.protect;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The licence check, with no Android in it. A token is base64url(payload JSON) + "." +
 * base64url(signature); the signature is SHA256withECDSA over the payload bytes, made with the
 * private half of the key the shop paired. The payload names "device" (the device code),
 * "customer", "plan", "expiry" (yyyy-MM-dd, valid through that day), "imeis" (an array; empty
 * means any phone) and "version".
 */
final class LicenseCore {
    private LicenseCore() {}

    static final String OK = "OK";
    static final String NONE = "NONE";
    static final String NOT_PAIRED = "NOT_PAIRED";
    static final String BAD_TOKEN = "BAD_TOKEN";
    static final String BAD_SIGNATURE = "BAD_SIGNATURE";
    static final String OTHER_DEVICE = "OTHER_DEVICE";
    static final String EXPIRED = "EXPIRED";
    static final String NEED_PERMISSION = "NEED_PERMISSION";
    static final String OTHER_IMEI = "OTHER_IMEI";

    /** The outcome of a check; the details are filled once the signature holds. */
    static final class Result {
        String status = NONE;
        String customer = "";
        String expiry = "";
        String plan = "";
        String imeis = "";
        String version = "";
    }

    /** The shop's public key from base64 X.509, or null when it is not a readable EC key. */
    static PublicKey publicKey(String b64) {
        try {
            byte[] der = Base64.getDecoder().decode(b64.replaceAll("\\s", ""));
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Checks a token for this device at the time now. phoneImeis are the IMEIs the token may be
     * bound to; null means they are not known yet, and a bound token then answers
     * NEED_PERMISSION so the caller can read them and ask again.
     */
    static Result check(String keyB64, String token, String device, List<String> phoneImeis,
            long now) {
        Result r = new Result();
        if (token == null || token.trim().isEmpty()) return r;
        String[] parts = token.trim().split("\\.");
        if (parts.length != 2) return status(r, BAD_TOKEN);
        byte[] payload, sig;
        try {
            payload = Base64.getUrlDecoder().decode(parts[0]);
            sig = Base64.getUrlDecoder().decode(parts[1]);
        } catch (IllegalArgumentException e) {
            return status(r, BAD_TOKEN);
        }
        PublicKey key = keyB64 == null ? null : publicKey(keyB64);
        if (key == null) return status(r, NOT_PAIRED);
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(key);
            s.update(payload);
            if (!s.verify(sig)) return status(r, BAD_SIGNATURE);
        } catch (GeneralSecurityException e) {
            return status(r, BAD_SIGNATURE);
        }
        JSONObject p;
        LocalDate until;
        try {
            p = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            until = LocalDate.parse(p.getString("expiry"));
        } catch (JSONException | DateTimeParseException e) {
            return status(r, BAD_TOKEN);
        }
        r.customer = p.optString("customer");
        r.plan = p.optString("plan");
        r.expiry = p.optString("expiry");
        r.version = p.optString("version");
        List<String> bound = new ArrayList<>();
        JSONArray ims = p.optJSONArray("imeis");
        if (ims != null) for (int i = 0; i < ims.length(); i++) {
            String im = ims.optString(i).trim();
            if (!im.isEmpty()) bound.add(im);
        }
        r.imeis = String.join(",", bound);
        if (!p.optString("device").equalsIgnoreCase(device)) return status(r, OTHER_DEVICE);
        LocalDate today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate();
        if (today.isAfter(until)) return status(r, EXPIRED);
        if (!bound.isEmpty()) {
            if (phoneImeis == null) return status(r, NEED_PERMISSION);
            boolean match = false;
            for (String im : phoneImeis) if (im != null && bound.contains(im.trim())) match = true;
            if (!match) return status(r, OTHER_IMEI);
        }
        return status(r, OK);
    }

    private static Result status(Result r, String status) {
        r.status = status;
        return r;
    }
}
