/*
 * Counts SDK stats locally. Every public method goes through record, which raises a per-name
 * counter and, when given, stores a timestamp and an extra string beside it in one commit. The
 * track and send methods differ only in the stat name they pass and whether they supply a time or
 * an extra. Nothing here reads the stored values back for callers.
 */
package com.calldorado.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import app.ads.StatsConstants;

/**
 * Records the SDK's stats in the SharedPreferences "com.calldorado.stats.receiver.shared_preferences":
 * per stat name (StatsConstants or an event id) a counter, "NAME_time" with the last time passed
 * and "NAME_extra" with the last extra value passed.
 */
public final class CalldoradoStatsReceiver {
    private static final String PREFS = "com.calldorado.stats.receiver.shared_preferences";

    private CalldoradoStatsReceiver() {
    }

    /**
     * Synchronized on the class, so two threads in this process can't read the same count and both
     * write the same increment. A null stat is ignored, and a null time or extra leaves the stored
     * _time or _extra value as it was.
     */
    private static synchronized void record(Context context, String stat, Long time, String extra) {
        if (stat == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Read, then write plus one: the first record of a stat stores 1 and the third stores 3.
        SharedPreferences.Editor editor = sp.edit().putInt(stat, sp.getInt(stat, 0) + 1);
        if (time != null) {
            editor.putLong(stat + "_time", time);
        }
        if (extra != null) {
            editor.putString(stat + "_extra", extra);
        }
        // commit writes synchronously and blocks the caller until the counter and its time and
        // extra are stored together.
        editor.commit();
    }

    /** The phone went idle. */
    public static void trackCallIdle(Context context) {
        record(context, StatsConstants.CALL_IDLE, null, null);
    }

    /** A search result was not shown (no result, bad number or busy phone). */
    public static void trackSearchNotShown(Context context, long time) {
        record(context, StatsConstants.SEARCH_NOT_SHOWN, time, null);
    }

    public static void trackCallEnded(Context context) {
        record(context, StatsConstants.CALL_ENDED, null, null);
    }

    public static void trackCallWithoutNumber(Context context, long time) {
        record(context, StatsConstants.CALL_WITHOUT_NUMBER, time, null);
    }

    public static void trackCallStarted(Context context) {
        record(context, StatsConstants.CALL_STARTED, null, null);
    }

    public static void trackAftercallStarted(Context context) {
        record(context, StatsConstants.AFTERCALL_STARTED, null, null);
    }

    public static void trackAftercallNotShown(Context context) {
        record(context, StatsConstants.AFTERCALL_NOT_SHOWN, null, null);
    }

    public static void trackWicShown(Context context) {
        record(context, StatsConstants.WIC_SHOWN, null, null);
    }

    public static void trackSdkSwitchedOff(Context context) {
        record(context, StatsConstants.SDK_SWITCHED_OFF, null, null);
    }

    public static void trackPowerConnected(Context context) {
        // Unlike the other trackers with a time, this one stamps the current time itself instead
        // of taking it from the caller.
        record(context, StatsConstants.POWER_CONNECTED, System.currentTimeMillis(), null);
    }

    public static void trackEvent(Context context, String event) {
        record(context, event, null, null);
    }

    public static void trackEvent(Context context, String event, long time) {
        record(context, event, time, null);
    }

    public static void trackAdEvent(Context context, String event, String network) {
        record(context, event, null, network);
    }

    public static void sendEvent(Context context, String event) {
        record(context, event, null, null);
    }

    public static void sendEventWithExtra(Context context, String event, String extra) {
        record(context, event, null, extra);
    }

    /** Counts each of an ad's four flags that is set, as AD_FLAG + its number. */
    public static void sendStatsFlags(Context context, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        // Flag i (0-based) is recorded under AD_FLAG concatenated with i + 1. With only flag3 set,
        // one record goes to AD_FLAG followed by "3".
        boolean[] flags = {flag1, flag2, flag3, flag4};
        for (int i = 0; i < 4; i++) {
            if (flags[i]) {
                record(context, StatsConstants.AD_FLAG + (i + 1), null, null);
            }
        }
    }
}
