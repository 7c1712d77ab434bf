/*
 * Keeps one user's state in memory: stored values by key, participation records, event properties
 * per kind, a time-ordered event history and a lazily created identifier. Every access
 * synchronizes on the store, and the getters return copies, so callers cannot change the internal
 * maps. recordParticipation calls the listener after releasing the lock. Only the identifier
 * reaches the Storage, and it persists only once that storage's pending writes are committed.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

// The values, participation, events and identity of one user.
public class ExperimentStore {
    static final String IDENTIFIER_KEY = "identifier";

    private final Storage storage;
    /**
     * A later put under the same key replaces the earlier value.
     */
    private final Map<String, ExperimentValue> values = new HashMap<>();
    private final Map<String, ApptimizeTestInfo> testInfos = new HashMap<>();
    private final Map<EventKind, Map<String, Object>> eventProperties = new HashMap<>();
    private final TreeMap<Long, Map<String, Object>> history = new TreeMap<>();
    private Apptimize.OnExperimentRunListener listener;
    private String identifier;

    public ExperimentStore(Storage storage) {
        this.storage = storage;
    }

    public synchronized ExperimentValue getValue(String key) {
        return values.get(key);
    }

    public synchronized void removeValue(String key) {
        values.remove(key);
    }

    public synchronized void setDouble(String key, double value) {
        values.put(key, new ExperimentValue(ValueType.DOUBLE, value, false));
    }

    /**
     * Delegates to setDouble, which takes the lock.
     */
    public void putDouble(String key, double value) {
        setDouble(key, value);
    }

    public synchronized void putMapped(String key, ValueType type, Map<String, Object> value) {
        values.put(key, new ExperimentValue(type, value, false));
    }

    public synchronized void putObject(String name, Object value) {
        // An ExperimentValue, such as a TestMethodRef, is kept as given. Any other value is
        // wrapped with the type that ValueType.of picks, so an unsupported value such as null
        // throws IllegalArgumentException.
        values.put(name, value instanceof ExperimentValue
                ? (ExperimentValue) value : new ExperimentValue(ValueType.of(value), value, false));
    }

    // Records that the test or variable under key took part.
    public void recordParticipation(String key) {
        Apptimize.OnExperimentRunListener current;
        synchronized (this) {
            testInfos.put(key, new ApptimizeTestInfo(key));
            current = listener;
        }
        if (current != null) {
            current.onExperimentRun(key);
        }
    }

    public synchronized void setListener(Apptimize.OnExperimentRunListener listener) {
        this.listener = listener;
    }

    public synchronized Map<String, ApptimizeTestInfo> getTestInfos() {
        return new HashMap<>(testInfos);
    }

    public synchronized void setEventProperty(EventKind kind, String name, Object value) {
        eventProperties.computeIfAbsent(kind, k -> new HashMap<>()).put(name, value);
    }

    public synchronized void setEventProperties(EventKind kind, Map<String, Object> properties) {
        eventProperties.put(kind, new HashMap<>(properties));
    }

    public synchronized Map<String, Object> getEventProperties(EventKind kind) {
        return new HashMap<>(eventProperties.getOrDefault(kind, Collections.emptyMap()));
    }

    // Tracks an event with its kind's properties, keyed by when; a later event never reuses a key.
    public synchronized void trackEvent(EventKind kind) {
        long when = System.currentTimeMillis();
        // For example, if the last key is 1000 and the clock reads 1000 or less (for instance
        // after a clock change), the event is stored under 1001, so it never overwrites an earlier
        // one.
        if (!history.isEmpty() && history.lastKey() >= when) {
            when = history.lastKey() + 1;
        }
        // Stores a copy of the kind's properties as they are now, so later property changes leave
        // recorded events unchanged.
        history.put(when, getEventProperties(kind));
    }

    public synchronized Map<Long, Map<String, Object>> getHistory() {
        return new TreeMap<>(history);
    }

    // The user's identifier: made once and kept in the storage, which outlives the process once committed.
    public synchronized String getIdentifier() {
        if (identifier == null) {
            identifier = storage.getString(IDENTIFIER_KEY);
        }
        if (identifier == null) {
            identifier = UUID.randomUUID().toString();
            // The write is only queued here: until the pending writes are committed, a new Storage
            // on the same file cannot see it and makes its own identifier.
            storage.pendingWrites().putString(IDENTIFIER_KEY, identifier);
        }
        return identifier;
    }
}
