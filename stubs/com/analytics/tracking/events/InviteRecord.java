// Stand-in for the event tracker's invite record: how an invite was sent.
package com.analytics.tracking.events;

public class InviteRecord extends EventRecord {

    public InviteRecord() {
        super("Invite");
    }

    public InviteRecord setMethod(String method) {
        set("method", method);
        return this;
    }
}
