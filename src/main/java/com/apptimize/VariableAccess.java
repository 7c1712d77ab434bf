package com.apptimize;

final class VariableAccess {
    private VariableAccess() {
    }

    static ValueType a(ApptimizeVar<?> var) {
        return var.type;
    }

    static String c(ApptimizeVar<?> var) {
        return var.name;
    }

    static Object d(ApptimizeVar<?> var) {
        return var.defaultValue;
    }

    static String e(ApptimizeVar<?> var) {
        return var.localizedText;
    }
}
