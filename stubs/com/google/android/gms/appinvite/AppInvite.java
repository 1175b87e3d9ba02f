// Stand-in for Google Play services' AppInvite: no invitation is ever pending here, so the
// lookup answers with a status that says so.
package com.google.android.gms.appinvite;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class AppInvite {
    public static final Api API = new Api();

    public static class AppInviteApi {
        public static PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity,
                                                                              boolean launchDeepLink) {
            return new PendingResult<>(new AppInviteInvitationResult(new Status(1, "No pending invitation")));
        }
    }
}
