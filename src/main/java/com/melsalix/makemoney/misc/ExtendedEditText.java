package com.melsalix.makemoney.misc;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * EditText that shows a fixed prefix such as "+91 " before the typed text. The prefix is only
 * drawn, inside a widened left padding, so getText(), filters and errors see just what was typed.
 */
public class ExtendedEditText extends AppCompatEditText {

    private String prefix = "";
    private int prefixWidth;

    public ExtendedEditText(Context context) {
        super(context);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPrefix(String prefix) {
        // Subtracting the old width keeps the original padding when the prefix is set again.
        int originalLeft = getPaddingLeft() - prefixWidth;
        this.prefix = prefix;
        prefixWidth = (int) Math.ceil(getPaint().measureText(prefix));
        setPadding(originalLeft + prefixWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // super leaves the hint colour in the paint while the field is empty.
        getPaint().setColor(getCurrentTextColor());
        // Offset by the scroll so the prefix stays put if the text scrolls sideways.
        canvas.drawText(prefix, getScrollX() + getPaddingLeft() - prefixWidth, getBaseline(), getPaint());
    }
}
