// Stand-in for the Facebook SDK's LikeView: a plain "Like" button; a click starts an activity
// for result naming the object to like, and the caller reads that result itself.
package com.facebook.share.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class LikeView extends FrameLayout {
    public static final int LIKE_REQUEST_CODE = 64207;
    public static final String ACTION_LIKE = "com.facebook.LIKE";
    public static final String EXTRA_OBJECT_ID = "com.facebook.like.OBJECT_ID";
    public static final String EXTRA_OBJECT_TYPE = "com.facebook.like.OBJECT_TYPE";

    /**
     * Each enum holds just the one value this app uses; the SDK's versions have more, such as
     * OPEN_GRAPH for ObjectType, STANDARD and BUTTON for Style, and TOP and BOTTOM for
     * AuxiliaryViewPosition.
     */
    public enum ObjectType { PAGE }

    public enum Style { BOX_COUNT }

    public enum AuxiliaryViewPosition { INLINE }

    private String objectId;
    private ObjectType objectType = ObjectType.PAGE;
    private Fragment fragment;

    public LikeView(Context context) {
        this(context, null);
    }

    public LikeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Button button = new Button(context);
        button.setText("Like");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setObjectIdAndType(String objectId, ObjectType objectType) {
        this.objectId = objectId;
        this.objectType = objectType;
    }

    // This stand-in has one look, whatever the style and position.
    public void setLikeViewStyle(Style style) {
    }

    public void setAuxiliaryViewPosition(AuxiliaryViewPosition auxiliaryViewPosition) {
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (objectId == null || fragment == null) {
            return false;
        }
        Intent intent = new Intent(ACTION_LIKE);
        intent.putExtra(EXTRA_OBJECT_ID, objectId);
        intent.putExtra(EXTRA_OBJECT_TYPE, objectType.name());
        fragment.startActivityForResult(intent, LIKE_REQUEST_CODE);
        return true;
    }
}
