/*
 * Shows a fixed list of questions and answers in a ListView built in code. FaqAdapter fills each
 * row from the faqs array, and the toolbar title is set on every resume.
 */
package com.melsalix.makemoney.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalix.makemoney.MainActivity;
import com.melsalix.makemoney.R;

public class FaqFragment extends Fragment {

    /**
     * Rows appear in this array's order; getCount reads its length, so an entry added here is
     * shown without further changes.
     */
    FaqItem faqs[] ={
            new FaqItem("How do i earn points?", "You can earn points by completing offers from our various offer providers (eg. Adscend, TapJoy, Supersonic, Fyber etc.)"),
            new FaqItem("What are these points?", "Points are basically money because of different conversion rate between countries the value of each point varies"),
            new FaqItem("There are no more offers available, what do i do ?", "You can try again in a couple of hours. We have new offers everyday ?"),
            new FaqItem("How can i redeem these points?", "For now you can recharge your mobile phone with these points. Other services like Withdrawl to bank account, paypal, gift cards, special coupons are coming soon"),
            new FaqItem("I completed an offer but did not get the points?", "This will never happen. Sometimes it takes a couple of hours or even 24 hours for the points to get credited"),
            new FaqItem("What is the minimum recharge value/payout?", "There is no minimum recharge value or payout. Even if you make 1 point, its yours for the taking"),
            new FaqItem("What is the best way to get points quickly?", "Share your referral code to your friends, family, on whatsapp, facebook, gmail, twitter. The more people join, the more points you'll get"),
            new FaqItem("I have more questions?", "Contact us at support@rewards.example anytime and we will be happy to assist:)")
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The ListView is made in code rather than inflated from a layout, so its size comes only
        // from the MATCH_PARENT params set here.
        ListView view = new ListView(getActivity());
        view.setAdapter(new FaqAdapter(inflater));
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).updateToolbarForSection("FAQs");
    }

    class FaqAdapter extends BaseAdapter{
        LayoutInflater inflater;

        public FaqAdapter(LayoutInflater inflater){
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return faqs.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the FaqItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated only when no recycled one is offered. Both text views are
            // rewritten every time, so a recycled row never keeps old text.
            if(convertView == null)
                convertView = inflater.inflate(R.layout.faq_list_item, parent, false);

            TextView que = (TextView) convertView.findViewById(R.id.textView);
            TextView ans = (TextView) convertView.findViewById(R.id.textView1);

            que.setText(faqs[position].question);
            ans.setText(faqs[position].answer);

            return convertView;
        }
    }

    /**
     * Holds one question and its answer; getView reads the fields directly.
     */
    class FaqItem{
        public String question;
        public String answer;

        public FaqItem(String question, String answer){
            this.question = question;
            this.answer = answer;
        }
    }
}
