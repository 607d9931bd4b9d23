/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to a
 * field and to a private SharedPreferences file, so the static getStatus/isLoading/isSaving
 * helpers can read progress without a service instance. The static currentPlaylist is shared
 * state: a successful load or expand sets it, and expand and save read it, so an expand needs a
 * loaded playlist first. A CANCEL intent is handled in onStartCommand on the main thread, so it
 * can interrupt the request already running in onHandleIntent.
 */
package com.pelsazo.Dubstep.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding, and saving playlists.
 */
public class Radio76005_PlaylistManager extends IntentService {
    /**
     * Public base for the broadcast and action names, so a receiver must match the full string,
     * for example PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED"; extra keys use the separate
     * EXTRA_PREFIX.
     */
    public static final String  PACKAGE_PREFIX          = "com.pelsazo.Dubstep.Radio.Radio76005.PlaylistManager.";
    /**
     * Name of the preferences file that setStatus writes and the static getStatus reads; both
     * sides must use the same name for status to be seen outside the service.
     */
    private static final String PREFS_NAME              = "com.pelsazo.Dubstep.Radio.Radio76005.PlaylistManager";
    private static final String BROADCAST_PREFIX        = PACKAGE_PREFIX + "broadcast";
    private static final String ACTION_PREFIX           = PACKAGE_PREFIX + "action";
    private static final String EXTRA_PREFIX            = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra";
    private static final String DEFAULT_CATEGORY        = "android.intent.category.DEFAULT";
    public static final String  PLAYLIST_LOADED         = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    public static final String  PLAYLIST_NOT_LOADED     = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    public static final String  PLAYLIST_EXPANDED       = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    public static final String  PLAYLIST_SAVED          = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    public static final String  PLAYLIST_ERROR          = BROADCAST_PREFIX + ".ERROR";
    private static final String ACTION_LOAD             = ACTION_PREFIX + ".LOAD";
    private static final String ACTION_EXPAND           = ACTION_PREFIX + ".EXPAND";
    private static final String ACTION_SAVE             = ACTION_PREFIX + ".SAVE";
    private static final String ACTION_CANCEL           = ACTION_PREFIX + ".CANCEL";
    public static final String  EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + ".PLAYLIST_ID";
    public static final String  EXTRA_STATUS            = EXTRA_PREFIX + ".STATUS";
    public static final String  EXTRA_FILENAME          = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID      = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int, so the multiplication does not
     * overflow; used when a load intent carries no max-age extra.
     */
    public static final long    DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 24 hours
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these
     * cancelled, while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays set for the rest of
     * this service instance.
     */
    private volatile boolean    cancelled = false;
    /**
     * Static so it outlives each service instance, which the IntentService stops once its queue is
     * empty.
     */
    private static Playlist     currentPlaylist = null;
    private android.support.v4.content.LocalBroadcastManager   broadcaster;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio76005_PlaylistManager() {
        super(Radio76005_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, because
     * maxAgeMillis <= 0 short-circuits the age check.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio76005_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader succeeds and the file is fresh enough; every other
     * path returns null and leaves a status for onHandleIntent to report. Example: with
     * maxAgeMillis 86,400,000 and a file written 25 hours ago, ageMillis is 90,000,000, so the
     * status becomes STALE and null is returned. A loader that is cancelled or has failed without
     * throwing leaves the status at whatever the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Time is taken before load so the time spent loading is not added to the file's
                // age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long ageMillis = now - fileLoader.timestamp;
                    // && binds tighter than ||, so this reads maxAgeMillis <= 0 || (0 <= age <=
                    // max); a negative age, from a timestamp later than now, counts as stale.
                    if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                        playlist = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED and assigns currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit() writes synchronously on the worker thread, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper; a
     * stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus _status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PREFS_KEY_STATUS)) {
            _status = PlaylistStatus.valueOf(sharedPref.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return _status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus _status = getStatus(contextWrapper);
        return (_status == PlaylistStatus.LOADING  ||  _status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus _status = getStatus(contextWrapper);
        return (_status == PlaylistStatus.SAVING  ||  _status == PlaylistStatus.EXPANDING);
    }

    public static String getPackagePrefix() { return PACKAGE_PREFIX; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled when the service is destroyed, but not while the
        // status is SAVING, so a save that is still in progress is left to finish.
        if (status != PlaylistStatus.SAVING  &&  fileLoader != null
                &&  (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued, which is what
     * lets CANCEL reach a request already running in onHandleIntent; the intent is still passed to
     * super, so CANCEL is also queued and reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null)
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the current status name so a receiver can tell which step failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(DEFAULT_CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent; createLoadIntent always sets 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null  ||  "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist;
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load, so a cancel wins even when a playlist was read, and
                    // currentPlaylist is left unchanged; a cancelled expander left from an earlier
                    // expand also counts.
                    if (cancelled || fileLoader != null && fileLoader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(DEFAULT_CATEGORY);
                                // currentPlaylist changes only here on the load path, so a stale,
                                // missing or failed file keeps the previous playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Covers STALE, NOT_FOUND and ERROR_LOADING, and a loader that failed
                            // without throwing, in which case the status is still LOADING.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(DEFAULT_CATEGORY);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot, so a later change to currentPlaylist does not affect this
                // expand.
                final Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    final String existingPlaylistId = existingPlaylist.id;
                    // Each resource id defaults to 0; since 0 is never a valid resource id,
                    // getStringArray throws Resources.NotFoundException if one of these extras is
                    // missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test ("".equals(null) is false), and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancellation is checked before the expander is created, so no work is done.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if (existingPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    existingPlaylist.id,
                                    existingPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the id, name, category, genre,
                                // description and version of the existing one and gets its tracks
                                // from the four parallel resource arrays.
                                expander.category = existingPlaylist.category;
                                expander.genre = existingPlaylist.genre;
                                expander.description = existingPlaylist.description;
                                expander.version = existingPlaylist.version;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a CANCEL that arrived while expand was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist; currentPlaylist is
                            // replaced only below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(DEFAULT_CATEGORY);
                                // Replaced only after AudioService has been given the expanded
                                // playlist and just before the broadcast, so receivers of
                                // PLAYLIST_EXPANDED see it through getCurrentPlaylist.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the EXPANDED broadcast; savePlaylist overwrites
                            // the status with SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, existingPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if none has been loaded, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlistToBeSaved = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToBeSaved, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
                ;
            }
        }
    }

    /**
     * The outcome is reported only through status and broadcasts: PLAYLIST_SAVED on success,
     * otherwise ERROR_SAVING and PLAYLIST_ERROR. fileLoader is replaced with a loader wrapping
     * this playlist, so a CANCEL or onDestroy acts on the save rather than on an earlier load.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null  &&
                filename != null  &&
                !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED);
                broadcastIntent.addCategory(DEFAULT_CATEGORY);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
