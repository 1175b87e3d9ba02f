// Stand-in for Google Play services' AppInviteInvitationResult: the outcome of looking for a
// pending invitation.
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Status;

public class AppInviteInvitationResult {
    private final Status status;

    public AppInviteInvitationResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
