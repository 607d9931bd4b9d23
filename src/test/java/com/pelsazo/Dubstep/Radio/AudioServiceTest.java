/*
 * Robolectric tests of AudioService playback driven through started intents, with
 * ShadowMediaPlayer in place of real media: unknown sources last 30000 ms, while the three
 * playlist URLs last 2000 ms and take 100 ms to prepare. setUp binds to the service through the
 * shadow application and keeps the instance from the ServiceBinder. A receiver records each
 * broadcast as "ACTION value". run advances the clock in 50 ms steps; each step delivers queued
 * starts to lazily built instances, idles every non-main looper and moves the main looper on, so
 * timing assertions depend on how many steps pass.
 */
package com.pelsazo.Dubstep.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String BROADCAST = "com.pelsazo.Dubstep.Radio.broadcast.";
    private static final String EXTRA = "com.pelsazo.Dubstep.Radio.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * One instance per service class name, so bound and started intents reach the same object.
     */
    private final Map<String, Service> started = new HashMap<>();
    /**
     * Set in onServiceConnected, so it is valid only after the first run in setUp.
     */
    private AudioService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /** Records each broadcast as "ACTION value", with the filter the screens use. */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Strips the shared prefix, so events hold short names such as STATE_CHANGED.
            String action = intent.getAction().substring(BROADCAST.length());
            String value = intent.getStringExtra(EXTRA + "STATE");
            // One value per event: the seek position wins over the now-playing text, which wins
            // over the error message, which wins over STATE.
            if (intent.hasExtra(EXTRA + "SEEK_POSITION")) {
                value = String.valueOf(intent.getIntExtra(EXTRA + "SEEK_POSITION", 0));
            } else if (intent.hasExtra(EXTRA + "NOW_PLAYING_TEXT")) {
                value = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
            } else if (intent.hasExtra(EXTRA + "ERROR_MESSAGE")) {
                value = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            }
            events.add(value != null ? action + " " + value : action);
        }
    };

    @Before
    public void setUp() {
        // The default for every source not added below, with a 30000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 10));
        for (int i = 1; i <= 3; i++) {
            // 2000 ms tracks with a 100 ms preparation delay keep the end-of-track test short.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(i)), new ShadowMediaPlayer.MediaInfo(2000, 100));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        Intent start = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, app, AudioService.class);
        start.putExtra(EXTRA + "PLAYER_TYPE", 3);
        // The binder comes from onBind of the instance service() creates, so the bound instance
        // and the one receiving started intents are the same.
        shadowOf(app).setComponentNameAndServiceForBindService(start.getComponent(), service(start).onBind(start));
        app.bindService(start, connection, Context.BIND_AUTO_CREATE);
        // One pass runs the main looper, which delivers onServiceConnected and sets service.
        run(0);
    }

    /** The running instance of the intent's service, created on first use as the system would. */
    private Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!started.containsKey(name)) {
            try {
                started.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return started.get(name);
    }

    /** Delivers started intents, lets worker threads and the main looper run, and moves the clock on. */
    private void run(long millis) {
        // The step count is millis / 50 + 1, and each step moves the clock 50 ms; run(200) takes t
        // = 0, 50, 100, 150, 200, so five steps and 250 ms.
        for (long t = 0; t <= millis; t += 50) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Every start is delivered with start id 1.
                service(intent).onStartCommand(intent, 0, 1);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    // Each worker looper is idled fully before the main clock moves.
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static String url(int i) {
        // Nothing listens on this port; the media info added in setUp answers for these URLs.
        return "http://127.0.0.1:8000/" + i + ".mp3";
    }

    private static Playlist playlist(String id) {
        // Parallel arrays for three remote items: URLs, titles, and empty strings.
        return new Playlist.PlaylistExpander(id, "Tunes").expand(
                new String[] {url(1), url(2), url(3)}, new String[] {"One", "Two", "Three"},
                new String[] {"", "", ""}, new String[] {"remote", "remote", "remote"}).build();
    }

    private void send(String action) {
        // Targets the running service's own class, then gives it 250 ms of clock.
        app.startService(new Intent(action, null, app, service.getClass()));
        run(200);
    }

    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        app.startService(intent);
        run(200);
    }

    @Test
    public void playsPausesMovesOnAndStops() {
        Playlist playlist = playlist("tunes");
        service.setPlaylist(playlist);
        play(0);
        // The exact order of events for a first play.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED One", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "POSITION_CHANGED 0"), events);
        assertEquals("One", service.getNowPlayingText());
        // run(1000) is 21 steps, or 1050 ms, so the position has passed 1000 and a
        // POSITION_CHANGED 1000 was sent.
        run(1000);
        assertTrue(service.getPosition() >= 1000);
        assertTrue(events.contains("POSITION_CHANGED 1000"));

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        assertEquals("STATE_CHANGED Paused", events.get(events.size() - 1));

        send(service.getNextAction());
        assertTrue(service.isPlaying());
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());

        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 1));
    }

    @Test
    public void nextFollowsTheRepeatMode() {
        Playlist playlist = playlist("tunes");
        service.setPlaylist(playlist);
        play(1);
        // With ONE_TRACK, next keeps index 1 and prepares the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        send(service.getNextAction());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(events.contains("STATE_CHANGED Preparing"));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        send(service.getNextAction());
        // With ALL_TRACKS, next from the last index 2 wraps to 0.
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("One", service.getNowPlayingText());
    }

    @Test
    public void endOfTrackPlaysTheNextAndTheLastStops() {
        Playlist playlist = playlist("tunes");
        service.setPlaylist(playlist);
        play(1);
        // 2050 ms is enough for the 2000 ms second track to end and the third to start.
        run(2000);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // After the last track ends, playback stops rather than wrapping.
        run(2000);
        assertTrue(service.isStopped());
    }

    @Test
    public void playbackGoesOnAfterUnbinding() {
        service.setPlaylist(playlist("tunes"));
        play(0);
        app.unbindService(connection);
        run(1000);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 1000);
        // Unbinding must neither stop playback nor make the service stop itself.
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void assetItemsOpenInTheFolderAndAMissingOneGivesError() {
        Playlist playlist = new Playlist.PlaylistExpander("assets", "Assets").expand(
                new String[] {"sample.wav", "missing.wav"}, new String[] {"Sample", "Missing"},
                new String[] {"", ""}, new String[] {"asset", "asset"}).build();
        // Asset items are opened from this folder.
        playlist.folder = "Radio76006";
        service.setPlaylist(playlist);
        play(0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        play(1);
        // A missing asset stops playback, and the last two events are the stop and the error
        // naming the item's title.
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Missing"),
                events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void playForAnotherPlaylistLoadsItThroughItsManagerAndPlays() throws Exception {
        service.setPlaylist(playlist("other"));
        Playlist saved = playlist("com.pelsazo.Dubstep.Radio.Radio76006");
        // Saves the playlist as JSON so the manager's load intent has a file to read.
        new Playlist.PlaylistLoader(saved).save(app, "Radio76006_playlist.json");

        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", 2);
        intent.putExtra(EXTRA + "PLAYLIST_ID", saved.id);
        intent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Radio76006_PlaylistManager.getActionPrefix());
        intent.putExtra(EXTRA + "TITLE", "Three");
        // A fresh request code from IdGenerator keeps this pending intent from matching an
        // existing one built on an equal intent.
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(),
                Radio76006_PlaylistManager.createLoadIntent(app, "Radio76006_playlist.json"), 0));
        // Sending the pending intent queues a start, which run then delivers.
        PendingIntent.getService(app, IdGenerator.next(), intent, 0).send();
        run(500);

        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Three", service.getNowPlayingText());

        // A STOP sent while the playlist is still loading drops the waiting PLAY.
        service.setPlaylist(playlist("other"));
        // PLAY and STOP are both queued before run delivers either one.
        app.startService(intent);
        app.startService(new Intent(service.getStopAction(), null, app, AudioService.class));
        run(500);
        assertEquals("other", service.getPlaylist().id);
        assertTrue(service.isStopped());
    }

    @Test
    public void notificationOpensThePlayingScreen() {
        // The playlist id decides which screen the notification opens.
        service.setPlaylist(playlist("Radio76000/radio_playlist_403328_432666_76000"));
        play(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("One", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.pelsazo.Dubstep.Radio.Radio76000", opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));

        // While another screen's playlist loads for a PLAY, the notification with its title opens that screen.
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", 0);
        intent.putExtra(EXTRA + "PLAYLIST_ID", "com.pelsazo.Dubstep.Radio.Radio76006");
        intent.putExtra(EXTRA + "TITLE", "Three");
        intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(),
                Radio76006_PlaylistManager.createLoadIntent(app, "Radio76006_playlist.json"), 0));
        // Delivered directly, without run, so the notification is checked while the playlist load
        // is still waiting.
        service.onStartCommand(intent, 0, 1);
        notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Three", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("com.pelsazo.Dubstep.Radio.Radio76006",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
