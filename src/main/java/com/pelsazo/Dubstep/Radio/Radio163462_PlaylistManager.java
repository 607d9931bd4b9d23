/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND merges string-array resources into the current playlist, and SAVE writes
 * the current playlist to a file. Each step records progress through setStatus, which keeps the
 * value in a field and commits its name to shared preferences, so other components can poll it
 * through getStatus and the isLoading-style helpers. Results go out as local broadcasts carrying
 * the file name, playlist id or status name. The static currentPlaylist links the actions, since
 * EXPAND and SAVE work on what an earlier LOAD or EXPAND stored there.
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

public class Radio163462_PlaylistManager extends IntentService {
    /**
     * setStatus writes this preferences file and the static getStatus reads it, so polling works
     * only while both use this same name.
     */
    static final String PREFS_FILENAME = "com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager";
    /**
     * Holds the playlist from the last successful LOAD or EXPAND. It is static so it outlives each
     * service instance, which IntentService stops when its queue empties.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker, and both sides read or write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    /**
     * Load and save share this one field, so onDestroy checks the status to tell them apart before
     * cancelling.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    public Radio163462_PlaylistManager() {
        super("Radio163462_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Radio163462_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio163462_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A maximum age of 0 makes loadPlaylist skip its age check, so a saved copy is accepted
     * whatever its timestamp; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String file_name) {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.action.LOAD", null, context, Radio163462_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", file_name);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }
    /*
    * Loads a playlist from a file; returns null if it is older than maxAgeMilliseconds
    * */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is taken before the load, so reading the file does not add to the measured
            // age.
            final long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // A cancelled or failed load returns null without setting a status, leaving
            // onHandleIntent to choose between CANCELLED_LOADING and the not-loaded broadcast.
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            final long age = now - loader.timestamp;
            // The check runs only for a positive limit, and a future timestamp (negative age) also
            // counts as stale. With the one-day limit of 86400000 and a file stamped 25 hours ago,
            // age is 90000000, so the status becomes STALE and null is returned.
            if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Null or empty input ends in ERROR_SAVING and an error broadcast without writing. SAVE
        // also takes this path when currentPlaylist is still null.
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is kept in the shared field, and the SAVING status set just before it stops
        // onDestroy from cancelling the write.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this,fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The field is updated before commit, so broadcasts built right after read the same value;
     * commit writes synchronously, so pollers see it before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus first for receivers to
     * learn which step failed.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is read from preferences rather than from a service instance, so any context can
     * poll it; it reports UNKNOWN until some status is stored. valueOf turns stored names written
     * by setStatus back into their constants.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
		super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so every broadcast path finds
        // the manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
    * @return the name prefix used by the playlist manager
    */
    public static String getPrefsFilename() {
        return "com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.";
    }

    @Override
    public void onDestroy() {
        // A pending or running load is stopped by setting its state directly, except while SAVING,
        // so a save in progress can finish; the expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING && loader != null &&(loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded before the file name is checked, so pollers see the request even
            // when it is rejected at once.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
            // Defaults to one day
            final long maxAge = intent.getLongExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // onStartCommand can set any of these on the main thread while the load runs, so all
            // three are checked after it returns.
            final Playlist playlist = loadPlaylist(fileName,maxAge);
            // Check if we were cancelled or loading didn't complete
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // A playlist was loaded and returned so broadcast a PLAYLIST_LOADED action
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Radio163462_PlaylistManager.currentPlaylist = playlist;
                    loadedIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            }
            // Reached when loadPlaylist returned null with no cancellation; the status extra tells
            // receivers why, for example STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }

        if ("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            Playlist originalPlaylist = currentPlaylist;
            String originalPlaylistId = null;
            if (originalPlaylist != null) {
                originalPlaylistId = originalPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Read the string-array resource ids from the intent
            final int defaultResourcesId = 0;
            // getStringArray is called on all four ids, so each must name a string-array resource;
            // the 0 default names none.
            final int filesResourceId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", defaultResourcesId);
            final int titlesResourceId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", defaultResourcesId);
            final int descriptionsResourceId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", defaultResourcesId);
            final int trackTypesResourceId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", defaultResourcesId);

            final String filename = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
            // Both the flag and a non-empty file name are needed to save after expanding. A null
            // file name still passes this test, and savePlaylist then ends with ERROR_SAVING.
            final boolean save_after = (!"".equals(filename)) && (intent.getBooleanExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            } else if (originalPlaylist != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(originalPlaylist.id,originalPlaylist.name);
                    if (expander != null) {
                        final String[] files = resources.getStringArray(filesResourceId);
                        final String[] titles = resources.getStringArray(titlesResourceId);
                        final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        // The expander gets the original id and name at construction and the
                        // original arrays here, before expand receives the resource arrays and
                        // build produces the new playlist.
                        expander.files = originalPlaylist.files;
                        expander.titles = originalPlaylist.titles;
                        expander.descriptions = originalPlaylist.descriptions;
                        expander.trackTypes = originalPlaylist.trackTypes;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Check if expanding was cancelled
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }

            // An expanded playlist was returned so change it's status to EXPANDED and broadcast a PLAYLIST_EXPANDED action
            // If we were asked to save the expanded playlist, do so.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the expanded playlist, although currentPlaylist is replaced
            // only afterwards.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null) {
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // From here on, a later SAVE writes the expanded playlist instead of the original.
                Radio163462_PlaylistManager.currentPlaylist = playlist;
                expandedIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs last, so PLAYLIST_EXPANDED goes out before PLAYLIST_SAVED or a save
            // error.
            if (save_after) savePlaylist(playlist, filename);
        }

        if ("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
            savePlaylist(Radio163462_PlaylistManager.currentPlaylist, fileName);
            return;
        }

        // CANCEL was already handled in onStartCommand; the queued copy only needs to be consumed.
        if ("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.action.CANCEL".equals(action)) {
            return;
        }
	}

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, ahead of the
        // queue, so the cancel reaches work in progress. The cancelled flag is never reset, so
        // later LOAD or EXPAND intents handled by this instance also end as cancelled. The intent
        // is still passed to super, which queues it like any other.
        if (intent != null && "com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
