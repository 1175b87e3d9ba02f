// Stand-in for the event tracker: records each tracked event in memory and logs it.
package com.analytics.tracking.events;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventTracker {
    private static final EventTracker instance = new EventTracker();

    private final List<EventRecord> events = new ArrayList<>();

    public static EventTracker getInstance() {
        return instance;
    }

    public synchronized void track(EventRecord record) {
        events.add(record);
        Log.i("EventTracker", record.toString());
    }

    public synchronized List<EventRecord> getEvents() {
        return new ArrayList<>(events);
    }
}
