/*
 * Wraps one named private SharedPreferences file. Reads go straight to the file, while writes go
 * into a single Editor created with the Storage and shared by every caller of pendingWrites. Reads
 * do not see writes that are still pending. commit writes synchronously and returns whether it
 * succeeded.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

// Values kept across processes in SharedPreferences; writes stay pending until committed.
public class Storage {
    private final SharedPreferences preferences;
    private final Writes writes;

    public Storage(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        writes = new Writes(preferences.edit());
    }

    public Writes pendingWrites() {
        return writes;
    }

    String getString(String key) {
        return preferences.getString(key, null);
    }

    public static class Writes {
        private final SharedPreferences.Editor editor;

        Writes(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        void putString(String key, String value) {
            editor.putString(key, value);
        }

        public boolean commit() {
            return editor.commit();
        }
    }
}
