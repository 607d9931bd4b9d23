/*
 * Runs a radio playlist screen. It shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and tracks downloaded files through a bound AudioCacheService. onCreate sets
 * up the views and then either builds the playlist from resource arrays or asks
 * Radio75998_PlaylistManager to load or expand it; the manager answers with local broadcasts.
 * onStart binds both services and registers four receivers, and onStop saves, unbinds and
 * unregisters them, so service work happens between those two calls. The playlist field is shared
 * with the service, and onServiceConnected and syncServicePlaylist keep the two in step. Ringtone
 * saving and track-info lookups keep pending state across permission prompts, dialogs and
 * configuration changes.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio75998 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Key for the shuffle mode's enum name in the named store returned by getPrefs.
     * setPlaylistMode writes it and getPlaylistMode reads it back with valueOf, so the stored
     * value must be a ShuffleMode constant name.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Key for the repeat mode's enum name. setRepeatMode writes it, and the repeat indicator in
     * onClick reads it with "OFF" as the default to choose the next mode in the cycle.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one helper. isParentReachable delegates to
     * it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Swatch color from onToolbarSwatchReady, used as the control bar's background. It is only
     * assigned when a real swatch (not -1) arrives.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTitleText, kept even when no title view exists. It is saved under
     * "StatusText" and compared with the no_track string to decide whether a stop blanks the
     * title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every playback
     * path checks it for null before use, because binding completes asynchronously after onStart.
     */
    private AudioService audioService;

    /**
     * Non-null exactly while registered: onStart registers it only when it is null, and onStop
     * unregisters it and sets it back to null. The same pairing holds for ringtoneReceiver,
     * playlistReceiver and cacheReceiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from bindService's return value in onStart and again in onServiceConnected. onStop
     * unbinds only when it is true.
     */
    private boolean cacheServiceBound;

    /**
     * Null until the cache connection arrives. The context-menu cache actions check it and, when
     * it is null, send the equivalent intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Created in onCreate and used by onStart and onStop to register and unregister all receivers.
     * The receivers therefore see in-process broadcasts only.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync pass is kept. AudioCacheServiceReceiver cancels the previous one before
     * starting a new pass, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's scroll view. showTrackInfo resets it to 0 for each new
     * lookup, and onPrepareDialog restores it by posting to the scroll view after layout.
     */
    int trackInfoScrollY;

    /**
     * trackInfoTitle and the five fields after it hold the text of the info dialog.
     * applyStreamMetadata fills them, onSaveInstanceState and onCreate carry them across
     * recreation, and onPrepareDialog hides each section whose field is empty.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose info is being looked up, or null when no lookup is pending. It is parcelled
     * in onSaveInstanceState, and a restored non-null value makes onCreate load the playlist with
     * a zero age limit.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running lookup task, or null. It is cancelled when the progress dialog is cancelled and
     * in onDestroy, and it is replaced each time the progress dialog is prepared.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri compared by isNewBadHtml to decide whether a live stream's info is fetched. Because the
     * field is volatile, a write on any thread is seen by the next read on the UI thread. It is
     * carried across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable over the track types and files arrays. It selects the
     * manager load and expand path over the synchronous build, and it decides whether onRestart
     * refreshes and onStop saves.
     */
    private boolean playlistExpandable;

    /**
     * Request to play row 0 once both the service and the playlist exist. onCreate resets it to
     * false, and onServiceConnected or refreshList consumes it.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * The layout must provide this view, because playTrack, onClick, the receivers and onCreate
     * use it without a null check.
     */
    protected RecyclerView recyclerView;

    /**
     * Needed by savePlaybackState and by refreshList's scroll restore. Both are skipped while it
     * is null.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action found in onCreateOptionsMenu when needRefreshAction is set, otherwise null.
     * Its expanded action view is the refresh spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * A spinner request made before the menu existed. onCreateOptionsMenu replays it, and it is
     * saved as "StartProgressWhenActionReady" so the request survives recreation.
     */
    private boolean progressStartPending;

    /**
     * Whether the options menu keeps the refresh action. It is true for expandable playlists and
     * is saved with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is meant to be shown. onPrepareDialog fills the dialog only when
     * this is set, and OK or cancel clears it.
     */
    boolean showingTrackInfo;

    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own instance,
     * after which both refer to one object.
     */
    private Playlist playlist;

    private PlaylistLoader playlistLoader;

    /**
     * Looked up lazily by resetSeekBar and dropped in onStop. The progress updater and
     * POSITION_CHANGED handling move it only while it is non-null.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily by setTimeText and kept afterwards. The blink ticker and stopTimeBlink act
     * only once it has been found.
     */
    private TextView timeCurrentView;

    /**
     * Cached title view. A null value signals refreshPlaybackUi to write the now-playing title,
     * which is why playTrack and onStop clear it.
     */
    private TextView trackTitleView;

    /**
     * playButton and pauseButton are toggled by updatePlayPauseButtons so exactly one shows. Both,
     * along with stopButton, are looked up and wired to onClick in onCreate.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * -1 means the accent color has not been fetched yet.
     */
    int accentColor = -1;

    /**
     * -1 means no ringtone request is waiting for a permission answer. The same applies to
     * pendingPermissionItem.
     */
    private int pendingPermissionRequest = -1;

    private int pendingPermissionItem = -1;

    /**
     * Read from PodcastPreferences on every onStart, so a changed preference applies the next time
     * the screen starts.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Color last used to tint the play, pause and stop buttons and the text views.
     * applyToolbarColors overwrites it, and resolvedToolbarColor is derived from it.
     */
    private int pendingDisplayColor = -536870913;

    private int resolvedToolbarColor = -536870913;

    /**
     * serviceBound follows the connection callbacks. serviceBinding marks a bind that was
     * requested but has not connected yet. onStart binds only when both are false.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Each of these four flags is checked twice: when onCreateContextMenu adds its entry, and
     * again in onContextItemSelected before the action runs.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationSoundAllowed = true;

    private boolean alarmSoundAllowed = true;

    private boolean shareAllowed = true;

    /**
     * Decides in onCreateOptionsMenu whether the share action is always shown in the toolbar or
     * removed from the menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Phase of the blink ticker. The value is applied before it is flipped, so the visibility
     * alternates on each tick.
     */
    private boolean timeTextVisible = false;

    /**
     * Created together with the activity, so its posts run on the thread that created the
     * activity. showTrackInfo and onPrepareDialog use it to move work out of callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index requested by the launching intent, or -1 for none. It is consumed once playback
     * is started.
     */
    private int autoPlayTrack = -1;

    /**
     * Bound in onStart and, when no binding exists yet, in playTrack. Each connection reconciles
     * the playlist and consumes any pending auto-play request, so a track chosen before binding
     * still starts once the service is available.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The service hands itself back through a binder that holds a reference to it. From
            // here on, audioService is non-null only while bound, and every caller in this class
            // checks it before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBinding is left true here. onStop clears it together with serviceBound, and
            // while either flag is true onStart does not bind again.
            serviceBound = true;
            isProgressUpdateEnabled();
            refreshPlaybackUi();
            // A service that is already paused on this playlist, for example after a rotation,
            // makes the time text blink at once rather than waiting for the next Paused broadcast.
            if ((audioService != null) && isPlaybackActive()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }

            // Reconcile the two playlist objects. If the service already holds a non-empty
            // playlist that matches ours, adopt the service's instance, so the current index and
            // player state it tracks are what the list shows. If it holds nothing, or an empty
            // list, push ours to the service instead. A non-empty service playlist that does not
            // match is left alone, so another screen's playback keeps running.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        // From here on playlist and the service refer to the same object, so index
                        // changes the service makes reach the rows directly, and
                        // syncServicePlaylist's reference test sees identical objects.
                        playlist = servicePlaylist;
                        // The value 3 is the same one the play intents in this class send as
                        // PLAYER_TYPE, so the service and its intents agree on the player kind.
                        audioService.playerType = 3;
                        // isAutoStartEnabled always returns false, so the service's own auto-play
                        // is switched off. Starting a track is left to the autoPlayTrack and
                        // autoPlayPending requests handled below.
                        audioService.setAutoPlay(isAutoStartEnabled());
                        isAutoStartEnabled();

                        // The adapter is re-pointed at the adopted instance, so row badges follow
                        // the service's current index without waiting for a broadcast.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so this screen's playlist
                    // becomes the service's, with auto-play off as in the matching branch.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoStartEnabled());
                }
                isAutoStartEnabled();

                // An explicit track from the launching intent wins over the generic "play first
                // track" request. Both are cleared here so a later reconnect, for example after
                // onStop and onStart, does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // The cache filename is set before merging in this screen's own cache file, so the merged
        // records land in the shared file.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The cache service comes back through serviceRef in the same way as the audio
            // service. The merge below runs on every connection, so it repeats on each onStart.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio75998_cache.dat");
            isAutoStartEnabled();
        }

        // Losing the cache service also drops the playlist loader.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            playlistLoader = null;
            isAutoStartEnabled();
        }

    };

    /**
     * Each tick flips the time text between visible and invisible, making it blink while paused.
     * stopTimeBlink forces it visible so it never stays hidden.
     */
    private BlinkTimer progressTicker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Before setTimeText has looked up the time view, ticks do nothing and timeTextVisible
            // keeps its phase.
            if (timeCurrentView != null) {
                if (timeTextVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Example: starting from false, the first tick hides the text and sets the flag
                // true, the second shows it and sets it false, and so on until stopTimeBlink
                // forces it visible.
                timeTextVisible = !timeTextVisible;
            }
        }

    });

    /**
     * Reschedules itself every 1000 ms only while the service is playing, so it stops by itself on
     * pause or stop. A position of -1 means no position and is shown as "0:00". The seek bar is
     * the posting target when present. Otherwise the time view just looked up by setTimeText is
     * used.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition gives -1 when the service has no position. The bar still
                    // receives that value, while the text shows "0:00" instead of a formatted -1.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar ties the next tick to that view's message queue.
                        // The chain ends on the first tick that finds the service not playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // From here there is no seek bar, so only the time text is updated.
                isProgressUpdateEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Same rescheduling as above, but posted on the time view because there is no
                    // seek bar.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }

    };

    /**
     * Builds the share text, always wrapped in the listening_to string. For example, title "Intro"
     * with artist "Band" and year "99" gives "Intro (Band, 99)". A uri, when present, is appended
     * after a space. With no title the uri alone is used. With neither, the wrapped text is empty.
     */
    private String describeNowPlaying(AudioItem item) {
        // Stays empty when the item is null or has neither title nor uri, so only the listening_to
        // wrapping remains.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesis lists album, artist and year in that order, separated by commas,
                // with absent parts skipped. Example: album "Live", no artist, year "99" gives
                // "Intro (Live, 99)".
                if (hasAlbum || hasArtist || hasYear) {
                    String str = title + " (";
                    if (hasAlbum) {
                        str = str + album;
                        if (hasArtist) {
                            str = str + ", " + artist;
                        }
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasArtist) {
                        str = str + artist;
                        if (hasYear) {
                            str = str + ", " + year;
                        }
                    } else if (hasYear) {
                        str = str + year;
                    }
                    title = str + ")";
                }
                if (item.hasShareableUrl()) {
                    // title is non-empty in this branch, so the result is the title, a space, then
                    // the uri.
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is inserted as the format argument of listening_to, so even an empty text
        // yields that string's surrounding words.
        return getString(R.string.listening_to, text);
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * current track. It runs off the UI thread and reports whether any record changed. The
     * activity field must be set before execute(), because doInBackground dereferences it
     * unchecked. The cancel check in each loop bound lets onStop end a long pass early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Assigned by the receiver right after construction. The background pass reads the
         * activity's playlist and service fields directly, so it sees whatever values they hold at
         * each read.
         */
        Radio75998 activity;

        @Override
        protected final Boolean doInBackground(final Void[] params) {
            // Set when any record changes, so onPostExecute redraws the list only when a redraw
            // can show something new.
            boolean dirtyTracks = false;

            Playlist current = activity.playlist;
            if ((current != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per pass. A change made during the pass takes effect
                // on the next pass, which the next cache broadcast starts.
                boolean cacheAllowed = NetworkState.isStorageAvailable();
                boolean autoCacheAllowed = NetworkState.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = current.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, compare against an empty item so no
                    // row here is treated as the current track.
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // count is taken once, so items added while the pass runs are left for a later
                    // pass.
                    int count = current.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = current.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Example: with samePlaylist true and the service on row 2, only row 2
                            // has sameTrack true, and only that row keeps a PLAYING or STREAMING
                            // record; any other row in those states is set to STOPPED below.
                            boolean sameTrack = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);
                                // A "saved" record is dropped back to unsaved if caching is now
                                // disallowed or its file is gone. A downloaded but unsaved record
                                // is promoted to saved when the file exists, and reset to NONE
                                // otherwise. Both cases mark the list dirty.
                                if (cacheItem.saved) {
                                    if (!(cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        dirtyTracks = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirtyTracks = true;
                                }
                                // cacheState comes from the record read before the updates above,
                                // so a record just reset to NONE is still judged by its earlier
                                // state in this pass.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when auto-caching is
                                // allowed. Live sources and non-cacheable items are never
                                // downloaded.
                                if (autoCacheAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !sameTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirtyTracks = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service's live state. A stopped service leaves the record as the
                            // checks above set it.
                            if (samePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirtyTracks = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirtyTracks = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service no row can be the current track. This loop
                    // therefore only reconciles saved and downloaded records with the files; it
                    // neither starts queued downloads nor changes playing states.
                    int count = current.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = current.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);
                                if (cacheItem.saved) {
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // A saved record whose file still exists is already
                                        // correct and does not count as a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Only an unsaved DOWNLOADED record is examined here;
                                        // records in any other state are left as they are.
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Both the un-save path and the promote-or-reset path reach this
                                // line, so each of them marks the list dirty.
                                dirtyTracks = true;
                            }
                        }
                    }
                }
            } else if (current != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result drives onPostExecute. Only a true result costs an adapter refresh.
            return new Boolean(dirtyTracks);
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // A cancelled task skips the refresh, since the activity may already have stopped.
            if (!isCancelled()) {
                // onPostExecute runs on the UI thread, so the adapter can be notified directly.
                if (result.booleanValue() && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Registered in onStart for the cache's LOADED, DOWNLOADED, DELETED and ERROR broadcasts. Each
     * of them restarts the sync pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            isAutoStartEnabled();
            // Cache records changed, so they are checked again against the files and the player.
            if (cacheSyncTask != null) {
                // cancel(true) lets the old pass stop at its next loop check and keeps its
                // onPostExecute from running, so only the newest pass redraws the list.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio75998.this;
            cacheSyncTask.execute();
        }

    }

    /**
     * type is 1 (ringtone), 2 (notification) or 3 (alarm). It doubles as the permission request
     * code matched in onRequestPermissionsResult. The pending pair is stored first because the
     * permission answer arrives in a later callback.
     */
    private void requestRingtoneSave(final int type, final int itemIndex) {
        pendingPermissionRequest = type;
        pendingPermissionItem = itemIndex;

        if (ContextCompat.checkSelfPermission(Radio75998.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the explanation dialog comes first.
            // Declining or cancelling it forgets the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio75998.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] perms = new String[1];
                                perms[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // The request code is read back from pendingPermissionRequest.
                                // That still equals type unless another request replaced it while
                                // this dialog was open, and onRequestPermissionsResult matches it
                                // against 1 to 3.
                                ActivityCompat.requestPermissions(Radio75998.this, perms, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }

                });
            } else {
                String[] perms = new String[1];
                perms[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // Without a rationale the platform prompt appears directly, and its answer arrives
                // in onRequestPermissionsResult with type as the request code.
                ActivityCompat.requestPermissions(Radio75998.this, perms, type);
            }
        } else {
            // Storage access is already granted, so apply now. Any type other than 1 to 3 does
            // nothing, and the pending pair is still cleared.
            switch (type) {
                // Example: type 1 from the ringtone entry maps to TYPE_RINGTONE, 2 to
                // TYPE_NOTIFICATION and 3 to TYPE_ALARM. onRequestPermissionsResult uses the same
                // mapping.
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50.
     * onActivityResult resumes from the stored pending pair. The package in the URI must match the
     * application id or the wrong app's page opens.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingPermissionRequest = type;
        pendingPermissionItem = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }

        });
    }

    /**
     * Registered in onStart for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR, and unregistered in onStop, so it touches the UI only while the
     * screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist.
         * Events from another screen's playback must not touch this UI.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
                intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name the enum lacks, and
                // NullPointerException when the STATE extra is missing. Senders must always
                // include a valid name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing writes the new title at once and resets bar and time to
                            // zero. Passing true to updatePlayPauseButtons shows the pause button.
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On Stopped the title is cleared unless it already shows the "no track" text,
                    // so that placeholder survives a stop.
                    case Stopped:
                        // resetSeekBar looks the bar up if needed and sets both the bar and the
                        // time text to zero.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        isAutoScrollEnabled();
                        isProgressUpdateEnabled();
                        // refreshPlaybackUi reads the current position, starts the one-second
                        // updater while playing, and sets the buttons from the service's real
                        // state.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking text. The blinking
                        // ends on the next Preparing, Stopped or Playing through stopTimeBlink.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so their play, pause and cache badges
                // follow the service.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
                return;
            }
            // With a seek bar present, both bar and time text follow the broadcast position.
            // Otherwise only the time text is updated.
            if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, so the bar moves to its start.
                    int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                isProgressUpdateEnabled();
                int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingUpdateEnabled();
                String nowPlayingText = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the "no track" placeholder. A non-empty one
                // that arrives while the service is stopped is blanked, unless the title already
                // shows that placeholder.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    // Example: with the service Stopped and the title showing a track name, an
                    // incoming name is blanked. If the title shows the no_track text instead, the
                    // new name is written.
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTitleText(nowPlayingText);
                return;
            }
            // Because of the first test this branch runs for ERROR only. TRACK_CHANGED reaches the
            // end with no action. An ERROR without a message leaves the title unchanged.
            if (!"com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!"com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Registered in onStart for the manager's five broadcasts. The intents carry no playlist; the
     * playlist is taken from Radio75998_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // LOADED: replacePlaylist must be computed before playlist is reassigned, because it
            // compares the service's playlist with the old local one. A service with no playlist
            // also counts as replaceable.
            if ("com.pelsazo.Dubstep.Radio.Radio75998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean replacePlaylist = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // The loaded playlist carries its own stored modes. The current defaults are
                // reapplied so the activity's repeat and shuffle choice wins.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Returns the playlist the manager last published. When it is null, nothing below
                // runs and the screen keeps its current list.
                Playlist loadedPlaylist = Radio75998_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // This runs after playlist is reassigned, so syncServicePlaylist's reference
                    // test compares the service's object with the new playlist and carries the
                    // service's current index into it.
                    syncServicePlaylist(playlist);

                    // refreshList also restores the saved scroll row and may start a pending
                    // auto-play, both of which need the new playlist in place.
                    refreshList();

                    // The loaded playlist is written back at once, so the saved file reflects the
                    // reapplied modes.
                    savePlaylist();

                    // The service adopts the new list when it held none, or when its list matched
                    // the screen's previous one.
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isAutoScrollEnabled();
                    isProgressUpdateEnabled();
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlaybackActive())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                    isAutoStartEnabled();
                }
                return;
            }
            // When no saved playlist could be loaded, it is rebuilt from the bundled resource
            // arrays.
            if ("com.pelsazo.Dubstep.Radio.Radio75998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // EXPANDED mirrors LOADED but does not save here, since the expand intent already asks
            // the manager to save after expanding. The refresh spinner started by expandPlaylist
            // is stopped either way, even if no playlist came back.
            if ("com.pelsazo.Dubstep.Radio.Radio75998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylist = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio75998_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoStartEnabled();
                }

                hideRefreshMenuItem();
                return;
            }
            // PLAYLIST_SAVED needs no action, so this test only takes ERROR.
            if (!"com.pelsazo.Dubstep.Radio.Radio75998.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelsazo.Dubstep.Radio.Radio75998.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent
                        .getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws for an unknown status name. Only an expand failure changes
                    // the UI, by stopping the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Hands newPlaylist to the service while keeping playback position. If the service holds a
     * different instance of a matching playlist, its current index is carried over. If that index
     * is -1 or no longer points at the item the service is playing, the playing item is looked up
     * in newPlaylist by item, then by uri. If the service's playlist does not match at all, the
     * method returns early and the service keeps its own playlist.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Both null checks make the call a no-op before binding or without a playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign playlist before calling, so this test is true when the service
                // holds a different object. When the service already holds the very same object,
                // there is no index to carry over.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int current = servicePlaylist.getCurrentIndex();
                    // Example: the service's list is at index 4, but row 4 is not the item the
                    // service reports as current, so the index is found again from that item.
                    if ((current == -1)
                            || (!AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // indexOfUri is tried only when indexOf finds nothing, and it matches
                            // by uri alone.
                            current = newPlaylist.indexOf(item);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    // Only a valid index is applied. When the playing item is not found (-1),
                    // newPlaylist keeps whatever current index it already had.
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // Copy the service's playback state so rows draw the right play or pause badge
                // before the next state broadcast arrives.
                newPlaylist.playerState = audioService.getState();
            }
            // This is also reached when the service had no playlist. newPlaylist is then handed
            // over with its own index and player state.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * maxAgeMillis is passed through to the manager. Callers use 86400000 (24 × 60 × 60 × 1000,
     * one day) or 0.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // An explicit component intent, so only Radio75998_PlaylistManager receives it.
        // PlaylistManagerReceiver handles the broadcasts that come back.
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio75998.PlaylistManager.action.LOAD", null,
                Radio75998.this, Radio75998_PlaylistManager.class);
        // expandPlaylist, savePlaylist and the download-and-play load intent use the same file
        // name, so all of them refer to one playlist file.
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio75998_playlist.json");
        intent.putExtra(
                "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
                );
        startService(intent);
    }

    /**
     * Null never counts as new. Any uri other than the remembered one does.
     */
    private boolean isNewBadHtml(final String url) {
        if (url == null) {
            return false;
        }
        // Example: with lastBadHtml still null, any non-null url counts as new.
        return !url.equals(lastBadHtml);
    }

    /**
     * May be called from a task callback. The UI work is posted through handler, which was created
     * with the activity, so it runs on the thread that created it. The progress dialog is swapped
     * for the info dialog, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing both before posting means a cancel of the progress dialog now finds no task,
        // and onSaveInstanceState no longer parcels the item.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            final AudioItem audioItem = item;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // removeDialog rather than dismissDialog, so the next lookup gets a freshly
                    // created progress dialog from onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyStreamMetadata(audioItem, info);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the info view only when it is set.
                    showingTrackInfo = true;
                    showDialog(2);
                    // The return value is discarded.
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * TrackInfo2.empty() is compared by reference, so only that shared instance or null takes
     * the "no metadata" branch. Artist, album and year are always blanked here, so those rows stay
     * hidden in the info dialog.
     */
    private void applyStreamMetadata(final AudioItem item, final TrackInfo2 info) {
        if ((info != null) && (info != TrackInfo2.empty())) {
            // The platform line separator stacks the title, the description and the status lines
            // built below.
            String lineSeparator = System.getProperty("line.separator");
            // With a description the title becomes "Title", a blank line, then the description.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            // Builds five lines: online or offline status, current and unique listeners, peak, max
            // and bitrate, joined by the platform line separator.
            trackInfoShoutcast = getString(
                    (info.status != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline
                    ) + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
                    Integer.valueOf(info.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            // Without metadata the dialog shows only the item's own title and description. The
            // empty trackInfoShoutcast hides that section in onPrepareDialog.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item in both branches, not from the fetched info.
        trackInfoDescription = item.description;
    }

    /**
     * Updates the local playlist and the service's playlist object directly, then persists the
     * enum name in the shared audio preferences. commit() writes synchronously, so the value is on
     * disk before the toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
        // playlist and the service's playlist can be separate objects, so both are set. When
        // onServiceConnected adopted the service's instance, they are one object and the second
        // write repeats the first.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // name() stores the constant's name, which getPlaylistMode reads back with
                // valueOf. A renamed constant would make an older stored value throw there.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes through the service's setter rather than its playlist object. The local
     * copy and the preference are updated the same way as the shuffle mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The stored name is what the repeat indicator in onClick reads to choose the next
                // mode, so this write moves that cycle forward.
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showPermissionDialog(final String reason, final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which. Back or a touch outside
        // goes to cancelListener instead, which is why every caller clears the pending pair in
        // both listeners.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(reason);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Exactly one of play and pause is visible. "playing" only counts when the service plays this
     * playlist, so another screen's playback shows the play button here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // Example: a STATE_CHANGED of Playing that arrives while the service plays another
        // screen's list passes true, yet active is false and the play button stays visible.
        boolean active = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fixed at false, so every setAutoPlay(isAutoStartEnabled()) call switches the service's
     * auto-play off.
     */
    private static boolean isAutoStartEnabled() {
        return false;
    }

    private static boolean isAutoScrollEnabled() {
        return false;
    }

    private static boolean isProgressUpdateEnabled() {
        return true;
    }

    private static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    /**
     * Applied to every playlist the manager delivers, so repeat starts OFF after each load or
     * expansion, whatever the saved file held.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(final int position) {
        return TimeFormatter.format(position);
    }

    /**
     * False when there is no cache service or the name is null or empty. Otherwise the name is
     * resolved through the cache service before checking the file.
     */
    private boolean isCachedFilePresent(final String filename) {
        // Short-circuiting keeps getItemPath from being called with a null or empty name, or when
        // no cache service is bound.
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(final String text) {
        // Null or empty text shows nothing and leaves any toast already on screen as it is.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                // The toast is created with empty text and filled by setText, so one instance
                // serves every message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means "use the toolbar theme's color". If that theme attribute does not resolve,
     * pendingDisplayColor keeps its previous value. The controls are tinted with
     * pendingDisplayColor. resolvedToolbarColor is derived from it through the theme when one
     * exists.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                pendingDisplayColor = color;
            }
        } else {
            pendingDisplayColor = color;
        }
        ImageView imageView;
        TextView textView;
        // Without a toolbar theme, resolvedToolbarColor simply equals the tint color.
        resolvedToolbarColor = pendingDisplayColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The theme's accent color is preferred, with pendingDisplayColor passed as the
            // fallback.
            resolvedToolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(
                    this, themeResId), pendingDisplayColor);
        }

        // The controls are looked up on every call rather than through the cached fields, so
        // tinting works both before the fields are set and after onStop drops some of them.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(pendingDisplayColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(pendingDisplayColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(pendingDisplayColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(pendingDisplayColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(pendingDisplayColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Codes 1 to 3 are the ringtone types sent by requestRingtoneSave. Any other code goes to
     * super, yet the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array counts as denied; the platform delivers one when the
                // request is interrupted.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing the pair here as well means a later return from the write-settings screen
        // cannot resume an old ringtone request.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Returns "radio_event".
     */
    private static String sendAnalyticsEvent() {
        String label = "Radio".toLowerCase();
        label = label + "_event";
        return label;
    }

    /**
     * Every failure ends in a long toast: no mounted external storage, no playlist, an invalid
     * index, a live stream, or a ringtone on a device without telephony. The work itself is done
     * by SetRingtoneService. type must be one of the three RingtoneManager types, or
     * getRingtoneTypeName throws.
     */
    private void setAsRingtone(final int position, final int type) {
        // Storage is checked first, so without mounted external storage no item or type check is
        // reached; the type is still named in the message.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused first, with the chosen type named in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG
                                ).show();
                    } else {
                        // Only TYPE_RINGTONE needs telephony. Notification and alarm sounds can be
                        // set on a device without a phone.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item travels as a parcelable extra, together with the playlist
                            // folder, the same folder onPrepareDialog prefixes to asset paths.
                            intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            // SetRingtoneReceiver is registered in onStart for this service's
                            // RINGTONE_SET and ERROR actions.
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
                    ).show();
        }
    }

    /**
     * The time view is looked up lazily and cached. If the layout has no such view, the call does
     * nothing.
     */
    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The current index is set before the service is told to play, so the playlist handed over
     * already points at the chosen track. With no adapter, or no item at that row, nothing starts,
     * but the index stays changed.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, which normally points at the same playlist object, so
        // position names the same row in both.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-play is switched off, so this explicit play intent decides which track starts.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // The service receives both the playlist and the index, so TRACK_INDEX refers to a row
            // of the playlist set just above.
            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", position);
            // The service is started as well as bound, so playback is not tied to this activity's
            // binding.
            startService(intent);
            // Nulling the cached title view makes refreshPlaybackUi write the new track's title,
            // since it only sets the title when that view is null.
            trackTitleView = null;
            // If not yet bound, onServiceConnected refreshes the UI later. If bound, refresh now.
            if (!serviceBound) {
                // serviceBinding keeps onStart from binding again while this bind is pending.
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is stored even when no view exists, so it can be saved and restored.
     */
    private void setTitleText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Throws IllegalArgumentException for any other type, so callers must pass one of the three
     * constants.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * A template playlist is published to the manager before the EXPAND intent is started, so the
     * service finds it when it runs. The resource arrays give files, titles, descriptions and
     * types in matching order. SAVE_AFTER_EXPANDING makes the manager write the JSON file
     * afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio75998.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio75998_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same path is set in onCreate's synchronous build. Keeping the two equal gives
        // expanded and built playlists the same path.
        expander.path = "Radio75998/radio_playlist_403328_432666_75998";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle follows the stored preference, while repeat starts OFF, matching
        // getDefaultRepeatMode.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio75998_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio75998_track_files);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio75998_track_titles);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio75998_track_descriptions);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio75998_track_types);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio75998_playlist.json");
        // The expand intent also carries the file name, so the manager writes the same file that
        // loadPlaylist reads.
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh spinner, or defers it until the menu exists.
        showRefreshMenuItem();
    }

    /**
     * The adapter is created once and later only re-pointed at the new playlist. The scroll
     * position saved by savePlaybackState is restored here.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, item-click listener and context-menu listener,
            // which is why it implements both PlaylistAdapter interfaces.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio75998));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private store, separate from getPrefs. With no saved
        // row the list starts at row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // A pending auto-play starts only if the service is stopped, or is paused on a
            // different playlist. Either way the request is consumed, so it never fires twice.
            if (autoPlayTrack >= 0) {
                // Example: service paused on another screen's list and autoPlayTrack 3 means row 3
                // starts. If the service is playing, nothing starts, yet the request is still
                // consumed.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play request there is nothing more to do. autoPlayPending
                // is left as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Modes live in this named file, shared across audio screens. The list scroll position lives
     * in the activity-private store from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Example: a stored "SHUFFLE" returns SHUFFLE. With nothing stored, the local playlist's
        // mode is used, then the service's, then SEQUENTIAL. A stored name that is not a constant
        // makes valueOf throw.
        Playlist.ShuffleMode mode = getPrefs().contains(PREF_PLAYLIST_MODE) ? Playlist.ShuffleMode.valueOf(getPrefs().getString(PREF_PLAYLIST_MODE, "")) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1). It also saves the
     * player state name and the current index. It needs the layout manager, so nothing is saved
     * before onCreate has set it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 while no row is fully visible, for
            // example with a single row taller than the list.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaybackActive() {
        // True only when bound and the service holds a playlist that matches this one. The
        // broadcast receiver, the button logic and refreshPlaybackUi all depend on this test.
        return (audioService != null) && (playlist != null)
                && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Does nothing if the time view was never looked up. In that case the ticker keeps its current
     * state.
     */
    private void stopTimeBlink() {
        if ((progressTicker != null) && (timeCurrentView != null)) {
            progressTicker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M, writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and later, write-settings access is granted on a system screen rather than by a
            // runtime prompt, which is why requestWriteSettingsPermission opens that screen.
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only an explicit PHONE_TYPE_NONE
     * hides ringtone options.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Example: a tablet without a phone radio reports PHONE_TYPE_NONE, so the ringtone entry
        // is hidden and setAsRingtone refuses TYPE_RINGTONE.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before onCreateOptionsMenu has run there is no menu item. The request is then remembered in
     * progressStartPending and replayed when the menu is built.
     */
    private void showRefreshMenuItem() {
        boolean progress = false;
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the spinner; hideRefreshMenuItem
            // collapses it.
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            progress = true;
        }
        // progress is true only when there is no menu item yet, so the request waits for
        // onCreateOptionsMenu.
        progressStartPending = progress;
    }

    private void resetSeekBar() {
        // The seek bar is looked up again after onStop has dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared too, so a menu built later does not start a spinner that has
        // already been stopped.
        progressStartPending = false;
    }

    /**
     * Runs only when the service plays this playlist. The title is written only when the title
     * view is not cached, which is after playTrack or onStop. The 1-second position updater is
     * started only while playing.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && (isPlaybackActive())) {
            // Without a track the title is left as it is and only the time resets.
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    // The updater is posted on the time view and then reschedules itself while the
                    // service plays.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // The buttons follow the service's real state, not the broadcast that led here.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio75998.PlaylistManager.action.SAVE", null,
                this, Radio75998_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio75998_playlist.json");
        // The playlist is published to the manager before the intent starts, as in expandPlaylist,
        // so the manager has the current object when it saves.
        Radio75998_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        // Blinking needs the time view, which is looked up by setTimeText; before that the ticks
        // do nothing.
        if (progressTicker != null) {
            progressTicker.start();
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        // Tapping a row plays it straight away, even while another screen's playlist is playing.
        playTrack(index);

        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row index as its item id. The share, ringtone, notification and alarm
     * entries appear only when their flags allow. Ringtone also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {
        // An invalid index leaves the menu empty, so no entry can carry a row that does not exist.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group ids name the action and item ids carry the row: 6 is track info, 1 to 3
                // match requestRingtoneSave's types, 4 is share, and 11, 12, 13, 18 and 19 are the
                // cache actions.
                menu.add(6, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if ((ringtoneAllowed) && (hasTelephony())) {
                menu.add(1, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
            // Cache entries for files that can be downloaded; live streams have no end.
            if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                // These five cache entries share the download conditions that
                // onContextItemSelected checks again for 11 and 12.
                menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(18, index, Menu.NONE, R.string.audio_context_menu_reset);
                menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75998_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return  getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returning from the write-settings screen: if the permission is now granted, continue
        // with the storage-permission step using the stored pair. Otherwise drop it.
        if (requestCode == 50) {
            // The check runs again on return, because the user can leave the settings screen
            // without granting.
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1)) {
                    requestRingtoneSave(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button hands over this screen's playlist first, so it takes
                    // playback from any other screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // With no playlist the service is asked to play index 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
                    // PLAYER_TYPE 3 matches the playerType assigned to the service just above.
                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go through startService with the service's own actions, and
                    // they reach the service whichever playlist it holds.
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this playlist, prev and next only move the local
                // cursor and redraw the rows.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without active playback the local cursor moves and the rows redraw, so a
                    // later play starts from the new index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL tells the playlist the step was chosen by the user.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Example: a stored SHUFFLE switches to SEQUENTIAL with the "shuffle is off"
                // toast. With nothing stored, the local playlist's mode decides.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle goes OFF, ONE_TRACK, ALL_TRACKS and back to OFF, based on the stored
                // preference rather than the playlist. A missing preference counts as OFF, so the
                // first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, "OFF"));
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context items carry the row index as their item id and the action as their group id.
        // This is why onCreateContextMenu adds every entry with the row index.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                AudioItem audioItem;
                switch (groupId) {
                    case 1:
                        // Two stages: write-settings access first, through the system screen, then
                        // storage access through requestRingtoneSave. onActivityResult links the
                        // two by the stored pending pair.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestRingtoneSave(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationSoundAllowed) {
                            if (canWriteSettings()) {
                                requestRingtoneSave(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmSoundAllowed) {
                            if (canWriteSettings()) {
                                requestRingtoneSave(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                            return true;
                        }
                        break;

                    case 4:
                        if (shareAllowed) {
                            Intent intent = null;
                            if (playlist != null) {
                                // getItem is given the row index taken from the menu item's id.
                                audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String shareText = describeNowPlaying(audioItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to,
                                                AppResources.getAppName(this, accentColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;

                    // Download-then-play: a PendingIntent that plays this row is handed to the
                    // cache, so playback starts once the file is cached. Each PendingIntent gets
                    // its own IdGenerator.next() value, so the play intent and the nested
                    // playlist-load intent are not merged with an earlier PendingIntent of the
                    // same intent.
                    case 11:
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // This code is drawn before the load intent's own, so the two
                                // PendingIntents get different request codes.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio75998_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", title);
                                }
                                // createLoadIntent builds a load request for the same playlist
                                // file, and it travels inside the play intent as a PendingIntent.
                                Intent loadIntent = Radio75998_PlaylistManager.createLoadIntent(this,
                                        "Radio75998_playlist.json");
                                playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                // getService returns null on failure. That case shows an error
                                // toast but still reports the item as handled.
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    if (audioCacheService != null) {
                                        // With the cache bound, the play PendingIntent is queued
                                        // with the download. Otherwise the same request goes to
                                        // AudioCacheService as a DOWNLOAD intent with AUTOPLAY set
                                        // and the PendingIntent attached.
                                        audioCacheService.queueDownload(audioItem.uri, false, true, service);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT",
                                                service);
                                        startService(downloadIntent);
                                    }
                                    sendAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;

                    case 12:
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // With the cache bound the download starts directly; otherwise
                                    // a DOWNLOAD intent with AUTOPLAY false is sent instead.
                                    audioCacheService.download(audioItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent(
                                        "com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;

                    case 13:
                        if ((playlist != null) && (audioCacheService != null)) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Cancelling needs the bound cache service. Without it the entry
                                // breaks out of the switch and is still reported as handled.
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the row, as a tap on it does.
                        playTrack(index);
                        sendAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;

                    // Pause and stop from the menu act only when the service plays this playlist
                    // and the row is selectable. Otherwise the call falls through to false, or to
                    // super for other cases.
                    case 16:
                        if ((audioService != null) && (playlist != null)
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // Like playTrack, these entries set player type 3 and turn auto-play
                            // off before sending the action.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;

                    case 17:
                        if ((audioService != null) && (playlist != null)
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;

                    // Reset-progress: on the playing playlist the service's playback is reset as
                    // well. On any other playlist only the cached progress goes back to 0. True is
                    // returned only when an adapter exists to redraw.
                    case 18:
                        if ((audioService != null) && (playlist != null)) {
                            boolean cacheUpdated = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                // Playback stops first, so the service cannot write a newer
                                // position after the progress is reset.
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    // getUri(index) yields the row's uri, the value the cache
                                    // records are looked up by.
                                    audioCacheService.setItemProgress(
                                            playlist.getUri(index), 0);
                                }
                                cacheUpdated = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getUri(index), 0);
                                cacheUpdated = true;
                            }
                            if (cacheUpdated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;

                    case 19:
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    // Deleting through the bound service returns at once; without
                                    // it a DELETE intent carries the same uri to
                                    // AudioCacheService.
                                    audioCacheService.deleteItem(audioItem.uri);
                                    return true;
                                }
                                Intent deleteFromCacheIntent = new Intent(
                                        "com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class
                                        );
                                deleteFromCacheIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteFromCacheIntent);
                                return true;
                            }
                        }
                        break;

                    default:
                        // Unknown groups go to super and are not reported as handled here.
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                // Group 6 is "track info". The item is parked in pendingTrackInfoItem so the
                // progress dialog's onPrepareDialog can start the fetch, and so it survives a
                // configuration change through onSaveInstanceState.
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    // showDialog creates the progress dialog the first time and then calls
                    // onPrepareDialog, which starts the lookup.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            // Group 6 and every case that breaks out of the switch report the item as handled,
            // even when nothing happened.
            return true;
        }
        // An item id of -1 carries no row, so super handles it.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewStub stub;
        ImageButton button;
        // The local broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio75998_activity_title);
        // The control bar is inflated from the stub. NO_ID keeps the stub's own id on the inflated
        // view.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // The control bar must be inflated before the button lookups below, because they
            // search the inflated views.
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is cached in its field and wired to onClick, so the clicks are dispatched by
        // view id there.
        button = playButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = pauseButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = stopButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.stop);
            stopButton = button;
        }
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is used unchecked in playTrack, onClick and the receivers, so the layout
        // must provide this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            // accentColor is filled once from AppResources.getThemeId and later passed to
            // getAppName for share texts.
            accentColor = AppResources.getThemeId(this);
        }

        boolean refreshing = false;

        // Restore track-info dialog state. A parcelled pending item means a lookup was in
        // progress, which forces a fresh playlist load below. The key "LastBad7Html" must stay
        // identical to the one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // These keys mirror those written in onSaveInstanceState, so the info dialog and title
            // come back after a configuration change.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            {
                pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                if (pendingTrackInfoItem != null) {
                    // The lookup that was pending at save time starts again when the restored
                    // progress dialog is prepared.
                    refreshing = true;
                }
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTitleText also stores statusText and writes the title view when one exists.
                setTitleText(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to play once the service and playlist are ready; it
            // defaults to -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit AutoPlayTrack starts playback from a launch; the generic row-0 request
        // begins off.
        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is started. Its
        // broadcast will deliver the playlist. A fresh launch still works out whether the refresh
        // action is needed, and an expansion in progress shows the spinner.
        if (!Radio75998_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio75998_track_types, R.array.Radio75998_track_files);
            // Expandable playlists load from the saved JSON, with a zero age limit while a
            // track-info dialog is being restored. Otherwise the playlist is built synchronously
            // from resources.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal launch accepts a saved file up to 86400000 ms (one day) old,
                // while restoring an info dialog passes 0.
                loadPlaylist((showingTrackInfo || refreshing) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio75998/radio_playlist_403328_432666_75998";
                expander = expander.addTracks(this,
                        R.array.Radio75998_track_files, R.array.Radio75998_track_titles,
                        R.array.Radio75998_track_descriptions, R.array.Radio75998_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // No broadcast will bring this playlist, so refreshList attaches the adapter at
                // once.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio75998_track_types, R.array.Radio75998_track_files);
                // Without saved state the refresh action is decided here. A recreated screen keeps
                // the values restored above.
                needRefreshAction = playlistExpandable;
            }
            if (Radio75998_PlaylistManager.isExpanding(this)) {
                // A manager expansion already under way shows the spinner now, and
                // PLAYLIST_EXPANDED stops it later.
                showRefreshMenuItem();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Only the display rotation at creation time is kept here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the color from the toolbar theme, so the controls are tinted before any swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Must match the progress-dialog id handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Id 2 is the track-info dialog and id 3 the "getting track info" progress dialog. Both clear
     * their flags when dismissed or cancelled.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);

                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the info dialog.
                                showingTrackInfo = false;
                            }

                        });

                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate, because the lookup reports no progress, only its result.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the item,
                // so a late callback does not reopen the info dialog. If no task is running, the
                // dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // cancel(true) interrupts the lookup; clearing the item and the task
                            // together stops a restart on the next prepare.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                dialog = progressDialog;
                break;

            default:
                // Ids other than 2 and 3 are left to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuItem menuItem;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // The share item is forced into the toolbar and given its icon.
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            // refreshMenuItem is set before the pending spinner is replayed, because
            // showRefreshMenuItem needs the item to exist.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout once the delayed load fires.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info lookup so its callback cannot post into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        // Cancelling before super keeps a finished lookup from posting its dialog into a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // After this every audioService check fails, so late callbacks leave the service alone.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Menu repeat choices pass no message, so no toast is shown.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // Menu shuffle choices likewise pass no message and show no toast.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Stop reaches the service whichever playlist it holds, and the item counts as
                // handled even when unbound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The share text prefers the service's current title and uri when it has a track, then
            // the local current item. It falls back to "listening to" plus the station name.
            case R.id.share:
                String text = "";
                // Example: service title "Intro" with a shareable current item gives the
                // listening_to text, a space, then the item's uri. A no_track title adds no text,
                // leaving only the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null)
                            && (title.length() > 0)
                            && !(title
                            .equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUrl())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // describeNowPlaying wraps the local current item in the listening_to string.
                    text = describeNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    // The station name fallback uses accentColor as filled in onCreate.
                    text = getString(R.string.listening_to,
                                    AppResources.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // The chooser is left to the platform; the intent is plain text with EXTRA_TEXT.
                startActivity(intent);
                handled = true;
                break;
            // The scroll position is saved before re-expanding, so refreshList can restore it once
            // the new playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            // Items not handled here go to super, whose answer is returned.
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The visible row is saved on every pause, so refreshList can return to it after
        // recreation or a refresh.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem item;
        switch (id) {

            // Each optional field hides its heading, divider and text together when empty. The
            // description scroll position is restored after layout by posting to the scroll view.
            case 2:
                // Both conditions are needed: trackInfoView exists only after onCreateDialog, and
                // the flag is set only by showTrackInfo or a restored state.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleView;
                    titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String text = trackInfoTitle;
                        // An empty or null title shows track_has_no_title, so the title row never
                        // stays blank.
                        if ((text == null) || (text.length() <= 0)) {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(text);
                    }

                    {
                        View artistLabel, artistDivider;
                        TextView artistView;
                        artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                        artistDivider = trackInfoView.findViewById(R.id.artist_line);
                        artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Example: after applyStreamMetadata the artist is empty, so its heading,
                        // divider and text all become GONE.
                        if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                            if (artistLabel != null) {
                                artistLabel.setVisibility(View.GONE);
                            }
                            if (artistDivider != null) {
                                artistDivider.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        } else {
                            if (artistLabel != null) {
                                artistLabel.setVisibility(View.VISIBLE);
                            }
                            if (artistDivider != null) {
                                artistDivider.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    {
                        View albumLabel, albumDivider;
                        TextView albumView;
                        albumLabel = trackInfoView.findViewById(R.id.album_heading);
                        albumDivider = trackInfoView.findViewById(R.id.album_line);
                        albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                            if (albumLabel != null) {
                                albumLabel.setVisibility(View.GONE);
                            }
                            if (albumDivider != null) {
                                albumDivider.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        } else {
                            if (albumLabel != null) {
                                albumLabel.setVisibility(View.VISIBLE);
                            }
                            if (albumDivider != null) {
                                albumDivider.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    {
                        View yearLabel, yearDivider;
                        TextView yearView;
                        yearLabel = trackInfoView.findViewById(R.id.year_heading);
                        yearDivider = trackInfoView.findViewById(R.id.year_line);
                        yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                            if (yearLabel != null) {
                                yearLabel.setVisibility(View.GONE);
                            }
                            if (yearDivider != null) {
                                yearDivider.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        } else {
                            if (yearLabel != null) {
                                yearLabel.setVisibility(View.VISIBLE);
                            }
                            if (yearDivider != null) {
                                yearDivider.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    {
                        View shoutcastLabel, shoutcastDivider;
                        TextView shoutcastView;
                        shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                        shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                        shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                            if (shoutcastLabel != null) {
                                shoutcastLabel.setVisibility(View.GONE);
                            }
                            if (shoutcastDivider != null) {
                                shoutcastDivider.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        } else {
                            if (shoutcastLabel != null) {
                                shoutcastLabel.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastDivider != null) {
                                shoutcastDivider.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    {
                        View descriptionLabel, descriptionDivider;
                        TextView descriptionView;
                        descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                        descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                        descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        // The scroll restore is posted only from this branch, so a dialog without
                        // a description keeps its default scroll.
                        if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                            if (descriptionLabel != null) {
                                descriptionLabel.setVisibility(View.GONE);
                            }
                            if (descriptionDivider != null) {
                                descriptionDivider.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        } else {
                            if (descriptionLabel != null) {
                                descriptionLabel.setVisibility(View.VISIBLE);
                            }
                            if (descriptionDivider != null) {
                                descriptionDivider.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }

                                    });
                                }
                            }
                        }
                    }
                }
                break;

            // The track-info fetch starts each time the progress dialog is prepared, which
            // includes re-creation after rotation. Any in-flight task reference is replaced.
            case DIALOG_GETTING_TRACK_INFO:
                // Reading the item into a local keeps the branches below working on one value
                // while the field is reassigned.
                item = pendingTrackInfoItem;
                if (item != null) {
                    // For live streams a fetch runs only if this uri is not the one remembered in
                    // lastBadHtml. The remembered uri goes straight to an empty-metadata dialog.
                    if (item.type.isLiveStream()) {
                        // Example: a live stream whose uri is not lastBadHtml is fetched; the
                        // remembered uri goes straight to an empty-metadata dialog without a
                        // network lookup.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            Radio75998$15 callback = new Radio75998$15(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                            return;
                        }
                        // showTrackInfo posts to the handler, so the progress dialog is replaced
                        // after this prepare returns.
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;
                    Radio75998$16 callback = new Radio75998$16(this, item);

                    // Asset paths are relative to the playlist folder when one is set. For
                    // example, folder "a" and uri "b.mp3" give "a/b.mp3".
                    if (item.isAsset()) {
                        // Asset items are read from the app's assets through a file descriptor
                        // rather than by uri.
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
                                assetPath = playlist.folder + '/' + assetPath;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch then clears the lookup and posts a runnable
                            // built with the item.
                            AssetFileDescriptor assetInfo = getAssets().openFd(assetPath);
                            task.execute(assetInfo);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio75998$17(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        // Remote items are fetched by uri on the task's own thread; the callback
                        // later hands the result to the UI.
                        task.execute(item.uri);
                    }
                } else {
                    // With nothing to look up, the progress dialog is removed on the next loop
                    // pass rather than from inside its own preparation.
                    if (handler != null) {
                        // Removing the dialog from inside its own prepare call is avoided by
                        // posting.
                        handler.post(new Radio75998$18(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return to the screen an expandable playlist is refreshed. An EXPANDED status triggers a
     * new expansion, and a SAVED status a load with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists are built in onCreate and need no refresh here.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio75998_PlaylistManager.getStatus(this);
            // EXPANDED re-expands from resources, while SAVED reloads the saved file with a
            // one-day age limit; other statuses leave the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being kept across a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before super so it is already true during the retained-instance
        // hand-off.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog shows. Otherwise the
     * last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a lookup is pending, so a restored state without it starts
        // no lookup.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Reading the live scroll view only while the dialog shows keeps a closed dialog from
        // resetting the stored offset.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * serviceBinding prevents a second bindService call before the first connection arrives. The
     * receivers are registered only once between onStart and onStop, on the local broadcast
     * manager, so only in-process broadcasts arrive.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on every start.
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService, so a second onStart before the connection arrives does
            // not bind twice.
            serviceBinding = true;
            Intent intent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null,
                    this, AudioService.class);
            // The START intent carries player type 3, matching the value the play intents use.
            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be bound, and then onStart tries
            // again next time.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Only in-process broadcasts reach this filter, because it is registered through
            // LocalBroadcastManager.
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelsazo.Dubstep.Radio.Radio75998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio75998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio75998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio75998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio75998.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            // Like the other receivers, it is created and registered only when its field is null.
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // On a first start the service is not bound yet, so this does nothing until
        // onServiceConnected refreshes the UI.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
     * the cache sync, unbinds, and unregisters all three receivers. The cached title view and seek
     * bar are dropped, so the next refresh looks them up again and rewrites the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The time text is made visible so it is not left hidden by a paused blink.
        stopTimeBlink();
        if (playlistExpandable) {
            // A save is skipped while the manager is saving or expanding, so the two do not
            // overlap.
            if (!Radio75998_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            // The running pass is cancelled before unbinding, so it stops before the services go
            // away.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // Both flags are cleared together, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping the cached title view makes refreshPlaybackUi write the title again on the next
        // start.
        trackTitleView = null;
        seekBar = null;

        // The spinner is stopped, and any pending spinner request is forgotten.
        hideRefreshMenuItem();
    }

    /**
     * A swatch of -1 means no swatch, so the control bar keeps its background and only the tint is
     * reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int titleColor) {
        if (swatchColor != -1) {
            // -1 means no swatch, so the background stays and only the tint is reapplied.
            toolbarColor = swatchColor;
            // The inflated control bar kept the stub's music_controls id, because onCreate set
            // NO_ID as the inflated id.
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        // The title color is passed through, so the controls are tinted to match the toolbar
        // title.
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The content view is the shared audio_main layout; the control bar is inflated into its
        // music_controls stub in onCreate.
        setContentView(R.layout.audio_main);
    }

}
