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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio76007_PlaylistManager extends IntentService {
    /**
     * The {@link Playlist} class model.
     */
    private static Playlist currentPlaylist = null;
    /**
     * A {@link Playlist.PlaylistLoader} instance for loading and saving playlists.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * A {@link Playlist.PlaylistExpander} instance for expanding playlists asynchronously.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Saves status even when this service is stopped.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set when a cancel request arrives through {@link #onStartCommand(Intent, int, int)}.
     */
    private volatile boolean cancelled = false;
    /**
     * Used to broadcast results and errors to local clients.
     */
    private LocalBroadcastManager broadcastManager = null;
    /*
     * IntentService input.
     */
    /**
     * Request a playlist load.
     */
    public static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.action.LOAD";
    /**
     * Request that the current playlist be expanded with tracks from resources.
     */
    public static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.action.EXPAND";
    /**
     * Request a save operation.
     */
    public static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.action.SAVE";
    /**
     * Request a operation cancel.
     */
    public static final String PLAYLIST_MANAGER_ACTION_CANCEL = "com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.action.CANCEL";
    /**
     * The action for {@link #PLAYLIST_MANAGER_ACTION_LOAD} must provide this parameter, which is its filename.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME";
    /**
     * The action for {@link #PLAYLIST_MANAGER_ACTION_LOAD} may provide this parameter, which is the max number
     * of milliseconds old a playlist may be in order to be acceptable.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The action for {@link #PLAYLIST_MANAGER_ACTION_EXPAND} may provide this flag, which asks that the expanded
     * playlist be saved to the file given by {@link #PLAYLIST_MANAGER_EXTRA_FILENAME}.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The action for {@link #PLAYLIST_MANAGER_ACTION_EXPAND} must provide this parameter, which is
     * the files array resource id with the new tracks.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The action for {@link #PLAYLIST_MANAGER_ACTION_EXPAND} must provide this parameter, which is
     * the titles array resource id with the new titles.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * The action for {@link #PLAYLIST_MANAGER_ACTION_EXPAND} must provide this parameter, which is
     * the descriptions array resource id with the new descriptions.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Broadcasts carry this extra, which is the id of the playlist concerned.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The action for {@link #PLAYLIST_MANAGER_ACTION_EXPAND} must provide this parameter, which is
     * the track types array resource id.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Error and not-loaded broadcasts carry this extra, which is the name of the current {@link PlaylistStatus}.
     */
    public static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS";
    /*
     * Broadcast output.
     */
    /**
     * Broadcast when a playlist finishes loading.
     */
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast when a playlist finishes expanding.
     */
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast when a playlist finishes saving.
     */
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast when a playlist can't be loaded.
     */
    public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast when an action fails or is cancelled.
     */
    public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.broadcast.ERROR";
    /**
     * Preference file for saving/restoring {@link Radio76007_PlaylistManager} status.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCE_FILE = "com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager";
    /**
     * SharedPreference that saves the {@link PlaylistStatus} state between invocations.
     */
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    /**
     * Set the current playlist data model to the specified playlist.
     *
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The model is static, so it outlives any one run of this service and is shared by every
        // caller in the same process.
        currentPlaylist = playlist;
    }

    /**
     * Get the current playlist data model.
     *
     * @return the current playlist, or null
     */
    static Playlist getCurrentPlaylist() {
        // Null until a load or expand has succeeded in this process.
        return currentPlaylist;
    }

    /**
     * Prefix shared by the actions and broadcasts of this service.
     *
     * @return the prefix
     */
    public static String getPrefix() {
        // Only the action and broadcast constants start with this prefix; the extra names use a
        // shorter one without "Radio76007".
        return "com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.";
    }

    /**
     * Return the status of the play list manager as the last of different invocations of the service passed to this context.
     *
     * @param context the context of the service
     * @return the status of the invocation
     * @throws IllegalArgumentException
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the stored status rather than the instance field, so it answers even while the
        // service is not running.
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) {
            // valueOf throws IllegalArgumentException when the stored name matches no
            // PlaylistStatus constant, such as one that has since been renamed.
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * true if this service is expanding.
     *
     * @param context the context of the service
     * @return true if this service is expanding
     * @throws IllegalArgumentException
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Reflects only the last stored status, whatever component stored it.
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True if this service is loading or expanding.
     *
     * @param context the context of the service
     * @return true if this service is loading or expanding.
     * @throws IllegalArgumentException
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading because an expand builds a new current playlist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True if this service is saving or expanding.
     *
     * @param context the context of the service
     * @return true if this service is saving or expanding.
     * @throws IllegalArgumentException
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving because an expand may end by saving the result.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates the service with the name of its worker thread.
     */
    public Radio76007_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio76007_PlaylistManager");
    }

    /**
     * Starts this service to perform action {@link #PLAYLIST_MANAGER_ACTION_LOAD} with the given parameters.
     * If the service is already performing a task this action will be queued.
     *
     * @param context  the calling context, may not be null.
     * @param filename the filename of the playlist to load.
     * @return a reusable intent which may be passed to startService().
     */
    static Intent createLoadIntent(Context context, String filename) {
        // No data URI; the explicit class routes the intent to this service.
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Radio76007_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist, so intents built here never get the one-day
        // default used when the extra is missing.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, so nothing may broadcast before onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When this service is destroyed ensure any loading or expanding is cancelled.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; the loader field is reused for saving, so status
        // tells a save apart from a load.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An expansion is always cancelled, whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /*
    * Do the work of this service on its worker thread.
    */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                // Update the status for a newly started load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int; used only when the
                // extra is absent.
                final long maxAgeMilliseconds = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);  // a full day
                // A null or empty name fails before any loader is created, and a null name adds no
                // filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Sets status to FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING
                    // when the loader was cancelled or failed.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after loading, so a returned playlist is dropped. The cancelled flag
                    // is never cleared, and an expander left from an earlier expand also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // The load was cancelled while it ran.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on success, and before broadcasting, so receivers reading
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                        broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        // The status extra says why: STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING when the loader failed without throwing.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                        broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                /*
                 * Expand the current playlist with the tracks given by the passed array resources.
                 */
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field so a concurrent setCurrentPlaylist cannot change
                // the source mid-expansion.
                final Playlist fromPlaylist = currentPlaylist;
                if (fromPlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = fromPlaylist.id;
                    // A missing id extra defaults to 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel received before this point stops the expand before any resource is
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    } else if (fromPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Replaces any earlier expander; cancel and onDestroy act only on the
                            // latest.
                            expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                // Id and name come through the constructor; the remaining metadata
                                // is copied from the source.
                                expander.description = fromPlaylist.description;
                                expander.genre = fromPlaylist.genre;
                                expander.author = fromPlaylist.author;
                                expander.version = fromPlaylist.version;
                                playlist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }
                    // Only the expander's own flag is tested here; playlistId was captured before
                    // the work began.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist, called before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast, moving status on to SAVING, then
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when resources were null or build() returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
                // A null current playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
                ;
            }
        }
    }

    /**
     * Cancel activities or stop service on a subsequent request, pass all other requests to the parent.
     *
     * @param intent  the intent service request
     * @param intFlag flags
     * @param startId the intent service request id
     * @return what the parent StartCommand returns
     */
    @Override
    public int onStartCommand(Intent intent, int intFlag, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel reaches work
            // already running; handled in onHandleIntent it would wait behind that work.
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // Never reset, so later requests to this instance report cancellation until the
                // service is recreated.
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Without a start id this stops the service regardless of queued requests, which
                // leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, intFlag, startId);
    }

    /**
     * Load data using the playlist loader.
     *
     * @param filename           the filename to open (a small filename not a full path)
     * @param maxAgeMilliseconds the max age of the file
     * @return the new playlist object
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Replaces the field that onDestroy and cancel act on.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not add to its age.
                long startTimeMilliseconds = System.currentTimeMillis();
                loader.load(this, filename);
                // Status is left at LOADING here.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing to return.
                } else {
                    // Example: start 100,000,000 and timestamp 10,000,000 give an age of
                    // 90,000,000 ms, more than one day of 86,400,000, so STALE.
                    final long ageMilliseconds = startTimeMilliseconds - loader.timestamp;
                    // A timestamp in the future also counts as stale; a max age of 0 or less
                    // accepts any age.
                    if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                        // The file is too old to use.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must be caught before IOException, of which it is a subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Run the playlist saver and set status according to the results.
     *
     * @param playlist the playlist metadata and contents to save
     * @param fileName  the filename to save to
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean isError = false;
        // A null playlist or a null or empty name fails without touching the loader.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            isError = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field; onDestroy skips cancelling it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // SAVED is broadcast only when save returns without throwing.
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    isError = true;
                }
            }
        }
        if (isError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Save this particular service's status across invocations.
     *
     * @param status the status to set
     */
    private void setStatus(PlaylistStatus status) {
        // Kept both in the field, for this instance's broadcasts, and in preferences, for
        // getStatus.
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MANAGER_STATUS, status.name());
                // commit writes synchronously on the worker thread, so the stored value is current
                // once this returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcast an error message to clients.
     *
     * @param fileName           the filename
     * @param playlistId the playlist id
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so setStatus must run before this call.
        broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
