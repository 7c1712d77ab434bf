/*
 * of returns the first constant, in declaration order, whose Java type accepts the value. A Double
 * therefore maps to DOUBLE before the broader INTEGER (Number) is checked, an Integer maps to
 * INTEGER, and any value that matches nothing, including null, throws IllegalArgumentException.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

// The kinds of values that the store and the variables use, each with the Java type that holds it.
public enum ValueType {
    STRING(String.class),
    BOOLEAN(Boolean.class),
    DOUBLE(Double.class),
    INTEGER(Number.class),
    ARRAY(List.class),
    DICTIONARY(Map.class),
    TEST(TestMethodRef.class);

    private final Class<?> javaType;

    ValueType(Class<?> javaType) {
        this.javaType = javaType;
    }

    static ValueType of(Object value) {
        for (ValueType type : values()) {
            if (type.javaType.isInstance(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }
}
