/*
 * Runs playlist load, expand and save requests one queued intent at a time on the IntentService
 * worker thread, and reports each outcome through local broadcasts. Callers build intents
 * (createLoadIntent for loading), and onHandleIntent dispatches on the action. loadPlaylist and
 * savePlaylist wrap a Playlist.PlaylistLoader, while expansion builds a Playlist.PlaylistExpander.
 * setStatus writes the status to SharedPreferences so the static getStatus helpers can read it
 * from any context. The last loaded or expanded playlist is held in a static field shared with
 * callers. Cancel requests are handled in onStartCommand on the main thread so they reach a task
 * already running on the worker.
 */
package com.pelsazo.Dubstep.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio76023_PlaylistManager extends IntentService {

    // Action Strings
    private static final String ACTION_PREFIX = "com.pelsazo.Dubstep.Radio.Radio76023.PlaylistManager.";
    /**
     * onHandleIntent matches LOAD, EXPAND and SAVE, while CANCEL is acted on in onStartCommand
     * before the intent is queued.
     */
    private static final String ACTION_LOAD = Radio76023_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = Radio76023_PlaylistManager.ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL = Radio76023_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = Radio76023_PlaylistManager.ACTION_PREFIX + "action.SAVE";

    // Broadcast Strings
    public static final String BROADCAST_PLAYLIST_LOADED = Radio76023_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio76023_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = Radio76023_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * SAVED carries EXTRA_FILENAME; ERROR is built by broadcastError and carries EXTRA_STATUS plus
     * the filename or playlist id when known.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = Radio76023_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = Radio76023_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";

    // Extra Strings
    private static final String EXTRA_PREFIX = "com.pelsazo.Dubstep.Radio.PlaylistManager.";
    /**
     * Extras use a different prefix than the actions, without the Radio76023 segment, so they must
     * be referenced through these constants rather than rebuilt from ACTION_PREFIX.
     */
    public static final String EXTRA_FILENAME = Radio76023_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = Radio76023_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = Radio76023_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = Radio76023_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Resource ids of string arrays read by the expand action; each defaults to 0 when absent and
     * is passed straight to Resources.getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = Radio76023_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = Radio76023_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = Radio76023_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = Radio76023_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only read when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = Radio76023_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Last status set by this instance; broadcastError and the NOT_LOADED broadcast report its
     * name, so setStatus must run before them. Volatile because onStartCommand and onDestroy run
     * on the main thread while onHandleIntent runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced on each load, save or expand; the main thread reads them to cancel the task in
     * flight.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so it outlives the service instance; replaced after a successful load or expand and
     * read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    public Radio76023_PlaylistManager() {
        super("Radio76023_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio76023_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they work without
     * a reference to a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so a load started this way accepts
     * a playlist file of any age; an intent without the extra would instead get the 86400000 ms
     * (24 hour) default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio76023_PlaylistManager.class);
        intent.putExtra(Radio76023_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio76023_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every failed condition (a null playlist, a null or empty filename, or an IOException from
     * save) falls through to ERROR_SAVING and an error broadcast with the filename; only success
     * returns early, after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Radio76023_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the file loads and is fresh. Otherwise it returns null and
     * leaves the outcome in status: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING as set by
     * the caller if the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAge) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Captured before the load so the age is measured from when the request started,
                // not from when reading finished.
                long currentTime = System.currentTimeMillis();
                this.playlistLoader.load(this, playlistFilename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long lastModifiedTimeAgeMillis = currentTime - this.playlistLoader.timestamp;
                    // Example: maxPlaylistAge 1000 and a file stamped 1500 ms before currentTime
                    // gives STALE. A timestamp later than currentTime gives a negative age and is
                    // also STALE. A maxPlaylistAge of 0 skips the check.
                    if (maxPlaylistAge > 0L && (lastModifiedTimeAgeMillis < 0L || lastModifiedTimeAgeMillis > maxPlaylistAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistLoader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller sends its
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // The subclass is caught first so a missing file is reported as NOT_FOUND rather
                // than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status field for EXTRA_STATUS, so callers set the failure status first; filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio76023_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (playlistFilename != null) {
            intent.putExtra(Radio76023_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio76023_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The preferences file name is ACTION_PREFIX without its trailing dot, matching setStatus;
     * UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences savedPrefs = context.getSharedPreferences(
                Radio76023_PlaylistManager.ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if ((savedPrefs != null) && savedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(savedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously, so a getStatus call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences savedPrefs = this.getSharedPreferences(
                Radio76023_PlaylistManager.ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (savedPrefs != null) {
            SharedPreferences.Editor prefsEditor = savedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it has to be set before any
        // intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running, while a pending or running load or expansion is
        // cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches work already
        // running on the worker thread; super still queues the cancel intent, and onHandleIntent
        // matches no branch for it.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max-age extra defaults to 86400000 ms, which is 24 hours.
                long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
                    // Cancellation wins over a result: even a loaded playlist is dropped and
                    // reported as CANCELLED_LOADING.
                    if (this.cancelled || ((this.playlistLoader != null)
                            && this.playlistLoader.isCancelled()) || ((this.playlistExpander != null)
                            && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Radio76023_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Radio76023_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result without cancellation sends the status left by loadPlaylist
                        // in EXTRA_STATUS, so receivers can tell STALE from NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Radio76023_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Radio76023_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename, before any loader is created.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on the static current playlist; with none loaded it ends in
                // ERROR_EXPANDING with neither filename nor id in the broadcast.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean savePlaylistAfterExpanding = false;
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(savedPlaylistFilename)) {
                        savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.playlistExpander != null) {
                                // Each id must name a string-array resource; getStringArray throws
                                // Resources.NotFoundException otherwise.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is carried over from the current playlist so the
                                // expanded one keeps its details, options, category and extras.
                                playlistExpander.details = playlist.details;
                                playlistExpander.options = playlist.options;
                                playlistExpander.category = playlist.category;
                                playlistExpander.extras = playlist.extras;
                                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrives mid-expansion is
                    // reported as CANCELLED_EXPANDING even if a playlist was built.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // so receivers calling getCurrentPlaylist see it; the optional save
                            // runs only after the broadcast.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(Radio76023_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylistAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, savedPlaylistFilename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

}// Radio76023_PlaylistManager
