// Stand-in for the event tracker: logs each tracked event.
package com.analytics.tracking.events;

import android.util.Log;

public class EventTracker {
    private static final EventTracker instance = new EventTracker();

    public static EventTracker getInstance() {
        return instance;
    }

    public void track(EventRecord record) {
        Log.i("EventTracker", record.toString());
    }
}
