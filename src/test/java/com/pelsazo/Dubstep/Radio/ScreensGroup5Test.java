/*
 * Checks station screens by opening each from the launcher, tapping and pressing through AppHost,
 * and choosing context items by their label string. screens() is the only point of variation:
 * ScreensGroup6Test overrides it, and every test loops over what it returns, passing the class
 * name to each assertion so a failure names its screen. setUp makes a fresh AppHost, and tearDown
 * finishes it and resets DataSource. closeInfo removes each track info dialog before the loop
 * opens the next one.
 */
package com.pelsazo.Dubstep.Radio;

import static com.pelsazo.Dubstep.Radio.AppHost.dialogText;
import static com.pelsazo.Dubstep.Radio.AppHost.item;
import static com.pelsazo.Dubstep.Radio.AppHost.list;
import static com.pelsazo.Dubstep.Radio.AppHost.serve;
import static com.pelsazo.Dubstep.Radio.AppHost.shown;
import static com.pelsazo.Dubstep.Radio.AppHost.text;
import static com.pelsazo.Dubstep.Radio.AppHost.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Station screens (Radio75998, 76004, 76005, 76011, 76014), whose activity was
 * written from a sibling, each with its own track-info helper files. The
 * screens run with the real services in AppHost. ScreensGroup6Test runs the same tests on five
 * more such screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup5Test {

    private AppHost host;

    /** The screens under test. */
    protected Class<?>[] screens() {
        // Overridden by ScreensGroup6Test; each class must open from the launcher and list three
        // rows.
        return new Class<?>[] {Radio75998.class, Radio76004.class, Radio76005.class, Radio76011.class, Radio76014.class};
    }

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.finish();
        DataSource.reset();
    }

    /** The id of the screen's track info dialog (when getting is false) or its progress dialog. */
    private static int dialog(Activity activity, boolean getting) {
        // Radio85788 uses resource ids for its dialogs; the other screens use 2 for track info and
        // 3 for the progress dialog.
        if (activity instanceof Radio85788) {
            return getting ? R.id.dialog_get_track_info : R.id.dialog_track_info;
        }
        return getting ? 3 : 2;
    }

    /**
     * Closes the track info dialog. Robolectric prepares a managed dialog only when it creates it,
     * so the dialog is removed, as a device would prepare it again on the next show.
     */
    private static void closeInfo(Activity activity) {
        // Expects a dialog to be showing; getLatestDialog gives null otherwise, and the call
        // fails.
        ShadowDialog.getLatestDialog().dismiss();
        activity.removeDialog(dialog(activity, false));
    }

    @Test
    public void everyScreenOpensFromTheLauncherListsItsTracksAndPlaysOne() {
        for (Class<?> screen : screens()) {
            Activity activity = host.openFromLauncher(screen);
            String name = screen.getSimpleName();
            // substring(5) drops the Radio prefix, so Radio75998 expects the title "Station
            // 75998".
            assertEquals(name, "Station " + name.substring(5), activity.getTitle().toString());
            assertEquals(name, 3, list(activity).getAdapter().getItemCount());
            assertEquals(name, "Live stream " + name.substring(5), item(activity, 2).title);

            // Tapping row 0 must start this screen's playlist, whose id is the activity's class
            // name.
            host.tap(activity, 0);
            assertTrue(name, host.service(AudioService.class).isPlaying());
            assertEquals(name, activity.getClass().getName(), host.service(AudioService.class).getPlaylist().id);
            assertEquals(name, "Sample tune", text(activity, R.id.track_title));
            assertTrue(name, shown(activity, R.id.pause));
            assertFalse(name, shown(activity, R.id.play));
            // A second launch must leave the current index at 0; stopping afterwards leaves the
            // service stopped before the next screen in the loop.
            host.openFromLauncher(screen);
            assertEquals(name, 0, host.service(AudioService.class).getPlaylist().getCurrentIndex());
            host.press(activity, R.id.stop);
            assertTrue(name, host.service(AudioService.class).isStopped());
        }
    }

    /**
     * Track info through the screen's given helpers: the stream's statistics, a file's tags, a
     * file that can't be opened, and the toast when no item is waiting for its info.
     */
    @Test
    public void trackInfoGoesThroughTheScreensHelpers() throws Exception {
        // The artist, album and year the assertions expect come from the tags given here to the
        // sample's bytes.
        AppHost.tagFiles(AppHost.asset("Radio76006/sample.wav"));
        // The assertions read 5 as the listener count, 4 as the unique listeners and Dub Song as
        // the current song.
        HttpServer server = serve(0, "/7.html", 200, "<html><body>5,1,9,100,4,128,Dub Song</body></html>".getBytes("UTF-8"),
                () -> { });
        try {
            for (Class<?> screen : screens()) {
                Activity activity = host.openFromLauncher(screen);
                String name = screen.getSimpleName();
                // Every screen in the loop points its stream row at the same server.
                item(activity, 2).uri = url(server);
                host.choose(activity, 2, R.string.audio_context_menu_track_info);
                assertEquals(name, "Live stream " + name.substring(5) + "\n\nDub Song", dialogText(R.id.title_text));
                assertTrue(name, dialogText(R.id.shoutcast_text).contains("Listeners: 5 (4 unique)"));
                closeInfo(activity);

                host.choose(activity, 0, R.string.audio_context_menu_track_info);
                assertEquals(name, "Sample tune", dialogText(R.id.title_text));
                assertEquals(name, "Local artist", dialogText(R.id.artist_text));
                assertEquals(name, "Local album", dialogText(R.id.album_text));
                assertEquals(name, "2024", dialogText(R.id.year_text));
                closeInfo(activity);

                // A file that can't be opened still shows its row title but no tags.
                item(activity, 0).uri = "missing.wav";
                host.choose(activity, 0, R.string.audio_context_menu_track_info);
                assertEquals(name, "Sample tune", dialogText(R.id.title_text));
                assertEquals(name, "", dialogText(R.id.artist_text));
                closeInfo(activity);

                // The progress dialog shown with no item waiting can only toast; the reset keeps
                // the next screen's check from passing on this toast.
                activity.showDialog(dialog(activity, true));
                host.run(100);
                assertEquals(name, "Unable to get track info", ShadowToast.getTextOfLatestToast());
                ShadowToast.reset();
            }
        } finally {
            server.stop(0);
        }
    }

    /** A stream whose server has no statistics page is shown without them and not asked again. */
    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        // An array so the handler lambda can change it; it is zeroed for each screen, so each
        // screen is counted alone.
        int[] hits = {0};
        HttpServer server = serve(0, "/7.html", 404, "Not found".getBytes("UTF-8"), () -> hits[0]++);
        try {
            for (Class<?> screen : screens()) {
                Activity activity = host.openFromLauncher(screen);
                String name = screen.getSimpleName();
                item(activity, 2).uri = url(server);
                hits[0] = 0;
                host.choose(activity, 2, R.string.audio_context_menu_track_info);
                assertEquals(name, "Live stream " + name.substring(5), dialogText(R.id.title_text));
                closeInfo(activity);

                host.choose(activity, 2, R.string.audio_context_menu_track_info);
                assertEquals(name, "Live stream " + name.substring(5), dialogText(R.id.title_text));
                // The second request is answered from what the first found, so the server saw one
                // hit.
                assertEquals(name, 1, hits[0]);
                closeInfo(activity);
            }
        } finally {
            server.stop(0);
        }
    }
}
