/*
 * Builds the earn-points screen by stacking several cards into one LinearLayout: the points
 * balance with its currency value, a page-like card shown only until the like is recorded, an
 * invite card with the referral link, an invite bonus card and the offerwall views.
 * LoadBalanceTask fetches the balance; it runs on every onStart, on a tap of the points text, and
 * whenever the points-added local broadcast arrives while the fragment is resumed. Its reply also
 * refreshes the per-referral and per-like reward numbers and hands the offerwall breakdown to the
 * OfferwallManager. A like result arriving in onActivityResult is posted by LikeSubmitTask, which
 * on success stores the liked flag and hides the like card. Every lifecycle callback is forwarded
 * to the OfferwallManager.
 */
package com.melsalix.makemoney.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.share.widget.LikeView;
import com.melsalix.makemoney.MainActivity;
import com.melsalix.makemoney.R;
import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;
import com.melsalix.makemoney.misc.InviteBonusCard;
import com.melsalix.makemoney.offerwalls.OfferwallManager;
import com.nineoldandroids.animation.Animator;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class EarnFragment extends Fragment {

    /**
     * Created in onCreateView; the lifecycle callbacks below check it for null before forwarding
     * start, pause, resume, stop and destroy to it.
     */
    OfferwallManager adPresenter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called and the history action would not
        // appear.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_earn, container, false);
        LinearLayout frame = (LinearLayout) view.findViewById(R.id.frame);

        pointsText = (TextView) view.findViewById(R.id.num_points);
        // Tapping the balance reloads it; loadBalance ignores the tap while a load is already
        // running.
        pointsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBalance();
            }
        });
        amountText = (TextView) view.findViewById(R.id.amount);

        //reset state to invisible
        pointsText.setVisibility(View.INVISIBLE);
        amountText.setVisibility(View.INVISIBLE);

        // Used only for the liked check below; other code fetches AppPrefs again where it needs
        // it.
        userData = AppPrefs.getInstance(getActivity());

        //grey color for divider
        int grey = getResources().getColor(R.color.grey_200);

        //show like layout
        if(!userData.isFbLiked()){
            // The like card is built only while the stored liked flag is false, so likeContainer,
            // likeView, likeText and likeProgress stay null otherwise; showLikeText and
            // applyBalance check for that before touching them.
            likeContainer = inflater.inflate(R.layout.include_facebook_like, frame, false);
            likeProgress = (ProgressBar) likeContainer.findViewById(R.id.fbLikeProgressBar);
            likeView = (LikeView) likeContainer.findViewById(R.id.likeview);
            likeView.setObjectIdAndType("https://www.facebook.com/examplepage", LikeView.ObjectType.PAGE);
            likeView.setLikeViewStyle(LikeView.Style.BOX_COUNT);
            likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
            // Lets the like view start its flow from this fragment, so the returned bundle reaches
            // this fragment's onActivityResult.
            likeView.setFragment(this);
            // Taps anywhere on the card are forwarded to the like button.
            likeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    likeView.performClick();
                }
            });

            likeText = (TextView) likeContainer.findViewById(R.id.fb_text);
            // Shows 10 points until applyBalance replaces it with the server's ppl value.
            showLikeText(10);

            frame.addView(likeContainer);
            frame.addView(AppHelper.createDivider(getContext(), grey));
        }

        // Given this fragment and the frame; onActivityResult and onResume forward to it.
        inviteBonusCard = new InviteBonusCard(this, inflater, frame);

        loadingIndicator = (AVLoadingIndicatorView) view.findViewById(R.id.avloadingIndicatorView);
        // Stays visible until applyBalance hides it after the first load.
        loadingIndicator.setVisibility(View.VISIBLE);

        //show invite layout
        View inviteView = inflater.inflate(R.layout.include_invite_friends, frame, false);
        inviteView.findViewById(R.id.invite_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new InviteDialogFragment().show(getActivity().getSupportFragmentManager(), "sharedialog");
            }
        });
        frame.addView(inviteView);
        referralText = (TextView) inviteView.findViewById(R.id.refText);
        // Shows 10 until applyBalance replaces it with the server's ppr value.
        showReferralText(10);
        YoYo.with(Techniques.Bounce).duration(2000L).playOn(inviteView);


        //show offerwall stuff
        adPresenter = new OfferwallManager(getActivity());
        // The offerwall views go in after the invite card, so they sit below it.
        adPresenter.createViews(inflater, frame);

        return view;
    }

    private void showReferralText(int points) {
        //link display
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("Earn ").append(String.valueOf(points)).append(" points per referral\nLink: ");
        int offset = sb.length();
        sb.append(AppPrefs.getInstance(getActivity()).getProfileUrl().replace("http://", ""));
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue_700)), offset, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        referralText.setText(sb);
    }

    /**
     * Does nothing when the like card was never built, because likeText is then null.
     */
    private void showLikeText(int points) {
        if (likeText != null) {
            StringBuilder builder = new StringBuilder();
            builder.append("Like and get ").append(points).append(" points");
            likeText.setText(builder);
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so only broadcasts that arrive while
     * resumed trigger a reload.
     */
    BroadcastReceiver pointsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //a request to add points is completed. Now just load the balance
            loadBalance();
        }
    };

    ProgressBar likeProgress;

    /**
     * Posts the like result and reads a boolean status from the JSON reply. It swaps the like
     * button for a progress bar while the request runs.
     */
    class LikeSubmitTask extends AsyncTask<Void, Void, Boolean> {
        Request request;
        OkHttpClient client;

        public LikeSubmitTask(Context context, Request request) {
            this.request = request;
            this.client = AppHelper.getHttpClient(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean status = false;
            try {
                // Runs off the main thread. Any network or parse failure, or a missing status
                // field, yields false.
                String body = client.newCall(request).execute().body().string();
                JSONObject jsonObject = new JSONObject(body);
                status = jsonObject.optBoolean("status", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        @Override
        protected void onPreExecute() {
            likeProgress.setVisibility(View.VISIBLE);
            likeView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            // On success the liked flag is saved, so later onCreateView calls skip the like card
            // entirely.
            if (aBoolean) {
                //save to preferences
                AppPrefs.getInstance(getActivity()).setFbLiked(aBoolean);

                // View work and the toast happen only while the fragment is attached.
                if (isAdded() && likeContainer != null) {
                    YoYo.with(Techniques.RollOut).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            likeContainer.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    }).playOn(likeContainer);

                    likeContainer.setVisibility(View.GONE);

                    //show a toast to comfirm
                    Toast.makeText(getActivity(), "Points Awarded", Toast.LENGTH_SHORT).show();
                }
            } else {
                // On failure the like button comes back so the user can try again; the toast is
                // skipped when the fragment is detached.
                likeView.setVisibility(View.VISIBLE);
                likeProgress.setVisibility(View.GONE);

                if (isAdded()) {
                    Toast.makeText(getActivity(), "Error Occurred", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    LikeView likeView;
    View likeContainer;

    /**
     * keeps track of the loadbalance task that may or may not be running
     */
    LoadBalanceTask balanceTask;

    /**
     * helper to call balancetask asynchronously
     */
    public void loadBalance() {
        // An AsyncTask cannot be executed twice, so a finished one is replaced. A running one is
        // left alone, so repeated calls never start a second load; a pending one is simply
        // executed.
        if (balanceTask == null || balanceTask.getStatus() == AsyncTask.Status.FINISHED)
            balanceTask = new LoadBalanceTask();

        if (balanceTask.getStatus() != AsyncTask.Status.RUNNING)
            balanceTask.execute();
    }

    private class LoadBalanceTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            // The balance views stay hidden from here until applyBalance shows them again.
            loadingIndicator.setVisibility(View.VISIBLE);

            pointsText.setVisibility(View.INVISIBLE);
            amountText.setVisibility(View.INVISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject obj = null;

            // With no stored uniqid, no request is made and null is returned, which makes
            // applyBalance fall back to the saved values.
            String uniqid = AppPrefs.getInstance(getActivity()).getUniqid();
            if (uniqid != null) {
                try {
                    String json = AppHelper.getHttpClient(getActivity())
                            .newCall(new Request.Builder()
                                    .url("https://rewards.example/earnings.php?uniqid=".concat(uniqid))
                                    .build())
                            .execute().body().string();
                    obj = new JSONObject(json);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return obj;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            applyBalance(jsonObject);
        }

        /**
         * Skips all work if the fragment is detached or the task was cancelled. With a reply, the
         * balance is total minus used and is saved together with the conversion rate; without one,
         * the saved pair is used instead. The shown amount is points times conversion, truncated:
         * 37 points at 0.5 gives 18.5, shown as 18.
         */
        protected void applyBalance(JSONObject res) {
            if (isAdded() && !isCancelled()) {
                int points = 0;
                float conversion = 0.5f;
                AppPrefs data = AppPrefs.getInstance(getActivity());
                if (res != null) {
                    // optJSONObject gives null when breakdown is absent, and that null is passed
                    // on unchanged.
                    adPresenter.processData(res.optJSONObject("breakdown"));
                    points = res.optInt("total") - res.optInt("used");
                    // Missing server values fall back to defaults: conversion 0.5, and 10 for ppr
                    // and for ppl.
                    conversion = (float) res.optDouble("conversion", 0.5);
                    data.saveConversion(conversion, points);

                    int referralPoints = res.optInt("ppr", 10);
                    showReferralText(referralPoints);

                    // The like reward text is refreshed only while the like card exists.
                    if (likeContainer != null) {
                        int num = res.optInt("ppl", 10);
                        showLikeText(num);
                    }
                } else {
                    points = data.getPoints();
                    conversion = data.getConversion();
                }

                pointsText.setText(String.valueOf(points));
                float fpoints = (points * conversion);
                // The int cast truncates rather than rounds.
                String rupees = String.valueOf((int) fpoints);
                amountText.setText(points + " points = \u20b9 " + rupees);

                loadingIndicator.setVisibility(View.INVISIBLE);

                pointsText.setVisibility(View.VISIBLE);
                amountText.setVisibility(View.VISIBLE);
            }
        }
    }

    AVLoadingIndicatorView loadingIndicator;

    AppPrefs userData;
    TextView pointsText;
    TextView amountText;
    TextView likeText;
    TextView referralText;

    InviteBonusCard inviteBonusCard;

    /**
     * The offerwall is started before the framework's onStart. The balance is then reloaded each
     * time the fragment becomes visible.
     */
    @Override
    public void onStart() {
        //init start
        if (adPresenter != null)
            adPresenter.start();

        super.onStart();
        loadBalance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("Dev", "req:" + requestCode + ":" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // Every result goes to the invite bonus card first. Only RESULT_OK results that carry the
        // like protocol's result bundle are handled further here.
        inviteBonusCard.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            case Activity.RESULT_OK:
                Log.i("Dev", "returned success");
                Bundle extras = data != null ? data.getExtras() : null;
                if (extras != null) {
                    Log.i("Dev", "Not null");
                    Bundle likeData = extras.getBundle("com.facebook.platform.protocol.RESULT_ARGS");
                    if (likeData != null) {
                        boolean liked = likeData.getBoolean("object_is_liked", false);
                        // An unliked result only shows a toast, and no request is sent.
                        if (!liked) {
                            Toast.makeText(getActivity(), "You need to like the page to receive reward", Toast.LENGTH_SHORT).show();
                        } else {
                            // Every key in the returned bundle is copied as a form field using its
                            // string value, and the stored uniqid is added, so the server gets the
                            // like result exactly as returned.
                            Set<String> keys = likeData.keySet();
                            Iterator<String> it = keys.iterator();

                            FormEncodingBuilder builder = new FormEncodingBuilder();
                            while (it.hasNext()) {
                                String key = it.next();
                                builder.add(key, likeData.get(key).toString());
                                Log.i("Dev", key + ":" + likeData.get(key).toString());
                            }
                            builder.add("uniqid", AppPrefs.getInstance(getActivity()).getUniqid());
                            Request request = new Request.Builder()
                                    .url("https://rewards.example/fb_like.php")
                                    .post(builder.build())
                                    .build();
                            // LikeSubmitTask shows progress, sends the request off the main thread
                            // and handles the reply.
                            new LikeSubmitTask(getActivity(), request).execute();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onPause() {
        if (adPresenter != null)
            adPresenter.pause();

        super.onPause();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pointsReceiver);
    }

    @Override
    public void onResume() {
        if (adPresenter != null)
            adPresenter.resume();

        super.onResume();

        // This action must match the one used by the sender of the points-added broadcast.
        IntentFilter intentFilter = new IntentFilter("com.melsalix.makemoney.pointsadded");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pointsReceiver, intentFilter);

        ((MainActivity) getActivity()).updateToolbarForSection("Earn Points");

        // The rating bonus is re-checked on every resume.
        if (inviteBonusCard != null) {
            inviteBonusCard.checkRatingBonus();
        }
    }

    @Override
    public void onStop() {
        if (adPresenter != null)
            adPresenter.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (adPresenter != null)
            adPresenter.destroy();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Runs only because setHasOptionsMenu(true) is set in onCreateView.
        inflater.inflate(R.menu.menu_earn, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The history action opens the balance history screen. Every item is still passed to the
        // superclass, whose result is returned.
        switch (item.getItemId()) {
            case R.id.action_history:
                ((MainActivity) getActivity()).showFragment(new PointsHistoryFragment(), "Balance History");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
