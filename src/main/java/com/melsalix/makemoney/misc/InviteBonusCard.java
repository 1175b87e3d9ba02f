/*
 * Shows one bonus card in a fragment that walks the user through three rewarded tasks in turn:
 * sending Google invites, rating the app on the Play Store, and sharing through Facebook
 * Messenger. updateCard picks the first unfinished task and wires the card's click to it. Results
 * come back through onActivityResult, checkRatingBonus or a Messenger callback, and each of these
 * starts an InviteTask. That task posts the bonus type and user id to a server, and on a true
 * "status" awardBonus records completion in AppPrefs, then either hides the card or bounces it and
 * shows the next task.
 */
package com.melsalix.makemoney.misc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.tracking.events.EventTracker;
import com.analytics.tracking.events.ShareRecord;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.melsalix.makemoney.R;
import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;
import com.nineoldandroids.animation.Animator;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import org.json.JSONObject;

public class InviteBonusCard {
    private AppPrefs userData;
    private Fragment fragment;
    /**
     * Shared by every Messenger dialog this card opens; its results only arrive when
     * onActivityResult below forwards them.
     */
    CallbackManager callbackManager;
    private View card;
    private TextView titleView;
    private TextView messageView;
    private ProgressBar progressBar;

    /**
     * When no bonus is pending nothing is inflated, so card, titleView, messageView and
     * progressBar stay null and the card never appears.
     */
    public InviteBonusCard(Fragment fragment, LayoutInflater inflater, ViewGroup container) {
        this.userData = AppPrefs.getInstance(fragment.getContext());
        this.fragment = fragment;
        this.callbackManager =CallbackManager.Factory.create();
        int color = fragment.getActivity().getResources().getColor(R.color.grey_200);
        // bonusThreshold is already 10 here because field initializers run before the constructor
        // body, even though the field is declared further down.
        if (isBonusPending()) {
            this.card = inflater.inflate(R.layout.include_gmail_share, container, false);
            titleView = (TextView) card.findViewById(R.id.gmail_logo);
            messageView = (TextView) card.findViewById(R.id.gmail_text);
            progressBar = (ProgressBar) card.findViewById(R.id.gmail_progressbar);
            // The card and then a grey divider are appended to the end of the container.
            container.addView(card);
            container.addView(AppHelper.createDivider(fragment.getContext(), color));
            updateCard();
        }
    }

