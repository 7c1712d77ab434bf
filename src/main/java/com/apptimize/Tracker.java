/*
 * Its single step logs one info line under LibraryLoader.TAG.
 */
package com.apptimize;

final class Tracker {
    private Tracker() {
    }

    // Tells that the hooks are ready.
    static void track() {
        Logger.info(LibraryLoader.TAG, "hooks ready");
    }
}
