/*
 * Runs the app's single screen: a toolbar with a drawer toggle, a drawer list whose taps call
 * showSection, and one content frame that sections replace and pushed screens stack onto through
 * showFragment. Facebook share and Messenger dialogs register their callbacks on one shared
 * callbackManager, which onActivityResult feeds. On first creation only, it shows the Earn
 * section, builds a RatingPrompt and tries to claim a reward named in the launching intent. A
 * successful claim marks the day as claimed and sends the local points broadcast through Account.
 * Network callbacks report through showToast, which hops to the UI thread.
 */
package com.melsalix.makemoney;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.analytics.tracking.events.EventTracker;
import com.analytics.tracking.events.ShareRecord;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;
import com.melsalix.makemoney.fragments.EarnFragment;
import com.melsalix.makemoney.fragments.FaqFragment;
import com.melsalix.makemoney.fragments.LeaderboardFragment;
import com.melsalix.makemoney.fragments.TipsFragment;
import com.melsalix.makemoney.gcm.FcmRegistrationIntent;
import com.melsalix.makemoney.misc.ColorPalette;
import com.melsalix.makemoney.misc.RatingPrompt;
import com.melsalix.makemoney.recharge.RechargeFragment;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts every section in one content frame, reached from the navigation drawer. Sections set the
 * toolbar's title and colours themselves when they resume.
 */
public class MainActivity extends AppCompatActivity {

    // The order of the drawer rows; Earn Points is shown first.
    String[] sections = {"Earn Points", "Mobile Recharge", "Top Earners", "Making Millions", "FAQs"};

    // TipsFragment's text promises up to this many rupees for each friend who joins.
    static final int RUPEES_PER_REFERRAL = 30;

