package com.apptimize;

import android.util.Log;

public class Logger {
    // read and flipped by the code's own switches (BuildFlags); nothing else sets it
    static boolean enabled;

    static void m(String tag, String message) {
        Log.w(tag, message);
    }

    static void k(String tag, String message) {
        Log.i(tag, message);
    }

    static void o(String tag, String message) {
        Log.d(tag, message);
    }

    static void c(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    static void i(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
    }

    public void log(String tag, String message, String detail) {
        Log.e(tag, message + detail);
    }
}
