/*
 * Serves the dashboard through content-provider calls. query returns one row of license state.
 * call dispatches named commands for pairing, activation, the always-on flag, safe DNS and the
 * health report. delete and openFile act only on the saved report file under the /report path.
 */
package com.calrito.protect;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;

/**
 * Exposes protection status to the dashboard and accepts a few control calls
 * (pairing, activation, always-on attestation, safe DNS, health report).
 */
public class StatusProvider extends ContentProvider {

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) {
        // Only the /report path deletes; it returns 1 when the file was removed and 0 otherwise,
        // including when it did not exist.
        File f = new File(getContext().getFilesDir(), "imk_report.json");
        return ("/report".equals(uri.getPath()) && f.delete()) ? 1 : 0;
    }
    @Override public int update(Uri uri, ContentValues cv, String s, String[] a) { return 0; }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
        Context ctx = getContext();
        LicenseCore.Result r = License.state(ctx);
        // The column order must match the row values below, one value per column.
        MatrixCursor c = new MatrixCursor(new String[]{
                "code", "license", "expiry", "fp", "keymode",
                "imeis", "version", "customer", "build"});
        c.addRow(new Object[]{
                License.deviceCode(ctx), r.status, r.expiry, License.keyId(ctx), License.keyMode(ctx),
                r.imeis, r.version, r.customer, "2.7.1"});
        return c;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Context ctx = getContext();
        Bundle out = new Bundle();
        if ("pair".equals(method)) {
            out.putString("status", License.pair(ctx, arg == null ? "" : arg));
        } else if ("activate".equals(method)) {
            LicenseCore.Result r = License.activate(ctx, arg == null ? "" : arg);
            out.putString("status", r.status);
            // Post-activation steps run only when activation reports OK.
            if ("OK".equals(r.status)) License.onActivated(ctx);
        } else if ("alwayson".equals(method)) {
            // user attestation from the dashboard: "1" marks the Always-on setup
            // as done, anything else clears it
            ctx.getSharedPreferences("imk", Context.MODE_PRIVATE).edit()
                    .putBoolean("alwaysOnSeen", "1".equals(arg)).apply();
            out.putString("status", "OK");
        } else if ("safedns".equals(method)) {
            // arg holds up to three '|'-separated fields passed on to SafeDns.configure
            String[] f = (arg == null ? "" : arg).split("\\|", -1);
            // The -1 limit keeps empty trailing fields, and missing second and third fields
            // default to "adguard" and an empty string; e.g. "x" gives f = {"x"}, so configure
            // gets ("x", "adguard", "").
            JSONObject r = SafeDns.configure(ctx, f[0], f.length > 1 ? f[1] : "adguard",
                    f.length > 2 ? f[2] : "");
            // A failure reason is uppercased into the status, e.g. reason "busy" gives
            // FAILED_BUSY, and a missing reason gives FAILED_UNKNOWN.
            out.putString("status", r.optBoolean("ok") ? "OK"
                    : "FAILED_" + r.optString("reason", "UNKNOWN").toUpperCase());
            // active is read back from SafeDns.report after the configure attempt and sent as the
            // string "true" or "false".
            out.putString("active", String.valueOf(SafeDns.report(ctx).optBoolean("active")));
        } else if ("report".equals(method)) {
            // refresh the health report on request
            out.putString("status", HealthReport.run(ctx));
        }
        return out;
    }

    /** /report — read-only access to the saved health report. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = new File(getContext().getFilesDir(), "imk_report.json");
        // Any other path, or a missing report file, gives FileNotFoundException; the file is
        // opened read-only whatever mode the caller asks for.
        if (!"/report".equals(uri.getPath()) || !f.exists()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
