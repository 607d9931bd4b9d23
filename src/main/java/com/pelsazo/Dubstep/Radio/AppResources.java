/*
 * Gives static access to the app's theme id and label from ApplicationInfo, plus an alias of the
 * ScrimInsetsFrameLayout styleable.
 */
package com.pelsazo.Dubstep.Radio;

import android.content.Context;

/**
 * The app's own resource values that the code looks up by meaning rather than by R name.
 */
public final class AppResources {

    /**
     * Private, so only the static members are used.
     */
    private AppResources() {
    }

    /**
     * Styleables shared by the custom views.
     */
    public static final class Styleable {
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }

    /**
     * @return The theme resource id the application runs with.
     */
    public static int getThemeId(Context context) {
        // ApplicationInfo.theme is 0 when the manifest sets no theme.
        return context.getApplicationInfo().theme;
    }

    /**
     * @return The application's label.
     */
    public static String getAppName(Context context, int themeId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