    /**
     * Assigned in onCreate; the toolbar methods below assume onCreate has already run.
     */
    Toolbar toolbar;
    DrawerLayout drawerLayout;
    /**
     * One manager serves both share dialogs; it is created in onCreate and fed by
     * onActivityResult.
     */
    CallbackManager callbackManager;
    Account account = new Account();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Passing the toolbar makes the toggle draw its icon there; syncState after adding the
        // listener sets that icon to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        ListView drawerList = (ListView) findViewById(R.id.drawer);
        drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sections));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position goes straight into showSection's switch, so the sections array
                // order must match that switch's cases.
                showSection(position);
                drawerLayout.closeDrawers();
            }
        });

        // Created outside the saved-state branch so it also exists after recreation, before any
        // share dialog registers with it.
        callbackManager = CallbackManager.Factory.create();
        // Null only on first creation; after a rotation the fragment manager restores the shown
        // fragment, and neither the rating prompt nor the reward claim runs again.
        if (savedInstanceState == null) {
            showSection(0);
            // Built only for its constructor's effects; the instance is not kept.
            new RatingPrompt(this, 5);
            claimReward(getIntent());
        }

        // Uploads a push token that arrived before the user registered.
        startService(new Intent(this, FcmRegistrationIntent.class));
    }

    // A section replaces the whole back stack.
    public void showSection(int position) {
        Fragment fragment;
        // The default branch covers position 0 and any other value, so showSection(7) also shows
        // Earn.
        switch (position) {
            case 1:
                fragment = new RechargeFragment();
                break;
            case 2:
                fragment = new LeaderboardFragment();
                break;
            case 3:
                fragment = new TipsFragment();
                break;
            case 4:
                fragment = new FaqFragment();
                break;
            default:
                fragment = new EarnFragment();
        }
        FragmentManager manager = getSupportFragmentManager();
        // Popping with a null name and INCLUSIVE empties the whole back stack, so after a pushed
        // screen such as Direct Deals, Back no longer returns to it once a section is chosen.
        manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        manager.beginTransaction().replace(R.id.content, fragment).commit();
    }

    // A pushed screen goes on the back stack, so Back returns to the screen below it.
    public void showFragment(Fragment fragment, String title) {
        // The title doubles as the back stack entry's name.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .addToBackStack(title)
                .commit();
    }

    public void setToolbarTitle(String title) {
        toolbar.setTitle(title);
    }

    public void updateToolbarForSection(String title) {
        // Sections that pass only a title get a palette that ColorPalette derives from that title.
        updateToolbar(title, ColorPalette.byHash(title));
    }

    public void updateToolbar(String title, ColorPalette palette) {
        // The palette holds colour resource ids, which are resolved to colours here.
        toolbar.setBackgroundColor(getResources().getColor(palette.primaryColor));
        toolbar.setTitleTextColor(getResources().getColor(palette.textColor));
        // setStatusBarColor exists only from API 21, so older versions keep the theme's status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(palette.darkColor));
        }
        setToolbarTitle(title);
    }

    public Account getAccount() {
        return account;
    }

    public class Account {
        // EarnFragment reloads the balance on this broadcast.
        public void refresh() {
            // The action string must match the one the Earn screen listens for; the broadcast
            // stays inside the app process.
            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("com.melsalix.makemoney.pointsadded"));
        }
    }

    // What inviting every contact would pay.
    public int getPotentialEarnings() {
        // Stays 0 when the query fails or returns no cursor, giving 0 earnings.
        int contacts = 0;
        try {
            // Only the row count is used; with 40 contacts the result is 40 * 30 = 1200. A missing
            // contacts permission raises SecurityException, which is caught below.
            Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                contacts = cursor.getCount();
                cursor.close();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return contacts * RUPEES_PER_REFERRAL;
    }

    public void shareOnFacebook() {
        ShareDialog shareDialog = new ShareDialog(this);
        // Each dialog registers under its own request code, so the shared manager can route a
        // result back to the matching ShareCallback.
        shareDialog.registerCallback(callbackManager, new ShareCallback("Facebook"), 1002);
        shareDialog.show(AppPrefs.getInstance(this).buildShareContent());
    }

    public void inviteWithMessenger() {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.registerCallback(callbackManager, new ShareCallback("Messenger"), 1003);
        messageDialog.show(AppPrefs.getInstance(this).buildShareContent());
    }

    class ShareCallback implements FacebookCallback<Sharer.Result> {
        /**
         * Labels the platform in both the tracked share record and the error toast.
         */
        String method;

        ShareCallback(String method) {
            this.method = method;
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            EventTracker.getInstance().track(new ShareRecord().setMethod(method));
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            showToast("Unable to share on " + method);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the share dialogs reach their ShareCallback only through this call.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // A reward notification opens this screen with "points" and "rewardid"; one claim a day.
    private void claimReward(Intent intent) {
        String rewardId = intent.getStringExtra("rewardid");
        // A launch without a reward id, as from the launcher, has nothing to claim.
        if (rewardId == null || rewardId.isEmpty()) {
            return;
        }
        final AppPrefs prefs = AppPrefs.getInstance(this);
        // Checked locally before any request; the claim is marked only after the server reports
        // success, so a failed attempt can be retried the same day.
        if (!prefs.canClaim()) {
            showToast("You have already claimed your reward today");
            return;
        }
        FormEncodingBuilder body = new FormEncodingBuilder()
                .add("uniqid", prefs.getUniqid())
                .add("rewardid", rewardId)
                .add("points", String.valueOf(intent.getIntExtra("points", 0)));
        // enqueue returns at once and runs the callbacks on an OkHttp background thread, which is
        // why they report through showToast.
        AppHelper.getHttpClient(this).newCall(new Request.Builder()
                .url("https://rewards.example/claim_reward.php")
                .post(body.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                showToast("Unable to claim your reward. Please check your internet connection");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // The HTTP status code is not consulted; only the JSON body decides, and a
                    // body that is not JSON lands in the JSONException branch.
                    JSONObject res = new JSONObject(response.body().string());
                    // An answer without a status field counts as a failed claim.
                    if (res.optBoolean("status", false)) {
                        prefs.markClaimed();
                        account.refresh();
                    }
                    // The server's message is shown on success and failure alike, with "Error
                    // Occurred" when it sends none.
                    showToast(res.optString("msg", "Error Occurred"));
                } catch (JSONException e) {
                    showToast("Unable to claim your reward");
                }
            }
        });
    }

    private void showToast(final String text) {
        // Callers include OkHttp callback threads, and toasts must be created on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
