/*
 * Describes a dynamic variable by its name, value type, default and optional localized text. The
 * fields are package-private and are read through VariableAccess.
 */
package com.apptimize;

// A dynamic variable: its stored value, when one fits, replaces the default.
public class ApptimizeVar<T> {
    final String name;
    final ValueType type;
    final T defaultValue;
    final String localizedText;

    // localizedText may be null; when set, only a string value meant for that text is used
    public ApptimizeVar(String name, ValueType type, T defaultValue, String localizedText) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.localizedText = localizedText;
    }
}
