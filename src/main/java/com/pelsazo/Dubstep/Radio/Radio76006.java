/*
 * Runs a radio playlist screen: a RecyclerView of tracks plus play, pause and stop controls, with
 * playback handed to a bound AudioService and downloads to a bound AudioCacheService. The playlist
 * is built directly from string-array resources, or, when Playlist.isExpandable says so, requested
 * from Radio76006_PlaylistManager through LOAD, EXPAND and SAVE service intents whose results come
 * back as local broadcasts. onStart binds both services and registers four receivers; onStop
 * saves, unbinds and unregisters them, so everything in between assumes that pairing. Once
 * connected, the activity's playlist and the service's playlist are reconciled, and playback state
 * then flows back through broadcasts and a one-second polling runnable. A long-press menu offers
 * track info, setting a sound as ringtone, notification or alarm behind permission checks,
 * sharing, and cache actions.
 */
package com.pelsazo.Dubstep.Radio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio76006 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Background colour received in onToolbarSwatchReady and applied to the music controls bar; it
     * stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, even when the title view was not found. It is saved
     * across recreation, and several branches compare it with the no_track string to decide
     * whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Receives playback broadcasts from the audio service over the local broadcast manager. Every
     * action is ignored unless the service is playing this screen's playlist, so playback started
     * from another playlist cannot change these controls. An instance exists only between onStart
     * and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
                intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws for an unknown name and for null, so a broadcast without
                // this extra fails here.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // A new track is starting: the title comes from the service, the pause button
                    // is shown, and blinking stops with the time view forced visible, since the
                    // blink may have stopped on its hidden phase. Seek bar and clock reset so the
                    // last track's position is not displayed.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // stop blinker
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi also posts progressRunnable, which is what keeps the
                        // clock and seek bar moving while playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        // stop blinker
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused is shown by blinking the elapsed time rather than by a separate
                    // indicator; the blinker toggles currentTimeView between visible and invisible
                    // on each tick.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // start blinker
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast after a restart looks it up
                        // again before resetting it to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // stop blinker
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop only when it is not already the no_track
                        // message, so that message stays on screen. Example: statusText "Station
                        // X" becomes "", while statusText equal to no_track is left alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Any state change redraws every row so the row showing the playing, paused or
                // stopped track follows the player. recyclerView is set in onCreate and is
                // expected to be non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The SEEK_POSITION extra is fed both to the seek bar and to TimeFormatter, so it uses
            // the same unit as AudioService.getPosition; a missing extra shows 0:00. The clock
            // updates even when no seek bar is in the layout.
            if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
                // Missing or empty now-playing text shows the no_track message. Non-empty text
                // that arrives while the service is Stopped is blanked, unless the title is
                // currently no_track, matching the Stopped branch of the state handler.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
                return;
            }

            if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
                // A null error message leaves the current title unchanged instead of clearing it.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the results of requests sent to Radio76006_PlaylistManager. The loaded or expanded
     * playlist is not carried in the intent; it is read from the manager's static current
     * playlist, so these broadcasts must follow the manager having set it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or is playing the old one. Only then is the service switched to the new
                // list, so playback of another screen's list is left untouched.
                boolean isPlaying = audioService != null &&
                                    (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().matches(playlist));
                // Whatever modes the saved file held, a loaded playlist gets repeat OFF and the
                // shuffle mode from getShuffleMode, which prefers the value stored in preferences.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist oldPlaylist = Radio76006_PlaylistManager.getCurrentPlaylist();
                if (oldPlaylist != null) {
                    playlist = oldPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Order matters: updateServicePlaylist copies the service's current track and
                    // state into the new list before the adapter is given it, and savePlaylist
                    // then writes the list back with the modes just applied.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Re-arm the paused blink after the reload, because the list swap and UI
                    // refresh do not restart it themselves.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            if ("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager could not supply a saved list, so the playlist is rebuilt from the
                // resource arrays by expanding; the result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }

            if ("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that no save is requested here, since
                // expandPlaylist already asked the manager to save after expanding, and the
                // refresh spinner started by expandPlaylist is collapsed.
                boolean isPlaying = audioService != null &&
                                    (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist oldPlaylist = Radio76006_PlaylistManager.getCurrentPlaylist();
                if (oldPlaylist != null) {
                    playlist = oldPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction(); // if active
                return;
            }

            if ("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            if ("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING changes
                // the UI, by stopping the refresh spinner; load and save errors are ignored here.
                String status = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction(); // if active
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every cache broadcast (LOADED, DOWNLOADED, DELETED, ERROR) starts a fresh CacheSyncTask. The
     * previous one is cancelled first; its loop checks isCancelled per item and onPostExecute
     * skips cancelled runs, so a stale pass does not redraw the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Cache records changed, so they are checked again against the files and the player.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio76006.this;
            cacheTask.execute();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with the player's state, returning a Boolean that says whether the list
     * must be redrawn. The activity field has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio76006 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean playlistViewNeedsRefresh = false;

            Playlist current = activity.playlist;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false, so no redraw happens.
            if (current != null && activity.audioCacheService != null) {

                // Both flags are read once per pass. When storage is unavailable every saved or
                // downloaded record is treated as having lost its file, so those records are
                // demoted below.
                boolean cachingEnabled = NetworkState.isStorageAvailable();
                boolean autoQueueCachingEnabled = NetworkState.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // When the service plays another list, playingItem is AudioItem.empty(), so
                    // playing-state checks below compare against an empty item rather than a track
                    // from a different playlist.
                    boolean playingPlaylist =
                            current.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem;

                    if (playingPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    int count = current.size();
                    for (int i = 0; i < count; ++i) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = current.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String audioUri = item.uri;
                        boolean isPlayingItem = item.isSameAs(playingItem);

                        if (activity.audioCacheService.isDownloaded(audioUri)) {

                            CacheItem cacheItem = activity.audioCacheService.getItemInfo(audioUri);

                            // A record marked saved whose file is gone, or whose fileName is
                            // empty, loses its saved flag; a record whose file exists is left as
                            // it is.
                            if (cacheItem.saved) {
                                // make sure the cached file still exists
                                boolean fileExists;

                                if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                    fileExists = file.exists();
                                } else {
                                    fileExists = false;
                                }

                                if (!fileExists) {
                                    activity.audioCacheService.setItemSaved(audioUri, false);
                                    playlistViewNeedsRefresh = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // make sure the file still exists
                                boolean fileExists;

                                if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                    fileExists = file.exists();
                                } else {
                                    fileExists = false;
                                }

                                // A finished download that was not yet marked saved is promoted to
                                // saved when its file exists, or reset to NONE when it does not;
                                // either way the row changes, so a redraw is requested.
                                if (fileExists) {
                                    activity.audioCacheService.setItemSaved(audioUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                }
                                playlistViewNeedsRefresh = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Unless auto-download is on and the item is QUEUED, a record still
                            // marked PLAYING or STREAMING is reset to STOPPED when it is not the
                            // current track of the playing list. With auto-download on, a QUEUED
                            // item is instead handed to the cache service for download.
                            if (!autoQueueCachingEnabled ||
                                    cacheState != CacheItem.CacheState.QUEUED) {

                                // item is marked as playing or streaming but is not, so mark it as stopped
                                if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&

                                        (!playingPlaylist || !isPlayingItem)) {

                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    playlistViewNeedsRefresh = true;
                                }

                            } else {

                                // queued item: start downloading cacheable items that are not live streams
                                if (item.isDownloadable()) {
                                    // Live streams are never downloaded, even when queued, because
                                    // they have no end to download to.
                                    if (!item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                            }
                        }

                        // Runs for every item, downloaded or not: the current track of the playing
                        // list is marked STREAMING or PLAYING according to isStreaming, or PAUSED;
                        // in any other player state its status is left unchanged.
                        if (playingPlaylist && isPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                                }
                                playlistViewNeedsRefresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                                playlistViewNeedsRefresh = true;
                            }
                        }
                    }

                } else {

                    // With no audio service bound, only the file-existence checks run; playing and
                    // streaming marks are left for a pass that can see the player.
                    int count = current.size();
                    for (int i = 0; i < count; ++i) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = current.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String audioUri = item.uri;

                        if (activity.audioCacheService.isDownloaded(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItemInfo(audioUri);

                            if (cacheItem.saved) {
                                // make sure the cached file still exists
                                boolean fileExists;

                                if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                    fileExists = file.exists();
                                }
                                else {
                                    fileExists = false;
                                }

                                if (!fileExists) {
                                    activity.audioCacheService.setItemSaved(audioUri, false);
                                    playlistViewNeedsRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // make sure it still exists
                                boolean fileExists;

                                if (cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
                                    fileExists = file.exists();
                                }
                                else {
                                    fileExists = false;
                                }

                                if (fileExists) {
                                    activity.audioCacheService.setItemSaved(audioUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                }
                                playlistViewNeedsRefresh = true;
                            }
                        }
                    }
                }

            }

            // The raw AsyncTask type forces Object results, so the flag is boxed here and unboxed
            // in onPostExecute.
            return Boolean.valueOf(playlistViewNeedsRefresh);
        }

        @Override
        protected void onPostExecute(Object result) {

            Boolean refreshResult = (Boolean)result;

            // A cancelled pass never touches the views, and an uncancelled one redraws only when
            // at least one record changed.
            if (!isCancelled() && refreshResult.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // connection to the audio playback service
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's ServiceBinder; serviceRef.get() can yield null, which is
            // why every step below checks audioService before use.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            if (audioService != null) {
                updatePlaybackUi();
            }

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists: an empty or missing service list receives this
            // screen's list; a matching one replaces the local field, so activity, adapter and
            // service share one instance and its current index; a service playing some other list
            // is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // if a track is specified, play that track; otherwise, if playOnConnect is true,
                // play track 0
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launching intent wins over playOnConnect, and
                    // both are consumed here so a later reconnection does not replay them.
                    // Example: AutoPlayTrack 4 plays index 4 and resets the field to -1.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnConnect = false;
                }
                else if (playOnConnect) {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, and
            // onStart uses serviceBound together with serviceBinding to decide whether to bind
            // again.
            serviceBound = false;
        }
    };

    // connection to the audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Runs on every connection, so each rebind selects the cache file and merges this
            // screen's cache file again before any cache calls are made.
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio76006_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // pendingTask is dropped together with the cache connection.
            pendingTask = null;
        }
    };

    /**
     * Local broadcast manager obtained in onCreate; every receiver here registers with it, so only
     * broadcasts sent inside this app's process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set from bindService's return value in onStart and again by the connection callback; onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    private Radio76006.CacheSyncTask cacheTask;

    /**
     * Track-info dialog content and progress. These fields outlive the dialog: onSaveInstanceState
     * stores them and onCreate reads them back, so the dialog can be rebuilt after rotation at the
     * same scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * The last value recorded by a failed stream-info fetch; isNewHtml refuses a URI equal to it,
     * so the same stream is not queried again. volatile makes a write from any thread visible to
     * the next read.
     */
    volatile String lastBadHtml;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, marking a
     * configuration change in progress.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    /**
     * Keeps the refresh item in the options menu; true for expandable playlists and restored from
     * saved state.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;

    /**
     * The list shown in the RecyclerView. After the service connects it may be the very same
     * object the service plays, so index changes made here are visible to the service.
     */
    private Playlist playlist;
    private PlaylistLoader pendingTask;

    /**
     * View references are looked up lazily by the helpers that use them; onStop nulls seekBar and
     * trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Hold a sound-setting request across permission dialogs: code 1 ringtone, 2 notification, 3
     * alarm, plus the track index; -1 in either means nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * ARGB colour: alpha 0xdf (223 of 255) over white. applyToolbarTheme overwrites it with the
     * themed or swatch colour.
     */
    private int textColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;

    /**
     * serviceBinding stops a second bindService while one is pending; both flags are cleared when
     * onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // for audio playback
    private AudioService audioService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    // for caching service
    private AudioCacheService audioCacheService;
    /**
     * Feature switches consulted twice, when the context menu is built and again when an entry is
     * chosen; all start true and nothing here changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * Phase of the blink; each tick applies the current phase and then flips it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 when no default display was found.
     */
    private int rotation = -1;
    /**
     * Track index to play once the service and playlist are ready, read from the AutoPlayTrack
     * intent extra; -1 means none.
     */
    private int autoPlayTrack = -1;
    private boolean playOnConnect;
    /**
     * Set when expandPlaylist runs before the options menu exists, so onCreateOptionsMenu can
     * start the refresh spinner later.
     */
    private boolean progressWhenReady;
    private boolean playlistExpandable;

    /**
     * Each tick flips the time view between visible and invisible while paused. Every place that
     * stops the blinker also forces the view VISIBLE, because it may stop on the hidden phase.
     */
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
            );

    /**
     * Polls the service position while playing and reposts itself every 1000 ms only while
     * isPlaying is true, so polling ends by itself after pause or stop. A position of -1 shows
     * 0:00. It posts on the seek bar when present, otherwise on the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // accent color
    int accentColor = -1;

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)", followed by a space and the URI when hasShareableUrl is true. With
     * no title the URI alone is used; with neither, an empty name. The result is always wrapped in
     * the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String trackName = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle += " (";
                    if (hasArtist)
                    {
                        trackTitle += artist;
                        if (hasAlbum)
                        {
                            trackTitle += ", " + album;
                            if (hasYear)
                            {
                                trackTitle += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else
                    {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.hasShareableUrl())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                trackName = trackTitle;
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    trackName = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Second step of setting a sound: checks the storage permission. Without it, the request code
     * doubles as the permission request code, so onRequestPermissionsResult maps 1, 2 and 3 back
     * to ringtone types. A rationale dialog comes first when Android asks for one; cancelling it
     * clears the pending request.
     */
    private void setSoundWithPermission(final int requestType, int itemIndex)
    {
        pendingRequestCode = requestType;
        pendingItemIndex = itemIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio76006.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        }
        else
        {
            // Permission already granted: act at once and clear the pending request, since no
            // callback will follow.
            switch (requestType)
            {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; maxAgeMillis is passed through
     * unchanged. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, not as
     * a return value.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.action.LOAD", null, this, Radio76006_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76006_playlist.json");
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the stream-info task callback, so the dialog work is posted to the main-thread
     * handler. It clears the pending task first, removes the progress dialog and then shows the
     * info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";

                    // With no usable info only the item's title is shown. Otherwise a non-empty
                    // song title is appended after two line separators, e.g. "Station" then a
                    // blank line then "Artist - Track".
                    if (info == null || info == TrackInfo2.empty())
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = (info.getSongTitle().length() > 0 ?
                                item.title + newline + newline + info.getSongTitle() : item.title);

                        // A non-zero status shows the online text; the lines that follow add
                        // listener counts and bitrate, each ended by a line separator except the
                        // last.
                        shoutcastInfo = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline;

                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline;

                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + newline;

                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                info.maxListeners) + newline;

                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }

                    // Stream info carries no artist, album or year, so those sections are cleared
                    // and onPrepareDialog hides them.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist objects, which may be the
     * same instance, then stores its name under PLAYLIST_MODE, which getShuffleMode reads before
     * anything else. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The service, the local list and the REPEAT_MODE preference all get the new mode; the repeat
     * indicator cycles from that preference. Loaded or expanded playlists are still reset to OFF
     * by the playlist receiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * outside-tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener buttonClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * When both buttons exist, exactly one is visible: pause while playing this list, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // treat mismatch between playing and current playlists as though we're not
        // playing at all
        playing = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing) { playButton.setVisibility(View.GONE); }
            else { playButton.setVisibility(View.VISIBLE); }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing) { pauseButton.setVisibility(View.VISIBLE); }
            else { pauseButton.setVisibility(View.GONE); }
        }
    }

    /**
     * First step of setting a sound when the system write-settings permission is missing: after
     * confirmation it opens the settings screen for this package, and onActivityResult resumes
     * with the stored pending request. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestType, int itemIndex)
    {
        pendingRequestCode = requestType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean isNewHtml(String html)
    {
        boolean isNew = html != null;
        if (isNew && html.equals(lastBadHtml))
        {
            isNew = false;
        }
        return isNew;
    }

    private void showToast(String message)
    {
        // Null or empty messages are dropped silently rather than showing an empty toast.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means derive the content colour from the toolbar theme attribute; any other value is used
     * directly. The play, pause and stop icons are tinted with SRC_IN, so only their shape is kept
     * and the colour is replaced; the title and clock get the same colour.
     */
    private void applyToolbarTheme(int textColor)
    {
        if (textColor == -1)
        {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                Context context = ThemeUtils.getThemedContext(this, themeRes);
                textColor = ThemeUtils.getTextColor(context);
                this.textColor = textColor;
            }
        }
        else
        {
            this.textColor = textColor;
        }

        iconTint = this.textColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            Context context = ThemeUtils.getThemedContext(this, themeRes);
            int toolbarColor = this.textColor;
            int contentColor = toolbarColor;
            iconTint = ThemeUtils.getAccentColor(context, contentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.textColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(this.textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of setting a sound. Checks run in order: external storage mounted, a playlist, a
     * valid index, not a live stream, and telephony when a ringtone is requested. Each failure
     * shows its own toast; success starts SetRingtoneService with the item, its folder and the
     * RingtoneManager type.
     */
    private void setRingtone(final int itemIndex, int settingType)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(settingType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony() && settingType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", settingType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(settingType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text)
    {
        // Looked up on demand because the time view lives in the inflated controls layout and may
        // not have been found yet.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist to the index, reads the item from the adapter at that index, and hands
     * the whole list to the service with a play intent carrying TRACK_INDEX. If the service is
     * unbound, the same intent is used to bind, and updatePlaybackUi runs later from
     * onServiceConnected.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // play the track
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
                startService(intent);

                // clear track title view so that it is looked up again
                trackTitleView = null;

                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // Stored before the view lookup, so statusText is kept and saved even when the title view
        // is missing.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeName(int type)
    {
        int resourceId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private static String analyticsEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers an empty expander playlist as the manager's current playlist before starting the
     * EXPAND service, which reads the four resource arrays and saves the result to the JSON file.
     * The refresh spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio76006_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio76006/radio_playlist_403328_432666_76006";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio76006_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76006_track_files);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76006_track_titles);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76006_track_descriptions);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76006_track_types);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76006_playlist.json");
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private SharedPreferences getAppPreferences()
    {
        // App-wide preferences holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
        // own preferences that hold list position.
        return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean canWriteSettings()
    {
        boolean hasWriteSettingsPermission;
        // Before Android 6.0 the permission is granted at install, so it counts as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasWriteSettingsPermission = Settings.System.canWrite(this);
        }
        else
        {
            hasWriteSettingsPermission = true;
        }
        return hasWriteSettingsPermission;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only an explicit
        // PHONE_TYPE_NONE blocks ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Precedence: stored preference, then the local playlist, then the service, then
        // SEQUENTIAL. A stored value that is not a ShuffleMode constant name makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = getAppPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", "")) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter once, later only swapping its playlist, then scrolls to the index
     * savePlaybackState stored. Autoplay happens only when the service is stopped, or paused on a
     * different list, so a paused track of this list is not restarted; playOnConnect is cleared
     * either way.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76006));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // scroll to saved item
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean shouldAutoAdvanceWithPlaylist =
                            playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !shouldAutoAdvanceWithPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (playOnConnect) {
                    boolean shouldAutoAdvanceWithPlaylist =
                            playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !shouldAutoAdvanceWithPlaylist)) {
                        playTrack(0);
                    }
                }
                playOnConnect = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), plus
     * the player state and current index; refreshPlaylistView scrolls back to that row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // save current position for future use
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True only when both sides exist and the service's playlist matches this screen's, the
        // test every UI update here depends on.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // hands the given playlist to the audio service, keeping the service's current track
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // When the service holds a different object from the current field, the new list is taken
        // only if it matches the service's list, and its current index is copied across. Example:
        // the service is at index 2 but plays item X at index 5 of the new list; indexOf finds 5,
        // or indexOfUri when item identity differs. If the service has no list, the new one is
        // simply set.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (servicePlaylist != playlist)
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                // fall back to comparing item uris
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // make sure playlist has current player state
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The manager saves whatever is its static current playlist, so this list is registered there
     * before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.action.SAVE", null, this, Radio76006_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76006_playlist.json");
        Radio76006_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows progress by expanding the refresh item's action view; before the menu exists the
     * request is remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is bound and playing this list. With a track loaded it
     * refreshes the clock and starts polling while playing; with none it shows 0:00. The play and
     * pause buttons are updated in both cases.
     */
    private void updatePlaybackUi()
    {
        if (audioService == null)
        {
            return;
        }

        if (!isPlayingPlaylist())
        {
            return;
        }

        if (audioService.hasTrack())
        {
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            String currentTime =
                    position != -1 ? TimeFormatter.format(position) : "0:00";
            setCurrentTimeText(currentTime);

            if (audioService.isPlaying() && currentTimeView != null)
            {
                currentTimeView.postDelayed(progressRunnable, 1000);
            }
        }
        else
        {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes from the adapter are ignored.
        if (index < 0) { return; }
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group ID selects the action and its item ID carries the track index, which
     * onContextItemSelected reads back. Cache actions, groups 11, 12, 13, 18 and 19, appear only
     * for downloadable items that are not live streams.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null ||!(playlist != null && playlist.isValidIndex(trackIndex))) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }

        // Cache entries for files that can be downloaded; live streams have no end.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
            menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
            menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset);
            menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio76006_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Activity request code for the write-settings screen, kept apart from the permission request
     * codes 1 to 3.
     */
    static final private int REQUEST_WRITE_SETTINGS = 50;

    static final private int DIALOG_TRACK_INFO = 2;
    static final private int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Menu.FIRST is 1, so these groups are 1, 2 and 3, matching the request codes used for the
     * same sounds; with SHARE 4 and TRACK_INFO 6 they stay clear of the cache groups 11 to 19.
     */
    static final private int RINGTONE = Menu.FIRST;
    static final private int NOTIFICATION_SOUND = Menu.FIRST + 1;
    static final private int ALARM_SOUND = Menu.FIRST + 2;
    static final private int SHARE = 4;
    static final private int TRACK_INFO = 6;
    static private AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if the permission is now held, the stored request
        // continues into the storage-permission step; if not, it is discarded.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // Every result, including this one, is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play hands the service this list and starts at the playlist's current index, or
                // 0 with no playlist. Nothing happens before the service connects.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", trackIndex);

                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service when it plays this list; otherwise only the
                // local index moves and the rows are redrawn, without starting playback.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode, so a
                // mode inherited from the playlist is toggled correctly even before any preference
                // is stored.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF based on the stored preference, which
                // defaults to "OFF" when unset.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"));
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // Items not created by onCreateContextMenu, with ID -1, go straight to the superclass.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean result = true;
        Intent shareIntent = null;
        switch (item.getGroupId())
        {
            case TRACK_INFO:

                // The track-info flow continues in onPrepareDialog, which starts the metadata task
                // for trackInfoItem when the progress dialog is shown.
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case RINGTONE:
                if (ringtoneAllowed)
                {
                    // Write-settings permission comes first and storage permission second; each
                    // step resumes the next through the pending code and index.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case SHARE:

                if (shareAllowed)
                {
                    // The share text comes from describeTrack; errors and the share intent are
                    // mutually exclusive, so exactly one of toast or share sheet appears.
                    int errorResourceId = 0;

                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null)
                        {
                            String trackName = describeTrack(shareItem);
                            if (trackName.length() == 0)
                            {
                                trackName = getString(R.string.listening_to,
                                        AppResources.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                        }
                        else
                        {
                            errorResourceId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorResourceId = R.string.error_no_playlist;
                    }
                    if (errorResourceId != 0)
                    {
                        Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent); // choose app or Back to cancel
                    }
                }
                break;

            // download and play when the first data arrives
            case 11:
                // Download and play: a PLAY intent for AudioService, carrying track index,
                // playlist ID, manager prefix, title and a PendingIntent that reloads the playlist
                // file, is wrapped in a PendingIntent with a fresh IdGenerator request code, so it
                // does not replace another pending intent. The cache service runs it; when
                // unbound, the same PendingIntent goes in a DOWNLOAD intent.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !(audioItem.type.isLiveStream()))
                    {
                        int newRequestCode = IdGenerator.next();
                        Playlist itemPlaylist = playlist;
                        String itemTitle = audioItem.title;

                        Intent serviceIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                        if (itemPlaylist != null)
                        {
                            serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        String prefix = Radio76006_PlaylistManager.getActionPrefix();
                        serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                        if (itemTitle != null && !itemTitle.isEmpty())
                        {
                            serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", itemTitle);
                        }

                        Intent loadIntent = Radio76006_PlaylistManager.createLoadIntent(this, "Radio76006_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, newRequestCode, serviceIntent, 0);
                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // download without playing
            case 12:
                // Download only: the bound cache service is called directly; otherwise a DOWNLOAD
                // intent with AUTOPLAY false starts it.
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable() && !(downloadItem.type.isLiveStream()))
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(downloadItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", downloadItem.uri);
                            cacheIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // cancel download
            case 13:
                // Cancelling needs the bound cache service; with none bound the selection does
                // nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem cancelItem = playlist.getItem(index);
                    if (cancelItem != null)
                    {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            case 15:
            case 14:
                // Groups 14 and 15 both play the chosen track, the same as tapping the row.
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing, so a long-press on another row cannot pause unrelated
                // playback.
                if (audioService != null && playlist != null)
                {
                    boolean toggle =
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);

                    if (toggle)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean toggle =
                            playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);

                    if (toggle) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 18:
                // Reset sets the cached progress of the track back to 0; when it is the current
                // track of the playing list, playback is also stopped first. Rows are redrawn only
                // when something changed.
                if (audioService != null && playlist != null)
                {
                    boolean isDefault =
                            playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);

                    boolean notifyChanged = false;

                    if (isDefault)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        notifyChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        notifyChanged = true;
                    }

                    if (notifyChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete removes the cache entry through the bound service, or through a DELETE
                // intent to AudioCacheService when unbound.
                if (playlist != null) {
                    AudioItem removeItem = playlist.getItem(index);
                    if (removeItem != null) {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(removeItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", removeItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass's onCreate calls setContentView, so the stub and views below can be
        // found.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio76006_activity_title);

        // The controls layout is inflated into the stub before the play, pause and stop buttons
        // are looked up, since they live in radio_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // RecyclerView configuration
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppResources.getThemeId(this);
        }

        // isReady is true when a track-info dialog or fetch was in progress before recreation;
        // loadPlaylist then gets a max age of 0 instead of 86,400,000 ms, which is 24 hours.
        boolean isReady = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isReady = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                isReady = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playOnConnect = false;

        // If the manager is already loading or expanding, no new request is started; the broadcast
        // of the running one will deliver the playlist.
        if (!Radio76006_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio76006_track_types,
                    R.array.Radio76006_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !isReady ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable lists are built synchronously from the resource arrays with the
                // same path and modes as expandPlaylist, so the screen has a list before any
                // service connects.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio76006/radio_playlist_403328_432666_76006";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Radio76006_track_files, R.array.Radio76006_track_titles, R.array.Radio76006_track_descriptions, R.array.Radio76006_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = getClass().getName();
                // placeholder playlist used until the audio service is bound
                Playlist pl = playlistBuilder.build();
                playlist = pl;
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start while the manager is busy, the expandable and refresh flags are
                // recomputed, since there is no saved state to restore them from.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio76006_track_types,
                        R.array.Radio76006_track_files);
            }
            if (Radio76006_PlaylistManager.isExpanding(this))
            {
                // call again if we changed orientation, so refresh icon
                showRefreshAction();
            }
        }

        // make sure hardware volume controls work
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // content ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the text colour from the toolbar theme until a
        // swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch (id)
        {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position; OK and cancel both end the showing
            // state.
            case DIALOG_TRACK_INFO:
                // setup track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // setup progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running metadata task and forgets the
                // item, so a late callback finds no pending task.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is always shown in the bar with the share icon while shareMenuShown is
        // true.
        if (shareMenuShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while needRefresh is set; its reference lets
        // showRefreshAction expand it, and a spinner requested earlier is started now.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // content ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The task is cancelled before the activity goes away, and audioService is dropped so no
        // reference outlives the activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // goto_current_track only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it once the new list arrives.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String nowPlayingText = "";
                // Share text prefers the service's now-playing text, skipping it when it is the
                // no_track message, then appends a shareable URL. Without a loaded track,
                // describeTrack is used for the playlist's current item; an empty result falls
                // back to the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = describeTrack(audioItem);
                    }
                }
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to,
                            AppResources.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent); // choose app or Back to cancel
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Menu repeat choices need a playlist and show no toast; without a playlist the
                // item is passed to the superclass.
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null); // skip confirmation
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null); // skip confirmation
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null); // skip confirmation
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                // The shuffle choices leave handled false, so after applying the mode the item
                // also reaches the superclass.
                Playlist.ShuffleMode shuffleOnMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleOnMode, null); // skip confirmation
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleOffMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleOffMode, null); // skip confirmation
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // List position is saved on every pause, so returning to the screen restores the scroll.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                String trackInfo;

                // Each section of the dialog, artist, album, year, stream status and description,
                // hides its heading, divider and text together when its value is null or empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        trackInfo = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(trackInfo);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean haveArtist = trackInfoArtist != null && (trackInfoArtist.length() > 0);
                    if (haveArtist)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    boolean haveAlbum = trackInfoAlbum != null && (trackInfoAlbum.length() > 0);
                    if (haveAlbum)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    boolean haveYear = trackInfoYear != null && (trackInfoYear.length() > 0);
                    if (haveYear)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    boolean haveShoutcast =
                            trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0);
                    if (haveShoutcast)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    boolean haveDescription =
                            trackInfoDescription != null && (trackInfoDescription.length() > 0);
                    if (haveDescription)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is restored after layout through post, because
                                // scrolling before the description is measured would have no
                                // effect.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Chooses the metadata source by item type: stream info for live streams, tags
                // from the asset file descriptor for bundled assets, and a remote fetch otherwise.
                // A missing item falls through to the error toast at the end.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A stream whose value matches the last failure skips the network call and
                        // shows the dialog with empty info.
                        if (isNewHtml(item.uri))
                        {
                            trackInfoItem = item;
                            StreamInfoTask.LoadCallback handler = new StreamInfoTask.LoadCallback()
                            {
                                @Override
                                public void onLoaded(TrackInfo2 info)
                                {
                                    showTrackInfo(item, info); // cancels progress dialog before showing track info
                                }

                                @Override
                                public void onError(String result, int code)
                                {
                                    // Only code -2 closes the progress dialog and clears the
                                    // failure record; any other code stores the result in
                                    // lastBadHtml and leaves the dialog for the user to cancel.
                                    if (code != -2)
                                    {
                                        lastBadHtml = result;
                                        return;
                                    }
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    lastBadHtml = null;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(handler);
                            trackInfoTask = task;
                            String trackInfoUri = item.uri;
                            task.execute(trackInfoUri);
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }
                    else
                    {
                        trackInfoItem = item;
                        TrackInfoCallback trackInfoHandler = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // The task fields are cleared first, so a cancel of the progress
                                // dialog after this point finds nothing to cancel.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // Found tags are shown with the item's own title and description.
                                // Tags that could not be read give the error toast.
                                if (info != null)
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                    return;
                                }
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio76006.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(trackInfoHandler);
                            trackInfoTask = task;
                            try
                            {
                                String trackUri = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                String assetPath = trackUri;
                                // Asset paths are resolved under the playlist's folder when it has
                                // one. Example: folder "music" and URI "a.mp3" open "music/a.mp3";
                                // no folder opens "a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder))
                                {
                                    assetPath = assetFolder + "/" + trackUri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // An unopenable asset clears the pending task and posts the error
                                // toast, since the dialog is still being prepared.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio76006.this,
                                                    R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(trackInfoHandler);
                            trackInfoTask = task;
                            String trackUri = item.uri;
                            task.execute(trackUri);
                        }
                        break;
                    }
                }

                // Reached only with no item to look up: the progress dialog is removed and the
                // error toast shown.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio76006.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 come from setSoundWithPermission and map back to the three
        // RingtoneManager types; the item index comes from the pending field, not from the result.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whether the permission was granted, denied or belonged to
        // another code.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return to an expandable screen, what is redone depends on the manager's stored
        // status: EXPANDED re-expands, SAVED reloads with a max age of 86,400,000 ms, and any
        // other status does nothing.
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Radio76006_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Flags a configuration change; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onCreate. The scroll position is taken from the live
        // dialog only while it is showing.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with PLAYER_TYPE 3; serviceBinding prevents a second bind
        // while the first is still pending.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent playIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them, so repeated start and stop cycles never register one twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Brings the controls up to date at once if the service is still connected from before;
        // otherwise onServiceConnected does it.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Blinking stops with the time view left visible, so a restart does not begin on the
        // hidden phase.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // An expandable playlist is saved unless the manager is already saving or expanding,
        // before the services are unbound.
        if (playlistExpandable && !Radio76006_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A running cache pass is cancelled; its result would target views that are about to be
        // released.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }


        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // View references that are looked up lazily are dropped so the next start finds them
        // again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor)
    {
        // A toolbar colour of -1 means no swatch colour, so the controls keep their background;
        // the content colour, where -1 also means derive from the theme, is always applied.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(contentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
