package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for SafeDK's instrumentation Logger: writes its trace lines to android.util.Log.
 */
public final class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", String.valueOf(message));
    }
}
