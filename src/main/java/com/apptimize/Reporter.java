/*
 * A thread-safe counter per event type: report adds one through merge, and count returns zero for
 * a type never reported.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.Map;

// Counts the events that the SDK reports.
public class Reporter {
    private final Map<EventType, Integer> counts = new EnumMap<>(EventType.class);

    public synchronized void report(EventType type) {
        counts.merge(type, 1, Integer::sum);
    }

    public synchronized int count(EventType type) {
        return counts.getOrDefault(type, 0);
    }
}
