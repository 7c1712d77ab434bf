/*
 * A thin wrapper over android.util.Log: the static helpers log a tag and a message at warn, info,
 * debug or error level, optionally with a throwable. The instance method log, reached through
 * SdkCore.logger(), logs at error level and appends the detail directly after the message with no
 * separator between them.
 */
package com.apptimize;

import android.util.Log;

public class Logger {
    // read and flipped by the code's own switches (BuildFlags); nothing else sets it
    static boolean enabled;

    static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    static void info(String tag, String message) {
        Log.i(tag, message);
    }

    static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    static void warn(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public void log(String tag, String message, String detail) {
        Log.e(tag, message + detail);
    }
}
