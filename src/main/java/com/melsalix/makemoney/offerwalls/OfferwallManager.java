/*
 * Builds the Earn screen's list of offer sources from the parallel arrays KEYS and NAMES, one
 * tappable row per index. Row 0 pushes the Direct Deals list onto MainActivity's back stack; each
 * later row shows the provider Offerwall at index - 1. processData writes the points of each
 * source into the views that createViews kept, so createViews must run first. The host forwards
 * its lifecycle through start, pause, resume, stop and destroy to every Offerwall.
 */
package com.melsalix.makemoney.offerwalls;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsalix.makemoney.MainActivity;
import com.melsalix.makemoney.R;
import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;
import com.melsalix.makemoney.deals.DealListFragment;
import com.offerwall.Offerwall;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The offer sources on the Earn screen: the app's own Direct Deals and the offer providers. Row i
 * shows the points of breakdown key KEYS[i] from earnings.php.
 */
public class OfferwallManager {

    /**
     * KEYS and NAMES must keep the same length and order; index 0 has no Offerwall of its own.
     */
    static final String[] KEYS = {"directdeals", "adscend", "tapjoy", "supersonic", "fyber"};
    static final String[] NAMES = {"Direct Deals", "Adscend", "TapJoy", "Supersonic", "Fyber"};

    Activity activity;
    // The providers' offerwalls, for rows 1 and up.
    ArrayList<Offerwall> offerwalls = new ArrayList<>();
    /**
     * Filled by createViews; processData writes to every slot and needs it to have run.
     */
    TextView[] pointsViews = new TextView[KEYS.length];

    public OfferwallManager(Activity activity) {
        this.activity = activity;
        String uniqid = AppPrefs.getInstance(activity).getUniqid();
        // Starting at 1 keeps offerwalls.get(i - 1) aligned with NAMES[i]; TapJoy, row 2, is
        // offerwalls index 1.
        for (int i = 1; i < NAMES.length; i++) {
            offerwalls.add(new Offerwall(activity, NAMES[i], uniqid));
        }
    }

    public void createViews(LayoutInflater inflater, ViewGroup frame) {
        int grey = activity.getResources().getColor(R.color.grey_200);
        for (int i = 0; i < KEYS.length; i++) {
            // Inflated without attaching so the row can be added explicitly, each followed by a
            // divider.
            View row = inflater.inflate(R.layout.include_offer_source, frame, false);
            ((TextView) row.findViewById(R.id.offer_name)).setText(NAMES[i]);
            pointsViews[i] = (TextView) row.findViewById(R.id.offer_points);
            // A final copy lets the click listener capture the loop index.
            final int index = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(index);
                }
            });
            frame.addView(row);
            frame.addView(AppHelper.createDivider(activity, grey));
        }
    }

    private void open(int index) {
        if (index == 0) {
            ((MainActivity) activity).showFragment(new DealListFragment(), NAMES[0]);
        } else {
            offerwalls.get(index - 1).show();
        }
    }

    public void processData(JSONObject breakdown) {
        if (breakdown == null) {
            return;
        }
        for (int i = 0; i < KEYS.length; i++) {
            // optInt yields 0 for an absent key, so a source missing from the breakdown shows "0
            // points".
            pointsViews[i].setText(breakdown.optInt(KEYS[i]) + " points");
        }
    }

    public void start() {
        for (Offerwall offerwall : offerwalls) {
            offerwall.onStart();
        }
    }

    public void pause() {
        for (Offerwall offerwall : offerwalls) {
            offerwall.onPause();
        }
    }

    public void resume() {
        for (Offerwall offerwall : offerwalls) {
            offerwall.onResume();
        }
    }

    public void stop() {
        for (Offerwall offerwall : offerwalls) {
            offerwall.onStop();
        }
    }

    public void destroy() {
        for (Offerwall offerwall : offerwalls) {
            offerwall.onDestroy();
        }
    }
}
