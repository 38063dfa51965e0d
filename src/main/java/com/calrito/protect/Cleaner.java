/*
 * Scans shared external storage for junk, reports it as JSON, deletes chosen categories and frees
 * space. Both scan and clean call collect, which walks from the storage root into a Found holder
 * under a time and entry budget. Clean deletes from its own new walk, not from an earlier scan's
 * lists. Without all-files access, scan reports only free and total space, and clean only empties
 * the app's cache directory. trimCaches asks StorageManager for space, and deleteFile removes a
 * single file under the storage root.
 */
package com.calrito.protect;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure file-system cleaning core: counts junk, deletes it, trims caches. No Android UI. */
public final class Cleaner {
    private Cleaner() {}

    // Scan limits: the walk stops once the time budget is spent or this many
    // entries have been seen.
    static final long SCAN_BUDGET_MS = 20_000;
    /**
     * Both limits are checked only when walk enters a directory, so the listing already in
     * progress is finished after the cap is passed.
     */
    static final int SCAN_FILE_CAP = 150_000;
    /** Directories never to flag as empty (would be wrong / risky). */
    private static final Set<String> PROTECTED = new HashSet<>(Arrays.asList(
            "Android", "DCIM", "Pictures", "Music", "Movies", "Download",
            "Documents", "Alarms", "Notifications", "Podcasts", "Ringtones",
            "Audiobooks", "Recordings"));
    /**
     * These suffixes are matched against the lower-cased name, so APP.LOG counts. They are tested
     * before .apk, so x.apk.tmp goes to tmp.
     */
    private static final String[] JUNK_EXT =
            {".tmp", ".temp", ".log", ".bak", ".old", ".chk", ".dmp"};
    /**
     * Pairs of category id and label. The ids key Found.cats, and this order sets the order of
     * cats in the scan JSON.
     */
    private static final String[][] NAMES = {
            {"tmp", "Temporary and log files"},
            {"thumbs", "Old thumbnail caches"},
            {"apk", "Leftover APK installers"},
            {"empty", "Empty folders"},
    };

    static boolean hasAllFiles() {
        // Below API 30 no check is made; from 30 on, the app must be the external storage manager.
        return Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager();
    }

