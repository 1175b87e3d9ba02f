// Stand-in for the Facebook SDK's LoginManager: login starts an activity for result; the result
// intent carries the signed-in user, who becomes the current AccessToken.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    /** Requested permissions in the login intent; granted ones in the result (ArrayList). */
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    public static final String EXTRA_USER_NAME = "com.facebook.login.USER_NAME";
    public static final String EXTRA_USER_EMAIL = "com.facebook.login.USER_EMAIL";
    /** Optional; a new random token is made when the result has none. */
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                    return;
                }
                AccessToken token = resultCode == Activity.RESULT_OK ? readToken(data) : null;
                if (token == null) {
                    callback.onError(new FacebookException("Login returned no user"));
                } else {
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult());
                }
            }
        });
    }

    /**
     * The real SDK opens Facebook's login screen; here the intent only carries the permissions,
     * and whoever started it must answer with a result.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    /**
     * The user, granted permissions and token come from the result extras, where the real SDK gets
     * them from Facebook; a result without a token gets a random UUID.
     */
    private static AccessToken readToken(Intent data) {
        Bundle extras = data == null ? null : data.getExtras();
        if (extras == null || extras.getString(EXTRA_USER_ID) == null) {
            return null;
        }
        String token = extras.getString(EXTRA_TOKEN);
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        ArrayList<String> permissions = extras.getStringArrayList(EXTRA_PERMISSIONS);
        if (permissions == null) {
            permissions = new ArrayList<>();
        }
        return new AccessToken(token, extras.getString(EXTRA_USER_ID), extras.getString(EXTRA_USER_NAME),
                extras.getString(EXTRA_USER_EMAIL), permissions);
    }
}
