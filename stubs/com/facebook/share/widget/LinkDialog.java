// Stand-in for the Facebook SDK's share dialog base: shows link content by starting an activity
// for result and hands that result to the callback registered with the CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public abstract class LinkDialog {
    public static final String EXTRA_CONTENT_URL = "com.facebook.share.CONTENT_URL";
    public static final String EXTRA_TITLE = "com.facebook.share.TITLE";
    public static final String EXTRA_DESCRIPTION = "com.facebook.share.DESCRIPTION";
    public static final String EXTRA_IMAGE_URL = "com.facebook.share.IMAGE_URL";

    private final String action;
    private final Activity activity;
    private final Fragment fragment;
    private int requestCode;

    LinkDialog(String action, Activity activity, Fragment fragment) {
        this.action = action;
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * This stand-in shows every kind of link content.
     */
    public static boolean canShow(Class<? extends ShareLinkContent> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback,
                                 int requestCode) {
        this.requestCode = requestCode;
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, new CallbackManagerImpl.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result());
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Share failed with result " + resultCode));
                }
            }
        });
    }

    /**
     * The SDK dialog picks between a native app and a web dialog; this one always starts an
     * activity for result with these extras. If registerCallback was not called first, requestCode
     * is still 0.
     */
    public void show(ShareLinkContent content) {
        Intent intent = new Intent(action);
        if (content.getContentUrl() != null) {
            intent.putExtra(EXTRA_CONTENT_URL, content.getContentUrl().toString());
        }
        if (content.getImageUrl() != null) {
            intent.putExtra(EXTRA_IMAGE_URL, content.getImageUrl().toString());
        }
        intent.putExtra(EXTRA_TITLE, content.getContentTitle());
        intent.putExtra(EXTRA_DESCRIPTION, content.getContentDescription());
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
