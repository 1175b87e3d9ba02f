/*
 * Fetches a JSON array of history entries over HTTP in a background task, keeps it in the shared
 * history list, and shows it in a RecyclerView whose row layout is chosen from each entry's "t"
 * field. loadHistory starts a LoadHistoryTask unless one is already running. On completion,
 * showHistory swaps in the new list, refreshes the adapter and writes the balance from
 * computeBalance. The adapter, the view holders and computeBalance all read the same history
 * field, which stays null until the first successful load. A failed load keeps the old list and
 * shows a tap-to-retry message that calls loadHistory again.
 */
package com.melsalix.makemoney.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsalix.makemoney.MainActivity;
import com.melsalix.makemoney.R;
import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;
import com.melsalix.makemoney.misc.ListDividerDecoration;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen listing the user's points history from the server, with a balance line above the list.
 * Loading starts in onStart(), not when the view is built.
 */
public class PointsHistoryFragment extends Fragment {

    /**
     * Replaced as a whole by each successful load and never changed in place. It is null before
     * the first load, and getItemCount treats null as empty.
     */
    ArrayList<JSONObject> history;
    PointsHistoryAdapter adapter;
    TextView balanceView;
    /**
     * The last task started, kept so that loadHistory can skip starting another while this one
     * runs.
     */
    LoadHistoryTask loadTask;
    ProgressBar progressBar;
    TextView messageView;

