/*
 * Drives the balance history, leaderboard, FAQ and direct-deal screens of MainActivity under
 * Robolectric, seeding and checking the test backend through `server`, `post` and `registerUser`.
 * Each test calls openMain first, because the `main` field it sets is what the helpers text,
 * title, drawer and openDeals read. Network failure is simulated by offline, which splices a
 * failing interceptor into the shared HTTP client and later removes it, so every offline(true)
 * must be undone with offline(false). install fakes an installed package with a chosen
 * first-install time, which the deal validation tests rely on.
 */
package com.melsalix.makemoney;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;
import com.squareup.okhttp.Interceptor;

import example.backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Balance history, leaderboard, FAQ, direct deals and deal details, each reached from MainActivity
 * as a user does; deal details also covers canClaimReward's three branches.
 */
public class ListScreensTest extends AppTestCase {
    /**
     * Set only by openMain; helpers that read it fail with a null pointer if a test skips
     * openMain.
     */
    private MainActivity main;

    @Test
    @Config(qualifiers = "h1000dp")
    public void balanceHistoryShowsRowsByTypeAndRetries() throws Exception {
        // The returned id is the backend key used to credit points and mark deals for this user.
        String me = registerUser("10", "Asha", "");
        openMain();
        shadowOf(main).clickMenuItem(R.id.action_history);
        idle();
        TextView message = main.findViewById(R.id.textView);
        // Before any activity the message reads "0 Friends referred" and the balance is 0, which
        // confirms the empty-history state.
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("0 Friends referred", message.getText().toString());
        assertEquals("Balance: 0", text(R.id.cur_points));
        assertEquals("Balance History", title());

        // Registering a second user with `ref` set to our id makes them a referral, which shows up
        // below as the "Ravi: 10" row.
        post("profile.php", "uuid", "20", "token", "t", "jsondata", "{\"name\":\"Ravi\"}", "ref",
                AppPrefs.getInstance(app).getUserId()); // a referral with no profile picture
        server.credit(me, "adscend", 50);
        server.credit(me, "daily", 5);
        // A ₹10 recharge costs 20 points, so the expected balance is 10 + 50 + 5 - 20 = 45.
        post("recharge.php", "uniqid", me, "operatorcode", "AT", "mobilenumber", "9810012345", "amount", "10",
                "appv", "1.0");
        // Going offline before the tap makes the reload fail and show the retry text; the second
        // tap, back online, loads the rows.
        offline(true);
        message.performClick();
        waitFor(() -> message.getText().toString().equals("Error in network connection. Tap to retry"));
        offline(false);
        message.performClick();
        RecyclerView list = main.findViewById(R.id.listView);
        // Four rows are expected: one recharge, two credits and one referral.
        waitFor(() -> list.getChildCount() == 4);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            View row = list.getChildAt(i);
            // Each row kind uses a different label view (mobilenumber, name or provider), so the
            // first one present in the row is taken.
            TextView label = row.findViewById(R.id.mobilenumber) != null ? row.findViewById(R.id.mobilenumber)
                    : row.findViewById(R.id.name) != null ? row.findViewById(R.id.name) : row.findViewById(R.id.provider);
            rows.add(label.getText() + ": " + ((TextView) row.findViewById(R.id.points)).getText());
        }
        // The rows are expected in reverse order of creation: the recharge posted last comes first
        // and the referral comes last.
        assertEquals(asList("9810012345: 20", "Bonus Daily Reward: 5", "Completed offer from adscend: 50", "Ravi: 10"),
                rows);
        assertEquals("Balance: 45", text(R.id.cur_points));
        // Once rows exist, the friends and error message is hidden.
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test
    public void leaderboardRanksTodayAndOpensProfile() throws Exception {
        // Vik is registered by posting profile.php directly, and his uniqid is read from the JSON
        // reply; his link is what the profile dialog opens later.
        String vik = new JSONObject(post("profile.php", "uuid", "30", "token", "t", "jsondata",
                "{\"name\":\"Vik\",\"link\":\"https://www.facebook.com/30\"}")).getString("uniqid"); // no picture
        String me = registerUser("10", "Asha", "");
        server.credit(vik, "adscend", 50);
        server.credit(me, "tapjoy", 30);
        openMain();
        // Drawer row 2 is the daily leaderboard.
        drawer(2);
        TextView rank = main.findViewById(R.id.rankView);
        waitFor(() -> rank.getVisibility() == View.VISIBLE);
        assertEquals("You are at 2 position with 30 points today", rank.getText().toString());
        assertEquals("Top Earners (Daily)", title());
        ListView list = main.findViewById(R.id.listView);
        // Row 0 is the header. Because three ids are read, rows() joins the cells with spaces,
        // giving "1 Vik 50".
        assertEquals(asList("Rank Name Points", "1 Vik 50", "2 Asha 30"), rows(list, R.id.sno, R.id.name, R.id.points));

        // Tapping the header row opens no dialog, while tapping row 1 asks to open Vik's profile.
        list.performItemClick(null, 0, 0);
        assertNull(ShadowDialog.getLatestDialog());
        list.performItemClick(null, 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Open profile of Vik ?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming starts an activity whose data is Vik's profile link.
        assertEquals("https://www.facebook.com/30", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void faqShowsEightQuestionsWithAnswers() throws Exception {
        openMain();
        // Drawer row 4 is the FAQ section.
        drawer(4);
        assertEquals("FAQs", title());
        // The FAQ list is the first child of the content container, not a view with its own id.
        List<String> faqs = rows((ListView) ((ViewGroup) main.findViewById(R.id.content)).getChildAt(0),
                R.id.textView, R.id.textView1);
        assertEquals(8, faqs.size());
        for (String faq : faqs) {
            // Two ids are read, so each entry is "question\nanswer"; the pattern needs a single
            // question line ending in "?" followed by a non-empty answer.
            assertTrue(faq, faq.matches("[^\n]+\\?\n.+"));
        }
        assertEquals("How do i earn points?\nYou can earn points by completing offers from our various offer"
                + " providers (eg. Adscend, TapJoy, Supersonic, Fyber etc.)", faqs.get(0));
        assertEquals("I have more questions?\nContact us at support@rewards.example anytime and we will be happy"
                + " to assist:)", faqs.get(7));
    }

    @Test
    public void directDealsListRetriesOpensDetailsAndEmpties() throws Exception {
        String me = registerUser("10", "Asha", "");
        openMain();
        // Going offline before opening the deals makes the first load show the no-connection
        // message.
        offline(true);
        ListView list = openDeals();
        TextView error = main.findViewById(R.id.errorView);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("No Internet Connection.\nTap here to retry", error.getText().toString());
        offline(false);
        error.performClick();
        // Tapping the error retries the load, which should yield the three deals and hide the
        // error.
        waitFor(() -> list.getCount() == 3);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(asList("Install Example Game", "Try Example Shop", "Visit Example News"), rows(list, R.id.title));

        // The third deal's points are added manually, so its details hide the validate button.
        list.performItemClick(null, 2, 2);
        idle();
        assertEquals("Visit Example News", title());
        assertEquals("Open Example News in your browser.\nPoints are added by our team.", text(R.id.desc));
        assertEquals(View.GONE, main.findViewById(R.id.validateOffer).getVisibility());

        // After all three deals are marked done on the backend, going back reloads the list, which
        // is now empty and shows the no-offers text.
        for (String deal : new String[] {"1", "2", "3"}) {
            post("directdeals/deals.php", "done", deal, "uniqid", me);
        }
        main.onBackPressed();
        idle();
        TextView empty = main.findViewById(R.id.errorView);
        waitFor(() -> empty.getText().toString().equals("No new offers. Check back again in couple of hours"));
    }

    @Test
    public void dealDetailsGoAndValidation() throws Exception {
        String me = registerUser("10", "Asha", "");
        openMain();
        ListView list = openDeals();
        waitFor(() -> list.getCount() == 3);
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("Install Example Game", title());
        // The points view holds two lines, the number and the word "points".
        assertEquals(asList("Install Example Game", "40\npoints", "Install and play for 1 hour",
                "Install Example Game from the Play Store and play it for at least 1 hour."),
                asList(text(R.id.title), text(R.id.points), text(R.id.shortdesc), text(R.id.desc)));
        main.findViewById(R.id.goBtn).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game",
                shadowOf(main).getNextStartedActivity().getDataString());

        // The deal needs an hour of play. With no package installed, validation fails at once; an
        // install 10 minutes old only gets the "will receive points" toast and no credit.
        View validate = main.findViewById(R.id.validateOffer);
        validate.performClick();
        assertEquals("You have not installed the app", ShadowToast.getTextOfLatestToast());
        install("com.example.game", 10 * 60 * 1000L);
        validate.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You will receive points "));
        assertEquals(0, server.balance(me));

        // The one-element array lets the anonymous receiver increment a counter; exactly one
        // pointsadded broadcast is expected after the credit.
        int[] refreshes = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                refreshes[0]++;
            }
        }, new IntentFilter("com.melsalix.makemoney.pointsadded"));
        // Installed two hours ago, which passes the one-hour rule, so the 40 points are credited.
        install("com.example.game", 2 * 3600 * 1000L);
        validate.performClick();
        waitFor(() -> "40 points added to your account".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> refreshes[0] == 1);
        assertEquals(40, server.balance(me));
        // A further validation after the credit reports the offer as already completed.
        validate.performClick();
        TextView validateText = main.findViewById(R.id.validateText);
        waitFor(() -> validateText.getText().toString().equals("You have already completed this offer"));
    }

    private void openMain() {
        // setup() runs the activity through create, start and resume, so its views and first
        // requests exist before the test continues.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Clicks a drawer row by position, then drains the main looper so the new section is on
     * screen.
     */
    private void drawer(int row) {
        ((ListView) main.findViewById(R.id.drawer)).performItemClick(null, row, row);
        idle();
    }

    private ListView openDeals() {
        // The Direct Deals entry is found through its name label, and its parent row is what takes
        // the click.
        TextView source = main.findViewById(R.id.offer_name);
        assertEquals("Direct Deals", source.getText().toString());
        ((View) source.getParent()).performClick();
        idle();
        return main.findViewById(R.id.listView);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so pending fragment transactions and posted
        // UI updates finish before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private String title() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
    }

    /**
     * Each row is built through the adapter instead of read from visible children, so rows beyond
     * the screen are included too.
     */
    private static List<String> rows(ListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String text = "";
            for (int id : ids) {
                // Cells are joined with a space when more than two ids are given and with a
                // newline otherwise. For example, (sno, name, points) gives "1 Vik 50", and
                // (textView, textView1) gives "Q?\nA".
                text += (text.isEmpty() ? "" : ids.length > 2 ? " " : "\n") + ((TextView) row.findViewById(id)).getText();
            }
            rows.add(text);
        }
        return rows;
    }

    /** A stopped backend's interceptor, put after the TLS check, fails every call. */
    private void offline(boolean off) throws Exception {
        List<Interceptor> interceptors = AppHelper.getHttpClient(app).interceptors();
        if (off) {
            BackendServer down = BackendServer.start(0);
            down.stop();
            interceptors.add(1, down.interceptor());
        } else {
            // Removes whatever sits at index 1, so it must only follow offline(true) with no other
            // interceptor inserted at that position in between.
            interceptors.remove(1);
        }
    }

    private void install(String pkg, long ago) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // firstInstallTime is set `ago` milliseconds in the past; deal validation compares it with
        // the required play time.
        info.firstInstallTime = System.currentTimeMillis() - ago;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