    static long free() {
        // Free and total space are read for the data partition, not for the external storage
        // directory.
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    static long total() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    /**
     * Totals file lengths recursively. Anything that is neither a readable directory nor a file
     * adds 0 because listFiles returns null.
     */
    private static long sizeOf(File f) {
        if (f.isFile()) return f.length();
        long t = 0;
        File[] kids = f.listFiles();
        if (kids != null)
            for (File k : kids) t += sizeOf(k);
        return t;
    }

    /** Scan results by category, plus the time and entry budget of the walk. */
    private static final class Found {
        /**
         * An absolute wall-clock time in milliseconds, set by collect before the walk starts.
         */
        long deadline;
        int seen;
        final Map<String, List<File>> cats = new LinkedHashMap<>();
        final List<File> big = new ArrayList<>();

        /**
         * Gets the category list, creating and storing it on first use.
         */
        List<File> list(String k) {
            List<File> l = cats.get(k);
            if (l == null) {
                l = new ArrayList<>();
                cats.put(k, l);
            }
            return l;
        }
    }

    /**
     * Returns true if the directory has no entries. Categorizes files and
     * empty subdirectories in {@code out}; stops once the time or entry budget is spent.
     */
    private static boolean walk(File dir, boolean root, Found out) {
        if (System.currentTimeMillis() > out.deadline
                || out.seen > SCAN_FILE_CAP)
            return false;
        File[] kids = dir.listFiles();
        // An unlistable entry yields false, so it is never flagged as empty.
        if (kids == null)
            return false;
        // Only a directory with no entries at all counts as empty. A folder holding only empty
        // folders returns false, so just its leaf folders are flagged.
        boolean empty = kids.length == 0;
        for (File f : kids) {
            // Counted before any filtering, so the root's skipped Android folder and thumbnail
            // folders still use up the entry cap.
            out.seen++;
            String name = f.getName();
            if (f.isDirectory()) {
                if (root && name.equals("Android"))
                    continue; // never touch app data
                // A thumbnail folder is flagged as a whole and not walked into, so its files are
                // never classified on their own.
                if (name.equals(".thumbnails") || name.equals(".thumbcache")) {
                    out.list("thumbs").add(f);
                    continue;
                }
                boolean childEmpty = walk(f, false, out);
                if (childEmpty && !(root && PROTECTED.contains(name)))
                    out.list("empty").add(f);
            } else {
                String ln = name.toLowerCase(Locale.ROOT);
                boolean junk = false;
                for (String e : JUNK_EXT)
                    if (ln.endsWith(e)) {
                        junk = true;
                        break;
                    }
                if (junk) {
                    out.list("tmp").add(f);
                } else if (ln.endsWith(".apk")) {
                    out.list("apk").add(f);
                } else if (f.length() > 50L * 1024 * 1024) {
                    out.big.add(f);
                }
            }
        }
        return empty;
    }

    private static Found collect() {
        Found out = new Found();
        // The deadline must be set before walk, whose first check compares against it.
        out.deadline = System.currentTimeMillis() + SCAN_BUDGET_MS;
        // The root's own emptiness is ignored, so the storage root is never flagged.
        walk(Environment.getExternalStorageDirectory(), true, out);
        return out;
    }

    /** JSON: free,total,needsAccess, cats[{id,name,count,bytes,sample[],on}], big[{path,size}] */
    public static JSONObject scan(Context ctx) {
        JSONObject res = new JSONObject();
        J.put(res, "free", free());
        J.put(res, "total", total());
        boolean all = hasAllFiles();
        J.put(res, "needsAccess", !all);
        JSONArray cats = new JSONArray();
        JSONArray big = new JSONArray();
        if (all) {
            Found c = collect();
            for (String[] n : NAMES) {
                // A category with no hits is left out of cats entirely.
                List<File> list = c.cats.get(n[0]);
                if (list == null || list.isEmpty())
                    continue;
                JSONArray sample = new JSONArray();
                long bytes = 0;
                for (File f : list) {
                    // A thumbnail folder adds its whole recursive size here, while an empty folder
                    // adds 0.
                    bytes += sizeOf(f);
                    // The sample holds the first four names in walk order.
                    if (sample.length() < 4)
                        sample.put(f.getName());
                }
                JSONObject o = new JSONObject();
                J.put(o, "id", n[0]);
                J.put(o, "name", n[1]);
                J.put(o, "count", list.size());
                J.put(o, "bytes", bytes);
                J.put(o, "sample", sample);
                // APK installers start unselected, and every other category starts selected.
                J.put(o, "on", !n[0].equals("apk"));
                cats.put(o);
            }
            Collections.sort(c.big, new Comparator<File>() {
                public int compare(File a, File b) {
                    // Sorted largest first. For example, files of 80 MB and 60 MB report the 80 MB
                    // file first.
                    return Long.compare(b.length(), a.length());
                }
            });
            for (int i = 0; i < c.big.size() && i < 15; i++) {
                JSONObject o = new JSONObject();
                J.put(o, "path", c.big.get(i).getAbsolutePath());
                J.put(o, "size", c.big.get(i).length());
                big.put(o);
            }
        }
        J.put(res, "cats", cats);
        J.put(res, "big", big);
        return res;
    }

    /**
     * Each file's length is read before its delete call, and that call's boolean result is not
     * used.
     */
    private static long delete(File f) {
        long freed = 0;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null)
                for (File k : kids)
                    freed += delete(k);
        } else {
            freed = f.length();
        }
        // Runs after the children are removed, because File.delete only removes a directory once
        // it is empty.
        f.delete();
        return freed;
    }

    /** cats: JSONArray of category ids to clean. Returns {freed, files, free}. */
    public static JSONObject clean(Context ctx, JSONArray cats) {
        JSONObject res = new JSONObject();
        long freed = 0;
        int files = 0;
        if (hasAllFiles() && cats != null) {
            Set<String> want = new HashSet<>();
            for (int i = 0; i < cats.length(); i++)
                want.add(cats.optString(i));
            // This is a new walk, so it acts on the storage as it is now.
            Found c = collect();
            for (String id : new String[] {"tmp", "thumbs", "apk"}) {
                if (!want.contains(id))
                    continue;
                List<File> list = c.cats.get(id);
                if (list == null)
                    continue;
                for (File f : list) {
                    freed += delete(f);
                    // A thumbnail folder deleted here counts as one file.
                    files++;
                }
            }
            if (want.contains("empty")) {
                List<File> list = c.cats.get("empty");
                if (list != null) {
                    // Deepest paths first so nested empties collapse cleanly.
                    Collections.sort(list, new Comparator<File>() {
                        public int compare(File a, File b) {
                            // Compares path string lengths, so /a/b/c (6) sorts before /a/b (4)
                            // and an emptied parent can then be removed.
                            return b.getPath().length() - a.getPath().length();
                        }
                    });
                    for (File f : list) {
                        String[] k = f.list();
                        // Emptiness is checked again at delete time, so a folder that has gained
                        // entries since the walk is kept.
                        if (k != null && k.length == 0 && f.delete())
                            files++;
                    }
                }
            }
        }
        // App cache: recreated as needed, always safe.
        deleteInside(ctx.getCacheDir());
        J.put(res, "freed", freed);
        J.put(res, "files", files);
        J.put(res, "free", free());
        return res;
    }

    private static void deleteInside(File dir) {
        // A null or unlistable directory is left alone, and the directory itself is never removed.
        File[] kids = dir == null ? null : dir.listFiles();
        if (kids == null)
            return;
        for (File k : kids) delete(k);
    }

    /** Asks the system to make room, then clears our own cache; returns {ok, freed, free}. */
    public static JSONObject trimCaches(Context ctx) {
        JSONObject res = new JSONObject();
        long before = free();
        boolean ok = false;
        try {
            // Requesting all allocatable space lets the system clear cached data
            // to satisfy it; the temporary file is removed right afterwards.
            StorageManager sm =
                    (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
            // Any failure, including an IOException, leaves ok false because Throwable is caught.
            long grab = sm.getAllocatableBytes(StorageManager.UUID_DEFAULT);
            File f = new File(ctx.getCacheDir(), "imk_free.tmp");
            try (FileOutputStream fos = new FileOutputStream(f)) {
                sm.allocateBytes(fos.getFD(), grab);
                ok = true;
            } finally {
                // The file is removed whether or not allocateBytes succeeded.
                f.delete();
            }
        } catch (Throwable ignored) {
        }
        deleteInside(ctx.getCacheDir());
        J.put(res, "ok", ok);
        // Reports the rise in free bytes since before, clamped at 0. It reflects all changes on
        // the partition in that time.
        J.put(res, "freed", Math.max(0, free() - before));
        J.put(res, "free", free());
        return res;
    }

    /** Per-file manual delete under external storage; refuses other apps' data. */
    public static JSONObject deleteFile(String path) {
        JSONObject res = new JSONObject();
        File f = new File(path);
        File root = Environment.getExternalStorageDirectory();
        boolean ok = false;
        try {
            // Canonical paths resolve .. and symlinks. Requiring the root plus a slash excludes
            // the root itself and any sibling path that merely shares its prefix.
            if (f.getCanonicalPath().startsWith(root.getCanonicalPath() + "/")
                    && !f.getCanonicalPath().contains("/Android/data")) {
                // Only regular files are removed; a directory path returns ok false.
                ok = f.isFile() && f.delete();
            }
        } catch (Exception ignored) {
        }
        J.put(res, "ok", ok);
        return res;
    }
}
