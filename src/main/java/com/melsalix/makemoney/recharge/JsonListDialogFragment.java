/*
 * Shows a dialog that loads a JSON array from a subclass's url and lists the entries its keep
 * filter accepts, with bindRow filling both lines of each row. onCreateDialog builds the views and
 * adapter, then starts a LoadTask that shows the progress bar, fetches off the main thread and
 * fills the adapter back on it. One message view serves as both the empty-list notice and the
 * connection error, and tapping it starts a fresh load. Subclasses may override onPick to act on a
 * tapped entry.
 */
package com.melsalix.makemoney.recharge;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
 * Dialog that loads a JSON array from the backend and lists the entries it keeps, two lines each.
 */
abstract class JsonListDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog before load runs; LoadTask reads these fields on the main thread.
     */
    ArrayAdapter<JSONObject> adapter;
    ProgressBar progressBar;
    TextView messageView;

    abstract String title();

    abstract String url(Context context);

    /**
     * Called only for array elements that are JSON objects; other elements are dropped before
     * reaching it.
     */
    abstract boolean keep(JSONObject entry);

    abstract void bindRow(JSONObject entry, TextView line1, TextView line2);

    abstract String emptyMessage();

    /**
     * Taps are ignored unless a subclass overrides this.
     */
    void onPick(JSONObject entry) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog hosts the view.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_list, null);
        progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        // Shows both the empty-list notice and the error; a tap reloads either way.
        messageView = (TextView) root.findViewById(R.id.textView);
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });

        // text1 is only ArrayAdapter's target for toString(); both lines are set by bindRow.
        adapter = new ArrayAdapter<JSONObject>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super reuses convertView and sets text1 from toString(); bindRow then overwrites
                // both lines.
                View row = super.getView(position, convertView, parent);
                bindRow(getItem(position), (TextView) row.findViewById(android.R.id.text1),
                        (TextView) row.findViewById(android.R.id.text2));
                return row;
            }
        };
        ListView listView = (ListView) root.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPick(adapter.getItem(position));
            }
        });

        // execute runs onPreExecute at once, so progressBar and messageView must already be
        // assigned when this is called.
        load();
        return new AlertDialog.Builder(getActivity())
                .setTitle(title())
                .setView(root)
                .create();
    }

    void load() {
        // Each call starts a separate task.
        new LoadTask(getActivity()).execute();
    }

    /**
     * Fetches the list off the main thread; null stands for any network or JSON failure.
     */
    class LoadTask extends AsyncTask<Void, Void, JSONArray> {
        OkHttpClient client;
        Request request;

        public LoadTask(Context context) {
            client = AppHelper.getHttpClient(context);
            // url(context) is evaluated here on the calling thread, so subclasses may read their
            // arguments in it.
            request = new Request.Builder().url(url(context)).build();
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            try {
                // The call blocks on the background thread; a body that is not a JSON array raises
                // JSONException and becomes null, whatever the HTTP status.
                return new JSONArray(client.newCall(request).execute().body().string());
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONArray entries) {
            // The dialog may have closed while the request ran; its views are then left alone.
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            if (entries == null) {
                // Network and parse failures share this text because both arrive as null.
                messageView.setText("No Internet Connection.\nTap here to retry");
                messageView.setVisibility(View.VISIBLE);
                return;
            }
            // Clearing first keeps a retry from listing entries twice.
            adapter.clear();
            for (int i = 0; i < entries.length(); i++) {
                // optJSONObject returns null for elements that are not objects.
                JSONObject entry = entries.optJSONObject(i);
                if (entry != null && keep(entry)) {
                    adapter.add(entry);
                }
            }
            // True both for an empty array and when keep rejected every entry, as with a history
            // holding only rewards.
            if (adapter.isEmpty()) {
                messageView.setText(emptyMessage());
                messageView.setVisibility(View.VISIBLE);
            }
        }
    }
}
