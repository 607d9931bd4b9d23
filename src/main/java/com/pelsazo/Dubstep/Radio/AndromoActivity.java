/*
 * Screens subclass this and supply their layout through setContentView(), which onCreate calls
 * before it hides the action bar or enables its Up arrow through the overridable flags.
 * onPostCreate then reads colorPrimary from the toolbar theme and passes it to
 * onToolbarSwatchReady. Between onResume and onPause, a Handler holds one pending call to
 * onDelayedAdLoad. Up navigation starts the first parent class name and finishes this screen.
 */
package com.pelsazo.Dubstep.Radio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, sets up the
 * toolbar with its title and Up navigation to the parent screen, hands the toolbar color to the
 * screen and schedules the delayed content ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** How long after the screen resumes the content ad is loaded. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * activity.
     */
    private final Handler adHandler = new Handler();

    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Sets the screen's content view. Called from onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so the subclass's layout is in place when the bar is
        // hidden or given its Up arrow.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // The Up arrow appears exactly when isParentReachable is true, which is the same test
            // onOptionsItemSelected uses to handle it.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // Stays -1, meaning no color, when the theme has no toolbar_theme (id 0) or when
        // colorPrimary is missing from that theme.
        int toolbarColor = -1;
        if (toolbarTheme != 0) {
            android.content.res.TypedArray values = ThemeUtils.getThemedContext(this, toolbarTheme)
                    .obtainStyledAttributes(new int[] {android.support.v7.appcompat.R.attr.colorPrimary});
            toolbarColor = values.getColor(0, -1);
            // The TypedArray goes back to the pool once the color has been read.
            values.recycle();
        }
        // Always called once per onPostCreate, and the second color is always -1.
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume posts one load a second later, and onPause removes it, so a screen paused
        // within that second never loads.
        adHandler.postDelayed(adLoader, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause so no pending load runs on a paused screen.
        adHandler.removeCallbacks(adLoader);
        super.onPause();
    }

    /**
     * Sets the toolbar title.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * @return True if the screen shows a toolbar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the toolbar color is known. -1 means no color.
     */
    protected void onToolbarSwatchReady(int color, int color2) {
    }

    /**
     * @return The class names of the parent activities.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * @return True if the parent is reachable as an activity in this app.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * If this is the detail activity for a two-pane layout.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    /**
     * How to identify this activity in Analytics.
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Additional tag for Analytics.
     */
    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * Called after a delay to reload the content ad.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes building the options menu the screen inflated.
     *
     * @return True so the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the parent is not reachable, the home item falls through to the superclass.
        if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
            Intent intent = new Intent();
            // Needs at least one parent class name, and the default array is empty, so a subclass
            // that returns true from isParentReachable must also return parents.
            intent.setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP with SINGLE_TOP brings an existing parent forward and drops the screens
            // above it, rather than stacking a new copy; finish then removes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent can be reached.
     */
    public static class ActivityHelper {

        /**
         * @param theme The theme family the screen is built for.
         * @return True if the first parent class of the screen is an activity of this app.
         */
        public boolean isParentReachable(AndromoActivity activity, String theme) {
            String[] parents = activity.getParentClassNamesArray();
            // A null or empty array means there is no parent.
            if ((parents == null) || (parents.length == 0)) {
                return false;
            }
            Intent intent = new Intent();
            intent.setClassName(activity, parents[0]);
            // resolveActivity returns null when no declared activity matches the class name, so
            // only a declared parent counts as reachable.
            return activity.getPackageManager().resolveActivity(intent, 0) != null;
        }
    }
}
