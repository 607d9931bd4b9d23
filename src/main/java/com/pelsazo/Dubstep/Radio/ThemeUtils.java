/*
 * Static helpers for reading theme attributes. getThemedContext layers a theme over a context, and
 * the color getters read attributes from such a context through getColor, each with a fallback.
 * getAccentColor blends the themed primary color with a caller's color.
 */
package com.pelsazo.Dubstep.Radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Resolves theme attributes and the colors the screens derive from their toolbar theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return The resource id the theme attribute refers to, or 0 when the theme has none.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute with resolveRefs true follows references. It returns false when the
        // theme does not define the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // resourceId can also be 0 when the attribute resolves to a literal value rather than a
        // resource.
        return value.resourceId;
    }

    /**
     * @return A context that reads its attributes from the given theme on top of the context's own.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @return The primary text color of the themed context.
     */
    public static int getTextColor(Context themedContext) {
        // Black is used when the theme has no primary text color.
        return getColor(themedContext, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * @return An even blend of the themed context's primary color and the given color.
     */
    public static int getAccentColor(Context themedContext, int color) {
        // When the theme has no colorPrimary, the given color is used as the fallback, and the
        // blend then equals that color.
        int primary = getColor(themedContext, android.support.v7.appcompat.R.attr.colorPrimary, color);
        // Each channel is averaged with integer division, e.g. primary 0xFF000000 and color
        // 0xFFFFFFFF give 0xFF7F7F7F, since (0 + 255) / 2 = 127.
        return Color.argb(
                (Color.alpha(primary) + Color.alpha(color)) / 2,
                (Color.red(primary) + Color.red(color)) / 2,
                (Color.green(primary) + Color.green(color)) / 2,
                (Color.blue(primary) + Color.blue(color)) / 2);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // The TypedArray is recycled in finally, so it is returned to the pool even if reading
            // the color throws.
            values.recycle();
        }
    }
}
