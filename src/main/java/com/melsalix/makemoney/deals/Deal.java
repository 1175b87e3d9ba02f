/*
 * Holds one deal offer and converts it between the server's JSON, a Bundle used as fragment
 * arguments, and display text. The JSON constructor fills defaults for missing keys. toBundle
 * writes exactly the keys the Bundle constructor reads, so a Deal survives the round trip into a
 * fragment. rawJson, the "v" value, carries the validation data that getPackage and getTime parse
 * on demand.
 */
package com.melsalix.makemoney.deals;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import org.json.JSONException;
import org.json.JSONObject;

public class Deal {
    String title;
    String shortDesc;
    String longDesc;
    String iconUrl;
    String goUrl;
    String dealId;
    /**
     * Raw "v" string; the JSON constructor leaves it empty when absent, which the detail screen
     * takes to mean the deal has no validation step.
     */
    String rawJson;
    int points;
    boolean isHtml = false;

    /**
     * Missing keys come back as null strings, 0 points and false.
     */
    public Deal(Bundle args) {
        title = args.getString("title");
        shortDesc = args.getString("shortdesc");
        longDesc = args.getString("longdesc");
        isHtml = args.getBoolean("ishtml");
        iconUrl = args.getString("iconurl");
        goUrl = args.getString("gourl");
        dealId = args.getString("dealid");
        points = args.getInt("points");
        rawJson = args.getString("v");
    }

    public Deal(JSONObject obj) {
        title = obj.optString("title", "");
        shortDesc = obj.optString("shortdesc", "");
        longDesc = obj.optString("longdesc", "");
        isHtml = obj.optBoolean("ishtml", false);
        iconUrl = obj.optString("iconurl", ".");
        goUrl = obj.optString("gourl", "");
        dealId = obj.optString("dealid", "");
        points = obj.optInt("points", 0);
        rawJson = obj.optString("v", "");
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("shortdesc", shortDesc);
        b.putString("longdesc", longDesc);
        b.putString("iconurl", iconUrl);
        b.putString("gourl", goUrl);
        b.putString("dealid", dealId);
        b.putString("v", rawJson);
        b.putInt("points", points);
        b.putBoolean("ishtml", isHtml);
        return b;
    }

    /**
     * Parses rawJson on every call and throws JSONException when it is empty, not JSON, or lacks
     * "package".
     */
    public String getPackage() throws JSONException {
//        "v" is a JSON object holding the "package" name
        JSONObject jo = new JSONObject(rawJson);
        return jo.getString("package");
    }

    public long getTime() throws JSONException {
//        "v" holds the required "time" in ms, 0 if missing
        JSONObject jo = new JSONObject(rawJson);
        return jo.optLong("time", 0);
    }

    public Spanned getFormattedDesc() {
        // Plain text has each literal backslash-n pair turned into a real line break before
        // display.
        return isHtml ? Html.fromHtml(longDesc) : new SpannableString(longDesc.replace("\\n", "\n"));
    }

    public Spannable getPointsLabel() {
        SpannableStringBuilder b = new SpannableStringBuilder();
        b.append(String.valueOf(points));
        // The span covers only the digits, and EXCLUSIVE_EXCLUSIVE keeps the appended text at
        // normal size, e.g. 50 points shows a large "50" above a normal-size "points".
        b.setSpan(new RelativeSizeSpan(2.5F), 0, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.append("\npoints");
        return b;
    }

}