    public PointsHistoryFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_points_history, container, false);

        RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.listView);
        balanceView = (TextView) rootView.findViewById(R.id.cur_points);

        // Stays hidden until a load succeeds and the balance is known.
        balanceView.setVisibility(View.INVISIBLE);
        listView.setLayoutManager(new LinearLayoutManager(container.getContext(), LinearLayoutManager.VERTICAL, false));
        listView.addItemDecoration(new ListDividerDecoration(getContext()));

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        messageView = (TextView) rootView.findViewById(R.id.textView);
        messageView.setVisibility(View.GONE);
        // After a network error the message view doubles as the retry control.
        messageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadHistory();
            }
        });

        progressBar.setVisibility(View.GONE);

        // Built before any data exists, so it reports zero items until history is set.
        adapter = new PointsHistoryAdapter(inflater, container.getContext());
        listView.setAdapter(adapter);

        return rootView;
    }

    // Shows this screen's title in the activity.
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setToolbarTitle("Balance History");
    }

    void loadHistory()
    {
        // Only a task in the RUNNING state blocks a new start. A finished task is replaced with a
        // new instance, because an AsyncTask can execute only once.
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING)
        {
            loadTask = new LoadHistoryTask(getContext());
            loadTask.execute();
        }
    }

    // Recharges spend points; every other entry adds them.
    private int computeBalance(int first)
    {
        // This sums from index first to the end, so 0 covers the whole list. Example: a reward of
        // 50 and a recharge of 20 give 30. A missing "p" counts as 0, and a missing "t" counts as
        // an addition.
        int total = 0;
        for (int i=first; i<history.size(); i++) {
            JSONObject obj = history.get(i);
            int points = obj.optInt("p", 0);
            String type = obj.optString("t", "");
            if (type.equals("recharge")) {
                total = total - points;
            } else {
                total = total + points;
            }
        }
        return total;
    }

    class LoadHistoryTask extends AsyncTask<Void, Void, ArrayList<JSONObject>> {
        Context context;

        public LoadHistoryTask(Context context)
        {
            this.context = context;
        }

        protected ArrayList<JSONObject> doInBackground(Void... args)
        {
            // The stored identifier is appended to the query string to select this user's history.
            String uniqid = AppPrefs.getInstance(context).getUniqid();
            String url = "https://rewards.example/points_history.php?uniqid=" + uniqid;
            Log.i("Dev",url);
            try
            {
                OkHttpClient client = AppHelper.getHttpClient(context);

                Request request = new Request.Builder().url(url).build();
                // A synchronous OkHttp call, so it runs here on the background thread and not in
                // the UI callbacks.
                Response response = client.newCall(request).execute();
                String result = response.body().string();
                Log.i("Dev",result);
                // The body must be a top-level JSON array of objects. Anything else throws
                // JSONException, which is caught below, and the task then yields null.
                JSONArray jarr = new JSONArray(result);

                int len = jarr.length();
                ArrayList<JSONObject> arrayList = new ArrayList<JSONObject>(len);
                for (int i=0; i<len; i++) {
                    JSONObject obj = jarr.getJSONObject(i);
                    arrayList.add(obj);
                }
                return arrayList;

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            // A null result tells showHistory that the load failed, which it treats differently
            // from an empty list.
            return null;
        }

        protected void onPreExecute()
        {
            // Runs on the UI thread before doInBackground. It shows the spinner and hides any
            // earlier error message.
            progressBar.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
        }

        protected void onPostExecute(ArrayList<JSONObject> result)
        {
            showHistory(result);
        }

        protected void showHistory(ArrayList<JSONObject> arrayList)
        {
            progressBar.setVisibility(View.GONE);
            // A null list means an error, and the previous history stays in place. An empty list
            // is a success: it shows "Balance: 0" together with the "0 Friends referred" message.
            if (arrayList != null) {
                history = arrayList;
                adapter.notifyDataSetChanged();
                balanceView.setText("Balance: " + computeBalance(0));
                balanceView.setVisibility(View.VISIBLE);
                if (history.size() == 0) {
                    messageView.setText("0 Friends referred");
                    messageView.setVisibility(View.VISIBLE);
                }
            } else {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText("Error in network connection. Tap to retry");
            }
        }
    }


    // Starts loading the history.
    @Override
    public void onStart() {
        super.onStart();
        loadHistory();
    }

    class PointsHistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {
        LayoutInflater inflater;
        Context context;

        public PointsHistoryAdapter(LayoutInflater inflater, Context context)
        {
            this.inflater = inflater;
            this.context = context;
        }

        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return buildViewHolder(parent, viewType);
        }

        public void onBindViewHolder(HistoryViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public HistoryViewHolder buildViewHolder(ViewGroup parent, int viewType)
        {
            HistoryViewHolder holder = null;
            // viewType is a layout id from getItemViewType, which returns only these three ids, so
            // the switch always produces a holder.
            switch (viewType)
            {
                case R.layout.points_history_referral:
                    holder = new ReferralViewHolder(inflater.inflate(R.layout.points_history_referral, parent, false));
                    break;
                case R.layout.points_history_recharge:
                    holder = new RechargeViewHolder(inflater.inflate(R.layout.points_history_recharge, parent, false));
                    break;
                case R.layout.points_history_reward:
                    holder = new RewardViewHolder(inflater.inflate(R.layout.points_history_reward, parent, false));
                    break;
            }
            return holder;
        }

        // The row layout id doubles as the view type.
        public int getItemViewType(int position)
        {
            JSONObject obj = history.get(position);
            // A missing "t" defaults to "points". An unrecognised value also keeps the reward
            // layout, set just below. "ref" entries get their own layout here, but computeBalance
            // adds them like any entry that isn't a recharge.
            String from = obj.optString("t", "points");
            int layout = R.layout.points_history_reward;
            switch (from)
            {
                case "points":
                    layout = R.layout.points_history_reward;
                    break;
                case "ref":
                    layout = R.layout.points_history_referral;
                    break;
                case "recharge":
                    layout = R.layout.points_history_recharge;
                    break;
            }
            return layout;
        }

        public void bindHolder(HistoryViewHolder holder, int position)
        {
            // Filling the row is dispatched to the holder subclass that buildViewHolder created
            // for this view type.
            holder.bind(context, position);
        }

        public int getItemCount() {
            return history != null ? history.size() : 0;
        }
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {

        public HistoryViewHolder(View itemView) {
            super(itemView);
        }

        // Each row type fills its own views.
        public void bind(Context context, int position)
        {

        }

    }

    class ReferralViewHolder extends HistoryViewHolder {
        TextView nameView;
        TextView createdView;
        ImageView profilePic;
        TextView pointsView;

        public ReferralViewHolder(View itemView) {
            super(itemView);
            profilePic = (ImageView) itemView.findViewById(R.id.profile_pic);
            nameView = (TextView) itemView.findViewById(R.id.name);
            pointsView = (TextView) itemView.findViewById(R.id.points);
            createdView = (TextView) itemView.findViewById(R.id.created);
        }

        public void bind(Context context, int position)
        {
            // Reads "p" points, "n" name, "c" creation time and "pp" picture URL. Missing text
            // fields show as empty.
            JSONObject obj = history.get(position);
            pointsView.setText(obj.optString("p", ""));
            String name = obj.optString("n", "");
            nameView.setText(name);
            long created = obj.optLong("c", 0);
            // "c" is passed as milliseconds since the epoch, and a missing value gives 0. Only the
            // month-abbreviation flag is set here.
            String time = DateUtils.formatDateTime(context, created, DateUtils.FORMAT_ABBREV_MONTH);
            createdView.setText(time);
            String pic = obj.optString("pp", "");
            // An empty "pp" is passed to Picasso as null rather than as an empty path.
            Picasso.with(context).load(pic.equals("") ? null : pic).into(profilePic);

        }

    }

    class RechargeViewHolder extends HistoryViewHolder {
        TextView amountView;
        TextView createdView;
        TextView providerView;
        TextView pointsView;
        TextView mobileView;

        public RechargeViewHolder(View itemView) {
            super(itemView);
            providerView = (TextView) itemView.findViewById(R.id.provider);
            mobileView = (TextView) itemView.findViewById(R.id.mobilenumber);
            amountView = (TextView) itemView.findViewById(R.id.amount);
            pointsView = (TextView) itemView.findViewById(R.id.points);
            createdView = (TextView) itemView.findViewById(R.id.created);
        }

        public void bind(Context context, int position)
        {
            JSONObject obj = history.get(position);
            pointsView.setText(obj.optString("p", ""));
            String mobile = obj.optString("m", "");
            mobileView.setText(mobile);
            // Renders, for example, "₹10 = " before the points view, so the row reads as amount
            // equals points.
            amountView.setText("₹" + obj.optString("a", "") + " = ");
            long created = obj.optLong("c", 0);
            String time = DateUtils.formatDateTime(context, created, DateUtils.FORMAT_ABBREV_MONTH);
            createdView.setText(time);
            providerView.setText(obj.optString("o", ""));
            // optBoolean defaults to false, so a missing "s" paints the provider red, the same as
            // an explicit false.
            if (obj.optBoolean("s")) {
                providerView.setBackgroundColor(context.getResources().getColor(R.color.green_700));
            } else {
                providerView.setBackgroundColor(context.getResources().getColor(R.color.red_700));
            }

        }

    }

    class RewardViewHolder extends HistoryViewHolder {
        TextView providerView;
        TextView createdView;
        TextView pointsView;

        public RewardViewHolder(View itemView) {
            super(itemView);
            providerView = (TextView) itemView.findViewById(R.id.provider);
            pointsView = (TextView) itemView.findViewById(R.id.points);
            createdView = (TextView) itemView.findViewById(R.id.created);
        }

        public void bind(Context context, int position)
        {
            JSONObject obj = history.get(position);
            String provider = obj.optString("o", "");
            providerView.setText(provider);
            int color;
            // Matching is on the lower-cased provider, so "Bonus" and "BONUS" both hit "bonus".
            // Each case replaces the raw provider text set above with a fixed label. Any other
            // provider, including an empty one, becomes "Completed offer from " followed by the
            // raw value, shown in orange.
            switch(provider.toLowerCase()) {
                case "bonus":
                    color = R.color.lime_700;
                    providerView.setText("Bonus points");
                    break;
                case "invitegmail":
                    color = R.color.red_700;
                    providerView.setText("Invited friends through Gmail");
                    break;
                case "invitemessenger":
                    color = R.color.cyan_700;
                    providerView.setText("Invited friends through Facebook Messenger");
                    break;
                case "fblike":
                    color = R.color.blue_700;
                    providerView.setText("Liked 1Paisa on Facebook");
                    break;
                case "playstore":
                    color = R.color.amber_700;
                    providerView.setText("Rated 5 stars on Playstore");
                    break;
                case "daily":
                    color = R.color.grey_700;
                    providerView.setText("Bonus Daily Reward");
                    break;
                default:
                    color = R.color.orange_700;
                    providerView.setText("Completed offer from " + provider);
                    break;
            }
            // color holds a resource id until it is resolved to an actual colour here.
            providerView.setTextColor(context.getResources().getColor(color));
            pointsView.setText(obj.optString("p", ""));
            long created = obj.optLong("c", 0);
            // Unlike the referral and recharge rows, this row shows both date and time.
            String time = DateUtils.formatDateTime(context, created,
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            createdView.setText(time);

        }

    }

}
