/*
 * Drives seven station screens under Robolectric, with AppHost running the app's services, through
 * their playlists, playback controls, shuffle and repeat modes, options menu, track info dialogs,
 * sound items, sharing and the audio cache. Each test opens a screen with open() and acts on it
 * through clicks, listener calls or context items built by contextItem. It then advances the
 * host's clock with host.run so services and broadcasts can act before it asserts. The tests put
 * URLs of a local HttpServer, made by serve(), into playlist items, and every request increments
 * the shared requests field. tearDown stops that server and resets Robolectric's DataSource so no
 * transform carries into the next test.
 */
package com.pelsazo.Dubstep.Radio;

import static com.pelsazo.Dubstep.Radio.AppHost.dialogText;
import static com.pelsazo.Dubstep.Radio.AppHost.text;
import static com.pelsazo.Dubstep.Radio.AppHost.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * Station screens of group 4 (Radio100933, 163462, 163464, 163465, 202874, 264421, 264422), driven
 * through their own code with the app's services run by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensGroup4Test {
    /**
     * The screens everyScreenListsItsTracksAndPlaysOne loops over; each must show three rows, the
     * third named after the digits of its class name.
     */
    private static final Class<?>[] SCREENS = {Radio100933.class, Radio163462.class, Radio163464.class,
            Radio163465.class, Radio202874.class, Radio264421.class, Radio264422.class};

    private AppHost host;
    private HttpServer server;
    /**
     * Volatile because the server's handler thread increments it while the test thread reads it;
     * only the callback given in serve() changes it.
     */
    private volatile int requests;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Undoes the file descriptor transform that the track info test installs, so later tests
        // don't map every asset to the same data source.
        DataSource.reset();
        // Only tests that called serve() have a server to stop.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the screen and lets its manager load and expand the playlist and the services bind. */
    private <T extends Activity> T open(Class<T> type) {
        return host.open(type, 1000);
    }

    private static PlaylistAdapter adapter(Activity screen) {
        // The playlist rows live in the RecyclerView with id recycler; the cast fails if a screen
        // gives it another adapter type.
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /** The screen's context menu item of the given group for the row, as a long-press builds it. */
    private static MenuItem contextItem(Activity screen, int position, int group) {
        // A fresh builder is filled by the screen's own onCreateContextMenu for that row, so the
        // test gets the exact items a long-press would create.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuListener) screen).onCreateContextMenu(menu, position);
        // Items are matched by group id, not by item id or title; the first match wins, and a
        // missing group fails the test.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context item of group " + group);
    }

    /** Runs the app until the track info dialog shows, and gives the text of one of its views. */
    private String trackInfo(int id) {
        // Polls up to 100 times with 50 ms of app time between, so the dialog has about 5 s to
        // appear; the title_text check tells the info dialog apart from any other showing dialog.
        for (int i = 0; i < 100; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialogText(id);
            }
            host.run(50);
        }
        throw new AssertionError("no track info dialog");
    }

    /** Serves a path on 127.0.0.1 and gives the server's base URL. */
    private String serve(String path, int status, byte[] body) throws Exception {
        // Port 0 lets the system choose a free port; each request increments requests, which
        // aStreamWithoutStatisticsIsNotQueriedAgain counts.
        server = AppHost.serve(0, path, status, body, () -> requests++);
        return url(server);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyScreenListsItsTracksAndPlaysOne() {
        for (Class<?> type : SCREENS) {
            Activity screen = open((Class<? extends Activity>) type);
            PlaylistAdapter adapter = adapter(screen);
            assertEquals(type.getSimpleName(), 3, adapter.getItemCount());
            assertEquals("Sample tune", adapter.getItem(0).title);
            // substring(5) drops the five-letter class prefix, so Radio100933 expects "Live stream
            // 100933".
            assertEquals("Live stream " + type.getSimpleName().substring(5), adapter.getItem(2).title);

            ((PlaylistAdapter.ItemClickListener) screen).onItemClick(0);
            host.run(500);
            assertEquals(type.getSimpleName(), AudioService.PlaybackState.Playing, service().getState());
            // The service's playlist id is the screen's fully qualified class name, which ties
            // playback to the screen that started it.
            assertEquals(type.getName(), service().getPlaylist().id);
            assertEquals("Sample tune", text(screen, R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertTrue(screen.findViewById(R.id.play).getVisibility() != View.VISIBLE);
            // Opening the screen again must not move the playlist: the current index stays at the
            // tapped row 0.
            open((Class<? extends Activity>) type);
            assertEquals(type.getSimpleName(), 0, service().getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void rowTapAndPlayButtonPlay() {
        Radio202874 screen = open(Radio202874.class);
        // With nothing played yet, the play button starts the first row.
        click(screen, R.id.play);
        host.run(500);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Sample tune", text(screen, R.id.track_title));

        // A row tap while playing switches to that row and keeps playing.
        screen.onItemClick(1);
        host.run(500);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals("Remote tune", service().getCurrentItem().title);
        assertEquals("Remote tune", text(screen, R.id.track_title));
    }

    @Test
    public void controlsFollowWhatTheServiceBroadcasts() {
        Radio100933 screen = open(Radio100933.class);
        screen.onItemClick(0);
        // 1500 ms of playback moves the position past one second, so the elapsed time reads 0:01.
        host.run(1500);
        assertEquals("0:01", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        host.run(200);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        // Next from a paused track moves to row 1 and resumes playback, so pause shows again.
        click(screen, R.id.next);
        host.run(500);
        assertEquals("Remote tune", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.prev);
        host.run(500);
        assertEquals("Sample tune", text(screen, R.id.track_title));

        // Stop clears the title, resets the clock to 0:00 and shows play again.
        click(screen, R.id.stop);
        host.run(200);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(screen, R.id.play);
        host.run(1500);
        // After a stop, play starts over, and the seek bar moves forward once time passes.
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() > 0);
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsAndStayAfterARestart() {
        Radio163462 screen = open(Radio163462.class);
        // Repeat cycles from off to the current song, then to all songs, then back to off; shuffle
        // toggles, and each click shows its toast at once.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);

        // A new instance must keep the modes: one more repeat click goes from all songs back to
        // off, and shuffle goes from on to off.
        Radio163462 restarted = open(Radio163462.class);
        click(restarted, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        click(restarted, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackAndRefresh() {
        Radio163464 screen = open(Radio163464.class);
        // With no track played, the menu item can only toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // Renaming a row in memory shows whether refresh reloads the playlist.
        adapter(screen).getItem(0).title = "Renamed";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh starts the playlist manager with its EXPAND action; peekNextStartedService
        // leaves the intent queued.
        assertEquals("com.pelsazo.Dubstep.Radio.Radio163464.PlaylistManager.action.EXPAND",
                shadowOf(screen.getApplication()).peekNextStartedService().getAction());
        host.run(1000);
        // After the manager has run, its stored status is SAVED and row 0 has its original title
        // back.
        assertEquals(PlaylistStatus.SAVED, Radio163464_PlaylistManager.readStatus(screen));
        assertEquals("Sample tune", adapter(screen).getItem(0).title);
    }

    @Test
    public void trackInfoShowsStreamStatisticsAssetTagsAndTheErrorToast() throws Exception {
        // The assertions below read the first field of this line as the listener count, the fifth
        // as the unique listeners and the last as the current song.
        String station = serve("/7.html", 200, "<html><body>12,1,40,100,9,128,Night Song</body></html>".getBytes("UTF-8"));
        Radio202874 screen = open(Radio202874.class);
        // Pointing row 2, the live stream, at the local server makes track info fetch its 7.html
        // page.
        adapter(screen).getItem(2).uri = station;
        // Group 6 is the track info item on these screens.
        screen.onContextItemSelected(contextItem(screen, 2, 6));
        // A stream's title is its row title, a blank line and then the song from the statistics;
        // the artist stays empty.
        assertEquals("Live stream 202874" + System.lineSeparator() + System.lineSeparator() + "Night Song",
                trackInfo(R.id.title_text));
        assertTrue(trackInfo(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertEquals("", trackInfo(R.id.artist_text));
        // Robolectric prepares a managed dialog only when it creates it, so the next info is
        // shown in a new one.
        screen.removeDialog(2);

        // Every asset file descriptor maps to the data source "asset", so the metadata registered
        // next is what the retriever returns for row 0's file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local artist");
        screen.onContextItemSelected(contextItem(screen, 0, 6));
        host.run(500);
        assertEquals("Local artist", trackInfo(R.id.artist_text));
        assertEquals("Sample tune", trackInfo(R.id.title_text));

        // Dialog 3, shown with no track chosen for it, can only toast an error.
        screen.showDialog(3);
        host.run(100);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundItemsAskForThePermissionThenSetTheDefault() {
        // Storage must be mounted, as soundItemsRefuseMissingStorageAndLiveStreams shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Radio264421 screen = open(Radio264421.class);
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Group 1 is the ringtone item; without the storage permission it only asks for it and
        // starts no service.
        screen.onContextItemSelected(contextItem(screen, 0, 1));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(null, shadowOf(screen.getApplication()).peekNextStartedService());

        // Once the permission is granted, the same item starts SetRingtoneService with the
        // ringtone type, and running the host lets that service set the default.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(contextItem(screen, 0, 1));
        Intent set = shadowOf(screen.getApplication()).peekNextStartedService();
        assertEquals(RingtoneManager.TYPE_RINGTONE,
                set.getIntExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", 0));
        host.run(500);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheTrackText() {
        Radio264422 screen = open(Radio264422.class);
        // The share menu item needs a playing track, so row 0 is played first.
        screen.onItemClick(0);
        host.run(500);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Sample tune", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 shares one row; for a remote row the text adds its URI after the title.
        screen.onContextItemSelected(contextItem(screen, 1, 4));
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Remote tune http://127.0.0.1:8000/track.wav",
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }


    @Test
    public void downloadAndDeleteGoThroughTheCache() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // url() ends with a slash, so appending track.wav gives the served path; the 4096 bytes
        // let the test check the size of the cached file.
        String url = serve("/track.wav", 200, new byte[4096]) + "track.wav";
        Radio163465 screen = open(Radio163465.class);
        adapter(screen).getItem(1).uri = url;
        AudioCacheService cache = host.service(AudioCacheService.class);

        // Group 12 downloads the row into the cache; the loop gives it up to 100 rounds of 50 ms
        // to report the URL cached.
        screen.onContextItemSelected(contextItem(screen, 1, 12));
        for (int i = 0; i < 100 && !cache.isItemCached(url); i++) {
            host.run(50);
        }
        assertTrue(cache.isItemCached(url));
        // The cached file keeps exactly the 4096 bytes the server sent.
        File file = new File(cache.getItemPath(cache.getItemInfo(url).fileName));
        assertEquals(4096, file.length());

        // Group 19 deletes the cached copy, removing both the file and the cache entry.
        screen.onContextItemSelected(contextItem(screen, 1, 19));
        host.run(500);
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(url));
    }

    @Test
    public void aStreamWithoutStatisticsIsNotQueriedAgain() throws Exception {
        // A 404 for the statistics page means the stream has no statistics.
        String station = serve("/7.html", 404, "not here".getBytes("UTF-8"));
        Radio100933 screen = open(Radio100933.class);
        adapter(screen).getItem(2).uri = station;
        screen.onContextItemSelected(contextItem(screen, 2, 6));
        assertEquals("Live stream 100933", trackInfo(R.id.title_text));
        assertEquals("", trackInfo(R.id.shoutcast_text));
        // The first info request reaches the server exactly once.
        assertEquals(1, requests);

        // Once the dialog is removed, asking again must reuse what the first request found, so the
        // count stays at 1.
        screen.removeDialog(2);
        screen.onContextItemSelected(contextItem(screen, 2, 6));
        assertEquals("Live stream 100933", trackInfo(R.id.title_text));
        assertEquals(1, requests);
    }

    @Test
    public void soundItemsRefuseMissingStorageAndLiveStreams() {
        Radio163464 screen = open(Radio163464.class);
        // With the permission granted but storage not mounted, group 2, the notification item,
        // refuses with a toast.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(contextItem(screen, 0, 2));
        assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, group 3, the alarm item, still refuses row 2 because it is a live
        // stream; neither refusal starts a service.
        screen.onContextItemSelected(contextItem(screen, 2, 3));
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen.getApplication()).peekNextStartedService());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsCached() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = serve("/track.wav", 200, new byte[4096]) + "track.wav";
        Radio264422 screen = open(Radio264422.class);
        adapter(screen).getItem(1).uri = url;

        // Group 11 downloads the row, then plays it; the loop gives it up to 100 rounds of 50 ms
        // to reach Playing.
        screen.onContextItemSelected(contextItem(screen, 1, 11));
        for (int i = 0; i < 100 && service().getState() != AudioService.PlaybackState.Playing; i++) {
            host.run(50);
        }
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        // The service plays the row's own URL, and the cache then holds it.
        assertEquals(url, service().getCurrentItem().uri);
        assertTrue(host.service(AudioCacheService.class).isItemCached(url));
    }
}
