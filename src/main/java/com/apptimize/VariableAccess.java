/*
 * Package-private getters that expose an ApptimizeVar's name, type, default and localized text to
 * other code in the package.
 */
package com.apptimize;

final class VariableAccess {
    private VariableAccess() {
    }

    static ValueType type(ApptimizeVar<?> var) {
        return var.type;
    }

    static String name(ApptimizeVar<?> var) {
        return var.name;
    }

    static Object defaultValue(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    static String localizedText(ApptimizeVar<?> var) {
        return var.localizedText;
    }
}
