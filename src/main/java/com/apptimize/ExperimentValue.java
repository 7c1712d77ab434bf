/*
 * An immutable stored value made of its type, the raw value, and a flag that tells readers to use
 * the variable's default instead; getVariableValue then returns the default without reporting.
 */
package com.apptimize;

public class ExperimentValue {
    private final ValueType type;
    private final Object value;
    private final boolean useDefault;

    public ExperimentValue(ValueType type, Object value, boolean useDefault) {
        this.type = type;
        this.value = value;
        this.useDefault = useDefault;
    }

    public ValueType getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    // true when the variable's default is to be used instead of this value
    public boolean useDefault() {
        return useDefault;
    }
}
