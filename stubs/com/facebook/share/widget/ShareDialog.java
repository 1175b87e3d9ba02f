// Stand-in for the Facebook SDK's ShareDialog: posts link content to the user's timeline.
package com.facebook.share.widget;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class ShareDialog extends LinkDialog {
    public static final String ACTION = "com.facebook.share.SHARE_DIALOG";

    public ShareDialog(Activity activity) {
        super(ACTION, activity, null);
    }

    public ShareDialog(Fragment fragment) {
        super(ACTION, null, fragment);
    }
}
