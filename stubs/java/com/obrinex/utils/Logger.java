/*
 * Stand-in: a small working replacement for the maker's logging library, which can't be had
 * here. Only the members that BeMetrics calls, over android.util.Log.
 */
package com.obrinex.utils;

import android.util.Log;

public final class Logger {

    private Logger() {}

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, Throwable t) {
        Log.e(tag, t.getMessage(), t);
    }
}
