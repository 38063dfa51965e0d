/*
 * Feeds LifeCore.step a run of battery readings on a simulated clock and checks the alert names it
 * returns. It also checks the nine-slot day record that step updates in place, whose slots hold
 * counters and totals in seconds. The remaining tests call the pure helpers for the day record's
 * text form, the care score, and the idle-app rules built from usage events.
 */
package com.calrito.protect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Life Guard's rules (job 9): alerts and their once-only flags, the day record, score, idle closing. */
public class LifeCoreTest {
    /**
     * Milliseconds per minute, used to move the clock.
     */
    static final long MIN = 60000L;
    /**
     * The state and the day array persist across tick calls within a test, which is how once-only
     * flags and time totals carry over.
     */
    final LifeCore.State st = new LifeCore.State();
    final LifeCore.Cfg cfg = new LifeCore.Cfg();
    final long[] day = new long[LifeCore.DAY_SLOTS];
    /**
     * A fixed start time keeps the minute steps reproducible.
     */
    long now = 1_800_000_000_000L;

    { cfg.limit = 80; cfg.lowWarn = 20; cfg.heatC10 = 400; }

    List<String> tick(long afterMin, int pct, boolean plugged, int tempC10) {
        // The clock moves before the step, so each interval is credited according to the reading
        // that ends it.
        now += afterMin * MIN;
        return LifeCore.step(st, new LifeCore.Reading(pct, plugged, tempC10), cfg, now, day);
    }

    @Test public void chargingAlertsComeOnceASession() {
        assertEquals(List.of(), tick(0, 50, true, 300));
        // Plugging in on the first reading opens a session and counts it in slot 0.
        assertEquals(1, day[0]);
        assertEquals(List.of(), tick(3, 79, true, 300));
        // LIMIT fires on reaching 80, not at 79, and does not fire again at 90.
        assertEquals(List.of("LIMIT"), tick(3, 80, true, 300));
        assertEquals(List.of(), tick(3, 90, true, 300));
        assertEquals(List.of("FULL"), tick(3, 100, true, 300));
        assertEquals(List.of(), tick(15, 100, true, 300));
        // STAY comes 30 minutes after the FULL reading, not at 15 minutes, and only once.
        assertEquals(List.of("STAY"), tick(15, 100, true, 300));
        assertEquals(List.of(), tick(3, 100, true, 300));
        // Slot 8 counts the one LIMIT. Slot 7 holds 45 minutes on charge (3+3+3+3+15+15+3, every
        // interval after the first reading), and slot 1 holds the 36 minutes of intervals ending
        // at 100% (3+15+15+3).
        assertEquals(1, day[8]);
        assertEquals(45 * 60, day[7]);
        assertEquals(36 * 60, day[1]);
        assertEquals(List.of(), tick(3, 100, false, 300));
        // Unplugging ends the session, so the next plug-in at 100% raises LIMIT and FULL again and
        // counts session 2.
        assertEquals(List.of("LIMIT", "FULL"), tick(3, 100, true, 300));
        assertEquals(2, day[0]);
        // A limit of 0 switches LIMIT off, even when charging starts above 80.
        cfg.limit = 0;
        tick(3, 99, false, 300);
        assertEquals(List.of(), tick(3, 85, true, 300));
    }

    @Test public void lowBatteryOnceUntilChargedAndLongGapsNotCounted() {
        assertEquals(List.of(), tick(0, 25, false, 300));
        // LOW fires at the warning level itself, then stays silent as the charge drops further.
        assertEquals(List.of("LOW"), tick(15, 20, false, 300));
        assertEquals(List.of(), tick(15, 9, false, 300));
        assertEquals(List.of(), tick(15, 5, false, 300));
        assertEquals(1, day[4]);
        // One reading on the charger rearms LOW, which fires again at 19%.
        tick(3, 6, true, 300);
        long charged = day[7];
        // The 120-minute gap adds nothing to charge time.
        assertEquals(List.of("LOW"), tick(120, 19, false, 300));
        assertEquals(charged, day[7]);
        // Neither does a 300-minute gap that ends on the charger, so long gaps are not credited.
        tick(300, 30, true, 300);
        assertEquals(charged, day[7]);
    }

    @Test public void heatEveryHalfHourCoolEveryTenMinutes() {
        // The first hot reading gives both HEAT and COOL; COOL repeats 10 minutes after its last
        // firing and HEAT 30 minutes after its last.
        assertEquals(List.of("HEAT", "COOL"), tick(0, 60, false, 410));
        assertEquals(List.of("COOL"), tick(10, 60, false, 420));
        assertEquals(List.of(), tick(5, 60, false, 410));
        assertEquals(List.of("COOL"), tick(5, 60, false, 410));
        assertEquals(List.of("HEAT", "COOL"), tick(10, 60, false, 410));
        // At 390, below 400, nothing fires and the interval adds no hot time.
        assertEquals(List.of(), tick(10, 60, false, 390));
        // Slot 3 keeps the highest reading, 420; slot 2 holds the intervals that ended hot,
        // 10+5+5+10 minutes.
        assertEquals(420, day[3]);
        assertEquals(30 * 60, day[2]);
        cfg.heatC10 = 0;
        // With the threshold at 0 no alert fires, yet the 450 reading still adds its 10 minutes,
        // so hot time is counted apart from cfg.heatC10.
        assertEquals(List.of(), tick(10, 60, false, 450));
        assertEquals(40 * 60, day[2]);
        // Night runs from 22 through 6, with 7 and 21 outside it.
        assertTrue(LifeCore.isNight(22) && LifeCore.isNight(6) && !LifeCore.isNight(7) && !LifeCore.isNight(21));
    }

