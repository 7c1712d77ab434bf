/*
 * Renders a throwable and its causes as Android's full stack-trace text for log messages.
 */
package com.apptimize;

import android.util.Log;

final class ErrorDetails {
    private ErrorDetails() {
    }

    static String from(Throwable t) {
        return Log.getStackTraceString(t);
    }
}