    /**
     * Returns false without changing anything when the fragment is detached, or when all three
     * tasks are complete at the Messenger step; returns true once a task has been shown.
     */
    private boolean updateCard() {
        if (!fragment.isAdded()) {
            return false;
        }
        // Clearing the timestamp makes checkRatingBonus ignore returns until the rating card is
        // clicked again.
        lastRateClickTime=0;
        // Tasks are offered in a fixed order: Google invites until the count reaches the
        // threshold, then the store rating, then Messenger.
        if (userData.getGoogleInvites() < bonusThreshold) {
            // With the threshold at 10 this promises 20 points.
            messageView.setText("Share the app on gmail/sms with at least " + bonusThreshold + " people to get " + 2 * bonusThreshold + " bonus points");
            titleView.setText("Share on Gmail");
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 11213 is the request code that onActivityResult matches in order to count
                    // the sent invites.
                    AppHelper.startGoogleInvite(fragment, 11213);
                }
            });
            titleView.setBackgroundColor(fragment.getResources().getColor(R.color.red_700));
        } else if (!userData.isPlayRated()) {
            titleView.setText("5 Stars");
            messageView.setText("Rate us 5 stars with a good review on Google Play Store");
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Records the click time so checkRatingBonus can measure how long the user
                    // stayed in the store.
                    lastRateClickTime=System.currentTimeMillis();
                    // Request code 10000 has no case in onActivityResult; the rating is judged
                    // only by the timestamp.
                    fragment.getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + view.getContext().getPackageName())), 10000);
                }
            });
            titleView.setBackgroundColor(fragment.getResources().getColor(R.color.purple_700));
        } else {
            if (userData.isMarketInvited())
                return false;
            messageView.setText("Share the app with at least 10 people to get 20 bonus points");
            titleView.setText("Share on Messenger");
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If Messenger cannot show link content, the click does nothing.
                    if (MessageDialog.canShow(ShareLinkContent.class)) {
                        MessageDialog shareDialog = new MessageDialog(fragment);
                        // 1001 is the request code for this dialog; its result reaches the
                        // callback only through callbackManager.onActivityResult.
                        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onSuccess(Sharer.Result result) {
                                EventTracker.getInstance().track(new ShareRecord().setMethod("Messenger"));
                                // Only a non-null result triggers the server request; cancel and
                                // error are ignored and the card stays as it was.
                                if(result!=null)
                                new InviteTask("invitemessenger").execute();
                            }

                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onError(FacebookException error) {

                            }
                        },1001);
                        shareDialog.show(userData.buildShareContent());
                    }
                }
            });
            titleView.setBackgroundColor(fragment.getResources().getColor(R.color.cyan_700));
        }
        return true;
    }

    /**
     * True while any of the three tasks is unfinished; the constructor uses it to decide whether
     * to build the card, and awardBonus uses it to decide whether to remove it.
     */
    private boolean isBonusPending() {
        return userData.getGoogleInvites() < bonusThreshold || !userData.isMarketInvited() || !userData.isPlayRated();
    }

    /**
     * Zero means no rating click is waiting to be judged.
     */
    long lastRateClickTime=0;
    // A return from the store after more than 8 seconds counts as a rating
    public void checkRatingBonus(){
        // The timestamp is cleared only by updateCard, so repeated calls judge the same click
        // again. For example, a click at 1,000 ms and a call at 10,500 ms give 9,500 > 8,000 and
        // post "playstore", while a call at 5,000 ms shows the warning instead.
        if(lastRateClickTime!=0){
            if(System.currentTimeMillis()-lastRateClickTime>8000){
                new InviteTask("playstore").execute();
            }else{
                showToast("You need to rate us 5 stars and post a good review to receive the bonus");
            }
        }
    }

    /**
     * Number of Google invites needed for the Gmail bonus; the stored count is also set to this
     * value once that bonus is awarded.
     */
    private int bonusThreshold = 10;

    private void showToast(String text) {
        Toast.makeText(fragment.getContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * The host has to forward its activity results here, both for the Google invite request and
     * for the Facebook dialog results, which are passed on to callbackManager afterwards.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 11213:
                if (resultCode == Activity.RESULT_OK) {
                    String[] invitationIds = AppInviteInvitation.getInvitationIds(resultCode, data);
                    Log.i("Robin", "bonus sent invites:" + invitationIds.length);
                    // Adds the invitations just sent to the stored total; for example, 7 stored
                    // plus 4 sent gives 11, which reaches 10 and requests the Gmail bonus, while 7
                    // plus 2 only saves 9.
                    userData.addGoogleInvites(invitationIds.length);
                    if(userData.getGoogleInvites()>=bonusThreshold)
                        new InviteTask("invitegmail").execute();

                    EventTracker.getInstance().track(new ShareRecord().setMethod("Gmail").putAttribute("number",invitationIds.length));
                } else {
                    // A cancelled or failed invite screen adds nothing and only shows this
                    // reminder.
                    showToast("You need to invite at least "+bonusThreshold+" people to receive the bonus");
                }
                break;
        }
        callbackManager.onActivityResult(requestCode,resultCode,data);
        Log.i("Robin", "r:" + requestCode + ":" + resultCode);

    }

    /**
     * Reached only after the server confirms; stores the completion for the given type so that
     * isBonusPending and updateCard move on.
     */
    private void awardBonus(String type) {
        switch (type) {
            case "invitefacebook":
                userData.setFbInvited(true);
                break;
            case "invitegmail":
                // Sets the count to exactly the threshold, so any invites above it are dropped
                // once rewarded.
                userData.setGoogleInvites(bonusThreshold);
                break;
            case "playstore":
                userData.setPlayRated(true);
                break;
            case "invitemessenger":
                userData.setMarketInvited(true);
                break;
        }
        Toast.makeText(fragment.getContext(), "Points Awarded", Toast.LENGTH_SHORT).show();
        // With all tasks done the card fades upward and is hidden; otherwise it bounces, and
        // updateCard swaps in the next task when the animation ends.
        if (!isBonusPending()) {
            YoYo.with(Techniques.FadeOutUp).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    card.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(card);
        } else {
            YoYo.with(Techniques.Bounce).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    updateCard();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(card);
        }
    }

    /**
     * Runs one bonus claim off the main thread: onPreExecute shows the spinner, doInBackground
     * posts the form, and onPostExecute hides the spinner and either awards the bonus or reports
     * an error.
     */
    private class InviteTask extends AsyncTask<Void, Void, JSONObject> {
        Request request;
        String type;

        public InviteTask(String type) {
            this.type = type;
            FormEncodingBuilder builder = new FormEncodingBuilder();
            // The server receives the bonus type and the user's uniqid as form fields.
            builder.add("type",type).add("uniqid", userData.getUniqid());
            request = new Request.Builder().url("https://invite.example/invite_bonus.php").post(builder.build()).build();
        }
        @Override
        protected JSONObject doInBackground(Void... params) {
            return sendRequest();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            handleResponse(result);
        }

        protected JSONObject sendRequest() {
            JSONObject ret = null;
            try {
                // Any failure, whether a network error or a body that is not JSON, is caught and
                // yields null, which handleResponse reports as an error.
                String body = AppHelper.getHttpClient(fragment.getContext()).newCall(request).execute().body().string();
                ret = new JSONObject(body);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ret;
        }

        @Override protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        protected void handleResponse(JSONObject result) {
            progressBar.setVisibility(View.GONE);
            // A missing or false "status" counts as failure, so nothing is recorded locally.
            if(result!=null && result.optBoolean("status", false)){
                awardBonus(this.type);
            }else{
                if(fragment!=null && fragment.getContext()!=null){
                    Toast.makeText(fragment.getContext(), "Error Occurred, please try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
