/*
 * Static wrappers over android.util.Log, one per log level, some also taking a Throwable. Every
 * call first checks one process-wide switch that setEnabled flips, so turning it off silences all
 * levels at once.
 */
package com.torvazo.common;

import android.util.Log;

/**
 * The app's log, over android.util.Log. Nothing is written while it is disabled.
 */
public final class Logger {

    /**
     * Volatile, so a change made by setEnabled on one thread is seen by logging calls on every
     * other thread without locking.
     */
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void verbose(String tag, String msg) {
        // String.valueOf turns a null message into the text "null"; the other levels do the same.
        if (enabled) Log.v(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        if (enabled) Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg, Throwable t) {
        if (enabled) Log.d(tag, String.valueOf(msg), t);
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg, Throwable t) {
        if (enabled) Log.i(tag, String.valueOf(msg), t);
    }

    public static void warn(String tag, String msg) {
        if (enabled) Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg, Throwable t) {
        if (enabled) Log.w(tag, String.valueOf(msg), t);
    }

    public static void error(String tag, String msg) {
        if (enabled) Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable t) {
        if (enabled) Log.e(tag, String.valueOf(msg), t);
    }
}
