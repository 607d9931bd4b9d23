package com.pelsazo.Dubstep.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Station screens of issue 9 (Radio76018, 76020, 76021, 76022, 81400, 85789), each run with the
 * real services in AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup3Test {

    private static final Class<?>[] SCREENS = {Radio76018.class, Radio76020.class, Radio76021.class,
            Radio76022.class, Radio81400.class, Radio85789.class};

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /** Opens the screen and lets its playlist manager build the list. */
    private Activity open(Class<?> screen) {
        Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
        host.run(300);
        return activity;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private static View row(Activity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(Activity activity, int position) {
        row(activity, position).performClick();
        host.run(300);
    }

    private void press(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.run(300);
    }

    /** Long-presses the row and chooses the context menu entry with that label. */
    private void choose(Activity activity, int position, int label) {
        row(activity, position).performLongClick();
        ListView items = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String text = activity.getString(label);
        for (int i = 0; i < items.getCount(); i++) {
            if (String.valueOf(items.getItemAtPosition(i)).equals(text)) {
                items.performItemClick(items.getChildAt(i), i, i);
                host.run(300);
                return;
            }
        }
        throw new AssertionError("No context menu entry " + text);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void everyScreenListsItsTracksAndPlaysOne() {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            String name = screen.getSimpleName();
            assertEquals(name, 3, list(activity).getAdapter().getItemCount());
            assertEquals(name, "Sample tune",
                    ((TextView) row(activity, 0).findViewById(R.id.audio_row_title)).getText().toString());

            tap(activity, 0);
            assertTrue(name, service().isPlaying());
            assertEquals(name, "Sample tune", text(activity, R.id.track_title));
            assertTrue(name, shown(activity, R.id.pause));
            assertFalse(name, shown(activity, R.id.play));
            press(activity, R.id.stop);
            assertTrue(name, service().isStopped());
        }
    }
}
