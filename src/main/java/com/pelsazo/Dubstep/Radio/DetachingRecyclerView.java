/*
 * Drops its adapter whenever it leaves the window, so the adapter and the item views it holds are
 * no longer tied to this view.
 */
package com.pelsazo.Dubstep.Radio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the views already shown; nothing restores the adapter, so a caller
        // that reattaches this view must set one again.
        swapAdapter(null, true);
    }

}
