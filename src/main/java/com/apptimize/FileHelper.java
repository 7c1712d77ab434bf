/*
 * Resolves the app's private internal files directory from the given Context.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;

final class FileHelper {
    private FileHelper() {
    }

    // The directory handed to the hooking runtime's helper.
    static File dir(Context context) {
        return context.getFilesDir();
    }
}
