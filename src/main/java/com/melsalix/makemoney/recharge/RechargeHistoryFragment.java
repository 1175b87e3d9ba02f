package com.melsalix.makemoney.recharge;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsalix.makemoney.R;
import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog listing the user's recharges, taken from the recharge entries of the points history:
 * number, amount, operator, outcome and date.
 */
public class RechargeHistoryFragment extends DialogFragment {

    ArrayAdapter<JSONObject> adapter;
    ProgressBar progressBar;
    TextView messageView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_list, null);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        // Shows both the empty-list notice and the error; a tap reloads either way.
        messageView = (TextView) root.findViewById(R.id.textView);
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadHistory();
            }
        });

        // text1 is only ArrayAdapter's target for toString(); both lines are overwritten below.
        adapter = new ArrayAdapter<JSONObject>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                JSONObject recharge = getItem(position);
                String status = recharge.optBoolean("s") ? "Successful" : "Failed";
                String time = DateUtils.formatDateTime(getContext(), recharge.optLong("c", 0),
                        DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                ((TextView) row.findViewById(android.R.id.text1)).setText(
                        recharge.optString("m") + "  ₹" + recharge.optString("a"));
                ((TextView) row.findViewById(android.R.id.text2)).setText(
                        operatorName(recharge.optString("o")) + " - " + status + " - " + time);
                return row;
            }
        };
        ((ListView) root.findViewById(R.id.listView)).setAdapter(adapter);

        loadHistory();
        return new AlertDialog.Builder(getActivity())
                .setTitle("Recharge History")
                .setView(root)
                .create();
    }

    /**
     * Special codes are the plain code plus "S" (e.g. "BSS" for BSNL), so an unknown code is
     * retried without its last "S". A code known in neither form is shown as it is.
     */
    static String operatorName(String code) {
        String name = AppHelper.carrierNames.get(code);
        if (name == null && code.endsWith("S")) {
            name = AppHelper.carrierNames.get(code.substring(0, code.length() - 1));
        }
        return name != null ? name : code;
    }

    void loadHistory() {
        new LoadHistoryTask(getActivity()).execute();
    }

    /**
     * Fetches the points history off the main thread; null stands for any network or JSON failure.
     */
    class LoadHistoryTask extends AsyncTask<Void, Void, JSONArray> {
        OkHttpClient client;
        Request request;

        public LoadHistoryTask(Context context) {
            client = AppHelper.getHttpClient(context);
            request = new Request.Builder()
                    .url("https://rewards.example/points_history.php?uniqid=" + AppPrefs.getInstance(context).getUniqid())
                    .build();
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            try {
                return new JSONArray(client.newCall(request).execute().body().string());
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray history) {
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (history == null) {
                messageView.setText("No Internet Connection.\nTap here to retry");
                messageView.setVisibility(View.VISIBLE);
                return;
            }
            adapter.clear();
            for (int i = 0; i < history.length(); i++) {
                // Only recharges; rewards and referrals in the same history are skipped.
                JSONObject entry = history.optJSONObject(i);
                if (entry != null && entry.optString("t").equals("recharge")) {
                    adapter.add(entry);
                }
            }
            if (adapter.isEmpty()) {
                messageView.setText("No recharges yet");
                messageView.setVisibility(View.VISIBLE);
            }
        }
    }
}
