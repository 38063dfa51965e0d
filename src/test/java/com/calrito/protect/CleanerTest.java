/*
 * Robolectric tests for Cleaner's scan, clean and deleteFile, and for AutoCleanJob's scheduling.
 * Each test works on storage from Start.mountStorage. file() writes zero-filled files of an exact
 * size, creating parent folders, so the asserted counts and byte totals follow directly from the
 * sizes given. The tests cover which files land in which junk category and that clean removes only
 * the chosen ones, the path limits of deleteFile, and the job interval and charging rule for each
 * auto mode.
 */
package com.calrito.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 5 and 6: the junk cleaner and its auto-clean schedule. */
@RunWith(RobolectricTestRunner.class)
public class CleanerTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    File root;

    @Before public void mount() { root = Start.mountStorage(); }

    File file(String path, int size) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test public void scanSortsJunkAndCleanRemovesOnlyTheChosen() throws Exception {
        // a.tmp (10 bytes) and x.LOG (20 bytes) make the tmp totals of 2 files and 30 bytes. The
        // 9-byte y.tmp under Android/data is not counted, or the totals would be 3 and 39.
        File tmp = file("Download/a.tmp", 10), log = file("logs/x.LOG", 20);
        File thumb = file("DCIM/.thumbnails/t1", 5), apk = file("Download/app.apk", 30);
        File keep = file("Documents/notes.txt", 7), appData = file("Android/data/x/y.tmp", 9);
        // Of the two empty folders, only old/inner is counted as empty and removed; Music survives
        // the clean, as the last assertion shows.
        File inner = new File(root, "old/inner");
        inner.mkdirs();
        new File(root, "Music").mkdirs();
        File big = new File(root, "Movies/big.bin");
        big.getParentFile().mkdirs();
        // setLength makes a 51 MiB (53,477,376-byte) file without writing data, so that it appears
        // in the big-file list.
        try (RandomAccessFile r = new RandomAccessFile(big, "rw")) { r.setLength(51L << 20); }

        JSONObject s = Cleaner.scan(ctx);
        assertFalse(s.getBoolean("needsAccess"));
        Map<String, JSONObject> cats = new HashMap<>();
        JSONArray arr = s.getJSONArray("cats");
        for (int i = 0; i < arr.length(); i++) cats.put(arr.getJSONObject(i).getString("id"), arr.getJSONObject(i));
        assertEquals(4, cats.size());
        assertEquals(2, cats.get("tmp").getInt("count"));
        assertEquals(30, cats.get("tmp").getLong("bytes"));
        assertEquals(5, cats.get("thumbs").getLong("bytes"));
        // The apk category is listed but starts switched off.
        assertFalse(cats.get("apk").getBoolean("on"));
        assertEquals(1, cats.get("empty").getInt("count"));
        assertEquals(big.getAbsolutePath(), s.getJSONArray("big").getJSONObject(0).getString("path"));

        JSONObject c = Cleaner.clean(ctx, new JSONArray("[\"tmp\",\"empty\"]"));
        // freed is 30 because only the tmp files have bytes; files is 3 because it counts the two
        // tmp files plus the emptied folder.
        assertEquals(30, c.getLong("freed"));
        assertEquals(3, c.getInt("files"));
        assertFalse(tmp.exists() || log.exists() || inner.exists());
        assertTrue(thumb.exists() && apk.exists() && keep.exists() && appData.exists() && big.exists());
        assertTrue(new File(root, "Music").exists());
    }

    @Test public void deleteFileStaysInsideSharedStorageAndOutOfAppData() throws Exception {
        File outside = new File(ctx.getFilesDir(), "mine.bin");
        Files.write(outside.toPath(), new byte[3]);
        File appData = file("Android/data/other.app/f.bin", 3), mine = file("Download/video.mp4", 3);
        // The path is root's path with "x" appended, so a check that compared raw path prefixes
        // would treat it as inside root.
        File sibling = new File(root.getPath() + "x");
        Files.write(sibling.toPath(), new byte[3]);
        assertFalse(Cleaner.deleteFile(outside.getAbsolutePath()).getBoolean("ok"));
        // The ../.. steps climb out of Download and root to reach the sibling, so the path must be
        // resolved before it is checked.
        assertFalse(Cleaner.deleteFile(root + "/Download/../../" + sibling.getName()).getBoolean("ok"));
        assertFalse(Cleaner.deleteFile(appData.getAbsolutePath()).getBoolean("ok"));
        assertFalse(Cleaner.deleteFile(new File(root, "Download").getAbsolutePath()).getBoolean("ok"));
        assertTrue(outside.exists() && sibling.exists() && appData.exists());
        assertTrue(Cleaner.deleteFile(mine.getAbsolutePath()).getBoolean("ok"));
        assertFalse(mine.exists());
    }

    @Test public void autoCleanSchedulesPerModeAndCancelsForOff() {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        // 86,400,000 ms; weekly and monthly are 7 and 30 times this.
        long day = 24L * 3600_000;
        String[] modes = {"daily", "weekly", "monthly"};
        long[] every = {day, 7 * day, 30 * day};
        for (int i = 0; i < modes.length; i++) {
            ctx.getSharedPreferences("imk", 0).edit().putString("autoMode", modes[i])
                    .putBoolean("autoCharging", i == 0).commit();
            assertTrue(AutoCleanJob.apply(ctx));
            JobInfo job = js.getPendingJob(AutoCleanJob.JOB_ID);
            assertEquals(every[i], job.getIntervalMillis());
            assertEquals(i == 0, job.isRequireCharging());
            assertTrue(job.isPersisted());
        }
        ctx.getSharedPreferences("imk", 0).edit().putString("autoMode", "off").commit();
        // apply also returns true for off, and no pending job remains afterwards.
        assertTrue(AutoCleanJob.apply(ctx));
        assertNull(js.getPendingJob(AutoCleanJob.JOB_ID));
    }
}
