/*
 * Plays through one MediaPlayer driven by start intents sent to onStartCommand. A PLAY naming
 * another playlist with a load intent is kept as pending until a manager calls onPlaylistLoaded or
 * onPlaylistExpanded. The hand-over then posts to the main thread and plays the pending index.
 * startTrack always builds a new player and prepares it asynchronously; onPrepared starts it and
 * onCompletion advances the playlist. Every change goes through setState, which copies the state
 * into the playlist, broadcasts it, runs the position ticker and moves the notification between
 * foreground, detached and removed.
 */
package com.pelsazo.Dubstep.Radio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the items of one playlist with a MediaPlayer on the music stream. Screens bind to it
 * (START) and send it PLAY, PAUSE, STOP, NEXT and PREVIOUS as start intents, so playback goes on
 * after they unbind. It advances the very Playlist object it was given, by that playlist's repeat
 * and shuffle modes, and reports state, position, now-playing text, track changes and errors as
 * local broadcasts. While a track plays, a notification with the now-playing text opens the
 * playing screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        /**
         * Preparing lasts from prepareAsync until onPrepared.
         */
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.pelsazo.Dubstep.Radio.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.pelsazo.Dubstep.Radio.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.pelsazo.Dubstep.Radio.audio.action.STOP";
    private static final String ACTION_NEXT = "com.pelsazo.Dubstep.Radio.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.pelsazo.Dubstep.Radio.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.pelsazo.Dubstep.Radio.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.pelsazo.Dubstep.Radio.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.pelsazo.Dubstep.Radio.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running instance, for the static hooks; set and cleared on the main thread. */
    private static AudioService instance;

    /** Written by the screens before their commands and sent back with every STATE_CHANGED. */
    public int playerType;

    // Read by the screens' cache tasks from worker threads.
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    /**
     * The item's title, or its URI when the title is empty. It is kept after a stop, so the getter
     * and later notifications still show it.
     */
    private String nowPlayingText = "";
    /**
     * Read only by setPlaylist.
     */
    private boolean autoPlay;
    /**
     * Null whenever no track is loaded. pause uses it without a null check, relying on the Playing
     * state to imply a player.
     */
    private MediaPlayer player;

    /** A PLAY for a playlist the service does not hold waits here until the manager has loaded it. */
    private String pendingPlaylistId;
    /**
     * The index to play once the pending playlist arrives; -1 when the PLAY had no TRACK_INDEX.
     */
    private int pendingIndex = -1;
    /**
     * Used only to find the screen for the notification when no playlist id names one.
     */
    private String managerPrefix;

    /**
     * Bound to the main looper, so the position ticker and hand-overs run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            // getPosition sends -1 while no track is playing or paused.
            intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
            broadcast(intent);
            // Reposts itself; setState removes it before any change, so only one chain runs at a
            // time.
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Notification channels exist from API 26; on older versions NotificationCompat ignores
        // CHANNEL_ID. IMPORTANCE_LOW shows the notification without sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind can set the player type, and a missing extra keeps the current value.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent or one without an action does nothing. START_NOT_STICKY keeps the system
        // from recreating the service with a null intent after killing it.
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // With the pending id cleared, a playlist still loading at the time of the STOP is
            // ignored when it arrives.
            pendingPlaylistId = null;
            stopPlayback();
            // Ends the started state only; bound screens keep the service alive until they unbind.
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // With repeat ONE_TRACK the current track is played again.
                if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                // Unlike play, startTrack never resumes: it always begins the current item again.
                startTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Previous ignores the repeat mode, unlike NEXT.
                playlist.previous();
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the service's playlist. A PLAY naming another playlist (PLAYLIST_ID) with
     * a PLAYLIST_LOAD_INTENT first has that playlist's manager load it; the manager hands it back
     * through onPlaylistLoaded and the track plays then.
     */
    private void onPlay(Intent intent) {
        // -1 when the extra is missing, and play then falls back to item 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The PLAY waits only when both extras are present and the held playlist is missing or has
        // another id. If the service holds "Radio0002/x" and PLAY names "Radio0003/y" with a load
        // intent, it waits; the same id plays at once; without a load intent, the index plays in
        // the current playlist.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // Posted as a plain notification; the service becomes foreground only with a later
                // Preparing or Playing state.
                showNotification(title);
            }
            try {
                // The manager answers later through the static hooks, so playback does not start
                // here.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // The manager's intent is gone, so the playlist will not arrive.
                pendingPlaylistId = null;
            }
            return;
        }
        play(index);
    }

    /**
     * Resumes a paused track and leaves a preparing or playing one alone; any other item is
     * started. An index that is not in the list plays the first item.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // An index of -1 or past the end becomes 0. An empty playlist makes 0 invalid too, and
        // nothing happens.
        if (!playlist.isValidIndex(index)) {
            index = 0;
            if (!playlist.isValidIndex(index)) {
                return;
            }
        }
        // Set first, so startTrack's getCurrentItem returns this item.
        playlist.setCurrentIndex(index);
        // Same type and URI while Preparing or Playing is left alone, so a repeated PLAY never
        // restarts the track.
        if (player != null && state != PlaybackState.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack();
    }

    /** Starts the playlist's current item from the beginning. */
    private void startTrack() {
        // The old player is released first, so only one MediaPlayer exists at a time.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        currentItem = item;
        // When the playlist has no current item, the service ends up Stopped with currentItem
        // null.
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Broadcast before preparing, so listeners learn of the new item even when preparing
        // fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(textIntent);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // With folder "music" and uri "a.mp3" the asset is "music/a.mp3"; without a folder
                // the uri alone is used. openFd works only for assets stored uncompressed.
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, so the Playing state from onPrepared always
            // comes after it.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // Covers failures from both openFd and setDataSource, and reports the track by its
            // now-playing text.
            fail(getString(R.string.unable_to_play_track, nowPlayingText));
        }
    }

    private void pause() {
        // Only a Playing track pauses; a PAUSE during Preparing is ignored, and the track starts
        // when prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops and releases the player; the error is reported after the Stopped state. */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle modes; at the end of the list playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist applies repeat and shuffle, and a current index of -1 afterwards means the
        // list is finished.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        if (playlist.getCurrentIndex() != -1) {
            startTrack();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_play_track, nowPlayingText));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist, so whoever holds the playlist sees the state without the
            // service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Carries the playerType last set by a bind or a command.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // The ticker is stopped on every change and restarted only for Playing, so no positions
        // are sent while preparing, paused or stopped.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            // Broadcasts one position at once and then repeats every second.
            positionUpdater.run();
        }

        if (newState == PlaybackState.Stopped) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            // A notification detached on pause is no longer the service's, so it is removed here.
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        } else if (newState == PlaybackState.Paused) {
            // DETACH leaves the notification showing but no longer tied to the service. It is
            // reposted with the pause icon, since state is already Paused when buildNotification
            // reads it.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            showNotification(nowPlayingText);
        } else {
            // Preparing and Playing make the service foreground, replacing the detached or plain
            // notification that has the same id.
            startForeground(NOTIFICATION_ID, buildNotification(nowPlayingText));
        }
    }

    private void showNotification(String text) {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification(text));
    }

    /** The notification opens the screen named by the waiting PLAY's or the service's playlist id, or the manager prefix, with "fromNotification". */
    private android.app.Notification buildNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        // The order is the pending playlist id, then the held playlist's id, then the manager
        // prefix. A pending "Radio0007/list" opens "<package>.Radio0007".
        String activityClassName = findActivityClassName(pendingPlaylistId != null ? pendingPlaylistId : playlist != null ? playlist.id : null);
        if (activityClassName == null) {
            activityClassName = findActivityClassName(managerPrefix);
        }
        if (activityClassName != null) {
            Intent intent = new Intent().setClassName(this, activityClassName);
            intent.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent whose extras are refreshed on each build. FLAG_IMMUTABLE exists only
            // from API 23.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }

    /**
     * Playlist ids hold the screen's class name or its "RadioNNNN/..." key, and manager prefixes
     * read "com.pelsazo.Dubstep.Radio.RadioNNNN.PlaylistManager."; each names screen RadioNNNN.
     */
    private static String findActivityClassName(String text) {
        if (text == null) {
            return null;
        }
        // Finds the first "Radio" followed directly by digits. In
        // "com.pelsazo.Dubstep.Radio.Radio0004.PlaylistManager." the package's "Radio." has no
        // digits, so the match is "Radio0004".
        Matcher matcher = Pattern.compile("Radio\\d+").matcher(text);
        return matcher.find() ? AudioService.class.getPackage().getName() + "." + matcher.group() : null;
    }

    private void broadcast(Intent intent) {
        // Receiver filters must list CATEGORY_DEFAULT, because every category of an intent has to
        // appear in a filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The playlist last loaded or expanded by a playlist manager, for the service to pick up. */
    static volatile Playlist managedPlaylist;

    // The static hooks run on the managers' worker threads; the hand-over runs on the main thread.

    /** Called by a playlist manager when it has loaded a playlist from its saved file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Stored even when no PLAY is waiting.
        managedPlaylist = playlist;
        handOver(playlist);
    }

    /** Called by a playlist manager with the playlist it has just expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        managedPlaylist = playlist;
        handOver(playlist);
    }

    /** Gives a loaded playlist to the running service when a PLAY is waiting for it, and plays. */
    private static void handOver(final Playlist loaded) {
        // Posted to the main thread, so the pending fields and the player are touched only there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Hands over only when the loaded id matches the waiting PLAY and its index is
                // valid; otherwise the PLAY keeps waiting for a later load or expansion.
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id) && loaded.isValidIndex(service.pendingIndex)) {
                    // Cleared first, so a second delivery of the same playlist does not play
                    // again.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // If setPlaylist has already started the playlist's current item under
                    // auto-play, play leaves it running when it is the same item, or starts the
                    // pending index instead.
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the playlist without touching playback; with auto-play on, a stopped service then plays its current item. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With auto-play on, a Stopped state and a valid current index of 2, this calls play(2).
        if (autoPlay && state == PlaybackState.Stopped && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            play(playlist.getCurrentIndex());
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        // A Preparing track counts as a track.
        return state != PlaybackState.Stopped;
    }

    /** Whether the current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        // A Preparing track counts as well.
        return state != PlaybackState.Stopped && item != null && !item.isAsset();
    }

    public PlaybackState getState() {
        return state;
    }

    /** Position in milliseconds, -1 while no track is playing or paused. */
    public int getPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Reports SEQUENTIAL while no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Written into the shared playlist, so the next NEXT or completion uses the new mode.
            playlist.repeatMode = mode;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Stops and releases the player; the track starts from its beginning when played again. */
    public void stopPlayback() {
        // Unlike a STOP command, this neither stops the service nor clears a pending playlist.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * The action constants are private, so other classes get the names through these getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
