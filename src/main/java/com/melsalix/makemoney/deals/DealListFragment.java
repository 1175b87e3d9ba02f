/*
 * Lists the deals available to the current user and opens a DealDetailsFragment for the tapped
 * one. Each onStart runs DealLoadTask, which fetches a JSON array for the stored uniqid off the
 * main thread, builds Deals from it and hands the list to the deals field. DealListAdapter reads
 * that field directly, so notifyDataSetChanged is enough to redraw. The error view serves both as
 * a retry button after a failed load and as a notice for an empty list.
 */
package com.melsalix.makemoney.deals;

import android.content.Context;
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
import com.melsalix.makemoney.misc.ColorPalette;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealListFragment extends Fragment {
    ProgressBar loadingBar;
    TextView errorView;
    DealListAdapter adapter;
    /**
     * Null until the first successful load; getCount treats null as an empty list.
     */
    ArrayList<Deal> deals;
    String uniqid;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.direct_deals_list_fragment, container, false);
        ListView listView = (ListView) root.findViewById(R.id.listView);
        errorView = (TextView) root.findViewById(R.id.errorView);
        errorView.setVisibility(View.GONE);
        // Tapping the error text reloads, covering both the no-connection and the empty-list
        // messages.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDeals();
            }
        });
        // Row positions index straight into deals, which is filled whenever rows exist, so
        // deals.get(i) is the tapped deal.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((MainActivity)getActivity()).showFragment(DealDetailsFragment.newInstance(deals.get(i)), deals.get(i).title);
            }
        });
        // Read before any load, since DealLoadTask appends it to the request URL.
        uniqid = AppPrefs.getInstance(getContext()).getUniqid();
        adapter = new DealListAdapter(inflater);
        listView.setAdapter(adapter);
        loadingBar = (ProgressBar) root.findViewById(R.id.progressBar);
        loadingBar.setVisibility(View.GONE);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading in onStart fetches again whenever the fragment comes back, e.g. after returning
        // from a deal's details.
        loadDeals();
    }

    private void loadDeals() {
        new DealLoadTask(getContext()).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).updateToolbar("Direct Deals", ColorPalette.byIndex(7));
    }

    class DealListAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public DealListAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return deals != null ? deals.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position rather than the Deal; getView and the click listener index
            // deals themselves.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            DealViewHolder holder = null;
            View root;
            // Rows are inflated once and then recycled; the holder cached in the tag spares the
            // findViewById lookups on reuse.
            if (convertView == null) {
                root= inflater.inflate(R.layout.direct_deals_list_item, viewGroup,false);
                holder = new DealViewHolder(root);
                root.setTag(holder);
            } else {
                holder = (DealViewHolder) convertView.getTag();
                root = convertView;
            }
            Deal deal = deals.get(i);
            if (!deal.iconUrl.equals("")) {
                Picasso.with(root.getContext()).load(deal.iconUrl).into(holder.iconView);
            } else {
                holder.iconView.setImageResource(R.drawable.translucent);
            }
            holder.titleView.setText(deal.title);
            holder.descView.setText(deal.shortDesc);
            holder.pointsView.setText(deal.getPointsLabel());

            return root;
        }

    }

    class DealViewHolder {
        ImageView iconView;
        TextView titleView,descView,pointsView;

        public DealViewHolder(View root) {
            iconView = (ImageView) root.findViewById(R.id.icon);
            titleView = (TextView) root.findViewById(R.id.title);
            descView = (TextView) root.findViewById(R.id.desc);
            pointsView = (TextView) root.findViewById(R.id.points);
        }
    }

    // class which asynchronously loads deals from server
    class DealLoadTask extends AsyncTask<Void, Void, ArrayList<Deal>> {
        OkHttpClient client;

        public DealLoadTask(Context context) {
            client = AppHelper.getHttpClient(context);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);

        }

        @Override
        protected ArrayList<Deal> doInBackground(Void... params) {
            try {
                // execute blocks until the reply arrives, which is why it runs in doInBackground;
                // the user's uniqid is appended to the query string.
                Response response = client.newCall(new Request.Builder().url("https://backend.example/directdeals/deals.php?uniqid=".concat(uniqid)).build()).execute();
                String jsonString = response.body().string();
                JSONArray ary = new JSONArray(jsonString);
                ArrayList<Deal> out;
                int size = ary.length();
                out = new ArrayList<Deal>(size);
                // Each array element becomes one Deal with defaults for missing keys, e.g. an
                // element without "points" gets 0.
                for (int i = 0; i < size; i++) {
                    JSONObject obj = ary.getJSONObject(i);
                    out.add(new Deal(obj));

                }
                return out;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Any IO or JSON failure yields null, which onPostExecute shows as a connection error
            // with a retry hint.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Deal> deals) {
            loadingBar.setVisibility(View.GONE);
            if (deals != null) {
                // Replacing the field is enough because the adapter reads deals on every getCount
                // and getView.
                DealListFragment.this.deals = deals;
                adapter.notifyDataSetChanged();
                // An empty but valid reply leaves the list empty and shows the no-offers message.
                if (DealListFragment.this.deals.size() == 0) {
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText("No new offers. Check back again in couple of hours");
                }
            } else {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText("No Internet Connection.\nTap here to retry");
            }
        }
    }
}
