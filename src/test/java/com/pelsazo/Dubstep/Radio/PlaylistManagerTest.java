/*
 * Drives Radio76006_PlaylistManager's expand, load, save and cancel jobs through onStartCommand
 * and checks the broadcasts it sends, the status it stores and the file it writes. setUp creates
 * the service once for each test, registers a local receiver for every broadcast action, and
 * clears the static current playlist so that no test sees a list left by another. start() does the
 * system's part: each intent goes through startService and then straight into onStartCommand with
 * a rising start id. After that every background looper is idled so the jobs run, and the main
 * looper is idled last so the broadcasts they queued are delivered.
 */
package com.pelsazo.Dubstep.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The playlist jobs of a screen's manager, started as the screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are PREFIX + "action." + name and broadcasts are PREFIX + "broadcast." + name;
     * lastBroadcast relies on the second form.
     */
    private static final String PREFIX = "com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.";
    /**
     * Extra keys use a namespace without the screen's class name, unlike PREFIX.
     */
    private static final String EXTRA = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.";
    private static final String FILE = "Radio76006_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every received broadcast, in arrival order; the tests read the first or the last one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Radio76006_PlaylistManager manager;
    /**
     * Incremented before each delivery, so each onStartCommand call gets a distinct id starting at
     * 1.
     */
    private int startId;

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Radio76006_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so broadcasts that carry the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is static and outlives a test, so it is reset here; the SAVE test
        // relies on it being null.
        Radio76006_PlaylistManager.setCurrentPlaylist(null);
    }

    /** startService as the screens call it, with the system's part: deliver, run the worker, deliver broadcasts. */
    private void start(Intent... intents) {
        for (Intent intent : intents) {
            deliver(intent);
        }
        // Background loopers run first so that the broadcasts posted by the jobs are already
        // queued when the main looper is idled.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliver(Intent intent) {
        app.startService(intent);
        // Robolectric's startService only records the intent, so it is taken back out and passed
        // to onStartCommand by hand with flags 0.
        manager.onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
    }

    private Intent action(String name) {
        // Every action intent names the same file, so expand, save and load in one test all work
        // on Radio76006_playlist.json.
        return new Intent(PREFIX + "action." + name, null, app, Radio76006_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandIntent() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.path = "Radio76006/radio_playlist_403328_432666_76006";
        template.ownerClassName = "com.pelsazo.Dubstep.Radio.Radio76006";
        // The expand job works on the current playlist, so the template with its path and owner
        // class is installed before the intent is sent.
        Radio76006_PlaylistManager.setCurrentPlaylist(template.build());
        // The four array ids are passed as extras, and SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED
        // broadcast follow PLAYLIST_EXPANDED.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio76006_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio76006_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio76006_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio76006_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String lastBroadcast() {
        // Strips the broadcast prefix, so an action ending in "broadcast.PLAYLIST_SAVED" gives
        // "PLAYLIST_SAVED".
        return broadcasts.get(broadcasts.size() - 1).getAction().substring((PREFIX + "broadcast.").length());
    }

    @Test
    public void expandSavesTheListAndLoadGivesItBackFresh() {
        start(expandIntent());
        Playlist expanded = Radio76006_PlaylistManager.getCurrentPlaylist();
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals(PlaylistStatus.SAVED, Radio76006_PlaylistManager.readStatus(app));
        // The resource arrays give three tracks, the folder is the first segment of the path
        // ("Radio76006"), and the third track is a live stream.
        assertEquals(3, expanded.size());
        assertEquals("Radio76006", expanded.folder);
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertTrue(app.getFileStreamPath(FILE).exists());

        // The playlist is cleared so that the load below must rebuild it from the file alone.
        Radio76006_PlaylistManager.setCurrentPlaylist(null);
        start(Radio76006_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.FRESH, Radio76006_PlaylistManager.readStatus(app));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        // The loaded broadcast carries the playlist id, which has to equal the id of the list that
        // was expanded and saved.
        assertEquals(expanded.id, broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertTrue(expanded.isSameAs(Radio76006_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadRefusesAStaleOrMissingFile() {
        start(expandIntent());
        File file = app.getFileStreamPath(FILE);
        // 2 * 86400000 ms moves the file's modification time back two days, which the load is
        // expected to report as STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        start(action("LOAD"));
        assertEquals(PlaylistStatus.STALE, Radio76006_PlaylistManager.readStatus(app));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));

        // With the file gone, the same LOAD ends as NOT_FOUND but sends the same
        // PLAYLIST_NOT_LOADED broadcast.
        assertTrue(file.delete());
        start(action("LOAD"));
        assertEquals(PlaylistStatus.NOT_FOUND, Radio76006_PlaylistManager.readStatus(app));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        // setUp left no current playlist, so SAVE has nothing to write; the first broadcast is
        // expected to carry the ERROR_SAVING status.
        start(action("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Radio76006_PlaylistManager.readStatus(app));
        assertEquals("ERROR", lastBroadcast());
        assertEquals("ERROR_SAVING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAWaitingLoad() {
        start(expandIntent());
        broadcasts.clear();
        // Hold the worker so that the load is still waiting when CANCEL arrives.
        CountDownLatch release = new CountDownLatch(1);
        // A task is posted on each background looper ahead of the load, so the load is still
        // queued behind it when CANCEL is delivered; the latch is released before start() idles
        // the loopers, so await returns at once.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                new Handler(looper).post(() -> {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
            }
        }
        deliver(Radio76006_PlaylistManager.createLoadIntent(app, FILE));
        deliver(action("CANCEL"));
        release.countDown();
        // With no intents, start() only idles the loopers, which runs the queued load and cancel.
        start();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio76006_PlaylistManager.readStatus(app));
        // Only a single ERROR broadcast may arrive: the cancelled load must not also send
        // PLAYLIST_LOADED.
        assertEquals(1, broadcasts.size());
        assertEquals("ERROR", lastBroadcast());
    }
}
