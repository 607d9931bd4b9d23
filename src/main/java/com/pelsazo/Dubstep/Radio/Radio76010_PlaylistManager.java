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

import static com.pelsazo.Dubstep.Radio.PlaylistStatus.*;

/**
 * IntentService runs queued intents one at a time on a single worker thread, while onStartCommand
 * and onDestroy run on the main thread. The status is also written to shared preferences so other
 * components can read it through the static readStatus without a service instance.
 */
public class Radio76010_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy cancel
     * them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private static final String ACTION_PREFIX = "com.pelsazo.Dubstep.Radio.Radio76010.PlaylistManager.";
    /**
     * An intent to load (import) a playlist.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * An intent to save a playlist to a file.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * An intent to expand the last playlist with tracks from resources.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * An intent to cancel loading, saving, or expanding.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Fired by the service when a playlist is loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Fired by the service when a list is not loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Fired by the service when a playlist is saved to a file.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Fired by the service when a playlist is expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Fired by the service when an error occurs loading, saving, or expanding a playlist.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Intent extras.
    public static final String EXTRA_FILENAME = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static, so it outlives this service instance and is shared with setLastPlaylist and
     * getLastPlaylist callers.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because onDestroy and the broadcast helpers may read it from a different thread
     * than the one that set it.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread. Nothing in this
     * class resets it to false.
     */
    private volatile boolean cancelled;

    /**
     * Create a new intent to load a playlist.
     * @param context Context.
     * @param filename The name of the playlist file to load.
     * @return The new intent.
     */
    static Intent newLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio76010_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero means no age limit. Without this extra, onHandleIntent falls back to a one-day
        // limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist in the current thread.
     * @param filename The name of the playlist to load.
     * @param maxAgeMillis If the playlist was last saved more than this number of milliseconds ago,
     *                     it will not be loaded.
     *                     If 0 is specified, there is no maximum age limit.
     * @return The playlist loaded, or null if a playlist could not be found.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            // Should not happen.
            return playlist;
        }
        try {
            // Taken before the load, so the age is measured from when loading started, not from
            // when the file was read.
            final long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // Returns null with no status change, so the status set by the caller (LOADING) stays
            // in place.
            if (loader.isCancelled() || loader.hasFailed()) {
                // Playlist load was cancelled or stopped.
                return playlist;
            }
            // Has the playlist last saved timestamp expired?
            final long lastSavedMillis = loader.timestamp;
            // Example with a one-day limit of 86,400,000 ms: a file saved 90,000,000 ms ago is
            // stale. A negative age (saved time ahead of the clock) is also stale. A limit of 0
            // never marks anything stale.
            final long playlistAgeMillis = currentTimeMillis - lastSavedMillis;
            final boolean stale = maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis);
            // A stale file is not turned into a playlist. The method returns null with STALE, and
            // the caller reports it as not loaded.
            if (stale) {
                setStatus(STALE);
            }
            else {
                playlist = loader.toPlaylist(this);
                setStatus(FRESH);
                // AudioService is told before the caller updates lastPlaylist and sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        }
        catch (FileNotFoundException e) {
            setStatus(NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_LOADING);
        }
        return playlist;
    }

    // Shared preferences file name.
    private static final String PREFS_NAME = "com.pelsazo.Dubstep.Radio.Radio76010.PlaylistManager";

    // Shared preference key.
    private static final String PREF_STATUS = "STATUS";

    /**
     * Read the playlist manager status from shared preferences.
     * @param context Context.
     * @return The status of playlist manager. UNKNOWN if no status is available.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            // A missing key gives UNKNOWN. A stored value that is not a PlaylistStatus name makes
            // valueOf throw IllegalArgumentException. setStatus always stores name(), so its
            // values round-trip.
            if (sharedPreferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Get the prefix shared by all actions.
     * @return Action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Set lastPlaylist.
     * @param playlist Last playlist.
     */
    static void setLastPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }

    public Radio76010_PlaylistManager() {
        // Name of the worker thread.
        super("Radio76010_PlaylistManager");
    }

    /**
     * Save a playlist to a file.
     * @param playlist Playlist to save.
     * @param filename File to save to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // The status is persisted before the broadcast, so receivers that call readStatus
                // see SAVED.
                setStatus(SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments or an IOException. A null filename is simply left out of
        // the error broadcast.
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the service status.
     * @param status Status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field serves this instance, and the preference serves readStatus. commit writes
        // synchronously, so the stored status is in place before any broadcast that follows.
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error intent.
     * @param filename The playlist file, or null.
     * @param playlistId The playlist ID, or null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Radio76010_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, so callers must call setStatus before this.
        intent.putExtra(Radio76010_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Radio76010_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio76010_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Return the last playlist loaded, expanded or set.
     * @return Last playlist, or null if not available.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Determine whether the playlist expander is running.
     * @param context Context.
     * @return True if running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so it reflects the last value any instance wrote.
        return readStatus(context) == EXPANDING;
    }

    /**
     * Determine whether the playlist loader is running.
     * @param context Context.
     * @return True if running.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return (status == LOADING) || (status == EXPANDING);
    }

    /**
     * Determine whether a playlist is being saved or expanded.
     * @param context Context.
     * @return True if running.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == SAVING) || (status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running load or expansion is
        // cancelled.
        if (status != SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load playlist action received?
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                // Get the file to load.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 1000*60*60*24 = 86,400,000 ms, or one day.
                // newLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading returns, because a cancel can arrive on the main
                    // thread while the load is running.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast that the playlist is loaded.
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Updated before sending, so receivers calling getLastPlaylist get
                                // this playlist.
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            return;
                        }
                        else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why the load failed: STALE, NOT_FOUND or
                            // ERROR_LOADING from loadPlaylist, or still LOADING if the loader
                            // stopped.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                            return;
                        }
                    }
                    else {
                        // Loading was cancelled.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else {
                    // No filename specified.
                    setStatus(ERROR_LOADING);
                    // filename is null or empty here.
                    broadcastError(filename, null);
                    return;
                }
            }

            // Expand playlist action received?
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                String srcPlaylistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                Playlist expandedPlaylist = null;
                // Read once so that a setLastPlaylist call during expansion does not switch the
                // source.
                final Playlist srcPlaylist = lastPlaylist;
                if (srcPlaylist != null) {
                    srcPlaylistId = srcPlaylist.id;
                    // Each extra must name a string-array resource. A missing extra leaves 0,
                    // which getStringArray rejects with Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String dstFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test when the flag is set; savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(dstFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    }
                    else {
                        if (srcPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Breaking out of this block leaves expandedPlaylist null, which
                                // is reported as ERROR_EXPANDING.
                                expandLoop:
                                {
                                    expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                                    if (expander == null) {
                                        break expandLoop;
                                    }
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] tracktypes = resources.getStringArray(trackTypesResId);
                                    // Copy the source playlist details to the expander.
                                    expander.author = srcPlaylist.author;
                                    expander.genre = srcPlaylist.genre;
                                    expander.description = srcPlaylist.description;
                                    expander.url = srcPlaylist.url;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
                                }
                            }
                        }
                    }
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(EXPANDED);
                            // AudioService receives the expanded playlist, before lastPlaylist is
                            // replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // Broadcast the expanded playlist.
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast and the optional save, so both see
                                // the expanded playlist.
                                lastPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                // Runs after the EXPANDED broadcast, so the status then moves on
                                // to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, dstFilename);
                            }
                        }
                        else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, srcPlaylistId);
                        }
                        return;
                    }
                    else {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                        return;
                    }
                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }

            // Save playlist action received?
            else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // Saves whichever playlist was last loaded, expanded or set. If there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            // Cancel action received?
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel loading and expanding.
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here, on the main thread, because a cancel placed in the worker queue would
            // only run after the job it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels the loader and expander
                // again if they are still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
