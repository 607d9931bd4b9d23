/*
 * LinearLayout that paints a scrim drawable over the window inset areas reported by
 * fitSystemWindows. The constructors read the drawable from the ScrimInsetsFrameLayout styleable,
 * the same attributes the frame variant uses. fitSystemWindows stores the insets, turns drawing on
 * when a scrim exists and schedules a redraw, and draw then paints four edge strips over the
 * children. The attach and detach hooks link the drawable's callback to this view only while it is
 * attached.
 */
package com.pelsazo.Dubstep.Radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrim;
    private Rect scrimBounds = new Rect();
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initAttributes(context, attributeSet, defStyle);
    }

    /**
     * Takes the scrim from the first styleable attribute and recycles the array at once. Drawing
     * starts off disabled; fitSystemWindows turns it on once insets arrive.
     */
    private void initAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        TypedArray attrArray;
        attrArray = context.obtainStyledAttributes(attributeSet, AppResources.Styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attrArray == null) { return; }
        scrim = attrArray.getDrawable(0);
        attrArray.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first so the scrim sits on top of them.
        super.draw(canvas);
        
        int width = getWidth();
        int height = getHeight();
        
        if (insets == null || scrim == null) { return; }

        // Translating by the scroll offset keeps the strips on the visible edges when the content
        // is scrolled; restoreToCount undoes the translation.
        int saveCount = canvas.save();
        canvas.translate(getScrollX(), getScrollY());

        // draw top
        scrimBounds.set(0, 0, width, insets.top);
        scrim.setBounds(scrimBounds);
        scrim.draw(canvas);

        // draw bottom
        scrimBounds.set(0, height - insets.bottom, width, height);
        scrim.setBounds(scrimBounds);
        scrim.draw(canvas);

        // draw left
        scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
        // The side strips span only between the top and bottom strips, so corners are not painted
        // twice. Example: width 400, top 50, bottom 100, right 30 and height 800 give the rect
        // (370, 50, 400, 700).
        scrim.setBounds(scrimBounds);
        scrim.draw(canvas);

        // draw right
        scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
        scrim.setBounds(scrimBounds);
        scrim.draw(canvas);

        canvas.restoreToCount(saveCount);
    }

    @Override
    protected boolean fitSystemWindows(Rect windowInsets) {
        // The insets are copied, and returning true consumes them. Drawing is enabled only when a
        // scrim exists, because draw paints nothing without one.
        insets = new Rect(windowInsets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // As the drawable's callback, this view is invalidated when the scrim changes; clearing
        // the callback on detach drops that reference.
        if (scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }

    public interface OnInsetsCallback {
    }

}
