// Stand-in for Google Play services' AppInvite: no invitation is ever pending here, so the
// lookup answers with a status that says so.
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class AppInvite {
    public static final Api API = new Api("AppInvite.API");

    public static class AppInviteApi {
        private static final int NO_INVITATION = 1;
        private static final int API_NOT_ADDED = 2;

        public static PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                                              boolean launchDeepLink) {
            Status status = client.hasApi(API)
                    ? new Status(NO_INVITATION, "No pending invitation")
                    : new Status(API_NOT_ADDED, "The client was built without " + API);
            return new PendingResult<>(new AppInviteInvitationResult(status));
        }
    }
}
