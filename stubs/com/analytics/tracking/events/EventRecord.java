// Stand-in for the event tracker's record base: an event name and its attributes.
package com.analytics.tracking.events;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class EventRecord {
    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    protected EventRecord(String name) {
        this.name = name;
    }

    protected void set(String key, Object value) {
        attributes.put(key, value);
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
