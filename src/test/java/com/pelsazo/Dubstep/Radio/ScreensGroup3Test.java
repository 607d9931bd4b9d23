/*
 * Runs six more station screens through AppHost and reaches the services through host.service.
 * Each test opens a screen with a 300 ms run so its playlist manager can build the list. It then
 * acts through row taps, button presses and context or options menu entries. Tests that need the
 * network point an item at a local HttpServer made by serve. Its callback counts requests, which
 * lets one test check that a status page is asked for only once. tearDown stops the latest server
 * and resets DataSource.
 */
package com.pelsazo.Dubstep.Radio;

import static com.pelsazo.Dubstep.Radio.AppHost.dialogText;
import static com.pelsazo.Dubstep.Radio.AppHost.item;
import static com.pelsazo.Dubstep.Radio.AppHost.list;
import static com.pelsazo.Dubstep.Radio.AppHost.row;
import static com.pelsazo.Dubstep.Radio.AppHost.shown;
import static com.pelsazo.Dubstep.Radio.AppHost.text;
import static com.pelsazo.Dubstep.Radio.AppHost.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Station screens (Radio76018, 76020, 76021, 76022, 81400, 85789), each run with the
 * real services in AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup3Test {

    /**
     * The screens everyScreenListsItsTracksAndPlaysOne loops over. Adding a screen here puts it
     * through the full list, play, reopen and stop cycle.
     */
    private static final Class<?>[] SCREENS = {Radio76018.class, Radio76020.class, Radio76021.class,
            Radio76022.class, Radio81400.class, Radio85789.class};

    /**
     * Replaced in setUp, so each test works with its own host.
     */
    private AppHost host;

    private HttpServer server;
    /**
     * Incremented by the serve callback once per request to the current server. Only the
     * status-page test reads it.
     */
    private int requests;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Null when the test served nothing.
        if (server != null) {
            server.stop(0);
        }
        // Clears any file-descriptor transform an asset test installed.
        DataSource.reset();
    }

    /** Serves body at path on 127.0.0.1 and returns the server's base URL, ending in "/". */
    private String serve(String path, byte[] body) throws IOException {
        // Port 0 picks a free port. Each call replaces the server field, so tearDown stops only
        // the most recent server.
        server = AppHost.serve(0, path, 200, body, () -> requests++);
        return url(server);
    }

    /** Opens the screen and lets its playlist manager build the list. */
    private Activity open(Class<?> screen) {
        // asSubclass turns the Class<?> from SCREENS into an Activity class and throws
        // ClassCastException if it is not one.
        return host.open(screen.asSubclass(Activity.class), 300);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void everyScreenListsItsTracksAndPlaysOne() {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            String name = screen.getSimpleName();
            assertEquals(name, 3, list(activity).getAdapter().getItemCount());
            // Reads row 0's title straight from the laid-out list, before anything plays.
            assertEquals(name, "Sample tune",
                    ((TextView) row(activity, 0).findViewById(R.id.audio_row_title)).getText().toString());

            host.tap(activity, 0);
            assertTrue(name, service().isPlaying());
            assertEquals(name, "Sample tune", text(activity, R.id.track_title));
            // While playing, pause shows and play is hidden.
            assertTrue(name, shown(activity, R.id.pause));
            assertFalse(name, shown(activity, R.id.play));
            // Reopening keeps index 0. The stop that follows is pressed on the first screen and
            // still reaches the service, so each screen ends stopped before the next one plays.
            open(screen);
            assertEquals(name, 0, service().getPlaylist().getCurrentIndex());
            host.press(activity, R.id.stop);
            assertTrue(name, service().isStopped());
        }
    }

    @Test
    public void playsFromTheButtonAndFromARowTap() {
        Activity activity = open(Radio76018.class);
        // Play with no row chosen starts the first item.
        host.press(activity, R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Sample tune", text(activity, R.id.track_title));

        host.tap(activity, 1);
        // The service's now-playing text follows the tapped row's title.
        assertEquals("Remote tune", service().getNowPlayingText());
        assertEquals("Remote tune", text(activity, R.id.track_title));
        assertEquals(1, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void controlsFollowWhatTheServiceBroadcasts() {
        Activity activity = open(Radio76021.class);
        host.tap(activity, 0);
        // One second of clock time moves the time to 0:01 and the seek bar off zero.
        host.run(1000);
        assertEquals("0:01", text(activity, R.id.time_current));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 0);

        host.press(activity, R.id.pause);
        assertTrue(shown(activity, R.id.play));
        assertFalse(shown(activity, R.id.pause));
        // The paused time blinks.
        boolean hidden = false;
        // Polls in 100 ms steps for up to a second and stops at the first moment the time is
        // hidden. Polling avoids assuming which blink phase is showing at any fixed instant.
        for (int i = 0; i < 10 && !hidden; i++) {
            host.run(100);
            hidden = !shown(activity, R.id.time_current);
        }
        assertTrue(hidden);

        host.press(activity, R.id.next);
        assertEquals("Remote tune", text(activity, R.id.track_title));
        // Next while paused plays again, so pause shows and the time stops blinking.
        assertTrue(shown(activity, R.id.pause));
        assertTrue(shown(activity, R.id.time_current));
        host.press(activity, R.id.prev);
        assertEquals("Sample tune", text(activity, R.id.track_title));

        host.press(activity, R.id.stop);
        // Stop clears the title and sets both the time and the seek bar back to zero.
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        assertTrue(shown(activity, R.id.play));
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsAndStayAfterARestart() {
        Activity activity = open(Radio76022.class);
        // A track is playing before the toggles change the service's modes.
        host.tap(activity, 0);
        host.press(activity, R.id.indicator_shuffle);
        // Here the toast text is compared as a String, with no toString call.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        host.press(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);

        // The reopened screen continues from the service. Shuffle goes from on to off, and repeat
        // goes from the current song to all songs, then off.
        Activity restarted = open(Radio76022.class);
        host.press(restarted, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        host.press(restarted, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        host.press(restarted, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackAndRefresh() {
        Activity activity = open(Radio81400.class);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Nothing has played, so only the no-track toast shows.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // Kept to show that refresh loads a new playlist object rather than reloading the old one
        // in place.
        Playlist before = Radio81400_PlaylistManager.getLoadedPlaylist();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run(300);
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, Radio81400_PlaylistManager.getLoadedPlaylist());
        // The manager's status reads SAVED once the refresh completes within the 300 ms run.
        assertEquals(PlaylistStatus.SAVED, Radio81400_PlaylistManager.readStatus(activity));
        assertEquals(3, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsStreamStatisticsAndAssetTags() throws IOException {
        Activity activity = open(Radio76020.class);
        // The expected lines below read these fields as listeners 12, then 1, peak 30, max 100,
        // unique 9, bitrate 128, then the song text.
        String page = "<html><body>12,1,30,100,9,128,Night Song</body></html>";
        item(activity, 2).uri = serve("/7.html", page.getBytes(StandardCharsets.UTF_8));
        host.choose(activity, 2, R.string.audio_context_menu_track_info);
        host.run(500);
        // Taken after the 500 ms run, so the status page has arrived and the dialog is filled.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Live stream 76020\n\nNight Song", dialogText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));

        // Robolectric prepares a managed dialog only when it creates it, so the tags are asked
        // for on a new screen.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Registered under the key the transform maps every descriptor to.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Local album");
        // A fresh screen, since the dialog of the first was already prepared for the stream.
        activity = open(Radio76020.class);
        host.choose(activity, 0, R.string.audio_context_menu_track_info);
        host.run(300);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Sample tune", dialogText(R.id.title_text));
        assertEquals("Local artist", dialogText(R.id.artist_text));
        assertEquals("Local album", dialogText(R.id.album_text));
        // isShown is false when the row is hidden.
        assertFalse(info.findViewById(R.id.shoutcast_text).isShown());
    }

    @Test
    public void aStreamWithoutAStatusPageIsShownWithoutStatisticsAndNotAskedAgain() throws IOException {
        Activity activity = open(Radio76018.class);
        // This body lacks the comma-separated fields, so it is not taken as a status page.
        item(activity, 2).uri = serve("/7.html", "<html><body>Not a status page</body></html>".getBytes(StandardCharsets.UTF_8));
        host.choose(activity, 2, R.string.audio_context_menu_track_info);
        host.run(500);
        Dialog info = ShadowDialog.getLatestDialog();
        // Without statistics the title shows alone.
        assertEquals("Live stream 76018", dialogText(R.id.title_text));
        assertFalse(info.findViewById(R.id.shoutcast_text).isShown());

        host.choose(activity, 2, R.string.audio_context_menu_track_info);
        host.run(500);
        // A single request reached the server, so the screen remembered that this stream has no
        // status page and did not fetch it a second time.
        assertEquals(1, requests);
    }

    @Test
    public void trackInfoThatCannotBeHadGivesTheErrorToast() {
        Activity activity = open(Radio85789.class);
        // The lookup for item 1 of this screen fails, and the 300 ms run lets the toast appear.
        host.choose(activity, 1, R.string.audio_context_menu_track_info);
        host.run(300);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneEntryAsksForThePermissionThenSetsTheDefault() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = open(Radio76018.class);
        // Without the permission the entry only asks for it and sets nothing.
        host.choose(activity, 0, R.string.audio_context_menu_ringtone);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // Once granted, the alarm entry sets the alarm default right away, with no new request and
        // no clock run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheTrackText() {
        Activity activity = open(Radio76022.class);
        host.choose(activity, 1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // For a remote item the text is the title followed by its URI.
        assertEquals("Listening to Remote tune http://127.0.0.1:8000/track.wav", sent.getStringExtra(Intent.EXTRA_TEXT));

        host.tap(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.share);
        // The menu share uses the playing asset, whose text has no URI.
        assertEquals("Listening to Sample tune",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndDeleteGoThroughTheCache() throws IOException {
        // Set before the screen opens, so the download path sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity activity = open(Radio81400.class);
        // 2048 zero bytes, so the file length shows the whole body was saved.
        String uri = serve("/track.wav", new byte[2048]) + "track.wav";
        item(activity, 1).uri = uri;
        AudioCacheService cache = host.service(AudioCacheService.class);

        host.choose(activity, 1, R.string.audio_context_menu_download);
        // The download and the screen's check of the saved file run on their own threads.
        for (int i = 0; i < 50 && !cache.isItemCached(uri); i++) {
            host.run(100);
        }
        assertTrue(cache.isItemCached(uri));
        File file = new File(cache.getItemPath(cache.getItemInfo(uri).fileName));
        assertEquals(2048, file.length());

        host.choose(activity, 1, R.string.audio_context_menu_delete);
        // The 500 ms run lets the delete finish before the file and the entry are checked.
        host.run(500);
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(uri));
    }

}
