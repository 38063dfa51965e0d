package com.calrito.protect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pure rules for Life Guard (phone care), with no Android in them. */
final class LifeCore {
    private LifeCore() {}

    /**
     * A day record has nine counters: 0 charging sessions, 1 seconds full on the charger,
     * 2 seconds hot, 3 highest temperature in tenths of a degree, 4 low-battery events (at or
     * below DEEP_PCT), 5 MB freed, 6 idle-close runs, 7 seconds charging, 8 charge-limit hits.
     */
    static final int DAY_SLOTS = 9;
    /** Longer gaps between ticks (phone off, deep sleep) are not counted as time. */
    static final long MAX_GAP_MS = 20 * 60000L;
    static final long STAY_MS = 30 * 60000L;
    static final long HEAT_EVERY_MS = 30 * 60000L;
    static final long COOL_EVERY_MS = 10 * 60000L;
    static final int DEEP_PCT = 10;
    /** Hot time is still counted at 40.0 °C when the heat reminder is off. */
    static final int HOT_C10 = 400;

    // UsageEvents.Event types
    static final int RESUMED = 1;
    static final int PAUSED = 2;
    static final int STOPPED = 23;
    static final int FGS_START = 19;
    static final int FGS_STOP = 20;

    /** A bad or short record reads as zeros. */
    static long[] parseDay(String s) {
        long[] d = new long[DAY_SLOTS];
        String[] f = s == null ? new String[0] : s.split(",");
        if (f.length < DAY_SLOTS) return d;
        try {
            for (int i = 0; i < DAY_SLOTS; i++) d[i] = Long.parseLong(f[i].trim());
        } catch (NumberFormatException e) {
            return new long[DAY_SLOTS];
        }
        return d;
    }