    @Test public void dayRecordsRoundTripAndBadOnesReadAsZeros() {
        long[] d = {1, 2, 3, 4, 5, 6, 7, 8, 9};
        assertArrayEquals(d, LifeCore.parseDay(LifeCore.fmtDay(d)));
        // Anything but nine numeric fields, including null, reads as nine zeros.
        assertArrayEquals(new long[9], LifeCore.parseDay("1,2,3"));
        assertArrayEquals(new long[9], LifeCore.parseDay("1,2,x,4,5,6,7,8,9"));
        assertArrayEquals(new long[9], LifeCore.parseDay(null));
    }

    @Test public void careScoreTakesOffPenaltiesAndNeverGoesBelowZero() {
        // A second argument of 50 costs nothing, 5 costs 20 and 15 costs 10, all held in index 4;
        // the -1 below adds no penalty there.
        assertArrayEquals(new int[] {100, 0, 0, 0, 0, 0}, LifeCore.careScore(new ArrayList<>(), 50));
        assertArrayEquals(new int[] {80, 0, 0, 0, 20, 0}, LifeCore.careScore(new ArrayList<>(), 5));
        assertArrayEquals(new int[] {90, 0, 0, 0, 10, 0}, LifeCore.careScore(new ArrayList<>(), 15));
        // 60 min full a day (6), 25 min hot a day (5), 1 low event (5), over two days
        long[] a = {0, 3600, 1500, 0, 1, 0, 0, 0, 0};
        long[] b = {0, 3600, 1500, 0, 0, 0, 0, 0, 0};
        // Over two days the averages are 60 minutes full (6 points), 25 minutes hot (5 points) and
        // one low event (5 points): 100 - 16 = 84, with the day count of 2 last.
        assertArrayEquals(new int[] {84, 6, 5, 5, 0, 2}, LifeCore.careScore(Arrays.asList(a, b), -1));
        long[] worst = {0, 86400, 86400, 0, 9, 0, 0, 0, 0};
        // Each penalty stops at its cap (30, 30, 20, 20) and the score stops at 0 rather than
        // going negative.
        assertArrayEquals(new int[] {0, 30, 30, 20, 20, 1}, LifeCore.careScore(Collections.singletonList(worst), 1));
    }

    @Test public void idleAppsCloseOnlyWhenIdleAndNotClosedSinceUse() {
        Map<String, LifeCore.AppUse> use = new HashMap<>();
        long t = 1_000_000L;
        LifeCore.feed(use, "idle", LifeCore.RESUMED, t);
        LifeCore.feed(use, "idle", LifeCore.PAUSED, t + MIN);
        LifeCore.feed(use, "front", LifeCore.RESUMED, t);
        LifeCore.feed(use, "music", LifeCore.STOPPED, t);
        LifeCore.feed(use, "music", LifeCore.FGS_START, t);
        LifeCore.feed(use, "noise", 5, t);
        long cutoff = 10 * MIN;
        // Paused one minute in, idle has been away 11 minutes at t + 12, over the 10-minute
        // cutoff; at t + 10 it has been away only 9.
        assertTrue(LifeCore.shouldClose(t + 12 * MIN, use.get("idle"), cutoff, 0));
        assertFalse(LifeCore.shouldClose(t + 10 * MIN, use.get("idle"), cutoff, 0));
        // A close recorded at t + 2, after the last use, blocks another close.
        assertFalse(LifeCore.shouldClose(t + 12 * MIN, use.get("idle"), cutoff, t + 2 * MIN));
        // An app still resumed, or one with a foreground service running, is never idle.
        assertFalse(LifeCore.shouldClose(t + 60 * MIN, use.get("front"), cutoff, 0));
        assertFalse(LifeCore.shouldClose(t + 60 * MIN, use.get("music"), cutoff, 0));
        // Unknown event codes are not stored, and a missing entry never closes.
        assertFalse(use.containsKey("noise"));
        assertFalse(LifeCore.shouldClose(t + 60 * MIN, null, cutoff, 0));
        // Stopping the foreground service leaves music stopped since t, well past the cutoff by t
        // + 60.
        LifeCore.feed(use, "music", LifeCore.FGS_STOP, t + MIN);
        assertTrue(LifeCore.shouldClose(t + 60 * MIN, use.get("music"), cutoff, 0));

        // Entries take the form "package|millis"; entries with no bar, a non-number or an empty
        // package are dropped.
        Map<String, Long> closed = LifeCore.parseClosed(new HashSet<>(List.of("a.b|5", "bad", "c|x", "|7")));
        assertEquals(Map.of("a.b", 5L), closed);
        // fmtClosed writes the same form back.
        assertEquals(List.of("a.b|5"), LifeCore.fmtClosed(closed));
    }
}
