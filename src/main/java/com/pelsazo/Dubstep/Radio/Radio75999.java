/*
 * An Android screen that lists a fixed radio playlist and controls its playback through a bound
 * AudioService, with downloads handled by a bound AudioCacheService and playlist loading, saving
 * and expansion handled by Radio75999_PlaylistManager. onCreate builds the playlist from resource
 * arrays or asks the manager for it. onStart binds both services and registers four local
 * broadcast receivers, and onStop undoes all of this. Service and manager replies arrive as
 * broadcasts that update the title, time, buttons and list, and cache broadcasts start
 * CacheSyncTask to check each item's cache record against its file. Row context menus can set a
 * track as a sound, share it, download it or show its info, and fields such as pendingRingtoneType
 * and autoPlayTrack carry requests across the asynchronous steps.
 */
package com.pelsazo.Dubstep.Radio;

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
import android.graphics.PorterDuff;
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

/**
 * Implements the adapter's click and context-menu listener interfaces, so row taps reach
 * onItemClick and row long-presses reach onCreateContextMenu(ContextMenu, int) with the row
 * position already resolved.
 */
public class Radio75999 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the activity's managed dialogs. showDialog with the loading id makes onPrepareDialog
     * start the info fetch, and a finished fetch swaps it for the track-info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Permission request codes for setting a track as a sound
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes are also stored in pendingRingtoneType and reused as the permission request
     * code. That is how onRequestPermissionsResult knows which sound type the user asked for.
     */
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    // Sound types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    /**
     * The type values differ from the request codes (alarm is type 4 but request code 3).
     * requestRingtone and onRequestPermissionsResult therefore translate through a switch, and
     * getSoundTypeName accepts only these three values.
     */
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Each context-menu entry uses one of these as its group id and the row position as its item
     * id. onContextItemSelected switches on the group and takes the track index from the item id.
     */
    private static final int MENU_RINGTONE_GROUP = 1;
    private static final int MENU_NOTIFICATION_SOUND_GROUP = 2;
    private static final int MENU_ALARM_SOUND_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_TRACK_INFO_GROUP = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int MENU_DOWNLOAD_GROUP = 12;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int MENU_STREAM_GROUP = 14;
    private static final int MENU_PLAY_GROUP = 15;
    private static final int MENU_PAUSE_GROUP = 16;
    private static final int MENU_STOP_GROUP = 17;
    private static final int MENU_RESET_GROUP = 18;
    private static final int MENU_DELETE_FROM_CACHE_GROUP = 19;

    private static boolean firstRun = true;

    /**
     * Stays -1 until onCreate resolves the theme through AppResources. It is then used to look up
     * the app name for the share fallback text.
     */
    int themeId = -1;
    /**
     * Hold a sound request across the rationale dialog, the runtime permission prompt and the
     * write-settings screen. The value -1 means nothing is pending, and each path resets both
     * fields when it ends.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType streamMode = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    private Playlist playlist;

    /**
     * True when the track arrays must be expanded by the playlist manager. It decides whether the
     * refresh action appears, whether the playlist is loaded from and saved to a file, and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * autoPlayTrack is the index from the "AutoPlayTrack" launch extra (-1 for none), and
     * autoPlayPending asks for track 0. Whichever of the service connection or refreshPlaylistView
     * first runs with both a playlist and a service consumes them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is non-null only between onStart and onStop. The null checks in onStart keep a
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * A single Toast reused by showToast, so quick taps on the shuffle or repeat buttons replace
     * the text instead of queueing several toasts.
     */
    private android.widget.Toast toast = null;

    private int toolbarColor;
    /**
     * Default colours are white with 0xdf alpha; applyThemeColors overwrites them from the toolbar
     * theme or the swatch colour.
     */
    private int textColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * Set from bindService's return value in onStart and again in the connection callback. It
     * means a cache binding exists that onStop must unbind.
     */
    private boolean cacheBound;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be
     * navigated to.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView trackTitleView;
    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;
    private android.widget.ImageButton stopButton;

    /**
     * serviceBound becomes true once the player connection is live. serviceBinding stays true from
     * the bind request until onStop, so onStart does not issue a second bindService while the
     * first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches: onCreateContextMenu adds an entry only when its switch is on, and
     * onContextItemSelected checks it again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean shareMenuVisible = true;

    /**
     * Visibility the next blink tick will apply to the time view; each tick flips it.
     */
    private boolean timeBlinkVisible = false;

    private PlaylistLoader pendingRequest;
    /**
     * Set when the framework retains state for a configuration change, and reset in onPause.
     */
    private boolean configChanging;

    private int rotation = -1;
    /**
     * Created when the activity is constructed. Task callbacks post dialog and toast work through
     * it so that work runs on the thread that owns the views.
     */
    private final Handler handler = new Handler();
    /**
     * needRefreshAction decides whether the options menu keeps the refresh item. progressWhenReady
     * remembers an expand request made before the menu existed, and refreshItem is the item once
     * the menu is built.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private android.view.MenuItem refreshItem;
    /**
     * At most one sync task is in use: each cache broadcast cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * After the superclass's delayed ad step, loads the content ad into the same layout that
     * onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (android.widget.LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Yields "radio_event", the lowercase activity type followed by "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Persists the first fully visible row, the player state name and the current track index in
     * the activity's own preferences. refreshPlaylistView reads "listIndex" back to restore the
     * scroll position. Nothing is written until the layout manager exists. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {

        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is completely visible, for example on an empty list.
            // In that case the top of the list is saved.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            android.content.SharedPreferences toc = this.getPreferences(0);
            if (toc != null) {
                android.content.SharedPreferences.Editor tocEditor = toc.edit();
                if (tocEditor != null) {
                    tocEditor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        tocEditor.putString("playerState", this.playlist.playerState.name());
                        tocEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    tocEditor.commit();
                }
            }
        }
    }

    /**
     * Contents of the track-info dialog. They are kept in fields so onPrepareDialog can fill the
     * reused dialog view and onSaveInstanceState can carry them across recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the track-info dialog is meant to be up; the OK button and cancel clear it. When
     * it is restored as true, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo", and onPrepareDialog for
     * the loading dialog reads it to start the fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status lookup failed with code -3 or -1.
     * isDifferentFromLastHtml compares against it, so that stream gets the title-only dialog
     * instead of another lookup. It is volatile so a write made in the task's error callback is
     * visible to the thread that reads it.
     */
    volatile String lastBad7Html;

    /**
     * On connect, the binder's serviceRef gives the AudioService. The UI is refreshed, the blink
     * starts if this playlist is paused, the playlist is shared with the service, and then any
     * pending auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist without auto-play. If the service
                // already holds a matching playlist, the activity adopts the service's instance so
                // current index and player state are shared, and the adapter is pointed at it. A
                // service playing a different playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track index takes precedence over the generic pending flag. Both are
                // cleared so auto-play happens once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is pointed at the shared cache file and the per-activity cache
     * file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio75999_cache.dat");
        }

        // Drops the pending loader request together with the binding.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;

            pendingRequest = null;
        }
    };

    /**
     * While playback is paused, each tick toggles the time view between visible and invisible.
     * Callers set it back to VISIBLE after stop() because the last tick may have left it hidden.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time once, then reposts itself after 1000 ms only while the
     * service is playing, so the loop ends by itself on pause or stop. The repost goes through the
     * seek bar when one exists, otherwise through the time view. A position of -1 means there is
     * no position yet and shows as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio75999_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds share text as title, then album, artist and year in parentheses, then the shareable
     * uri, and wraps the result in the listening_to string. Example: title "Intro", album "Live",
     * artist "Crew", no year and no shareable url gives "Intro (Live, Crew)". An item with no
     * title contributes only its uri, and its metadata and shareable-url check are skipped.
     */
    private String getNowPlayingText(AudioItem current) {
        String text = "";

        if (current != null) {
            String title = current.title;
            if (title == null || title.length() <= 0) {
                String url = current.uri;
                if (url != null && url.length() > 0) {
                    text = current.uri;
                }
            } else {
                String album = current.album;
                String artist = current.artist;
                String year = current.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                text = title;
                if (showAlbum || showArtist || showYear) {
                    text += " (";
                    if (showAlbum) {
                        text += album;
                        if (showArtist) {
                            text += ", " + artist;
                        }
                        if (showYear) {
                            text += ", " + year;
                        }
                    } else if (showArtist) {
                        text += artist;

                        if (showYear) {
                            text += ", " + year;
                        }
                    } else if (showYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (current.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += current.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    // Brings the cache state of each playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the receiver before execute(). doInBackground reads the activity's playlist and
         * service fields through it on the background thread.
         */
        Radio75999 activity;

        /**
         * Walks every playlist item and rewrites cache records that no longer match reality. A
         * "saved" item whose file is gone loses the flag, and a DOWNLOADED item becomes saved or
         * is reset to NONE. With the player bound, queued downloads are started and play states
         * follow the service. The returned Boolean tells onPostExecute whether any record changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            Playlist current = activity.playlist;
            if (current != null && activity.audioCacheService != null) {
                // onWifi takes the value of NetworkState.isStorageAvailable(). When it is false,
                // isCached stays false in the checks below, so saved items lose their saved flag
                // and DOWNLOADED items return to NONE without any file check.
                boolean onWifi = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = current.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item so that no row matches it as the current track.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = current.size();
                    // The loop checks isCancelled on each item, so cancel(true) from onStop or
                    // from a newer broadcast ends the walk early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {

                        AudioItem item = current.getItem(i);
                        if (item == null){
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        // Only downloaded items are reconciled against files. Items that are not
                        // downloaded can still get a play state from the current-track step
                        // further down.
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);
                            // Already saved items can only lose the flag here, and only when the
                            // file check fails.
                            if (cacheItem.saved) {
                                boolean isCached = false;

                                if (onWifi) {
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String itemPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(itemPath);
                                        if (file.exists()) {
                                            isCached = true;
                                        } else {
                                            isCached = false;
                                        }
                                    } else {
                                        isCached = false;
                                    }
                                }

                                if (!isCached) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = false;

                                if (onWifi) {
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String itemPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(itemPath);
                                        if (file.exists()) {
                                            isCached = true;
                                        } else {
                                            isCached = false;
                                        }
                                    } else {
                                        isCached = false;
                                    }
                                }

                                if (isCached) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads start only when auto download is enabled and the
                            // item is a downloadable, non-live file. A PLAYING or STREAMING state
                            // left on a row that is not the service's current track in this
                            // playlist is turned into STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isSamePlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current track's record follows the live service state: STREAMING or
                        // PLAYING while playing, PAUSED while paused. A stopped current track
                        // keeps whatever state it already had.
                        if (isSamePlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    int trackCount = current.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = current.getItem(i);
                        if (item == null){
                            continue;
                        }
                        String uri = item.uri;

                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);
                            if (cacheItem.saved) {
                                boolean isCached = false;

                                if (onWifi) {
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String itemPath = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        File file = new File(itemPath);
                                        if (file.exists()) {
                                            isCached = true;
                                        } else {
                                            isCached = false;
                                        }
                                    } else {
                                        isCached = false;
                                    }
                                }

                                if (!isCached) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isCached = false;

                                if (onWifi) {
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String itemPath = activity.audioCacheService.getItemPath(cacheItem.fileName);

                                        File file = new File(itemPath);
                                        boolean fileExists = file.exists();
                                        if (fileExists) {
                                            isCached = true;
                                        } else {
                                            isCached = false;
                                        }
                                    } else {
                                        isCached = false;
                                    }
                                }

                                if (isCached) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            // Boxed so the untyped AsyncTask can pass the result to onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the whole list only when some record changed and the
         * task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object o) {
            Boolean updated = (Boolean) o;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts its play
     * action at the current index, and pause and stop send the service's own actions. Previous and
     * next go to the service when it holds this playlist; otherwise they only move the local
     * cursor and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back
     * to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        // The intent uses the bound service's action string and class.
                        // startService delivers the command to the running instance and leaves it
                        // started as well as bound.
                        Intent player = new Intent(audioService.getPlayAction(), null, Radio75999.this, audioService.getClass());
                        // Without a playlist the index falls back to 0.
                        player.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        player.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                        startService(player);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent player = new Intent(audioService.getPauseAction(), null, Radio75999.this, audioService.getClass());
                        startService(player);
                    }

                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent player = new Intent(audioService.getStopAction(), null, Radio75999.this, audioService.getClass());
                        startService(player);
                    }

                    break;
                case R.id.prev:
                    // When the service is on another playlist, only this playlist's cursor moves;
                    // playback does not follow until play is pressed.
                    if (isPlayingThisPlaylist()) {
                        Intent prev = new Intent(audioService.getPreviousAction(), null, Radio75999.this, audioService.getClass());
                        startService(prev);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        android.widget.Toast.makeText(Radio75999.this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }

                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent next = new Intent(audioService.getNextAction(), null, Radio75999.this, audioService.getClass());
                        startService(next);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        android.widget.Toast.makeText(Radio75999.this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }

                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so one tap always lands on
                    // either SHUFFLE or SEQUENTIAL.
                    Playlist.ShuffleMode shuffle = getPlaylistOrder();
                    if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                case R.id.indicator_repeat:
                    // The current mode is read from the settings file with "OFF" as default.
                    // Example: a stored "ONE_TRACK" becomes ALL_TRACKS with the "repeating all
                    // songs" toast. valueOf throws if the stored text is not a RepeatMode name.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", "OFF"));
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
                    }
                    break;
            }
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * the same object. It then persists the mode under PLAYLIST_MODE, where getPlaylistOrder reads
     * it first. A null or empty toast text makes the change silent, as the options menu uses it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode order, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = order;
        }

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service receives the mode through its setter, while the local playlist gets the field
     * directly. REPEAT_MODE is the key the repeat button reads to pick the next mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Creates the Toast once with empty text and then only swaps its text. Empty or null text
     * shows nothing.
     */
    private void showToast(String toastText) {

        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by comparing which with
     * BUTTON_POSITIVE. Dismissing with back or a touch outside goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request first so later callbacks can find it. Without storage permission it shows
     * either the rationale dialog or the system prompt directly, and the sound is then set from
     * onRequestPermissionsResult. With permission already granted it sets the sound at once and
     * clears the pending request.
     */
    private void requestRingtone(int requestCode, int index) {
        this.pendingRingtoneType = requestCode;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Radio75999.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                        } else {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Returns without clearing the pending fields; onRequestPermissionsResult reads
            // pendingTrackIndex and clears both.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps the request code to its sound type; an unknown code sets nothing but still clears
        // the pending request.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                setTrackAsSound(index, RINGTONE_TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_SOUND:
                setTrackAsSound(index, RINGTONE_TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_SOUND:
                setTrackAsSound(index, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then OK opens the system screen where the user grants this package
     * permission to modify settings. The answer comes back through onActivityResult with
     * REQUEST_WRITE_SETTINGS, which continues into requestRingtone for the storage permission
     * step. Cancel or dismissal drops the request.
     */
    private void requestWriteSettings(int requestCode, int index) {
        this.pendingRingtoneType = requestCode;
        this.pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * A color of -1 means the text colour comes from the toolbar theme, and the previous value
     * stays if the theme defines none. Any other value is used as is. iconColor starts from the
     * text colour and becomes the theme's accent where a toolbar theme exists. The play, pause and
     * stop icons are tinted, and the title and time text are recoloured.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarColorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarColorTheme != 0) {
                Context toolbarColorRef = ThemeUtils.getThemedContext(this, toolbarColorTheme);
                this.textColor = ThemeUtils.getTextColor(toolbarColorRef);
            }
        } else {
            this.textColor = color;
        }

        this.iconColor = this.textColor;
        int iconColorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (iconColorTheme != 0) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, iconColorTheme), this.textColor);
        }

        // SRC_IN keeps each icon's shape from its alpha and replaces its colours with the tint.
        final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, mode);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, mode);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, mode);
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for a detached row, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry carries the row position as its item id. Track info needs a non-null item, the
     * ringtone entry also needs telephony hardware, and the five cache entries appear only for
     * downloadable files.
     */
    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(MENU_ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
            // Cache entries for files that can be downloaded; live streams have no end.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(MENU_DOWNLOAD_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
                menu.add(MENU_CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_RESET_GROUP, position, 0, R.string.audio_context_menu_reset);
                menu.add(MENU_DELETE_FROM_CACHE_GROUP, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Item id -1 is not one of this menu's entries and goes to the superclass. A branch that
     * breaks still reaches the final return true, so the event is consumed even when nothing was
     * done. Only id -1 and unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int menuIndex = item.getItemId();

        if (menuIndex == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Only remembers the item and shows the loading dialog; the fetch itself starts in
                // onPrepareDialog.
                case MENU_TRACK_INFO_GROUP:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_RINGTONE_GROUP:
                    if (this.ringtoneEnabled) {
                        // The write-settings grant is checked first. Without it,
                        // requestWriteSettings sends the user to the system screen and later
                        // chains into requestRingtone for storage permission.
                        if (canWriteSettings()) {
                            requestRingtone(REQUEST_RINGTONE, menuIndex);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, menuIndex);
                        }
                        return true;
                    }
                    break;
                case MENU_NOTIFICATION_SOUND_GROUP:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtone(REQUEST_NOTIFICATION_SOUND, menuIndex);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION_SOUND, menuIndex);
                        }
                        return true;
                    }
                    break;
                case MENU_ALARM_SOUND_GROUP:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtone(REQUEST_ALARM_SOUND, menuIndex);
                        } else {
                            requestWriteSettings(REQUEST_ALARM_SOUND, menuIndex);
                        }
                        return true;
                    }
                    break;
                case MENU_SHARE_GROUP:
                    if (this.shareEnabled) {
                        android.content.Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(menuIndex);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                // Falls back to a listening_to text naming the app when the item
                                // yields no text.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, themeId));
                                }
                                shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                            }
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case MENU_CANCEL_DOWNLOAD_GROUP:
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case MENU_DOWNLOAD_GROUP:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuIndex);
                        // A bound cache service downloads directly. Otherwise the DOWNLOAD action
                        // is sent by startService with AUTOPLAY false, which also creates the
                        // service if it is not running.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                                return true;
                            }
                            Intent cacheDownload = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheDownload.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
                            cacheDownload.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                            startService(cacheDownload);

                            return true;
                        }
                    }
                    break;
                case MENU_DELETE_FROM_CACHE_GROUP:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuIndex);
                        if (audioItem != null) {
                            // Same pattern as download: call the bound service directly, otherwise
                            // send the DELETE action to start it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                                return true;
                            }
                            Intent cacheDelete = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheDelete.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
                            startService(cacheDelete);
                            return true;
                        }
                    }
                    break;
                case MENU_STREAM_GROUP:
                case MENU_PLAY_GROUP:

                    playTrack(menuIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;
                // Builds a PLAY intent for AudioService carrying the track index, player type 3,
                // playlist id, manager prefix, title and a PendingIntent that reloads the playlist
                // file. It wraps that intent in a PendingIntent handed to the cache service, which
                // can start playback once the download finishes. Each PendingIntent gets its own
                // IdGenerator request code. With flags 0 and equal intents, getService would
                // otherwise return an earlier PendingIntent still carrying that one's extras.
                case MENU_DOWNLOAD_AND_PLAY_GROUP:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int cacheRequestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent autoplayIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", menuIndex);
                            autoplayIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                autoplayIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoplayIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio75999_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio75999_PlaylistManager.createLoadIntent(this, "Radio75999_playlist.json");
                            int loadRequestCode = IdGenerator.next();
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                            autoplayIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent cachePendingIntent = PendingIntent.getService(this, cacheRequestCode, autoplayIntent, 0);
                            if (cachePendingIntent != null) {
                                if (audioCacheService != null) {
                                    // The bound service receives the autoplay PendingIntent
                                    // directly. The startService fallback passes it as
                                    // AUTOPLAY_INTENT together with AUTOPLAY true.
                                    audioCacheService.queueDownload(audioItem.uri, false, true, cachePendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", cachePendingIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case MENU_PAUSE_GROUP:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; any other row falls through to the default return.
                    if (audioService != null && this.playlist != null) {
                        boolean sameList = this.playlist.matches(audioService.getPlaylist());
                        if (sameList && this.playlist.isCurrentIndex(menuIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);

                            return true;
                        }
                    }
                    break;
                case MENU_STOP_GROUP:
                    if (audioService != null && this.playlist != null) {
                        boolean sameList = this.playlist.matches(audioService.getPlaylist());
                        if (sameList && this.playlist.isCurrentIndex(menuIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                // For the service's current track, playback is stopped first and then the stored
                // progress reset to 0. Other rows just get the progress reset when the cache is
                // bound. The list is redrawn so the row shows the reset.
                case MENU_RESET_GROUP:
                    if (audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.matches(audioService.getPlaylist());
                        boolean saved = false;

                        if (samePlaylist && this.playlist.isCurrentIndex(menuIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getUri(menuIndex), 0);
                            }
                            saved = true;

                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(menuIndex), 0);
                            saved = true;
                        }

                        if (saved) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Moves the local cursor even without a service, then looks the item up through the adapter,
     * so the adapter must already be set. With a service, the playlist is handed over and the play
     * action sent with the index. If the activity is not yet bound, it binds with the same intent
     * and the UI updates when the connection arrives; otherwise the UI is updated at once.
     */
    private void playTrack(int menuIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(menuIndex);
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = adapter != null ? (PlaylistAdapter) adapter : null;
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(menuIndex) : null;
        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoPlay(false);

                Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                startIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", menuIndex);
                startService(startIntent);
                // Clearing the cached view makes updatePlaybackUi's title check pass, so
                // setTrackTitle looks the view up again and writes the service's new now-playing
                // text.
                this.trackTitleView = null;

                if (!this.serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. The title is rewritten only when
     * trackTitleView was cleared, which happens after playTrack and onStop. While playing, it
     * schedules progressRunnable one second out to keep the time ticking.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }

                int position = audioService.getPosition();
                // -1 is the service's value for no position yet.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the view up lazily because onCreate inflates the controls from a stub and other paths
     * reset the field.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so it is still saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The pause button shows only while playing and while the service holds this playlist; in
     * every other case play shows. Exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (android.widget.ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (android.widget.ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the bound service holds a playlist matching this one, whatever its playback
     * state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Keeps the given playlist in step with the one the audio service is playing
    private void syncPlaylistWithService(Playlist playlist) {
        // If the service holds a different playlist object that does not match, the method returns
        // before handing anything over. For a matching one, it takes the service's current index
        // when that entry is the service's current item. Otherwise it searches the given playlist
        // for that item, first by item and then by uri. Example: the service index is 3 but its
        // current item now sits at 5 in the new list, so index 5 is used. The player state is
        // copied, and the playlist is given to the service.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != this.playlist) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playingIndex),
                            this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            playingIndex = playlist.indexOf(audioItem);
                            if (playingIndex == -1) {
                                playingIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index that is not found (-1) is not applied, and the playlist keeps its
                    // own cursor.
                    if (playlist.isValidIndex(playingIndex)) {
                        playlist.setCurrentIndex(playingIndex);
                    }
                }
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row. Auto-play then runs once the service is bound. It starts playback only if
     * the service is stopped, or paused on a different playlist, because the condition reads
     * isStopped() || (isPaused() && !samePlaylist), so a playing service is never interrupted. The
     * auto-play request is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio75999));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences toc = getPreferences(0);
        if (toc != null) {
            int listIndex = toc.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The shared helper decides reachability using the "material" variant.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * The share item is pinned to the toolbar with the share icon, or removed when sharing is
     * hidden. The refresh item is kept only when needRefreshAction is set, and an expand request
     * made before the menu existed is applied now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            android.view.MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                expandRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With the item present, its action view is expanded at once. Otherwise progressWhenReady
     * makes onCreateOptionsMenu expand it once the menu is built.
     */
    private void expandRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request even when there is no item, so a later menu build does not
     * expand it.
     */
    private void collapseRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Refresh saves the list position and re-expands the playlist from resources. The repeat
     * entries need a playlist to count as handled. The shuffle entries leave handled false, so the
     * superclass also receives them and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.refresh) {
            savePlaybackState();
            loadExpandedPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.share) {
            // Prefers the service's now-playing text, unless it is the no_track placeholder,
            // followed by the current item's shareable uri. Without a service track it falls back
            // to the local current item, and finally to a text naming the app.
            String nowPlaying = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }

                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += current.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, themeId));
            }
            android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // This entry always answers with the "no current track" toast.
            android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
            handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * A null uri counts as not different, so no lookup is started for it. Example: after a lookup
     * of uri X failed with code -1, asking for X again returns false and the title-only dialog is
     * shown.
     */
    private boolean isDifferentFromLastHtml(String htmlPath) {
        if (htmlPath == null) {
            return false;
        } else {
            return !htmlPath.equals(lastBad7Html);
        }
    }

    /**
     * Clears the task and pending item, then builds the dialog fields in a Runnable posted to the
     * handler. A non-empty song title is appended to the item title after two line separators. The
     * stream summary lists online or offline (status non-zero means online), current and unique
     * listeners, peak, max and bitrate. Artist, album and year are blank for streams.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 stats) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    // Stats are compared by identity with TrackInfo2.empty(); only null or that
                    // instance gives the title-only view.
                    if (stats == null || stats == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        String title = stats.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + nl + nl + title;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only the first grant result is checked, and the stored pendingTrackIndex says which row to
     * use. The pending fields are cleared after every result, including codes passed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on earlier versions there is no runtime
     * grant to check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canwrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canwrite = Settings.System.canWrite(this);
        }
        return canwrite;
    }

    /**
     * Back from the system settings screen, a granted permission with a request still pending
     * continues into requestRingtone for storage permission. Without the grant, the request is
     * dropped. The result is always passed on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * External storage must be mounted and the index valid. Live streams are refused, and a
     * ringtone is refused on devices without telephony. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the type, and reports back through the RINGTONE_SET or ERROR
     * broadcasts.
     */
    private void setTrackAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (type == RINGTONE_TYPE_RINGTONE)) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        service.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
            }
        } else {
            android.widget.Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the RINGTONE_TYPE values 1, 2 and 4. Any other value, including a request code
     * such as 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId = -1;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }

        return getString(stringId);
    }

    /**
     * Inflates the control stub, wires the buttons and the list, and restores saved dialog and
     * menu state. It then obtains the playlist one of three ways. Expandable playlists are loaded
     * from the manager's file. Plain ones are built directly from the resource arrays. If the
     * manager is already loading, the activity waits for its broadcast and shows progress when it
     * is expanding.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio75999_activity_title);

        ViewStub musicView = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicView != null) {
            musicView.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's
            // id.
            musicView.setInflatedId(View.NO_ID);
            if (musicView.inflate() == null) {
                musicView.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (android.widget.ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (android.widget.ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (android.widget.ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The list view must exist in audio_main. setHasFixedSize lets RecyclerView skip relayout
        // of its own size when the adapter's contents change.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppResources.getThemeId(this);
        }

        boolean disableRestore = false;
        if (savedInstanceState != null) {

            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch was in progress when state was saved, so the playlist is
            // requested with a max age of 0.
            disableRestore = this.pendingTrackItem != null;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final android.content.Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here, so on creation only an explicit AutoPlayTrack extra can start playback by
        // itself.
        this.autoPlayPending = false;
        if (!Radio75999_PlaylistManager.isLoading(this)) {

            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio75999_track_types,
                    R.array.Radio75999_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; the max age becomes 0 when the info dialog was showing
                // or a fetch was pending.
                long maxAge = this.showingTrackInfo || disableRestore ? 0 : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

                // loadExpandedPlaylist uses the same path, so both builders describe the same
                // playlist.
                playlistBuilder.path = "Radio75999/radio_playlist_403328_432666_75999";

                playlistBuilder = playlistBuilder.addTracks(this, R.array.Radio75999_track_files,
                        R.array.Radio75999_track_titles,
                        R.array.Radio75999_track_descriptions,
                        R.array.Radio75999_track_types);

                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistOrder();
                // Repeat starts OFF here regardless of the stored REPEAT_MODE, while shuffle comes
                // from the saved preference.
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = getClass().getName();

                playlist = playlistBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the flags were restored from the bundle; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio75999_track_types,
                        R.array.Radio75999_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio75999_PlaylistManager.isExpanding(this)) {
                this.expandRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is showing.
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // Starts with theme-derived colours; onToolbarSwatchReady may later replace them with the
        // swatch's title colour.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * For expandable playlists, onRestart resets ads and asks the manager where it stands. An
     * EXPANDED playlist is re-expanded, and a SAVED one is loaded with a 24-hour max age. Other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio75999_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Reads the player type preference, binds the audio service with the START action unless a
     * binding exists or is pending, and binds the cache service. It registers the four receivers
     * only if they are not registered yet. The closing updatePlaybackUi does nothing until the
     * service holds this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;

            Intent service = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            // bindService returns true when the bind request was accepted, and the flag is what
            // onStop later uses to unbind.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Saves the dialog fields, the refresh flags and the status text; onCreate reads them back.
     * The dialog's scroll offset is read live from its scroll view, so a reopened dialog returns
     * to the same place.
     */
    @Override
    public void onSaveInstanceState(android.os.Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);

        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null) {
            View infoView = trackInfoView.findViewById(R.id.scrollview);
            if (infoView != null) {
                this.trackInfoScrollY = infoView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);

        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Stores the list position and player state each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.savePlaybackState();

        this.configChanging = false;
    }

    /**
     * An imageColor of -1 means no swatch colour, and the controls keep their background.
     * titleColor goes to applyThemeColors, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int imageColor, int titleColor) {
        if (imageColor != -1) {
            toolbarColor = imageColor;

            android.widget.LinearLayout musicLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops the blink and leaves the time visible, saves an expandable playlist, cancels the sync
     * task, unbinds both services and unregisters every receiver. It drops cached views so they
     * are looked up and rewritten after the next start, and collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (this.playlistExpandable) {
            // No save is started while the manager is already saving or expanding; expansion is
            // requested with SAVE_AFTER_EXPANDING, so it writes the file itself.
            if (!Radio75999_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;

        collapseRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any running info fetch and clears references so late callbacks find no pending item
     * or service.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and for saving the
     * scroll position. The loading dialog's cancel cancels the fetch and removes the dialog, so
     * the next showDialog builds and prepares a new one.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        android.app.Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);

                dialogBuilder.setView(trackInfoView);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = dialogBuilder.create();
                break;
            case DIALOG_LOADING_TRACK_INFO:
                android.app.ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog, it sets the title (or a placeholder) and
     * shows each of artist, album, year, stream status and description only when its text is
     * non-empty, hiding the heading and divider with it. For the loading dialog, it starts the
     * fetch suited to the item.
     */
    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            titleView.setText(trackInfoTitle != null &&
                                    trackInfoTitle.length() > 0 ? trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }

                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                // Posting the scroll waits until the new text is laid out;
                                // scrolling at once would be limited to the old content height.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }

                    }
                }
                break;
            case DIALOG_LOADING_TRACK_INFO:
                final AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    // For a live stream, the status page is fetched unless this uri last failed,
                    // in which case the title-only dialog appears at once.
                    if (item.type.isLiveStream()) {
                        boolean changed = Radio75999.this.isDifferentFromLastHtml(item.uri);
                        if (changed) {
                            pendingTrackItem = item;
                            Radio75999.this.trackInfoTask = new StreamInfoTask(new StreamInfoTask.LoadCallback() {
                                @Override
                                public void onLoaded(TrackInfo2 stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only codes -3 and -1 mark the stream's status page as bad.
                                    if (code == -3 || code == -1) {
                                        lastBad7Html = html;
                                    }
                                }
                            });
                            trackInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // File tracks read their tags through the callback below. A successful
                        // result fills artist, album and year and swaps the loading dialog for the
                        // info dialog. A null result removes the loading dialog and shows an error
                        // toast.
                        this.pendingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                Radio75999.this.trackInfoTask = null;
                                if (info != null) {
                                    // The tags are shown with the item's own title and description.
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                } else {
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_LOADING_TRACK_INFO);
                                                android.widget.Toast.makeText(Radio75999.this, getString(R.string.error_could_not_get_track_info, item.uri), android.widget.Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        // Asset tracks are opened from the app's assets. The path is the playlist
                        // folder, a slash and the uri, or the uri alone when the folder is null or
                        // empty. Example: folder "music" and uri "a.mp3" give "music/a.mp3".
                        // openFd throws IOException when the asset cannot be opened, and that path
                        // clears the task and reports the error.
                        if (item.isAsset()) {
                            Radio75999.this.trackInfoTask = new AssetInfoTask(callback);
                            try {
                                String basePath = item.uri;
                                String assetPath = playlist != null ? playlist.folder : null;
                                String path = assetPath != null && !"".equals(assetPath) ?
                                        assetPath + "/" + basePath : basePath;

                                Radio75999.this.trackInfoTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                Radio75999.this.trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                                            android.widget.Toast.makeText(Radio75999.this, getString(R.string.error_could_not_get_track_info, item.uri), android.widget.Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote tracks are fetched by uri in a background task that reports
                            // through the same callback.
                            Radio75999.this.trackInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask.execute(item.uri);
                        }

                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_LOADING_TRACK_INFO);

                                android.widget.Toast.makeText(Radio75999.this, R.string.error_getting_stream_info, android.widget.Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {

        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
     * the SAVE intent is sent; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.action.SAVE", null, this, Radio75999_PlaylistManager.class);
        playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio75999_playlist.json");
        Radio75999_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.action.LOAD", null,
                this, Radio75999_PlaylistManager.class);
        playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio75999_playlist.json");
        playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * The builder here gets no addTracks call; the track arrays travel to the manager as resource
     * ids. The manager is asked to save after expanding, and the refresh progress is shown until
     * the EXPANDED or ERROR broadcast collapses it.
     */
    private void loadExpandedPlaylist() {
        Intent playlistIntent = new Intent("com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio75999_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

        playlistBuilder.path = "Radio75999/radio_playlist_403328_432666_75999";

        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist previous = playlistBuilder.build();
        Radio75999_PlaylistManager.setCurrentPlaylist(previous);

        playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio75999_track_files);
        playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio75999_track_titles);
        playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio75999_track_descriptions);
        playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio75999_track_types);
        playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio75999_playlist.json");
        playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        expandRefreshAction();
    }

    /**
     * A stored PLAYLIST_MODE wins. Otherwise the local playlist's mode is used, then the
     * service's, then SEQUENTIAL. valueOf throws if the stored text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = getSettingsPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getSettingsPrefs().getString("PLAYLIST_MODE", "")) : null;
        if (order == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    private SharedPreferences getSettingsPrefs() {
        // This is the custom settings file, not the Android managed preferences
        return this.getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a phone type of NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();

            if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist, force repeat OFF, apply the stored shuffle
     * order, sync the cursor with the service and redraw the list. LOADED also saves the playlist
     * back and refreshes the playback UI. NOT_LOADED triggers expansion from resources, and an
     * expansion error collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();

            if ("com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Repeat and shuffle mode are stored in SharedPrefs, not in the playlist file

                boolean updateService = Radio75999.this.audioService != null &&
                        (Radio75999.this.audioService.getPlaylist() == null ||
                                Radio75999.this.audioService.getPlaylist().matches(Radio75999.this.playlist));

                // Both load paths set repeat to OFF here instead of reading REPEAT_MODE.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistOrder();
                Playlist loadPlaylist = Radio75999_PlaylistManager.getCurrentPlaylist();
                if (loadPlaylist != null) {
                    Radio75999.this.playlist = loadPlaylist;
                    Radio75999.this.playlist.repeatMode = repeat;
                    Radio75999.this.playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(Radio75999.this.playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    // updateService was computed before the playlist was replaced. The service
                    // gets the new instance only if it had no playlist or held one matching the
                    // old one.
                    if (updateService) {
                        Radio75999.this.audioService.setPlaylist(Radio75999.this.playlist);
                        Radio75999.this.audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            } else if ("com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                loadExpandedPlaylist();
            } else if ("com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Radio75999.this.audioService != null &&
                        (Radio75999.this.audioService.getPlaylist() == null ||
                                Radio75999.this.audioService.getPlaylist().matches(Radio75999.this.playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistOrder();
                Playlist loadPlaylist = Radio75999_PlaylistManager.getCurrentPlaylist();
                if (loadPlaylist != null) {
                    Radio75999.this.playlist = loadPlaylist;
                    Radio75999.this.playlist.repeatMode = repeat;
                    Radio75999.this.playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(Radio75999.this.playlist);

                    refreshPlaylistView();

                    if (updateService) {
                        Radio75999.this.audioService.setPlaylist(Radio75999.this.playlist);
                        Radio75999.this.audioService.playerType = 3;
                    }
                }

                collapseRefreshAction();
            } else if ("com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name;
                    // ERROR_LOADING and ERROR_SAVING change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();

                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            // Cache records changed, so they are checked again against the files and the player.
            if (cacheTask != null) {
                // cancel(true) also interrupts the old task's thread, and its onPostExecute will
                // not run.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio75999.this;
            cacheTask.execute();
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist. State changes drive the
     * buttons, time, blink and title, and the list is redrawn after each state change. Position
     * updates refresh the time, text changes set the title, and errors show their message in the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
                intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for any other
                // value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // The seek bar is looked up only on a stop, so only the Stopped case can
                        // reset it after onStop cleared the field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        // Preparing already shows the pause button so the control matches the
                        // coming playback.
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Paused starts the blink; Playing, Preparing and Stopped each stop it and
                    // restore the time view.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track placeholder. A new text arriving while the
                // service is stopped is blanked instead, unless the title already shows the
                // placeholder.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title until the next title change.
                String message = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

}
