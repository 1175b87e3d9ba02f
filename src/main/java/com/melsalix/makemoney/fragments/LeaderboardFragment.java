/*
 * Shows the daily top earners and the user's own rank and points. LoadLeaderboardTask runs on
 * every onStart, fetches a JSON reply keyed by the stored uniqid, refills the shared entries list
 * in place and tells LeaderboardAdapter to redraw. The adapter puts a header row at position 0 and
 * maps every later position p to entries index p-1. Tapping a data row asks for confirmation and
 * then opens that entry's profile link with ACTION_VIEW.
 */
package com.melsalix.makemoney.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsalix.makemoney.MainActivity;
import com.melsalix.makemoney.R;
import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardFragment extends Fragment {

    ProgressBar progressBar;
    TextView rankText;
    /**
     * Null until the first successful load, and the adapter shows no rows until then. After that
     * the list is cleared and refilled rather than replaced, so the adapter always reads the same
     * list.
     */
    ArrayList<RankEntry> entries;
    LeaderboardAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leaderboard, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        ListView listview = (ListView) view.findViewById(R.id.listView);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for the header row, so tapping the header does nothing.
                final RankEntry entry = (RankEntry) parent.getAdapter().getItem(position);
                if (entry != null) {
                    showProfileDialog(entry);
                }
            }
        });
        adapter = new LeaderboardAdapter(inflater);
        listview.setAdapter(adapter);

        rankText = (TextView) view.findViewById(R.id.rankView);
        return view;
    }

    private void showProfileDialog(final RankEntry entry) {
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setMessage("Open profile of " + entry.name + " ?")
                .setTitle("Open profile")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        // If no app can handle the link, startActivity throws; the catch prints
                        // the error and nothing opens.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(entry.profileUrl));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();

        alertDialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh task on each onStart, so returning to the screen refreshes the list.
        new LoadLeaderboardTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).updateToolbarForSection("Top Earners (Daily)");
    }

    class LoadLeaderboardTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            //show progressbar
            rankText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject res = null;
            try {
                // concat throws if no uniqid is stored. The catch below turns that, like any
                // network or parse error, into a null result.
                String url = "https://rewards.example/leaderboard.php?uniqid=".concat(AppPrefs.getInstance(getActivity()).getUniqid());
                String body = AppHelper.getHttpClient(getActivity()).newCall(new Request.Builder()
                        .url(url)
                        .build())
                        .execute().body().string();

                res = new JSONObject(body);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            showLeaderboard(jsonObject);
        }

        /**
         * On a null reply only the progress bar is hidden; the rank text stays gone and the list
         * keeps its previous rows.
         */
        protected void showLeaderboard(JSONObject jsonObject) {
            //hide progressbar
            progressBar.setVisibility(View.GONE);

            if (jsonObject != null) {
                //list of jsonobjects
                //display in a listview
                JSONArray array = null;
                try {
                    // A missing leaderboard array throws here before the list is cleared, so the
                    // old rows remain.
                    array = jsonObject.getJSONArray("leaderboard");
                    int len = array.length();

                    if (entries != null) {
                        entries.clear();
                    } else {
                        //init all members
                        entries = new ArrayList<>(len);
                    }

                    for (int i = 0; i < len; i++) {
                        entries.add(new RankEntry(array.getJSONObject(i)));
                    }

                    adapter.notifyDataSetChanged();

                    // rank and points read as 0 when absent.
                    int rank = jsonObject.optInt("rank");
                    int points = jsonObject.optInt("points");
                    rankText.setText("You are at " + rank + " position with " + points + " points today");
                    rankText.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class RankEntry {
        String name;
        int points;
        String picUrl;
        String profileUrl;

        public RankEntry(JSONObject obj) {
            this.name = obj.optString("name");
            // An empty name is replaced with asterisks, so a row never shows a blank name.
            if (this.name.equals("")) {
                this.name = "***********";
            }
            this.points = obj.optInt("total");
            this.picUrl = obj.optString("pic");
            this.profileUrl = obj.optString("url");
        }
    }

    class LeaderboardAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public LeaderboardAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            // One extra row is counted for the header. Before any data loads there are no rows at
            // all, not even the header.
            return entries != null ? entries.size() + 1 : 0;
        }

        @Override
        public Object getItem(int i) {
            return getEntry(i);
        }

        /**
         * Position 0 is the header and maps to null; position 3 maps to entries index 2.
         */
        public RankEntry getEntry(int i) {
            //1 for headers
            return i > 0 ? entries.get(i - 1) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.fragment_leaderboard_item, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            if (i > 0) {
                //normal data
                i--;
                RankEntry entry = entries.get(i);
                holder.nameText.setText(entry.name);
                holder.pointsText.setText(String.valueOf(entry.points));
                // The rank is the entry index plus one, which equals the list position: position 3
                // gives index 2 and rank 3.
                holder.rankText.setText(String.valueOf(i + 1));

                // An empty picture URL is passed to Picasso as null rather than as an empty
                // string.
                Picasso.with(getActivity()).load(entry.picUrl.equals("") ? null : entry.picUrl)
                        .into(holder.picView);
            } else {
                //header
                holder.pointsText.setText("Points");
                holder.rankText.setText("Rank");
                holder.nameText.setText("Name");
                Picasso.with(getActivity()).cancelRequest(holder.picView);
                holder.picView.setImageBitmap(null);
            }
            return view;
        }
    }

    /**
     * Looks up the four row views once per inflated row and is stored in the row's tag, so
     * recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView rankText;
        TextView nameText;
        TextView pointsText;
        ImageView picView;

        public ViewHolder(View view) {
            this.rankText = (TextView) view.findViewById(R.id.sno);
            this.nameText = (TextView) view.findViewById(R.id.name);
            this.pointsText = (TextView) view.findViewById(R.id.points);
            this.picView = (ImageView) view.findViewById(R.id.pic);
        }
    }
}
