// Stand-in for the Facebook SDK's MessageDialog: sends link content in a Messenger message.
package com.facebook.share.widget;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class MessageDialog extends LinkDialog {
    public static final String ACTION = "com.facebook.share.MESSAGE_DIALOG";

    public MessageDialog(Activity activity) {
        super(ACTION, activity, null);
    }

    public MessageDialog(Fragment fragment) {
        super(ACTION, null, fragment);
    }
}
