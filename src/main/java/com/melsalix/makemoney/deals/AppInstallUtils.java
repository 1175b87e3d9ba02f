package com.melsalix.makemoney.deals;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInstallUtils {
    // returns the first install time of an app on this device, or 0 if it is not installed
    public static long getInstallTime(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

}
