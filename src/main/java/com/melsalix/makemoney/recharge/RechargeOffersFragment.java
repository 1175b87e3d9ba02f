package com.melsalix.makemoney.recharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Dialog listing the recharge plans for a number. A picked plan goes back to the target fragment
 * as the extras "amount" and "type", and the dialog closes.
 */
public class RechargeOffersFragment extends JsonListDialogFragment {

    public static RechargeOffersFragment newInstance(String phone) {
        RechargeOffersFragment fragment = new RechargeOffersFragment();
        Bundle args = new Bundle();
        args.putString("phone", phone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    String title() {
        return "Recharge Plans";
    }

    @Override
    String url(Context context) {
        return "https://rewards-api.example/recharge_plans.php?no=" + getArguments().getString("phone");
    }

    @Override
    boolean keep(JSONObject plan) {
        return true;
    }

    @Override
    void bindRow(JSONObject plan, TextView line1, TextView line2) {
        String type = plan.optString("type");
        // The same split RechargeFragment makes: TUP and FTT are talktime.
        String kind = type.equals("TUP") || type.equals("FTT") ? "Talktime" : "Special";
        line1.setText("₹" + plan.optString("amount") + " - " + kind);
        line2.setText(plan.optString("desc"));
    }

    @Override
    String emptyMessage() {
        return "No recharge plans found for this number";
    }

    @Override
    void onPick(JSONObject plan) {
        Intent intent = new Intent()
                .putExtra("amount", plan.optString("amount"))
                .putExtra("type", plan.optString("type"));
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();
    }
}
