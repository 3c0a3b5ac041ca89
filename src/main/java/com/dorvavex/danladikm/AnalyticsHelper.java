package com.dorvavex.danladikm;

import android.util.Log;

/** Analytics stand-in: events are only written to the log, nothing is sent. */
final class AnalyticsHelper {
    private static final String TAG = "AnalyticsHelper";

    static void logScreen(String type, String title) {
        Log.d(TAG, "screen " + type + ": " + title);
    }

    static void logAdLayout() {
        Log.d(TAG, "ad layout (no ad is loaded)");
    }

    static void logRestart() {
        Log.d(TAG, "restart");
    }
}
