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

import com.a.a.a.p;
import com.facebook.e;
import com.facebook.h;
import com.facebook.j;
import com.facebook.share.model.ShareLinkContent;
import com.melsalix.makemoney.R;
import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import org.json.JSONObject;

public class InviteBonusCard {
    private AppPrefs userData;
    private Fragment fragment;
    e callbackManager;
    private View card;
    private TextView titleView;
    private TextView messageView;
    private ProgressBar progressBar;

    public InviteBonusCard(Fragment fragment, LayoutInflater inflater, ViewGroup container) {
        this.userData = AppPrefs.getInstance(fragment.l());
        this.fragment = fragment;
        this.callbackManager =e.a_2.a();
        int color = fragment.m().getResources().getColor(R.color.grey_200);
        if (isBonusPending()) {
            this.card = inflater.inflate(R.layout.include_gmail_share, container, false);
            titleView = (TextView) card.findViewById(R.id.gmail_logo);
            messageView = (TextView) card.findViewById(R.id.gmail_text);
            progressBar = (ProgressBar) card.findViewById(R.id.gmail_progressbar);
            container.addView(card);
            container.addView(AppHelper.createDivider(fragment.l(), color));
            updateCard();
        }
    }

    private boolean updateCard() {
        if (!fragment.q()) {
            return false;
        }
        lastRateClickTime=0;
        if (userData.getGoogleInvites() < bonusThreshold) {
            messageView.setText("Share the app on gmail/sms with at least " + bonusThreshold + " people to get " + 2 * bonusThreshold + " bonus points");
            titleView.setText("Share on Gmail");
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppHelper.startGoogleInvite(fragment, 11213);
                }
            });
            titleView.setBackgroundColor(fragment.n().getColor(R.color.red_700));
        } else if (!userData.isPlayRated()) {
            titleView.setText("5 Stars");
            messageView.setText("Rate us 5 stars with a good review on Google Play Store");
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lastRateClickTime=System.currentTimeMillis();
                    fragment.m().startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + view.getContext().getPackageName())), 10000);
                }
            });
            titleView.setBackgroundColor(fragment.n().getColor(R.color.purple_700));
        } else {
            if (userData.isMarketInvited())
                return false;
            messageView.setText("Share the app with at least 10 people to get 20 bonus points");
            titleView.setText("Share on Messenger");
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (com.facebook.share.widget.b_2.a(ShareLinkContent.class)) {
                        com.facebook.share.widget.b_2 shareDialog = new com.facebook.share.widget.b_2(fragment);
                        shareDialog.a(callbackManager, new h<com.facebook.share.a_2.a_3>() {
                            @Override
                            public void a(com.facebook.share.a_2.a_3 result) {
                                com.a.a.a.b_2.c().a(new p().a("Messenger"));
                                if(result!=null)
                                new InviteTask("invitemessenger").execute();
                            }

                            @Override
                            public void a() {

                            }

                            @Override
                            public void a(j error) {

                            }
                        },1001);
                        shareDialog.a(userData.buildShareContent());
                    }
                }
            });
            titleView.setBackgroundColor(fragment.n().getColor(R.color.cyan_700));
        }
        return true;
    }

    private boolean isBonusPending() {
        return userData.getGoogleInvites() < bonusThreshold || !userData.isMarketInvited() || !userData.isPlayRated();
    }

    long lastRateClickTime=0;
    // A return from the store after more than 8 seconds counts as a rating
    public void checkRatingBonus(){
        if(lastRateClickTime!=0){
            if(System.currentTimeMillis()-lastRateClickTime>8000){
                new InviteTask("playstore").execute();
            }else{
                showToast("You need to rate us 5 stars and post a good review to receive the bonus");
            }
        }
    }

    private int bonusThreshold = 10;

    private void showToast(String text) {
        Toast.makeText(fragment.l(), text, Toast.LENGTH_LONG).show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 11213:
                if (resultCode == Activity.RESULT_OK) {
                    String[] invitationIds = com.google.android.gms.appinvite.c_2.a(resultCode, data);
                    Log.i("Robin", "bonus sent invites:" + invitationIds.length);
                    userData.addGoogleInvites(invitationIds.length);
                    if(userData.getGoogleInvites()>=bonusThreshold)
                        new InviteTask("invitegmail").execute();

                    com.a.a.a.b_2.c().a(new p().a("Gmail").a("number",invitationIds.length));
                } else {
                    showToast("You need to invite at least "+bonusThreshold+" people to receive the bonus");
                }
                break;
        }
        callbackManager.a(requestCode,resultCode,data);
        Log.i("Robin", "r:" + requestCode + ":" + resultCode);

    }

    private void awardBonus(String type) {
        switch (type) {
            case "invitefacebook":
                userData.setFbInvited(true);
                break;
            case "invitegmail":
                userData.setGoogleInvites(10);
                break;
            case "playstore":
                userData.setPlayRated(true);
                break;
            case "invitemessenger":
                userData.setMarketInvited(true);
                break;
        }
        Toast.makeText(fragment.l(), "Points Awarded", Toast.LENGTH_SHORT).show();
        if (!isBonusPending()) {
            com.b.a.a.c_2.a(com.b.a.a.b_2.FadeOutUp).a(new com.c.a.a_2.a_3() {
                @Override
                public void a(com.c.a.a_2 animation) {

                }

                @Override
                public void b(com.c.a.a_2 animation) {
                    card.setVisibility(View.GONE);
                }

                @Override
                public void c(com.c.a.a_2 animation) {

                }
            }).a(card);
        } else {
            com.b.a.a.c_2.a(com.b.a.a.b_2.Bounce).a(new com.c.a.a_2.a_3() {
                @Override
                public void a(com.c.a.a_2 animation) {

                }

                @Override
                public void b(com.c.a.a_2 animation) {
                    updateCard();
                }

                @Override
                public void c(com.c.a.a_2 animation) {

                }
            }).a(card);
        }
    }

    private class InviteTask extends AsyncTask<Void, Void, JSONObject> {
        Request request;
        String type;

        public InviteTask(String type) {
            this.type = type;
            FormEncodingBuilder builder = new FormEncodingBuilder();
            builder.add("type",type).add("uniqid", userData.getUniqid());
            request = new Request.Builder().url("http://invite.example/invite_bonus.php").post(builder.build()).build();
        }
        @Override
        protected JSONObject doInBackground(Void... params) {
            return sendRequest();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            handleResponse(result);
        }

        protected JSONObject sendRequest(Void... params) {
            JSONObject ret = null;
            try {
                String body = AppHelper.getHttpClient(fragment.l()).newCall(request).execute().body().string();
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
            if(result!=null && result.optBoolean("status", false)){
                awardBonus(this.type);
            }else{
                if(fragment!=null && fragment.l()!=null){
                    Toast.makeText(fragment.l(), "Error Occurred, please try again", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
