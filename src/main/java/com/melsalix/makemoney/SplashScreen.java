/*
 * Gates entry to the app behind a Facebook login, registers the user with the backend once, then
 * opens MainActivity. onCreate records any referral from the launching intent. checkLoginState
 * then either shows the login button or, when the current token already grants all three read
 * permissions, goes straight to AdIdTask. AdIdTask reads the advertising ID off the main thread
 * into advertId and then calls fetchProfileAndLogin. For an unregistered user, that method fetches
 * the Graph profile, posts it with advertId and either the referral or the install-file id, and
 * saves the ids that come back. Every path ends in onLoginSuccess or in a message shown through
 * showError, and the login callback only fires because onActivityResult forwards results to
 * callbackManager.
 */
package com.melsalix.makemoney;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends FragmentActivity {
    /**
     * Preferences wrapper shared by every step: it holds the referral, email, registration state
     * and install file.
     */
    AppPrefs dataStore;
    /**
     * Written by AdIdTask on a background thread and read afterwards in fetchProfileAndLogin; it
     * stays null when the lookup fails, and the "advertId" field is then left out of the POST.
     */
    String advertId;
    TextView errorText;
    Button loginButton;
    /**
     * Created in onCreate before checkLoginState registers the login callback on it;
     * onActivityResult feeds it the login screen's result.
     */
    CallbackManager callbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataStore = AppPrefs.getInstance(this);
        Intent intent = getIntent();
        Uri uri;
        // An App Link target takes precedence over plain intent data: its "referral" query
        // parameter is stored, and a link without that parameter leaves the stored referral
        // unchanged.
        if ((uri = AppLinks.getTargetUrlFromInboundIntent(this, getIntent())) != null) {
            String referrer = uri.getQueryParameter("referral");
            Log.i("Activity", "App Link Target URL: " + uri.toString());
            if (referrer != null) {
                dataStore.setReferral(referrer);
            }
        } else if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                // For a deep link, the last path segment becomes the referral code, e.g. a data
                // URI whose path is /r/abc stores "abc".
                dataStore.setReferral(data.getLastPathSegment());
            }
        } else {
            // Reached only when getIntent() returns null; it asks the App Invite API for a pending
            // invitation, with the client auto-managed by this activity, and only logs the result
            // status.
            GoogleApiClient apiClient = new GoogleApiClient.Builder(this)
                    .addApi(AppInvite.API)
                    .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {

                        }
                    })
                    .build();

            AppInvite.AppInviteApi.getInvitation(apiClient, this, true).setResultCallback(new ResultCallback<AppInviteInvitationResult>() {
                @Override
                public void onResult(AppInviteInvitationResult appInviteInvitationResult) {
                    Log.d("Milo","getInvitation:onResult:" + appInviteInvitationResult.getStatus());
                }
            });
        }


        callbackManager = CallbackManager.Factory.create();

        AppPrefs.getInstance(this).setGcmEnabled(false);
        setContentView(R.layout.activity_splash);
        loginButton = (Button) findViewById(R.id.login_button);
        errorText = (TextView) findViewById(R.id.error_msg);
        // The button starts hidden with the loading indicator shown; checkLoginState reveals the
        // button only when a login is needed.
        loginButton.setVisibility(View.GONE);
        showLoading();
        hideError();
        // setStatusBarColor exists from API 21, and the colour only takes effect once
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
// Colored status bar
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.orange_800));
        }
        // Runs after the views are bound because it toggles loginButton.
        checkLoginState();

    }

    private void startAdIdTask() {
        new AdIdTask().execute();
    }

    //checking if user has already logged in
    private void checkLoginState() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        List<String> permissions = new ArrayList<String>(3);
        permissions.add("email");
        permissions.add("public_profile");
        permissions.add("user_friends");
        // A token counts only if it grants all three permissions, e.g. a token with email and
        // public_profile but no user_friends still shows the login button.
        if (token == null || !token.getPermissions().containsAll(permissions)) {
            loginButton.setVisibility(View.VISIBLE);

            // Invoked through callbackManager once onActivityResult delivers the login result;
            // success continues into AdIdTask, while cancel or error leaves the button visible so
            // the user can tap again.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    startAdIdTask();
                }

                @Override
                public void onCancel() {
                    showError("You need to login to continue");
                }

                @Override
                public void onError(FacebookException exception) {
                    showError("You need to login to continue");
                    exception.printStackTrace();
                }
            });
            loginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LoginManager.getInstance().logInWithReadPermissions(SplashScreen.this, permissions);
                }
            });
        } else {
            // The refresh runs in the background while the flow continues with the current token.
            AccessToken.refreshCurrentAccessTokenAsync();
            loginButton.setVisibility(View.GONE);
            startAdIdTask();
        }
    }

    // fetching advert id
    private class AdIdTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, swapping the login button for the
            // loading indicator.
            loginButton.setVisibility(View.GONE);
            showLoading();
            hideError();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after doInBackground whether or not an advertising ID was
            // obtained, so registration proceeds either way.
            fetchProfileAndLogin();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The lookup blocks, which is why it sits in doInBackground; any failure is only
                // logged and leaves advertId unchanged.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                advertId = adInfo.getId();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private void fetchProfileAndLogin() {
        loginButton.setVisibility(View.GONE);
        hideError();

        // An already registered user skips the network round trip and goes straight to
        // onLoginSuccess.
        if (!dataStore.isRegistered()) {
            showLoading();
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    // A null object means the Graph request produced no profile, which is reported
                    // as a connectivity problem.
                    if (object != null) {
                        FormEncodingBuilder postBody = new FormEncodingBuilder();
                        String uuid = object.optString("id");
                        String email = object.optString("email");
                        dataStore.setEmail(email);
                        if (advertId != null) {
                            postBody.add("advertId", advertId);
                        }
                        postBody.add("uuid", uuid);
                        postBody.add("email", email);
                        postBody.add("jsondata", object.toString());
                        // Without an install file the stored referral is sent as "ref"; with one,
                        // its contents go as "uniqid" instead, and a read failure just omits that
                        // field.
                        if (!dataStore.hasInstallFile()) {
                            postBody.add("ref", dataStore.getReferral());
                        } else {
                            try {
                                postBody.add("uniqid", dataStore.readInstallFile());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        postBody.add("token", AccessToken.getCurrentAccessToken().getToken());
                        OkHttpClient client = AppHelper.getHttpClient(getApplicationContext());
                        // enqueue runs the POST off the main thread and calls back on an OkHttp
                        // worker thread, which is why showError and the other UI helpers go
                        // through runOnUiThread.
                        client.newCall(new Request.Builder()
                                .url("https://backend.example/profile.php")
                                .post(postBody.build()).build()).enqueue(new Callback() {
                            @Override
                            public void onFailure(Request request, IOException e) {
                                showError("Unable to log you in. Please check if you have a working internet connection");
                            }

                            @Override
                            public void onResponse(Response response) throws IOException {
                                String strResp = response.body().string();
                                try {
                                    JSONObject res = new JSONObject(strResp);
                                    // Success is any JSON reply without an "error" key; it must
                                    // carry uuid, email, uniqid and id, and a missing one throws
                                    // JSONException, which is handled like unparseable JSON.
                                    if (!res.has("error")) {
                                        String userUuid = res.getString("uuid");
                                        String userEmail = res.getString("email");
                                        String uniqid = res.getString("uniqid");
                                        String id = res.getString("id");
                                        dataStore.saveUserInfo(userUuid, userEmail, uniqid, id);
                                        dataStore.writeInstallFile();
                                        onLoginSuccess();
                                    } else {
                                        showError(res.optString("error", "Server Error: Undefined"));
                                    }
                                } catch (JSONException e) {
                                    showError("Unable to log you in. Please contact us at support@helpdesk.example for a quick resolution");
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        showError("Unable to log you in. Please check if you have a working internet connection");
                    }
                }
            });
            Bundle parameters = new Bundle();
            // Fields requested from the Graph me endpoint; the whole returned object is forwarded
            // to the backend as "jsondata".
            parameters.putString("fields", "id,name,email,age_range, gender, birthday,bio,picture,link,relationship_status,cover");
            request.setParameters(parameters);
            request.executeAsync();
        } else {
            onLoginSuccess();
        }
    }

    /**
     * Clears the error text and loading indicator before handing over to MainActivity.
     */
    private void onLoginSuccess() {
        hideError();
        Log.i("Milo", "step 3");
        hideLoading();
        openMainActivity();
    }

    private void openMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // finish drops the splash screen from the back stack so Back from MainActivity does not
        // return here.
        finish();
    }

    /**
     * Wrapped in runOnUiThread because these helpers are also called from OkHttp callbacks, which
     * run off the main thread.
     */
    private void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.avloadingIndicatorView).setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.avloadingIndicatorView).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows msg as white text on a red background; the view work always runs on the main thread,
     * so any callback may call this.
     */
    private void showError(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorText.setText(msg);
                errorText.setVisibility(View.VISIBLE);
                errorText.setBackgroundColor(getResources().getColor(R.color.red_700));
                errorText.setTextColor(Color.WHITE);
            }
        });
    }

    private void hideError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorText.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onResume() {
        // Facebook app-event logging is activated while the screen is in the foreground and
        // deactivated again in onPause.
        AppEventsLogger.activateApp(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the FacebookCallback registered in checkLoginState would never
        // receive the login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
