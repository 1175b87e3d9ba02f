/*
 * Checks SplashScreen's failure and skip paths through a login helper. The helper drops the
 * current token, opens the splash, clicks login and answers with a chosen result, user id and
 * token. assertError waits for the error view, checks its text prefix and red background, and
 * checks that the splash stays open. The second test shows that the install file's uniqid survives
 * clearUser and a sign-in under another Facebook id, and that a registered, signed-in user gets no
 * login button.
 */
package com.melsalix.makemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.melsalix.makemoney.data.AppPrefs;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Sign-in rules: SplashScreen's error paths and going straight on; AppPrefs' install file and registration. */
public class SplashScreenRulesTest extends AppTestCase {

    private SplashScreen login(String id, int result, String token) {
        // With no current token the splash shows the login button, which the click below needs.
        AccessToken.setCurrentAccessToken(null);
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        splash.findViewById(R.id.login_button).performClick();
        ShadowActivity shadow = shadowOf(splash);
        // No name or email is sent, and a null token lets the stub LoginManager make a random one.
        Intent user = new Intent().putExtra(LoginManager.EXTRA_USER_ID, id).putExtra(LoginManager.EXTRA_TOKEN, token)
                .putStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS,
                        new ArrayList<>(Arrays.asList("email", "public_profile", "user_friends")));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, result, user);
        return splash;
    }

    private void assertError(SplashScreen splash, String message) throws Exception {
        TextView error = splash.findViewById(R.id.error_msg);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // Prefix match, because the shown text can go on past the message; the actual text becomes
        // the failure message.
        assertTrue(error.getText().toString(), error.getText().toString().startsWith(message));
        assertEquals(app.getResources().getColor(R.color.red_700), ((ColorDrawable) error.getBackground()).getColor());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void loginFailuresShowRedError() throws Exception {
        // A cancelled login reaches the stub's onCancel.
        assertError(login("1", Activity.RESULT_CANCELED, null), "You need to login to continue");
        // An empty token is not null, so the stub keeps it instead of making one, and the splash
        // reports it as missing.
        assertError(login("1", Activity.RESULT_OK, ""), "Missing user id or access token");
        // With the server stopped, a sign-in the stub accepts still fails, with the connection
        // message.
        server.stop();
        assertError(login("1", Activity.RESULT_OK, null), "Unable to log you in. Please check");
        assertFalse(AppPrefs.getInstance(app).isRegistered());
    }

    @Test
    public void installFileKeepsAccountAndRegisteredUserSkipsLogin() throws Exception {
        SplashScreen splash = login("400", Activity.RESULT_OK, null);
        waitFor(splash::isFinishing);
        AppPrefs prefs = AppPrefs.getInstance(app);
        String uniqid = prefs.getUniqid();
        assertEquals(uniqid, prefs.readInstallFile());
        // clearUser drops the registration but leaves the install file, so the next sign-in, under
        // Facebook id 401, gets the first uniqid back.
        clearUser();
        assertFalse(prefs.isRegistered());
        SplashScreen again = login("401", Activity.RESULT_OK, null);
        waitFor(again::isFinishing);
        assertEquals(uniqid, prefs.getUniqid());

        // The user is registered and the 401 login left a current token, so the splash hides the
        // button and opens MainActivity by itself.
        SplashScreen straight = Robolectric.setupActivity(SplashScreen.class);
        assertEquals(View.GONE, straight.findViewById(R.id.login_button).getVisibility());
        waitFor(straight::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(straight).getNextStartedActivity().getComponent().getClassName());
    }
}
