// Stand-in for the event tracker's share record: how the app was shared, with any counts.
package com.analytics.tracking.events;

public class ShareRecord extends EventRecord {

    public ShareRecord() {
        super("Share");
    }

    public ShareRecord setMethod(String method) {
        set("method", method);
        return this;
    }

    public ShareRecord putAttribute(String key, Number value) {
        set(key, value);
        return this;
    }
}
