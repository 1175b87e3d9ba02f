/*
 * A TextView that measures itself as a square whose side is the larger of its normal width and
 * height.
 */
package com.melsalix.makemoney.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SquareTextView extends TextView {
    public SquareTextView(Context context) {
        super(context);
    }

    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec ) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Example: a measured 120 by 80 becomes 120 by 120, and the result can exceed the size the
        // parent offered.
        int d = w > h ? w : h;
        setMeasuredDimension(d, d);
    }

}
