/*
 * When Firebase issues a new instance token, starts FcmRegistrationIntent so the new token is
 * stored and uploaded.
 */
package com.melsalix.makemoney.gcm;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIdListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, FcmRegistrationIntent.class);
        startService(intent);
    }
}
