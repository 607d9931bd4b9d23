/*
 * Binds a two-item playlist into a RecyclerView through PlaylistAdapter and checks each row's
 * text, the hiding of empty fields, and the marking of the current row, then checks that a click
 * and a long click reach their listeners with the row's position. calls records every listener
 * call in order, so one list shows both which listener fired and with which position.
 */
package com.pelsazo.Dubstep.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private final List<String> calls = new ArrayList<>();

    @Test
    public void bindsRowsMarksTheCurrentOneAndReportsClicksAndMenus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The four arrays are parallel, one entry per track; the second description is empty,
        // which is why the second row's description view is expected to be GONE.
        Playlist playlist = new Playlist.PlaylistExpander("tunes", "Tunes").expand(
                new String[] {"a.wav", "b.wav"}, new String[] {"One", "Two"},
                new String[] {"First", ""}, new String[] {"asset", "asset"}).build();
        // Index 1 with the Playing state makes the second row the current one: it shows "Playing"
        // and is activated, while the first row's state view stays GONE.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Playing;

        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_radio76006));
        activity.setContentView(recycler);
        // RecyclerView creates its rows only during layout, so without this exact 480 by 800
        // measure and layout getChildCount would be 0.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(2, recycler.getChildCount());
        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("One", text(first, R.id.audio_row_title));
        assertEquals("First", text(first, R.id.audio_row_description));
        assertEquals(View.GONE, first.findViewById(R.id.audio_row_state).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.audio_row_description).getVisibility());
        assertEquals("Playing", text(second, R.id.audio_row_state));
        assertTrue(second.isActivated());

        second.performClick();
        // A long click should go to the context menu listener rather than the click listener,
        // which gives the expected order "click 1" then "menu 0".
        first.performLongClick();
        assertEquals("click 1", calls.get(0));
        assertEquals("menu 0", calls.get(1));
    }

    /**
     * Throws NullPointerException if the row has no view with this id and ClassCastException if
     * that view is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
