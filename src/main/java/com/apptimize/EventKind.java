/*
 * A value type for event kinds whose equality and hash come from the name alone, so two separately
 * built kinds with the same name act as one map key.
 */
package com.apptimize;

// Names a kind of event; kinds with the same name share their properties.
public final class EventKind {
    private final String name;

    public EventKind(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventKind && ((EventKind) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