    static String fmtDay(long[] d) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < DAY_SLOTS; i++) b.append(i > 0 ? "," : "").append(d[i]);
        return b.toString();
    }

    /** What the last tick saw, and which once-only alerts were given. */
    static final class State {
        long lastTick;
        boolean plugged;
        long fullSince;
        boolean aLimit, aFull, aStay, aLow, aDeep;
        long lastHeat, lastCool;
    }

    /** Charge limit %, low warning % and heat limit in tenths; 0 turns that reminder off. */
    static final class Cfg {
        int limit, lowWarn, heatC10;
    }

    /** One battery reading. */
    static final class Reading {
        final int pct;
        final boolean plugged;
        final int tempC10;

        Reading(int pct, boolean plugged, int tempC10) {
            this.pct = pct;
            this.plugged = plugged;
            this.tempC10 = tempC10;
        }
    }

    /**
     * Adds the time since the last tick to the day and returns each alert once when it becomes
     * due: LIMIT, FULL, STAY, LOW, HEAT and COOL. Plugging in or out starts a new session.
     */
    static List<String> step(State st, Reading r, Cfg cfg, long now, long[] day) {
        List<String> out = new ArrayList<>();
        long gap = now - st.lastTick;
        boolean hot = r.tempC10 >= (cfg.heatC10 > 0 ? cfg.heatC10 : HOT_C10);
        if (st.lastTick > 0 && gap > 0 && gap <= MAX_GAP_MS) {
            long sec = gap / 1000;
            if (r.plugged) day[7] += sec;
            if (r.plugged && r.pct >= 100) day[1] += sec;
            if (hot) day[2] += sec;
        }
        day[3] = Math.max(day[3], r.tempC10);
        if (r.plugged != st.plugged) {
            st.aLimit = st.aFull = st.aStay = false;
            st.fullSince = 0;
            if (r.plugged) {
                day[0]++;
                st.aLow = st.aDeep = false;
            }
        }
        st.plugged = r.plugged;
        if (r.plugged) {
            if (cfg.limit > 0 && r.pct >= cfg.limit && !st.aLimit) {
                st.aLimit = true;
                day[8]++;
                out.add("LIMIT");
            }
            if (r.pct >= 100) {
                if (st.fullSince == 0) st.fullSince = now;
                if (!st.aFull) {
                    st.aFull = true;
                    out.add("FULL");
                } else if (!st.aStay && now - st.fullSince >= STAY_MS) {
                    st.aStay = true;
                    out.add("STAY");
                }
            }
        } else {
            if (cfg.lowWarn > 0 && r.pct <= cfg.lowWarn && !st.aLow) {
                st.aLow = true;
                out.add("LOW");
            }
            if (r.pct <= DEEP_PCT && !st.aDeep) {
                st.aDeep = true;
                day[4]++;
            }
        }
        if (cfg.heatC10 > 0 && hot) {
            if (now - st.lastHeat >= HEAT_EVERY_MS) {
                st.lastHeat = now;
                out.add("HEAT");
            }
            if (now - st.lastCool >= COOL_EVERY_MS) {
                st.lastCool = now;
                out.add("COOL");
            }
        }
        st.lastTick = now;
        return out;
    }

    /** 22:00 to 07:00. */
    static boolean isNight(int hour) {
        return hour >= 22 || hour < 7;
    }

    /** One app's use, from its usage events in time order. */
    static final class AppUse {
        long lastUsed;
        boolean inFront;
        boolean fgService;
    }

    static void feed(Map<String, AppUse> aggs, String pkg, int type, long ts) {
        if (pkg == null || (type != RESUMED && type != PAUSED && type != STOPPED
                && type != FGS_START && type != FGS_STOP)) return;
        AppUse u = aggs.get(pkg);
        if (u == null) aggs.put(pkg, u = new AppUse());
        if (type == FGS_START || type == FGS_STOP) {
            u.fgService = type == FGS_START;
        } else {
            u.inFront = type == RESUMED;
            u.lastUsed = Math.max(u.lastUsed, ts);
        }
    }

    /**
     * Not in front, no foreground service, last used longer ago than the cutoff and not closed
     * since then. An app with no use seen is left alone.
     */
    static boolean shouldClose(long now, AppUse u, long cutoffMs, long closedAt) {
        return u != null && !u.inFront && !u.fgService && now - u.lastUsed > cutoffMs
                && closedAt < u.lastUsed;
    }

    /** "pkg|ms" entries; bad ones are skipped. */
    static Map<String, Long> parseClosed(Set<String> entries) {
        Map<String, Long> m = new HashMap<>();
        for (String e : entries) {
            int bar = e.lastIndexOf('|');
            if (bar <= 0) continue;
            try { m.put(e.substring(0, bar), Long.parseLong(e.substring(bar + 1))); }
            catch (NumberFormatException ignored) {}
        }
        return m;
    }

    static List<String> fmtClosed(Map<String, Long> closed) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : closed.entrySet()) out.add(e.getKey() + "|" + e.getValue());
        return out;
    }

    /**
     * The week's care score: {score, pCharge, pHeat, pDeep, pStorage, nDays}. A point off for
     * every 10 minutes a day spent full on the charger (at most 30), every 5 minutes a day hot
     * (at most 30), 5 for each low-battery event (at most 20), and 10 under 20% free storage or
     * 20 under 10%. The score is 100 less the penalties, never below 0.
     */
    static int[] careScore(List<long[]> week, int freePct) {
        int n = week.size();
        long fullMin = 0, hotMin = 0, lows = 0;
        for (long[] d : week) {
            fullMin += d[1] / 60;
            hotMin += d[2] / 60;
            lows += d[4];
        }
        int days = Math.max(1, n);
        int pCharge = (int) Math.min(30, fullMin / days / 10);
        int pHeat = (int) Math.min(30, hotMin / days / 5);
        int pDeep = (int) Math.min(20, lows * 5);
        int pStorage = freePct < 0 ? 0 : freePct < 10 ? 20 : freePct < 20 ? 10 : 0;
        int score = Math.max(0, 100 - pCharge - pHeat - pDeep - pStorage);
        return new int[] {score, pCharge, pHeat, pDeep, pStorage, n};
    }
}
