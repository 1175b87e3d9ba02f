/*
 * Shows one deal's icon, texts and points and opens its link, and for deals that carry validation
 * data it lets the user claim the reward. The Deal travels in the fragment arguments via
 * newInstance and is rebuilt in onCreateView. A claim must first pass canClaimReward, which
 * compares the target app's install time with the deal's required time. ValidateDealTask then
 * posts the deal id and user uniqid and reports the server's answer, refreshing the account on
 * success. The host activity must be a MainActivity.
 */
package com.melsalix.makemoney.deals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalix.makemoney.MainActivity;
import com.melsalix.makemoney.R;
import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;
import com.melsalix.makemoney.misc.ColorPalette;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DealDetailsFragment extends Fragment {
    /**
     * Rebuilt from the arguments in each onCreateView and read later by onResume and the click
     * handlers.
     */
    Deal deal;
    String uniqId;
    /**
     * Bound only when the deal has validation data; ValidateDealTask uses these views and is
     * started only from that branch.
     */
    private RelativeLayout validateLayout;
    private ProgressBar validateBar;
    private TextView validateText;

    //helper newInstance which passes the Deal in the arguments Bundle
    public static DealDetailsFragment newInstance(Deal deal) {
        DealDetailsFragment fragment = new DealDetailsFragment();
        Bundle args = deal.toBundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        uniqId = AppPrefs.getInstance(getContext()).getUniqid();
//        extracting Deal instance from the arguments bundle
        deal = new Deal(getArguments());
        View root = inflater.inflate(R.layout.direct_deals_details_fragment, container, false);

//        now assigning data to views

        ImageView icon = (ImageView) root.findViewById(R.id.icon);
        TextView title = (TextView) root.findViewById(R.id.title);
        TextView points = (TextView) root.findViewById(R.id.points);
        TextView desc = (TextView) root.findViewById(R.id.desc);
        TextView shortdesc = (TextView) root.findViewById(R.id.shortdesc);
        Button button = (Button) root.findViewById(R.id.goBtn);

//        offers that can be validated have a "v" property
        if (!deal.rawJson.equals("")) {

            //adding validate button for the offer

            validateLayout = (RelativeLayout) root.findViewById(R.id.validateOffer);
            validateLayout.setVisibility(View.VISIBLE);
            validateBar = (ProgressBar) root.findViewById(R.id.validateBar);
            validateText = (TextView) root.findViewById(R.id.validateText);

            validateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
//                    ensuring that the app is installed and the time for which it has to remain installed
//                    has passed
                    try {
                        // A JSONException from malformed "v" data is only logged, so the tap then
                        // has no visible effect.
                        if(canClaimReward(deal.getPackage(),deal.getTime())) {
                            new ValidateDealTask(getContext(), deal.dealId,uniqId).execute();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            });
        }
        // An empty icon URL shows a translucent placeholder instead of a Picasso load.
        if (!deal.iconUrl.equals("")) {
            Picasso.with(getContext()).load(deal.iconUrl).into(icon);
        } else {
            icon.setImageResource(R.drawable.translucent);
        }
        title.setText(deal.title);
        shortdesc.setText(deal.shortDesc);
        points.setText(deal.getPointsLabel());
        desc.setText(deal.getFormattedDesc());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming strips surrounding whitespace from the server's URL before it is
                // parsed.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deal.goUrl.trim()));
                startActivity(intent);

            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).updateToolbar(deal.title, ColorPalette.byIndex(7));
    }

    public void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only when the app is installed and has stayed installed for at least
     * requiredTime ms; otherwise a toast says why. E.g. installed at 10:00 with requiredTime
     * 10,800,000 (3 h) and tapped at 11:00: elapsed 3,600,000 < 10,800,000, so the toast reads
     * "You will receive points in 2 hours".
     */
    private boolean canClaimReward(String packageName, long requiredTime) {
        boolean canClaim = false;
        long installTime = AppInstallUtils.getInstallTime(getContext(), packageName);
//   installTime == 0 indicates that the app is not installed
        if (installTime == 0) {
            showToast("You have not installed the app");
        } else if ((System.currentTimeMillis() - installTime) < requiredTime) {
// app is installed but requiredTime has not been reached
            showToast("You will receive points " + DateUtils.getRelativeTimeSpanString(installTime + requiredTime, System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS));
        } else {
            canClaim = true;
        }
        return canClaim;
    }


//class used to validate offers with "v" property
    class ValidateDealTask extends AsyncTask<Void, Void, JSONObject> {

        Request request;
        OkHttpClient client;

        public ValidateDealTask(Context context, String dealId, String uniqid) {
            // The deal id goes as "done" and the user id as "uniqid" in the form body.
            request = new Request.Builder()
                    .url("https://backend.example/directdeals/deals.php?uniqid=")
                    .post(new FormEncodingBuilder().add("done", dealId).add("uniqid", uniqid).build())
                    .build();
            client = AppHelper.getHttpClient(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disabling the row while the request runs keeps repeated taps from sending duplicate
            // claims.
            validateLayout.setEnabled(false);
            validateBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                // Any network or parse failure returns null, which onPostExecute reports as a
                // generic error.
                return new JSONObject(client.newCall(request).execute().body().string());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);
            // Skips the view updates once the fragment has left its activity, since getActivity
            // and the views may then be unusable.
            if (isCancelled() || isDetached() || !isAdded()) return;
            validateLayout.setEnabled(true);
            validateBar.setVisibility(View.INVISIBLE);
            if (jsonObject != null) {
                // A missing status counts as 0 and a missing msg as "Error Occurred"; status 1
                // shows msg as a toast and refreshes MainActivity's account, status 0 shows msg in
                // the validate area, and any other value only re-enables the row.
                int status = jsonObject.optInt("status", 0);
                String msg = jsonObject.optString("msg", "Error Occurred");
                switch (status) {
                    case 1:
                        showToast(msg);
                        ((MainActivity) getActivity()).getAccount().refresh();
                        break;
                    case 0:
                        validateText.setText(msg);
                        break;
                }
            } else {
                showToast("Error Occurred");
            }
        }
    }

}
