package com.pelrenex.android.adsdk.core.util;

import android.util.Log;

public final class Logger {

    private static final String TAG = "adsdk";

    public static void info(String format, Object... args) {
        // The message is a format string, so a literal % must be written %%.
        Log.i(TAG, String.format(format, args));
    }
}
