/*
 * An unchecked error for unknown property keys and property values that cannot be parsed.
 */
package com.apptimize;

public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }
}
