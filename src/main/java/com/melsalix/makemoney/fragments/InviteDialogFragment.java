/*
 * Builds a five-row "Invite Friends" dialog in which each row starts a different way of sharing
 * the app. ShareOptionsAdapter draws the rows, and the click listener in onCreateDialog maps the
 * same row positions to actions: two calls on the hosting MainActivity, a WhatsApp share, a call
 * into AppHelper, and a generic share. shareApp sends the stored share message as a plain-text
 * ACTION_SEND intent and records a share event just before starting it. The host activity must be
 * a MainActivity, because two rows cast getActivity() to it.
 */
package com.melsalix.makemoney.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.analytics.tracking.events.EventTracker;
import com.analytics.tracking.events.ShareRecord;
import com.facebook.CallbackManager;
import com.melsalix.makemoney.MainActivity;
import com.melsalix.makemoney.R;
import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;

public class InviteDialogFragment extends DialogFragment {
    /**
     * Created in onCreateDialog and given every activity result in onActivityResult.
     */
    private CallbackManager callbackManager;

    public InviteDialogFragment()
    {

    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Invite Friends");

        ListAdapter adapter = new ShareOptionsAdapter(getActivity());
        // Positions here must match the rows drawn by ShareOptionsAdapter.getView: 0 Facebook, 1
        // Messenger, 2 WhatsApp, 3 email or SMS, 4 other. If the order or count changes in one
        // place and not the other, a row starts the wrong action. A position outside 0 to 4 does
        // nothing.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        ((MainActivity) getActivity()).shareOnFacebook();
                        break;
                    case 1:
                        ((MainActivity) getActivity()).inviteWithMessenger();
                        break;
                    case 2:
                        // Targets the WhatsApp package directly. If that start fails, shareApp
                        // falls back to the system chooser.
                        shareApp("com.whatsapp");
                        break;
                    case 3:
                        AppHelper.startGoogleInviteDefault(getActivity());
                        break;
                    case 4:
                        shareApp(null);
                        break;
                }
            }
        });

        callbackManager = CallbackManager.Factory.create();
        return builder.create();
    }

    /**
     * Fixed list of five share rows, in which the item and its id are both just the position.
     */
    class ShareOptionsAdapter extends BaseAdapter {

        LayoutInflater inflater;
        int padding;

        public ShareOptionsAdapter(Context context)
        {
            // Converted from 16 dp once, so every row gets the same pixel padding on all four
            // sides.
            padding = AppHelper.dpToPx(context, 16);
            inflater = LayoutInflater.from(context);
        }


        public int getCount() {
            return 5;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view;
            // A recycled row already has its padding, gravity and 18 sp text size, so only new
            // TextViews get them. Text and icon are set on every call because a reused row may
            // have shown another option.
            if (convertView == null) {
                view = new TextView(getActivity());
                view.setPadding(padding, padding, padding, padding);
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            } else {
                view = (TextView) convertView;
            }

            Resources r = getActivity().getResources();
            switch (position) {
                case 0:
                    view.setText("Facebook");
                    // The icon goes on the left, sized to its own intrinsic bounds.
                    view.setCompoundDrawablesWithIntrinsicBounds(r.getDrawable(R.drawable.ic_share_facebook), null, null, null);
                    break;
                case 1:
                    view.setText("Facebook Messenger");
                    view.setCompoundDrawablesWithIntrinsicBounds(r.getDrawable(R.drawable.ic_share_messenger), null, null, null);
                    break;
                case 2:
                    view.setText("WhatsApp");
                    view.setCompoundDrawablesWithIntrinsicBounds(r.getDrawable(R.drawable.ic_share_whatsapp), null, null, null);
                    break;
                case 3:
                    view.setText("Email or SMS");
                    view.setCompoundDrawablesWithIntrinsicBounds(r.getDrawable(R.drawable.ic_share_mail), null, null, null);
                    break;
                case 4:
                    view.setText("Other");
                    view.setCompoundDrawablesWithIntrinsicBounds(r.getDrawable(R.drawable.ic_social_share), null, null, null);
                    break;
            }
            return view;
        }
    }

    // Shares the invite text with the given app, or through the system chooser when pack is null.
    private void shareApp(String pack) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = AppPrefs.getShareMessage(getActivity());
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Free 3G and Talktime Recharge");
        if (pack != null) {
            sharingIntent.setPackage(pack);
            // Any exception from starting the targeted app, such as the app not being installed,
            // re-enters with null. A failed WhatsApp share therefore records a "WhatsApp" event
            // and then an "Others" event, and shows the chooser.
            try {
                EventTracker.getInstance().track(new ShareRecord().setMethod("WhatsApp"));
                getActivity().startActivity(sharingIntent);
            } catch (Exception e) {
                shareApp(null);
            }
        } else {
            EventTracker.getInstance().track(new ShareRecord().setMethod("Others"));
            getActivity().startActivity(Intent.createChooser(sharingIntent, "Invite to 1Paisa"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Default handling runs first, then the result goes to the Facebook callback manager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
