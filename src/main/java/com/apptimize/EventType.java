/*
 * The kinds of event that Reporter counts, each used as an EnumMap key.
 */
package com.apptimize;

public enum EventType {
    // a stored value that does not fit its variable
    v
}
