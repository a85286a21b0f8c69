/*
 * Thin static wrappers that pass the tag, the message and an optional throwable straight to
 * android.util.Log at the debug, info, warning and error levels, so app code logs through one
 * class.
 */
package com.lanralin.instavoip.android.softphone.utils;

import android.util.Log;

/** The app's log, written to android.util.Log. */
public class AppLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
