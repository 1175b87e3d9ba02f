/*
 * Builds the referral tips screen: one long styled text assembled in a SpannableStringBuilder,
 * plus a share button whose label shows the referral link above "SHARE APP" and which opens
 * InviteDialogFragment. The link comes from AppPrefs and the earnings figure from the hosting
 * MainActivity, so the host must be a MainActivity. Each styled piece records start before it is
 * appended and then sets its span from start to the current length, so a span covers exactly the
 * appended text.
 */
package com.melsalix.makemoney.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsalix.makemoney.MainActivity;
import com.melsalix.makemoney.R;
import com.melsalix.makemoney.data.AppPrefs;

public class TipsFragment extends Fragment {

    public TipsFragment() {

    }

    /**
     * Each entry becomes one bulleted line in the main text.
     */
    String[] tips = new String[] {
            "Facebook Pages",
            "Youtube Videos and Comments",
            "Blogs",
            "Tweet your link",
            "Comment Box of any site",
            "Add it to your email signature"
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tips_and_tricks, container, false);
        TextView mainText = (TextView) rootView.findViewById(R.id.mainText);
        TextView shareButton = (TextView) rootView.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown through the activity's support fragment manager under the tag "dialog".
                new InviteDialogFragment().show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("To make money share the app to others through your referral link \n");
        int start = builder.length();
        builder.append(AppPrefs.getInstance(getActivity()).getProfileUrl().replace("http://", ""));
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(R.color.blue_700));
        builder.setSpan(fcs, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append("\n\nWhen someone installs the app with your referral link you can get up to 30 rupees." +
                "\n\nYou can share the link to your contacts list and make ");
        start = builder.length();
        // The figure returned by the activity gets a rupee sign and is coloured orange as one
        // span.
        builder.append("\u20B9").append(String.valueOf(((MainActivity)getActivity()).getPotentialEarnings()));
        fcs = new ForegroundColorSpan(getResources().getColor(R.color.orange_700));
        builder.setSpan(fcs, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(" right now.");
        builder.append("\n\nTo make more money, Post your referral link to" + "\n\n");

        // The bullet span covers only the tip text, and the newline that follows ends that
        // paragraph. The bullet gap is 20 pixels and the bullet is black.
        for (int i = 0; i < tips.length; i++) {
            start = builder.length();
            builder.append(tips[i]);
            BulletSpan bspan = new BulletSpan(20, Color.BLACK);
            builder.setSpan(bspan, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("\n");
        }
        builder.append("\n\n");

        builder.append("The faster your act, the more money you'll make");

        builder.append("\n\n");
        start = builder.length();
        builder.append("Over 350 people are already making over ₹3000/day. Don't lag behind. Hurry up. Start Sharing!!!");
        StyleSpan sspan = new StyleSpan(Typeface.ITALIC);
        builder.setSpan(sspan, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mainText.setText(builder);

        // The same builder is cleared and reused to build the button label.
        builder.clear();
        start = builder.length();
        builder.append(AppPrefs.getInstance(getActivity()).getProfileUrl());
        fcs = new ForegroundColorSpan(getResources().getColor(R.color.blue_700));
        builder.setSpan(fcs, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append("\n");
        start = builder.length();
        builder.append("SHARE APP");
        // Only "SHARE APP" is drawn at 1.5 times the normal text size.
        RelativeSizeSpan rspan = new RelativeSizeSpan(1.5f);
        builder.setSpan(rspan, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        shareButton.setText(builder);

        return rootView;
    }

    // Shows this screen's title in the activity.
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setToolbarTitle("Making Millions");
    }


}
