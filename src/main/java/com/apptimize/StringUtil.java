/*
 * Small string helpers for log lines and store keys. format passes the locale straight to
 * String.format, so a format of "%s_x" with the name "a" gives "a_x".
 */
package com.apptimize;

import java.util.Locale;

final class StringUtil {
    private StringUtil() {
    }

    // Quotes a name inside a log line.
    static String quote(String name) {
        return "\"" + name + "\"";
    }

    // Builds a store key from a format and a name; a null locale applies no localization.
    static String format(String format, Locale locale, String name) {
        return String.format(locale, format, name);
    }
}
