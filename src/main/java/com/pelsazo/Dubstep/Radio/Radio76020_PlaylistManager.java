/*
 * An IntentService that loads a playlist from a file, expands a partial playlist from string-array
 * resources, and saves a playlist to a file, handling one queued intent at a time on its worker
 * thread. Each result goes out as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in a private SharedPreferences file, so other components can query progress through
 * the static helpers without binding. The loaded or expanded playlist is kept in a static field
 * shared with the rest of the package, and EXPAND and SAVE read it. Cancel intents are handled in
 * onStartCommand on the main thread and set flags that the worker checks after a load and before
 * and after an expansion.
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

public class Radio76020_PlaylistManager extends IntentService {

    // Managed service info
    private static final String PACKAGE_PREFIX = "com.pelsazo.Dubstep.Radio.Radio76020.PlaylistManager.";

    // Name of the SharedPreferences file holding the status
    private static final String PREFS_NAME = "com.pelsazo.Dubstep.Radio.Radio76020.PlaylistManager";

    /**
     * Of these actions, only ACTION_LOAD has an intent builder in this class.
     */
    private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The four resource ID extras are read with a default of 0 by ACTION_EXPAND.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_STATUS, and EXTRA_FILENAME and EXTRA_PLAYLIST_ID only when they are not null.
     */
    private static final String BROADCAST_ERROR =
            PACKAGE_PREFIX + "broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save; each load and save replaces it, so a cancel
     * only reaches the most recent one.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class clears this flag, so after a cancel every later load or expand handled
     * by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by all instances and outlives a destroyed service while the process
     * lives; LOAD, EXPAND and setCurrentPlaylist write it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    public Radio76020_PlaylistManager() {
        super("Radio76020_PlaylistManager");
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent= new Intent(ACTION_LOAD, null, context, Radio76020_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // max_age > 0, so any saved playlist is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Works from any context even when the service is not running, and gives UNKNOWN if nothing
     * was stored yet; valueOf throws if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;

    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this manager, so they reach only receivers registered in this
        // app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a running load or save unless the status says a save is under way, and stop any
        // expansion still in progress.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending()
                || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. Each branch first sets a starting status, so getStatus reports
     * progress while the work runs.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist from a file
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default is 86400000 ms (one day);
                // createLoadIntent always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                } else {
                    final Playlist playlist = loadPlaylist(playlistFile, maxAge);
                    // Any of the three signals counts as a cancel, including an expander left over
                    // from an earlier EXPAND in this instance.
                    if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);

                    } else if (playlist != null) {

                        if (playlist != null) {
                            // The playlist was loaded; make it current and broadcast PLAYLIST_LOADED.
                            Intent loaded_intent = new Intent();
                            loaded_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            loaded_intent.putExtra(EXTRA_FILENAME, playlistFile);
                            loaded_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loaded_intent);
                        }

                    } else {
                        // The playlist wasn't loaded for some reason.
                        Intent not_loaded_intent = new Intent();
                        not_loaded_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported a failure
                        // without throwing.
                        not_loaded_intent.putExtra(EXTRA_STATUS, status.name());
                        not_loaded_intent.putExtra(EXTRA_FILENAME, playlistFile);
                        broadcastManager.sendBroadcast(not_loaded_intent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the partial playlist in a background thread.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                boolean saving = false;
                // Takes a local copy of the static field, so a setCurrentPlaylist call during the
                // expansion does not change what is expanded.
                final Playlist partial = currentPlaylist;
                String filename = null;
                String playlistId = null;

                if (partial == null) {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = partial.id;

                // No resource has ID 0, so a missing extra makes getStringArray throw
                // Resources.NotFoundException.
                final int files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and the later savePlaylist call then rejects
                // it with ERROR_SAVING; only "" skips the save request.
                if (!"".equals(filename)) {
                    saving = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // A cancel that arrived before the expansion began stops here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partial.id);
                    playlist = null;
                    return;
                } else if (partial != null){
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs, so onStartCommand and onDestroy
                        // can cancel it while it is running.
                        expander = new Playlist.PlaylistExpander(partial.id, partial.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(files_res);
                            final String[] titles = resources.getStringArray(titles_res);
                            final String[] descriptions = resources.getStringArray(descriptions_res);
                            final String[] track_types = resources.getStringArray(track_types_res);
                            // Copies the partial playlist's location and cache fields, so the
                            // expanded playlist keeps them.
                            expander.baseUrl = partial.baseUrl;
                            expander.tracksPath = partial.tracksPath;
                            expander.listUrl = partial.listUrl;
                            expander.cacheKey = partial.cacheKey;
                            playlist = expander.expand(files, titles, descriptions, track_types).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // The playlist was expanded. Notify the listeners and then save if needed.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Let AudioService know the playlist was expanded.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent expanded_intent = new Intent();
                        expanded_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the partial one, so a later SAVE writes
                        // the full list.
                        currentPlaylist = playlist;
                        expanded_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expanded_intent);
                    }

                    // The save runs after the broadcast, and the status moves from EXPANDED to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if (saving) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)){
                // Save the current playlist to a file.
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist turns this into ERROR_SAVING and an
                // error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The service delivers this on the main thread before the intent is queued, so a cancel takes
     * effect while the worker is busy. The cancel intent is still passed on to super like any
     * other intent, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle command to cancel even while other operations are queued
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service also triggers onDestroy, which repeats the cancel for a loader
            // or expander that is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null and leaves a status for every outcome other than success. For example, with
     * max_age 86400000 and a timestamp 90000000 ms before t1, the age is 90000000, which is more
     * than the limit, so the result is STALE. A timestamp later than t1 gives a negative age,
     * which is also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long max_age) {
        // Get a PlaylistLoader instance and load the playlist from a file
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // The time is taken before load, so the time spent loading does not count toward the
            // age.
            final long t1 = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                final long playlist_age = t1 - playlistFile.timestamp;

                if (max_age > 0 && (playlist_age < 0 || playlist_age > max_age)) {
                    // The saved playlist is too old.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent checks for a cancel, so a
                // cancel that arrives after the load still leaves AudioService with the loaded
                // playlist.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            // Save the current playlist to disk and broadcast PLAYLIST_SAVED
            setStatus(PlaylistStatus.SAVING);
            // The save's loader goes into the shared field while the status is SAVING, and
            // onDestroy then leaves it running instead of cancelling it.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent saved_intent = new Intent();
                saved_intent.setAction(BROADCAST_PLAYLIST_SAVED);
                saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
                saved_intent.putExtra(EXTRA_FILENAME, filename);
                // This is sent only after save returns without throwing and SAVED is stored.
                broadcastManager.sendBroadcast(saved_intent);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /***
     * Sets the current status and saves it in SharedPreferences
     */
    private void setStatus(PlaylistStatus newStatus) {
        status  = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /***
     * Broadcasts the PlaylistManager.broadcast.ERROR operation including the current status and the
     * appropriate playlist filename and/or playlist ID.
     */

    private void broadcastError(String filename, String playlistId) {
        // The status comes from the field, so callers must set the failure status before calling
        // this.
        Intent error_intent = new Intent();
        error_intent.setAction(BROADCAST_ERROR);
        error_intent.addCategory(Intent.CATEGORY_DEFAULT);
        error_intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error_intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error_intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error_intent);
    }

    /**
     * Returns null until a load, an expand or setCurrentPlaylist has set a playlist in this
     * process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
