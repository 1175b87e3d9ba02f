/*
 * Exercises MainActivity's own behaviour: drawer navigation and toolbar titles, going back from
 * history, claiming a notification reward once per day, the tips section with its invite dialog,
 * and the rating prompt. claim launches the activity with reward extras, after optionally moving
 * the stored "lastclaim" time into the past. launches builds the activity repeatedly and checks,
 * launch by launch, whether a rating dialog is showing.
 */
package com.melsalix.makemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;
import com.melsalix.makemoney.fragments.EarnFragment;
import com.melsalix.makemoney.fragments.InviteDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Main screen (drawer, back stack, reward claim and its one-a-day window), tips, rating prompt. */
public class MainScreenTest extends AppTestCase {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With hours > 0, "lastclaim" is moved back that many hours, so 23 means 82,800,000 ms ago.
     * With 0, the pref is left as an earlier claim left it. The intent carries 25 points and the
     * reward id.
     */
    private ActivityController<MainActivity> claim(String rewardId, long hoursSinceLastClaim) {
        if (hoursSinceLastClaim > 0) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putLong("lastclaim", System.currentTimeMillis() - hoursSinceLastClaim * 3600000L).commit();
        }
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("points", 25).putExtra("rewardid", rewardId)).setup();
    }

    @Test
    public void sectionsBackAndDailyReward() throws Exception {
        String uniqid = registerUser("400", "Kiran Shah", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        ListView drawer = (ListView) main.findViewById(R.id.drawer);
        // Titles are indexed by drawer position. Walking the drawer from the last row back to 0
        // changes the section on every click, and the toolbar colour must differ between at least
        // two sections.
        String[] titles = {"Earn Points", "Mobile Recharge", "Top Earners (Daily)", "Making Millions", "FAQs"};
        Set<Integer> colours = new HashSet<>();
        for (int i = titles.length - 1; i >= 0; i--) {
            drawer.performItemClick(null, i, i);
            idle();
            assertEquals(titles[i], toolbar.getTitle());
            colours.add(((ColorDrawable) toolbar.getBackground()).getColor());
        }
        assertTrue(colours.size() > 1);

        shadowOf(main).clickMenuItem(R.id.action_history);
        idle();
        assertEquals("Balance History", toolbar.getTitle());
        // Back from Balance History must restore the Earn section, both its title and its
        // fragment.
        main.onBackPressed();
        idle();
        assertEquals("Earn Points", toolbar.getTitle());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof EarnFragment);

        claim("", 0); // a points notification without a reward id
        // An empty reward id triggers no claim. The test waits for the HTTP client to have no
        // running calls before checking that no toast appeared.
        waitFor(() -> AppHelper.getHttpClient(app).getDispatcher().getRunningCallCount() == 0);
        idle();
        assertNull(ShadowToast.getLatestToast());

        ActivityController<MainActivity> claimed = claim(server.issueReward(uniqid, 25), 0);
        TextView points = (TextView) claimed.get().findViewById(R.id.num_points);
        waitFor(() -> points.getText().toString().equals("25"));
        assertEquals("25 points added to your account", ShadowToast.getTextOfLatestToast());
        // Three launches so far (the plain one, the empty claim and this one), and the recreate
        // adds none.
        claimed.recreate(); // a rotation neither claims again nor counts a launch
        assertEquals("25 points added to your account", ShadowToast.getTextOfLatestToast());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("launchCount", 0));
        String second = server.issueReward(uniqid, 25);
        // A second reward is refused when claimed right after the first and again 23 hours later;
        // at 25 hours it goes through and the balance reaches 50.
        for (long hours : new long[] {0, 23}) {
            claim(second, hours);
            assertEquals("You have already claimed your reward today", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(25, server.balance(uniqid));
        claim(second, 25);
        waitFor(() -> server.balance(uniqid) == 50);
    }

    @Test
    public void tipsShowLinkEarningsAndShare() throws Exception {
        registerUser("410", "Nisha Rao", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A cursor with four empty rows stands in for the phone's contacts while the tips section
        // builds its text.
        RoboCursor contacts = new RoboCursor();
        contacts.setResults(new Object[4][1]);
        shadowOf(main.getContentResolver()).setCursor(ContactsContract.Contacts.CONTENT_URI, contacts);
        ((ListView) main.findViewById(R.id.drawer)).performItemClick(null, 3, 3);
        idle();

        Spanned text = (Spanned) ((TextView) main.findViewById(R.id.mainText)).getText();
        List<String> coloured = new ArrayList<>();
        // Collects the text under each colour span, which is expected to be the referral link with
        // the user's id and the earnings figure.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            coloured.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        assertEquals(Arrays.asList("rewards.example/" + AppPrefs.getInstance(app).getUserId(), "\u20b9120"), coloured);

        main.findViewById(R.id.shareButton).performClick();
        idle();
        // The share button shows InviteDialogFragment under the tag "dialog".
        DialogFragment invite = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(invite instanceof InviteDialogFragment && invite.getDialog().isShowing());
    }

    @Test
    public void ratingPromptEveryFifthLaunch() throws Exception {
        // The prompt shows on the fifth launch; dismissing it with the negative button lets it
        // show again five launches later.
        launches(5, true).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog prompt = launches(5, true);
        ((CheckBox) ((ViewGroup) shadowOf(prompt).getView()).getChildAt(0)).setChecked(true);
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        launches(5, false);

        // With the user cleared, the prompt returns. Its positive button opens a chooser wrapping
        // the store intent, and after that no prompt shows for five more launches.
        clearUser();
        launches(5, true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, store.getAction());
        assertEquals("market://details?id=com.melsalix.makemoney",
                ((Intent) store.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        launches(5, false);
    }

    // Launches the main screen n times; the prompt must show on the last launch only if expected.
    private AlertDialog launches(int n, boolean promptOnLast) {
        for (int i = 1; i <= n; i++) {
            // create() alone is enough to count a launch and decide on the prompt.
            Robolectric.buildActivity(MainActivity.class).create();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The message names the launch, so a failure shows which launch broke the expectation.
            assertEquals("launch " + i, i == n && promptOnLast, dialog != null && dialog.isShowing());
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
