package com.melsalix.makemoney.recharge;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsalix.makemoney.R;
import com.melsalix.makemoney.data.AppHelper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog listing the recharge plans for a number. A picked plan goes back to the target fragment
 * as the extras "amount" and "type", and the dialog closes.
 */
public class RechargeOffersFragment extends DialogFragment {

    ArrayAdapter<JSONObject> adapter;
    ProgressBar progressBar;
    TextView messageView;

    public static RechargeOffersFragment newInstance(String phone) {
        RechargeOffersFragment fragment = new RechargeOffersFragment();
        Bundle args = new Bundle();
        args.putString("phone", phone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_list, null);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        // Shows both the empty-list notice and the error; a tap reloads either way.
        messageView = (TextView) root.findViewById(R.id.textView);
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPlans();
            }
        });

        // text1 is only ArrayAdapter's target for toString(); both lines are overwritten below.
        adapter = new ArrayAdapter<JSONObject>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                JSONObject plan = getItem(position);
                String type = plan.optString("type");
                // The same split RechargeFragment makes: TUP and FTT are talktime.
                String kind = type.equals("TUP") || type.equals("FTT") ? "Talktime" : "Special";
                ((TextView) row.findViewById(android.R.id.text1)).setText("₹" + plan.optString("amount") + " - " + kind);
                ((TextView) row.findViewById(android.R.id.text2)).setText(plan.optString("desc"));
                return row;
            }
        };
        ListView listView = (ListView) root.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject plan = adapter.getItem(position);
                Intent intent = new Intent()
                        .putExtra("amount", plan.optString("amount"))
                        .putExtra("type", plan.optString("type"));
                Fragment target = getTargetFragment();
                if (target != null) {
                    target.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
                dismiss();
            }
        });

        loadPlans();
        return new AlertDialog.Builder(getActivity())
                .setTitle("Recharge Plans")
                .setView(root)
                .create();
    }

    void loadPlans() {
        new LoadPlansTask(getActivity(), getArguments().getString("phone")).execute();
    }

    /**
     * Fetches the plans off the main thread; null stands for any network or JSON failure.
     */
    class LoadPlansTask extends AsyncTask<Void, Void, JSONArray> {
        OkHttpClient client;
        Request request;

        public LoadPlansTask(Context context, String phone) {
            client = AppHelper.getHttpClient(context);
            request = new Request.Builder()
                    .url("https://rewards-api.example/recharge_plans.php?no=" + phone)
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
        protected void onPostExecute(JSONArray plans) {
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (plans == null) {
                messageView.setText("No Internet Connection.\nTap here to retry");
                messageView.setVisibility(View.VISIBLE);
                return;
            }
            adapter.clear();
            for (int i = 0; i < plans.length(); i++) {
                // Elements that are not objects are skipped.
                JSONObject plan = plans.optJSONObject(i);
                if (plan != null) {
                    adapter.add(plan);
                }
            }
            if (adapter.isEmpty()) {
                messageView.setText("No recharge plans found for this number");
                messageView.setVisibility(View.VISIBLE);
            }
        }
    }
}
