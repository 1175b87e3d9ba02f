/*
 * Stand-in for the offer providers' offerwall SDKs (Adscend, TapJoy, Supersonic, Fyber), ad services
 * that can't be had here. show() opens a plain dialog naming the provider, and only while the host
 * screen is in front; the provider's server credits completed offers to the backend itself.
 */
package com.offerwall;

import android.app.Activity;
import android.app.AlertDialog;

public class Offerwall {
    private Activity activity;
    private final String provider;
    private final String userId;
    private boolean resumed;

    public Offerwall(Activity activity, String provider, String userId) {
        this.activity = activity;
        this.provider = provider;
        this.userId = userId;
    }

    public void show() {
        if (!resumed || activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(provider + " offers")
                .setMessage("No offers from " + provider + " can be loaded here. Offers completed there are credited to user " + userId + ".")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void onStart() {
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
    }

    public void onDestroy() {
        activity = null;
    }
}
