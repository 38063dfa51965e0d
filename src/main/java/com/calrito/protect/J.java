package com.calrito.protect;

import android.content.Context;
import android.provider.Settings;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON building and system-setting reads shared by the screen calls. */
final class J {
    private J() {}

    /** Puts one value and returns the same object, so calls chain. A value JSON refuses is left out. */
    static JSONObject put(JSONObject o, String key, Object value) {
        try { o.put(key, value); } catch (JSONException ignored) {}
        return o;
    }

    static JSONArray add(JSONArray a, Object value) {
        a.put(value);
        return a;
    }

    static JSONArray arr(Collection<String> items) {
        return new JSONArray(items);
    }

    /** A Settings.Global value, or null when it is unset or cannot be read. */
    static String global(Context ctx, String name) {
        try { return Settings.Global.getString(ctx.getContentResolver(), name); }
        catch (Throwable t) { return null; }
    }

    /** A Settings.Secure value, or null when it is unset or cannot be read. */
    static String secure(Context ctx, String name) {
        try { return Settings.Secure.getString(ctx.getContentResolver(), name); }
        catch (Throwable t) { return null; }
    }

    static float globalFloat(Context ctx, String name, float def) {
        try { return Settings.Global.getFloat(ctx.getContentResolver(), name, def); }
        catch (Throwable t) { return def; }
    }
}
