/*
 * Runs seven station screens end to end inside AppHost with the real audio, playlist and cache
 * services, and checks launcher navigation, playback and its controls, shuffle and repeat toggles,
 * menu actions, sharing, track info, sound settings and downloads. Each test gets a new AppHost in
 * setUp, and tearDown finishes it. open() launches a screen by its class name, and the host's
 * helpers tap rows, press buttons, choose context menu entries and advance the clock by the number
 * of milliseconds given (run(1000) moves the shown time to 0:01). Tests that need network content
 * start a local HttpServer through serve, point a playlist item at it, and stop it in a finally
 * block so that a failing assertion does not leave it running.
 */
package com.pelsazo.Dubstep.Radio;

import static com.pelsazo.Dubstep.Radio.AppHost.dialogText;
import static com.pelsazo.Dubstep.Radio.AppHost.item;
import static com.pelsazo.Dubstep.Radio.AppHost.list;
import static com.pelsazo.Dubstep.Radio.AppHost.row;
import static com.pelsazo.Dubstep.Radio.AppHost.serve;
import static com.pelsazo.Dubstep.Radio.AppHost.shown;
import static com.pelsazo.Dubstep.Radio.AppHost.text;
import static com.pelsazo.Dubstep.Radio.AppHost.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

/**
 * Station screens (Radio75999, 76000, 76001, 76002, 76003, 76006, 76007), each run
 * with the real services in AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup1Test {

    private static final Class<?>[] SCREENS = {Radio75999.class, Radio76000.class, Radio76001.class,
            Radio76002.class, Radio76003.class, Radio76006.class, Radio76007.class};

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    /** Opens the screen and lets its playlist manager build the list. */
    private Activity open(Class<?> screen) {
        // The component is named by package and class, so the screen opens directly and not
        // through the launcher list.
        return host.launch(new Intent().setClassName("com.pelsazo.Dubstep.Radio", screen.getName()));
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void everyScreenOpensFromTheLauncherListsItsTracksAndPlaysOne() {
        for (Class<?> screen : SCREENS) {
            Activity activity = host.openFromLauncher(screen);
            String name = screen.getSimpleName();
            RecyclerView recycler = list(activity);
            // Every screen in the list must show three rows with "Sample tune" first; the screen's
            // simple name labels a failing assertion.
            assertEquals(name, 3, recycler.getAdapter().getItemCount());
            assertEquals(name, "Sample tune",
                    ((TextView) row(activity, 0).findViewById(R.id.audio_row_title)).getText().toString());

            host.tap(activity, 0);
            assertTrue(name, service().isPlaying());
            assertEquals(name, "Sample tune", text(activity, R.id.track_title));
            assertTrue(name, shown(activity, R.id.pause));
            assertFalse(name, shown(activity, R.id.play));
            // Opened again, the screen's reloaded playlist keeps the playing track current.
            host.openFromLauncher(screen);
            assertEquals(name, 0, service().getPlaylist().getCurrentIndex());
            // Stop is pressed on the first activity, which still controls the service.
            host.press(activity, R.id.stop);
            assertTrue(name, service().isStopped());
        }
    }

    @Test
    public void aPlayWaitingForTheScreensUnsavedPlaylistStartsWhenTheScreenBuildsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // The play intent goes straight to AudioService before any screen is open: track index 1
        // of the playlist whose id is the screen's class name, with a PendingIntent that runs the
        // manager's load intent.
        Intent play = new Intent(service().getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", 1);
        play.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", Radio76006.class.getName());
        play.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app,
                IdGenerator.next(), Radio76006_PlaylistManager.createLoadIntent(app, "Radio76006_playlist.json"), 0));
        app.startService(play);
        // The play has to wait here; only once the screen is opened and builds the list is track
        // 1, "Remote tune", expected to play.
        host.run(300);
        open(Radio76006.class);
        assertTrue(service().isPlaying());
        assertEquals("Remote tune", service().getNowPlayingText());
    }

    @Test
    public void playsFromTheButtonAndFromARowTap() {
        Activity activity = open(Radio75999.class);
        host.press(activity, R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Sample tune", text(activity, R.id.track_title));

        // Tapping another row switches the playing track; the service, the screen title and the
        // current index must all move to row 1.
        host.tap(activity, 1);
        assertEquals("Remote tune", service().getNowPlayingText());
        assertEquals("Remote tune", text(activity, R.id.track_title));
        assertEquals(1, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void controlsFollowWhatTheServiceBroadcasts() {
        Activity activity = open(Radio76003.class);
        host.tap(activity, 0);
        host.run(1000);
        assertEquals("0:01", text(activity, R.id.time_current));

        host.press(activity, R.id.pause);
        assertTrue(shown(activity, R.id.play));
        assertFalse(shown(activity, R.id.pause));
        // The paused time blinks.
        boolean hidden = false;
        boolean visible = false;
        // Ten samples 50 ms apart cover half a second, and the time view must be seen both hidden
        // and shown in that span.
        for (int i = 0; i < 10; i++) {
            host.run(50);
            hidden |= !shown(activity, R.id.time_current);
            visible |= shown(activity, R.id.time_current);
        }
        assertTrue(hidden && visible);

        host.press(activity, R.id.next);
        assertEquals("Remote tune", text(activity, R.id.track_title));
        assertTrue(shown(activity, R.id.pause));
        assertTrue(shown(activity, R.id.time_current));
        host.press(activity, R.id.prev);
        assertEquals("Sample tune", text(activity, R.id.track_title));

        host.press(activity, R.id.stop);
        // Stop clears the title and resets the time to 0:00.
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertTrue(shown(activity, R.id.play));
        // The seek bar is taken up by the first Stopped state and then follows the position.
        host.tap(activity, 1);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Playing row 1 must move the seek bar forward, and stop must bring it back to 0.
        assertTrue(seekBar.getProgress() > 0);
        host.press(activity, R.id.stop);
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsAndStayAfterARestart() {
        Activity activity = open(Radio76001.class);
        host.tap(activity, 0);
        host.press(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        host.press(activity, R.id.indicator_repeat);
        // The first repeat press gives ONE_TRACK; after the screen is opened again the next
        // presses give ALL_TRACKS and then off, so the cycle is off, one, all, off, and shuffle
        // stays on until it is pressed again.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);

        Activity restarted = open(Radio76001.class);
        host.press(restarted, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        host.press(restarted, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        host.press(restarted, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackAndRefresh() {
        Activity activity = open(Radio76002.class);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Nothing is playing yet, so going to the current track only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        Playlist before = Radio76002_PlaylistManager.getCurrentPlaylist();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded while the refresh runs and collapses once
        // it is done after 300 ms.
        assertTrue(refresh.isActionViewExpanded());
        host.run(300);
        assertFalse(refresh.isActionViewExpanded());
        // Refresh must replace the playlist with a new instance, saved and again holding three
        // rows.
        assertNotSame(before, Radio76002_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.SAVED, Radio76002_PlaylistManager.getStatus(activity));
        assertEquals(3, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void shareSendsTheTrackText() {
        Activity activity = open(Radio76003.class);
        host.choose(activity, 1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // A remote track's share text is "Listening to" followed by the title and the track URL;
        // for the asset track below it holds only the title.
        assertEquals("Listening to Remote tune http://127.0.0.1:8000/track.wav", sent.getStringExtra(Intent.EXTRA_TEXT));

        host.tap(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Sample tune",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Points the screen's live stream row at the local server. */
    private static void streamFrom(Activity activity, HttpServer server) {
        // Changes the playlist item in place, so the next track info request for row 2 goes to the
        // local server.
        item(activity, 2).uri = url(server);
    }

    /**
     * Closes the track info dialog. Robolectric prepares a managed dialog only when it creates it,
     * so the dialog is removed, as a device would prepare it again on the next show.
     */
    private static void closeInfo(Activity activity) {
        ShadowDialog.getLatestDialog().dismiss();
        activity.removeDialog(2);
    }

    @Test
    public void trackInfoShowsStreamStatisticsAssetTagsAndTheErrorToast() throws Exception {
        // A one-element array, so the server's callback lambda can count requests.
        int[] hits = {0};
        // Going by the assertions below, this status page gives 5 listeners, 4 unique, a peak of
        // 9, a maximum of 100, 128 kbps and the song title "Dub Song".
        HttpServer server = serve(0, "/7.html", 200, "<html><body>5,1,9,100,4,128,Dub Song</body></html>".getBytes("UTF-8"),
                () -> hits[0]++);
        // Every file descriptor is mapped to the key "asset", so the artist and year added below
        // are what the retriever returns for the asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        try {
            Activity activity = open(Radio76006.class);
            streamFrom(activity, server);
            host.choose(activity, 2, R.string.audio_context_menu_track_info);
            assertEquals("Live stream 76006\n\nDub Song", dialogText(R.id.title_text));
            assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\n"
                    + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
            closeInfo(activity);

            host.choose(activity, 0, R.string.audio_context_menu_track_info);
            assertEquals("Sample tune", dialogText(R.id.title_text));
            assertEquals("Local artist", dialogText(R.id.artist_text));
            assertEquals("2024", dialogText(R.id.year_text));
            // An asset track has no stream statistics, so that field stays empty.
            assertEquals("", dialogText(R.id.shoutcast_text));
            closeInfo(activity);

            host.choose(activity, 1, R.string.audio_context_menu_track_info);
            // Track info for row 1 is expected to fail here and show only the error toast.
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
            // Resets the data source mapping so other tests do not receive the fake metadata.
            DataSource.reset();
        }
    }

    @Test
    public void aStreamWithoutAStatusPageIsShownWithoutStatisticsAndNotAskedAgain() throws Exception {
        int[] hits = {0};
        // The status page answers 404, so the dialog shows the stream without statistics.
        HttpServer server = serve(0, "/7.html", 404, "Not found".getBytes("UTF-8"), () -> hits[0]++);
        try {
            Activity activity = open(Radio76006.class);
            streamFrom(activity, server);
            host.choose(activity, 2, R.string.audio_context_menu_track_info);
            assertEquals("Live stream 76006", dialogText(R.id.title_text));
            assertEquals("", dialogText(R.id.shoutcast_text));
            closeInfo(activity);

            host.choose(activity, 2, R.string.audio_context_menu_track_info);
            assertEquals("A live stream from the local server", dialogText(R.id.description_text));
            // The second info request must not ask the server again: hits stays at 1.
            assertEquals(1, hits[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void soundItemsSetTheDefaultOrAskForStorageAccess() {
        // External storage is reported as mounted, so the sound actions go on to ask for storage
        // permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = open(Radio76007.class);
        host.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The first sound action asks for WRITE_EXTERNAL_STORAGE with request code 3, and the
        // grant is sent back with that same code.
        assertEquals(3, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run(300);
        // Once the permission is granted, the alarm sound that was asked for is set.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        // The permission is granted now, so setting the ringtone needs no second request.
        host.choose(activity, 0, R.string.audio_context_menu_ringtone);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        host.choose(activity, 2, R.string.audio_context_menu_notification_sound);
        // Row 2 is the live stream, which cannot be a notification sound, so only a toast is
        // shown.
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndDeleteGoThroughTheCache() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server returns four bytes, so the cached file must be exactly 4 bytes long.
        HttpServer server = serve(0, "/track.wav", 200, new byte[] {1, 2, 3, 4}, () -> { });
        try {
            Activity activity = open(Radio76006.class);
            AudioItem remote = item(activity, 1);
            remote.uri = url(server) + "track.wav";
            AudioCacheService cache = host.service(AudioCacheService.class);

            host.choose(activity, 1, R.string.audio_context_menu_download_and_play);
            // 500 ms gives the download time to finish before the cache is checked.
            host.run(500);
            assertTrue(cache.isItemCached(remote.uri));
            File file = new File(cache.getItemPath(cache.getItemInfo(remote.uri).fileName));
            assertEquals(4, file.length());
            assertEquals("Remote tune", service().getNowPlayingText());

            // Deleting must remove both the cache entry and the file on disk.
            host.choose(activity, 1, R.string.audio_context_menu_delete);
            host.run(300);
            assertFalse(cache.isItemCached(remote.uri));
            assertFalse(file.exists());
        } finally {
            server.stop(0);
        }
    }
}
