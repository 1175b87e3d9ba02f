// Stand-in for the Facebook SDK's AppEventsLogger: logs when the app comes to the front and how
// long it stayed there.
package com.facebook.appevents;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private static long activatedAt;

    public static synchronized void activateApp(Context context) {
        activatedAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "activated " + context.getPackageName());
    }

    public static synchronized void deactivateApp(Context context) {
        if (activatedAt != 0) {
            Log.i(TAG, "deactivated " + context.getPackageName() + " after "
                    + (SystemClock.elapsedRealtime() - activatedAt) + " ms");
            activatedAt = 0;
        }
    }
}
