/*
 * Counts app launches in the default SharedPreferences and asks the user to rate the app on the
 * Play Store on each launch whose count is a multiple of the configured interval. Constructing it
 * does all the work: it raises the stored count and calls showIfDue, which does nothing once the
 * user has opted out. Choosing OK opts out and opens the store; Cancel opts out only when the
 * checkbox is ticked.
 */
package com.melsalix.makemoney.misc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.melsalix.makemoney.R;
import com.melsalix.makemoney.data.AppHelper;

public class RatingPrompt {

    private final SharedPreferences prefs;
    private int launchCount;
    /**
     * Static, so each new instance overwrites the interval for all instances.
     */
    private static int PROMPT_INTERVAL = 5;
    private final Context context;
    Resources resources;

    /**
     * The context has to be able to show a dialog, such as an Activity, because the prompt may
     * open during construction.
     */
    public RatingPrompt(Context context, int promptLaunchCount) {
        this.context = context;
        PROMPT_INTERVAL = promptLaunchCount;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        resources = this.context.getResources();

        // Example: with an interval of 5 and a stored count of 9 this stores 10, and 10 % 5 == 0
        // shows the prompt.
        this.launchCount = this.getLaunchCount() + 1;
        this.setLaunchCount(launchCount);
        this.showIfDue();
    }

    public int getLaunchCount() { return prefs.getInt("launchCount", 0); }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    public boolean setLaunchCount(int launchCount) { return prefs.edit().putInt("launchCount", launchCount).commit(); }

    public boolean hasOptedOut() { return prefs.getBoolean("marketRatingHasRequestedNotToDisturb", false); }

    public boolean setOptedOut(boolean doNotDisturb) { return prefs.edit().putBoolean("marketRatingHasRequestedNotToDisturb", doNotDisturb).commit(); }

    public void showIfDue() {
        if (hasOptedOut()) return;
        // Uses the count taken at construction rather than a fresh read, so calling this again on
        // the same instance gives the same answer.
        if (launchCount % PROMPT_INTERVAL == 0) {
            final CheckBox dontShowAgain = new CheckBox(this.context);
            dontShowAgain.setText("Do not show this message again");
            dontShowAgain.setChecked(false);
            int padding = AppHelper.dpToPx(this.context, 16);
            FrameLayout frame = new FrameLayout(this.context);
            frame.setPadding(padding, padding, padding, padding);
            frame.addView(dontShowAgain);
            new AlertDialog.Builder(this.context)
                    .setMessage(resources.getString(R.string.marketRatingMessage))
                    .setView(frame)
            		.setTitle("Like Us ?")
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Opting out happens before the store opens, so the prompt
                                    // never returns even if the user leaves the store without
                                    // rating.
                                    setOptedOut(true);
                                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                                    context.startActivity(Intent.createChooser(intent, "Lets Go"));
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (dontShowAgain.isChecked()) {
                                        setOptedOut(true);
                                    }
                                    dialog.dismiss();
                                }
                            })
                    .create()
                    .show();
        }
	}

}
