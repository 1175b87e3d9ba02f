package com.melsalix.makemoney.recharge;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;

import org.json.JSONObject;

/**
 * Dialog listing the user's recharges, taken from the recharge entries of the points history:
 * number, amount, operator, outcome and date.
 */
public class RechargeHistoryFragment extends JsonListDialogFragment {

    @Override
    String title() {
        return "Recharge History";
    }

    @Override
    String url(Context context) {
        return "https://rewards.example/points_history.php?uniqid=" + AppPrefs.getInstance(context).getUniqid();
    }

    // Only recharges; rewards and referrals in the same history are skipped.
    @Override
    boolean keep(JSONObject entry) {
        return entry.optString("t").equals("recharge");
    }

    @Override
    void bindRow(JSONObject recharge, TextView line1, TextView line2) {
        String status = recharge.optBoolean("s") ? "Successful" : "Failed";
        String time = DateUtils.formatDateTime(getContext(), recharge.optLong("c", 0),
                DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        line1.setText(recharge.optString("m") + "  ₹" + recharge.optString("a"));
        line2.setText(operatorName(recharge.optString("o")) + " - " + status + " - " + time);
    }

    @Override
    String emptyMessage() {
        return "No recharges yet";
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
}
