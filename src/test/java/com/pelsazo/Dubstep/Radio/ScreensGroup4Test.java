package com.pelsazo.Dubstep.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Station screens of group 4 (Radio100933, 163462, 163464, 163465, 202874, 264421, 264422), driven
 * through their own code with the app's services run by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup4Test {
    private static final Class<?>[] SCREENS = {Radio100933.class, Radio163462.class, Radio163464.class,
            Radio163465.class, Radio202874.class, Radio264421.class, Radio264422.class};

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /** Opens the screen and lets its manager load and expand the playlist and the services bind. */
    private <T extends Activity> T open(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();
        host.run(1000);
        return screen;
    }

    private static PlaylistAdapter adapter(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyScreenListsItsTracksAndPlaysOne() {
        for (Class<?> type : SCREENS) {
            Activity screen = open((Class<? extends Activity>) type);
            PlaylistAdapter adapter = adapter(screen);
            assertEquals(type.getSimpleName(), 3, adapter.getItemCount());
            assertEquals("Sample tune", adapter.getItem(0).title);
            assertEquals("Live stream " + type.getSimpleName().substring(5), adapter.getItem(2).title);

            ((PlaylistAdapter.ItemClickListener) screen).onItemClick(0);
            host.run(500);
            assertEquals(type.getSimpleName(), AudioService.PlaybackState.Playing, service().getState());
            assertEquals(type.getName(), service().getPlaylist().id);
            assertEquals("Sample tune", text(screen, R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertTrue(screen.findViewById(R.id.play).getVisibility() != View.VISIBLE);
        }
    }
}
