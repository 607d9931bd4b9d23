/*
 * Keeps a marquee running by reporting focus at all times and by passing only focus gains on to
 * TextView, so the base class never handles a loss of view or window focus.
 */
package com.pelsazo.Dubstep.Radio;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always reports itself as focused, so that marquee text keeps scrolling.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean isGainingFocus, int direction, Rect previouslyFocusedRect) {
        // A focus loss is dropped here, while a gain still goes through so TextView's own focus
        // handling runs.
        if (isGainingFocus) {
            super.onFocusChanged(isGainingFocus, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing window focus is dropped in the same way; regaining it is passed on.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

}
