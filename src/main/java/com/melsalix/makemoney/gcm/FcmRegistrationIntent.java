/*
 * Uploads the device's FCM token to the rewards server on the service's worker thread when it has
 * not been accepted yet or has changed. The token is stored first, then posted with the unique id
 * through the shared HTTP client. The uploaded flag is set only when the response body parses as
 * true, so a failed or rejected upload is tried again on the next run.
 */
package com.melsalix.makemoney.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class FcmRegistrationIntent extends IntentService {

    public FcmRegistrationIntent() {
        super("Firebase");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
       String token = FirebaseInstanceId.getInstance().getToken();
        try {
            AppPrefs prefs = AppPrefs.getInstance(this);
            if (!prefs.isFcmUploaded() || !prefs.getFcmToken().equals(token)) {
                prefs.setFcmToken(token);
                sendTokenToServer(prefs, token);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void sendTokenToServer(AppPrefs prefs, String token) throws IOException {
        // Sends nothing until the user is registered and both the token and the unique id exist.
        if (prefs.isRegistered() && token != null && prefs.getUniqid() != null) {
            FormEncodingBuilder builder = new FormEncodingBuilder();
            builder.add("uniqid", prefs.getUniqid());
            builder.add("gcm_token", token);
            AppHelper.getHttpClient(this).newCall(new Request.Builder().url("https://rewards.example/update_gcm_token.php")
                    .post(builder.build()).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // parseBoolean accepts only "true", ignoring case; any other body leaves the
                    // flag unset.
                    if (Boolean.parseBoolean(response.body().string())) {
                        prefs.setFcmUploaded();
                    }
                }
            });
        }
    }
}
