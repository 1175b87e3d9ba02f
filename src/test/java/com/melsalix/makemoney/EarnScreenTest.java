package com.melsalix.makemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.LinkDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.melsalix.makemoney.data.AppPrefs;
import com.nineoldandroids.animation.ValueAnimator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Earn screen, like card, InviteBonusCard (thresholds, 8-second rule), InviteDialogFragment. */
public class EarnScreenTest extends AppTestCase {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private String uniqid;

    private void openEarn() throws Exception {
        // setup creates, starts and resumes the activity with no saved state, so Earn is shown
        // first.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The points view turning visible is the sign that the first balance load has finished.
        waitFor(() -> text(R.id.num_points).getVisibility() == View.VISIBLE);
    }

    private TextView text(int id) {
        return (TextView) main.findViewById(id);
    }

    private IntentForResult answer(int resultCode, Intent data) {
        // Takes the next activity started for a result and delivers the given answer to it; the
        // started intent is returned for checks.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(started.intent, resultCode, data);
        return started;
    }

    private Intent invites(int n) {
        // n null ids; only the count differs between calls.
        return new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[n]);
    }

    @Test
    public void balanceSourcesReferralAndReload() throws Exception {
        uniqid = registerUser("300", "Meena Das", "");
        // Credits total 300 + 120 = 420 points, with 15 points paid per referral.
        server.credit(uniqid, "tapjoy", 300);
        server.credit(uniqid, "adscend", 120);
        server.setPpr(15);
        openEarn();
        assertEquals("420", text(R.id.num_points).getText().toString());
        // 420 points = ₹210, so two points make a rupee, as 500 = ₹250 confirms below.
        assertEquals("420 points = \u20b9 210", text(R.id.amount).getText().toString());
        assertEquals("Earn 15 points per referral\nLink: rewards.example/" + AppPrefs.getInstance(app).getUserId(),
                text(R.id.refText).getText().toString());
        // A TreeMap sorts by source name, so the check does not depend on row order.
        TreeMap<String, String> rows = new TreeMap<>();
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.frame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            TextView name = (TextView) frame.getChildAt(i).findViewById(R.id.offer_name);
            // Dividers between rows have no name view and are skipped.
            if (name != null) {
                rows.put(name.getText().toString(),
                        ((TextView) frame.getChildAt(i).findViewById(R.id.offer_points)).getText().toString());
            }
        }
        // Sources the server never credited show 0 points.
        assertEquals("{Adscend=120 points, Direct Deals=0 points, Fyber=0 points, Supersonic=0 points, TapJoy=300 points}",
                rows.toString());

        server.credit(uniqid, "fyber", 80);
        // The same broadcast Account.refresh sends; the reload shows 420 + 80 = 500.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.melsalix.makemoney.pointsadded"));
        waitFor(() -> text(R.id.num_points).getText().toString().equals("500"));

        // With the server down, a tap on the points starts a reload that fails, and the last
        // amount must stay on screen.
        server.stop();
        text(R.id.num_points).performClick();
        waitFor(() -> text(R.id.num_points).getVisibility() == View.VISIBLE);
        assertEquals("500 points = \u20b9 250", text(R.id.amount).getText().toString());
    }

    @Test
    public void likeResultAwardsOnlyALike() throws Exception {
        uniqid = registerUser("310", "Arjun Nair", "");
        openEarn();
        main.findViewById(R.id.likeview).performClick();
        // The first click is answered with no data at all.
        answer(Activity.RESULT_OK, null);
        // An unliked answer only brings the toast; the liked one pays, so the final balance is
        // just the 10 points of one like.
        for (boolean liked : new boolean[] {false, true}) {
            main.findViewById(R.id.likeview).performClick();
            Bundle args = new Bundle();
            args.putBoolean("object_is_liked", liked);
            IntentForResult like = answer(Activity.RESULT_OK,
                    new Intent().putExtra("com.facebook.platform.protocol.RESULT_ARGS", args));
            assertEquals(LikeView.ACTION_LIKE, like.intent.getAction());
        }
        assertTrue(ShadowToast.showedToast("You need to like the page to receive reward"));
        waitFor(() -> "Points Awarded".equals(ShadowToast.getTextOfLatestToast()));
        // The like prompt is hidden once the reward is paid.
        assertFalse(main.findViewById(R.id.fb_text).isShown());
        assertEquals(10, server.balance(uniqid));
    }

    @Test
    public void inviteBonusCardGmailRatingMessenger() throws Exception {
        ValueAnimator.clearAllAnimations(); // earlier tests' animations, kept in static lists, stall new ones
        uniqid = registerUser("320", "Lata Iyer", "");
        openEarn();
        TextView title = text(R.id.gmail_logo);
        View card = (View) title.getParent();
        View progress = main.findViewById(R.id.gmail_progressbar);
        assertEquals("Share on Gmail", title.getText().toString());
        card.performClick();
        // Nine invites alone leave the progress bar hidden and pay nothing; one more pays the
        // card's first bonus, bringing the balance to 20.
        answer(Activity.RESULT_OK, invites(9));
        assertEquals(View.GONE, progress.getVisibility());
        card.performClick();
        answer(Activity.RESULT_OK, invites(1));
        awaitBonus(progress, 20);
        assertEquals("5 Stars", title.getText().toString());

        Object earn = main.getSupportFragmentManager().findFragmentById(R.id.content);
        // Reflection reaches the card's stored rating-click time so the test can move it back.
        Field helper = earn.getClass().getDeclaredField("inviteBonusCard");
        helper.setAccessible(true);
        Object bonus = helper.get(earn);
        Field clicked = bonus.getClass().getDeclaredField("lastRateClickTime");
        clicked.setAccessible(true);
        // Moving the click 7500 ms into the past is too soon and only brings the rule toast on
        // resume; 8001 ms passes the 8-second rule and starts the payout.
        for (long away : new long[] {7500, 8001}) {
            card.performClick();
            // The rating step sends the user to the app's store page.
            assertEquals("market://details?id=com.melsalix.makemoney",
                    shadowOf(main).getNextStartedActivityForResult().intent.getDataString());
            clicked.setLong(bonus, clicked.getLong(bonus) - away);
            // Pause and resume make the card check how long the user was away.
            controller.pause().resume();
            assertEquals(away > 8000, progress.getVisibility() == View.VISIBLE);
        }
        assertTrue(ShadowToast.showedToast("You need to rate us 5 stars and post a good review to receive the bonus"));
        awaitBonus(progress, 40);
        assertEquals("Share on Messenger", title.getText().toString());

        card.performClick();
        IntentForResult share = answer(Activity.RESULT_OK, new Intent());
        // The last step shares through Messenger; its payout brings the balance to 60 and the card
        // disappears.
        assertEquals(MessageDialog.ACTION, share.intent.getAction());
        awaitBonus(progress, 60);
        assertFalse(card.isShown());
    }

    private void awaitBonus(View progress, int balance) throws Exception {
        // The progress bar hides once the payout answer has arrived.
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals("Points Awarded", ShadowToast.getTextOfLatestToast());
        assertEquals(balance, server.balance(uniqid));
        // Runs 30 × 100 ms = 3 s of main-looper time so delayed posts and the card's animation
        // finish before the next step.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void inviteDialogRowsCarryTheReferralLink() throws Exception {
        registerUser("330", "Dev Patel", "");
        openEarn();
        String id = AppPrefs.getInstance(app).getUserId();
        // Facebook and Messenger rows carry the referral link, the other rows the profile link.
        String referral = "http://rewards.example/app.php?ref=" + id;
        String profile = "http://rewards.example/" + id;

        // Rows are 0 Facebook, 1 Messenger, 2 WhatsApp or a chooser, 3 app invite, 4 chooser.
        Intent facebook = pick(0).intent;
        assertEquals(ShareDialog.ACTION, facebook.getAction());
        assertEquals(referral, facebook.getStringExtra(LinkDialog.EXTRA_CONTENT_URL));
        Intent messenger = pick(1).intent;
        assertEquals(MessageDialog.ACTION, messenger.getAction());
        assertEquals(referral, messenger.getStringExtra(LinkDialog.EXTRA_CONTENT_URL));

        IntentForResult invite = pick(3);
        shadowOf(main).receiveResult(invite.intent, Activity.RESULT_OK, invites(10));
        assertEquals(11, invite.requestCode);
        assertEquals(profile, invite.intent.getStringExtra(AppInviteInvitation.EXTRA_DEEP_LINK));
        assertEquals(0, AppPrefs.getInstance(app).getGoogleInvites()); // only the card's own invites earn its bonus

        assertShared(pick(4).intent, profile);

        // checkActivities(true) makes a start with no matching activity throw, so a chooser is
        // registered first.
        install(new ComponentName("android", "android.Chooser"), new IntentFilter(Intent.ACTION_CHOOSER));
        shadowOf(app).checkActivities(true);
        assertShared(pick(2).intent, profile);
        // Once an activity in com.whatsapp accepts plain-text sends, row 2 targets that package
        // directly.
        install(new ComponentName("com.whatsapp", "com.whatsapp.Share"), new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        Intent whatsapp = pick(2).intent;
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).endsWith(profile));
    }

    private void install(ComponentName activity, IntentFilter filter) {
        // Implicit starts resolve only to filters with the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    // Opens the invite dialog from Earn's button, taps a row and returns what it started.
    private IntentForResult pick(int row) {
        main.findViewById(R.id.invite_friends).performClick();
        // Lets the dialog finish showing before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getListView().performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // Every row closes the dialog when tapped.
        assertFalse(dialog.isShowing());
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private void assertShared(Intent started, String link) {
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        // The inner send intent names no package, so the chooser can list every app that accepts
        // it.
        assertEquals(null, send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }
}
