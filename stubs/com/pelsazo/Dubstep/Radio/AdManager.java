/*
 * Stand-in for the ad service the screens call. No ad network is part of this project: the
 * content ad container is left empty and hidden, and resets do nothing.
 */
package com.pelsazo.Dubstep.Radio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /**
     * Loads the content ad into the container: with no ad service, the container stays empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the ad state when a screen comes back.
     */
    public static void reset() {
    }
}
