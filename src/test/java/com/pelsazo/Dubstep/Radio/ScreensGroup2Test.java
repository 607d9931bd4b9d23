/*
 * Drives seven station screens under Robolectric, with the app's services kept in AppHost. Each
 * test calls open. It first wires both services so that a bind to either one returns the binder of
 * the instance AppHost keeps, then opens the screen and runs 500 ms so the playlist loads. Tests
 * act through AppHost helpers (tap a row, press a button, choose a context entry, advance the
 * clock) and assert on views, toasts, dialogs, started intents and service state. Some tests point
 * a list item at a local HttpServer. The server field holds that server so tearDown can stop it.
 */
package com.pelsazo.Dubstep.Radio;

import static com.pelsazo.Dubstep.Radio.AppHost.dialogText;
import static com.pelsazo.Dubstep.Radio.AppHost.item;
import static com.pelsazo.Dubstep.Radio.AppHost.list;
import static com.pelsazo.Dubstep.Radio.AppHost.serve;
import static com.pelsazo.Dubstep.Radio.AppHost.text;
import static com.pelsazo.Dubstep.Radio.AppHost.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Station screens of group 2 (Radio76008, 76009, 76010, 76012, 76013, 76015, 76016), each job tried
 * through one screen's own code, with the app's services running in AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup2Test {

    /**
     * The Robolectric application, used to register service binds, grant permissions, find app
     * files and read the default ringtone.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();
    /**
     * Set only by tests that serve content and null otherwise, which is why tearDown checks it.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        // Clears the file-descriptor transform that the asset tests install, so it does not carry
        // into later tests.
        DataSource.reset();
        if (server != null) {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** Opens a screen with both services answering its binds, and lets its playlist load. */
    private <T extends Activity> T open(Class<T> type) {
        // Registered before host.open, so a bind made while the screen starts already finds an
        // answer. The action and target class are what the shadow matches the bind intent against.
        answer(new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, app, AudioService.class), AudioService.class);
        answer(new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.START", null, app, AudioCacheService.class), AudioCacheService.class);
        // The 500 ms run lets the playlist load before any test reads the list.
        return host.open(type, 500);
    }

    private void answer(Intent intent, Class<? extends Service> type) {
        // Binds to the host's own service instance, so the screen and the test share one
        // AudioService or AudioCacheService and the test can assert on its state directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), host.service(type).onBind(intent));
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    /** The text of a view in the track info dialog, or null when that row is hidden. */
    private static String info(int id) {
        // Reads the most recent dialog, so call it only after the dialog is shown. A hidden row
        // gives null, so tests can assertNull on rows the dialog left out instead of reading
        // leftover text.
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility() == View.VISIBLE ? dialogText(id) : null;
    }

    /** A local stream server whose 7.html status page holds the given body. */
    private String serveStatusPage(String body) throws Exception {
        // Port 0 lets the system pick a free port. The returned URL becomes the item's uri, so the
        // screen asks for 7.html under it. The empty callback means requests are not counted here.
        server = serve(0, "/7.html", 200, ("<html><body>" + body + "</body></html>").getBytes("UTF-8"), () -> { });
        return url(server);
    }

    @Test
    public void everyScreenListsItsTracksAndPlaysOne() {
        // Runs the same checks on each screen in turn, and the screen name in each message tells
        // which one failed.
        for (Class<? extends Activity> type : Arrays.asList(Radio76008.class, Radio76009.class, Radio76010.class,
                Radio76012.class, Radio76013.class, Radio76015.class, Radio76016.class)) {
            Activity screen = open(type);
            // Every playlist holds three items. The other tests use them as an asset at 0, a
            // remote file at 1 and a live stream at 2.
            assertEquals(type.getSimpleName(), 3, list(screen).getAdapter().getItemCount());
            host.tap(screen, 0);
            assertTrue(type.getSimpleName(), audio().isPlaying());
            // The playlist id is the screen's full class name, which ties the service's playlist
            // to the screen that started it.
            assertEquals(type.getName(), audio().getPlaylist().id);
            assertEquals("Sample tune", text(screen, R.id.track_title));
            // Reopening the screen must leave the service on the playing index 0 rather than
            // resetting its position.
            open(type);
            assertEquals(type.getSimpleName(), 0, audio().getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void listsTheTracksOfItsPlaylist() {
        Radio76008 screen = open(Radio76008.class);
        String[] titles = screen.getResources().getStringArray(R.array.Radio76008_track_titles);
        for (int i = 0; i < titles.length; i++) {
            // findViewHolderForAdapterPosition gives null for rows that are not laid out, so this
            // relies on all rows being on screen.
            View row = list(screen).findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.audio_row_title)).getText().toString());
        }
    }

    @Test
    public void playsFromARowTapAndFromThePlayButton() {
        Radio76009 screen = open(Radio76009.class);
        // Row 1 is the remote item, so the title proves the tapped row plays, not the first track.
        host.tap(screen, 1);
        assertTrue(audio().isPlaying());
        assertEquals("Remote tune", audio().getCurrentItem().title);
        assertEquals("Remote tune", text(screen, R.id.track_title));

        host.press(screen, R.id.stop);
        assertTrue(audio().isStopped());
        // Play after stop resumes the same item, not the first one, as the title check shows.
        host.press(screen, R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals("Remote tune", audio().getCurrentItem().title);
    }

    @Test
    public void controlsFollowTheServiceBroadcasts() {
        Radio76010 screen = open(Radio76010.class);
        host.tap(screen, 0);
        // Play and pause swap visibility following what the service broadcasts, so only one of
        // them shows at a time.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        host.press(screen, R.id.next);
        assertEquals("Remote tune", text(screen, R.id.track_title));
        host.press(screen, R.id.prev);
        assertEquals("Sample tune", text(screen, R.id.track_title));
        // 1100 ms takes playback past the one-second mark, so the time reads 0:01 and not 0:00.
        host.run(1100);
        assertEquals("0:01", text(screen, R.id.time_current));

        host.press(screen, R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        host.press(screen, R.id.stop);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Stop clears the title and sets both the time and the seek bar back to zero.
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, seekBar.getProgress());

        host.press(screen, R.id.play);
        host.run(1100);
        assertEquals("0:01", text(screen, R.id.time_current));
        // A progress above zero shows the seek bar moves again after playing from the stopped
        // state.
        assertTrue(seekBar.getProgress() > 0);
    }

    @Test
    public void shuffleAndRepeatStepOnWithToastsAndStayAfterARestart() {
        Radio76012 screen = open(Radio76012.class);
        List<String> toasts = new ArrayList<>();
        // Three shuffle presses, then two repeat presses, with each toast text collected in order.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.indicator_repeat}) {
            host.press(screen, id);
            toasts.add(ShadowToast.getTextOfLatestToast().toString());
        }
        // Shuffle alternates between on and off. Repeat steps from off to the current song to all
        // songs, and the restart below shows it then returns to off.
        assertEquals(Arrays.asList("Shuffle is on", "Shuffle is off", "Shuffle is on",
                "Repeating the current song", "Repeating all songs"), toasts);
        // An odd number of presses leaves shuffle on in the service.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);

        // The new screen starts from the service's modes. Repeat goes from all songs to off and
        // shuffle from on to off, so both modes outlived the first screen.
        Radio76012 restarted = open(Radio76012.class);
        host.press(restarted, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast().toString());
        host.press(restarted, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast().toString());
    }

    @Test
    public void goToCurrentTrackAndRefresh() {
        Radio76015 screen = open(Radio76015.class);
        // Nothing has played yet, so going to the current track only shows the no-track toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast().toString());

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while loading and collapses when done. The
        // 500 ms run lets the load finish.
        assertTrue(refresh.isActionViewExpanded());
        host.run(500);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, list(screen).getAdapter().getItemCount());
        // The refresh writes the playlist to a file in the app's files directory, named after the
        // screen.
        assertTrue(app.getFileStreamPath("Radio76015_playlist.json").exists());
    }

    @Test
    public void trackInfoShowsTheStatisticsOfALiveStream() throws Exception {
        Radio76013 screen = open(Radio76013.class);
        // Points the live stream at 2 at the local page. The expected text below reads the fields
        // as listeners 3, then 1, peak 7, max 100, unique 2, bitrate 128, then the song text.
        item(screen, 2).uri = serveStatusPage("3,1,7,100,2,128,Local Artist - Local Song");
        host.choose(screen, 2, R.string.audio_context_menu_track_info);
        // The status page is fetched asynchronously. The 500 ms run lets it arrive and the dialog
        // fill in.
        host.run(500);
        // The song text from the page is added to the item's title after a blank line.
        assertEquals("Live stream 76013\n\nLocal Artist - Local Song", info(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 7\nMax listeners: 100\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));
        // A stream has no tags, so the artist row stays hidden.
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() {
        // Maps every file descriptor the retriever opens to the key "asset", so an asset read
        // returns the metadata registered for that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Local album");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The screen opens only after the metadata is registered, so the dialog built for the
        // asset sees the tags.
        Radio76016 screen = open(Radio76016.class);
        host.choose(screen, 0, R.string.audio_context_menu_track_info);
        host.run(500);
        assertEquals("Sample tune", info(R.id.title_text));
        assertEquals("Local artist", info(R.id.artist_text));
        assertEquals("Local album", info(R.id.album_text));
        assertEquals("2024", info(R.id.year_text));
        // An asset is not a stream, so the statistics row stays hidden.
        assertNull(info(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoFallsBackWhenItCannotBeHad() throws Exception {
        Radio76013 screen = open(Radio76013.class);
        // A stream server that refuses the connection: the dialog shows the item alone.
        item(screen, 2).uri = serveStatusPage("");
        // Stopping the server at once leaves the item's URL pointing at a port where nothing
        // answers.
        server.stop(0);
        host.choose(screen, 2, R.string.audio_context_menu_track_info);
        host.run(500);
        // With no statistics the title shows alone, with no song text added.
        assertEquals("Live stream 76013", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        // Robolectric prepares a managed dialog only when creating it, so the shown one is dropped.
        screen.removeDialog(2);

        // An asset that can't be opened: title and description only.
        item(screen, 0).uri = "missing.wav";
        // The checks follow with no clock run, so for an asset that can't be opened the fallback
        // is in the dialog as soon as it shows.
        host.choose(screen, 0, R.string.audio_context_menu_track_info);
        assertEquals("Sample tune", info(R.id.title_text));
        // The item's description fills the dialog where tags are missing.
        assertEquals("A short tune shipped with the app", info(R.id.description_text));
        assertNull(info(R.id.artist_text));

        // Nothing left to look up: the error toast.
        screen.showDialog(3);
        // The 100 ms run gives the failed lookup time to post its toast.
        host.run(100);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast().toString());
    }

    @Test
    public void ringtoneItemAsksForStorageAndSetsTheDefault() {
        // Set before the screen opens, so the ringtone path sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Radio76008 screen = open(Radio76008.class);

        host.choose(screen, 2, R.string.audio_context_menu_ringtone);
        // Choosing the entry without the permission only asks for it.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric records the request but does not answer it, so the test delivers the grant
        // to the screen itself.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The pending item was the live stream at 2. It is refused with a toast and no default
        // ringtone is set.
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast().toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        host.choose(screen, 0, R.string.audio_context_menu_ringtone);
        // With the permission already granted, the asset at 0 is set straight away, and the 500 ms
        // run lets that finish.
        host.run(500);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheTrackText() {
        Radio76009 screen = open(Radio76009.class);
        host.choose(screen, 1, R.string.audio_context_menu_share);
        // The share entry starts a send intent instead of playing anything.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // For a remote item the text is the title followed by its URI.
        assertEquals("Listening to Remote tune http://127.0.0.1:8000/track.wav", shared.getStringExtra(Intent.EXTRA_TEXT));

        host.tap(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.share);
        // The menu share uses the playing track. For the asset the text is the title alone.
        assertEquals("Listening to Sample tune", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndDeleteGoThroughTheCache() throws Exception {
        // 4096 zero bytes give a known length to compare the cached file against.
        server = serve(0, "/track.wav", 200, new byte[4096], () -> { });
        Radio76015 screen = open(Radio76015.class);
        String uri = url(server) + "track.wav";
        // The remote item at 1 is pointed at the local file, so the download reaches this server.
        item(screen, 1).uri = uri;
        // Only the downloadable file gets the cache entries, not the asset or the live stream.
        assertFalse(host.menu(screen, 0).contains(screen.getString(R.string.audio_context_menu_download)));
        assertFalse(host.menu(screen, 2).contains(screen.getString(R.string.audio_context_menu_download)));

        AudioCacheService cache = host.service(AudioCacheService.class);
        host.choose(screen, 1, R.string.audio_context_menu_download);
        // One second of clock time lets the download finish before the cache is checked.
        host.run(1000);
        assertTrue(cache.isItemCached(uri));
        // Builds the cached file's path from the entry's file name, so the length and later
        // deletion can be checked on disk.
        java.io.File file = new java.io.File(cache.getItemPath(cache.getItemInfo(uri).fileName));
        assertEquals(4096, file.length());

        host.choose(screen, 1, R.string.audio_context_menu_delete);
        host.run(500);
        // Delete removes both the cache entry and the file on disk.
        assertFalse(cache.isItemCached(uri));
        assertFalse(file.exists());
    }
}
