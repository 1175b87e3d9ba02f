/*
 * Drives the whole sign-in flow under Robolectric. A referrer is registered and signed out, and
 * SplashScreen is then opened from a link carrying the referrer's id. Its login request is
 * answered with a fake Facebook user, and the test waits for the splash to finish and start
 * MainActivity. It then checks the new user's registration and install file, the referrer's
 * balance of 10, and that MainActivity shows the Earn Points title with a balance of 0.
 */
package com.melsalix.makemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.melsalix.makemoney.data.AppPrefs;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Sign-in and registration. The first test is also the app's start here: it goes from the launcher through sign-in and
 * registration to the Earn screen and prints what the screens show.
 */
public class SignInTest extends AppTestCase {

    @Test
    public void signInRegistersAndOpensEarn() throws Exception {
        // The returned value is the uniqid, which is what server.balance takes (PushTest sees
        // registerUser's value sent as uniqid); the id put in the link is read from AppPrefs
        // instead.
        String referrer = registerUser("100", "Asha Rao", "");
        String referrerId = AppPrefs.getInstance(app).getUserId();
        // With the referrer still registered, the splash would go straight on instead of showing
        // the login button.
        clearUser();

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://rewards.example/" + referrerId));
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, link).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.login_button).getVisibility());
        System.out.println("Splash: login button shown, referral " + AppPrefs.getInstance(app).getReferral());

        splash.findViewById(R.id.login_button).performClick();
        ShadowActivity shadow = shadowOf(splash);
        // The click starts a login activity for result, and the test answers that same intent in
        // place of a real Facebook screen.
        Intent login = shadow.getNextStartedActivityForResult().intent;
        Intent user = new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "200")
                .putExtra(LoginManager.EXTRA_USER_NAME, "Ravi Kumar")
                .putExtra(LoginManager.EXTRA_USER_EMAIL, "ravi@mail.example")
                .putStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS,
                        new ArrayList<>(Arrays.asList("email", "public_profile", "user_friends")));
        // No EXTRA_TOKEN is given, so the stub LoginManager makes a random token for this user.
        shadow.receiveResult(login, Activity.RESULT_OK, user);
        System.out.println("Facebook: signed in as Ravi Kumar");

        // The stub GraphRequest posts its answer to the main looper, so sign-in ends after the
        // click returns; poll until the splash finishes.
        waitFor(() -> splash.isFinishing());
        Intent next = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppPrefs.getInstance(app).isRegistered());
        assertTrue(AppPrefs.getInstance(app).hasInstallFile());
        assertEquals(10, server.balance(referrer));

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final TextView points = (TextView) main.findViewById(R.id.num_points);
        waitFor(() -> points.getVisibility() == View.VISIBLE);
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertEquals("Earn Points", toolbar.getTitle());
        assertEquals("0", points.getText().toString());
        System.out.println("Main: " + toolbar.getTitle() + " - balance " + points.getText() + " points, "
                + ((TextView) main.findViewById(R.id.amount)).getText());
    }

    @Test
    public void withoutTokenShowsLoginButton() {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.login_button).getVisibility());
    }
}
