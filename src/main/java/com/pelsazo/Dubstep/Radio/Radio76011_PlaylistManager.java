/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. Every step records
 * a PlaylistStatus both in the volatile status field and in private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving checks can read progress without a service instance.
 * A successful load or expand stores its result in the static currentPlaylist, which a later
 * expand or save takes as input, so either needs that field set first by a load or by
 * setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread, where they
 * flag the shared loader and expander before the worker reaches them.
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

public class Radio76011_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by all service instances and by package callers, so it outlives each IntentService
     * run, which stops once its queue is empty; an expand or save in a later run can use what an
     * earlier run loaded.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander are set on the worker thread and cancelled from onStartCommand or
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, when a cancel intent arrives; load and expand check it after their
     * work and before reporting success.
     */
    private volatile boolean cancelled;

    /**
     * Preferences file that holds the last status under PROPERTY_STATUS; setStatus writes it and
     * readStatus reads it.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.pelsazo.Dubstep.Radio.Radio76011." + "PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_KEY_PREFIX = PLAYLIST_MANAGER_PREFS_NAME + ".";
    private static final String PROPERTY_STATUS = "STATUS";

    /**
     * Extra keys shared by request intents and result broadcasts, so senders and receivers must
     * use these exact strings.
     */
    private static final String EXTRA_STATUS = "com.pelsazo.Dubstep.Radio." + "PlaylistManager" + ".extra.STATUS";
    private static final String EXTRA_FILENAME = "com.pelsazo.Dubstep.Radio." + "PlaylistManager" + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelsazo.Dubstep.Radio." + "PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.pelsazo.Dubstep.Radio." + "PlaylistManager" + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.pelsazo.Dubstep.Radio." + "PlaylistManager" + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelsazo.Dubstep.Radio." + "PlaylistManager" + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelsazo.Dubstep.Radio." + "PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelsazo.Dubstep.Radio." + "PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelsazo.Dubstep.Radio." + "PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers registered inside
     * this app's process get them.
     */
    private static final String BROADCAST_PREFIX = "com.pelsazo.Dubstep.Radio." + "Radio76011" + ".PlaylistManager" + ".broadcast.";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Request actions handled in onHandleIntent; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_PREFIX = "com.pelsazo.Dubstep.Radio." + "Radio76011" + ".PlaylistManager" + ".action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public Radio76011_PlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Radio76011_PlaylistManager");
    }

    /* package */ static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
        // age is accepted; without this extra, onHandleIntent would apply its default of 86400000
        // ms.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio76011_PlaylistManager.class );
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading was cancelled, failed, found the data
     * stale or threw; only the stale, success and exception paths change status here, so a cancel
     * or loader failure leaves the LOADING status set by onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;
        try {
            // Taken before the load so the age is measured from when the request started.
            long bootMillisecs = System.currentTimeMillis();
            this.loader.load(this, filename);
            if ((this.loader.isCancelled()) ||
                    (this.loader.hasFailed())) {
                return null;
            }

            long ageMillisecs = bootMillisecs - this.loader.timestamp;

            // Example: a max age of 86400000 and a timestamp 90000000 ms before the start give an
            // age of 90000000, over the limit, so the result is STALE; a timestamp after the start
            // gives a negative age, also STALE.
            if ((maxAgeMillisecs > 0) && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = this.loader.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent makes it current and
            // broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException fnf) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        // UNKNOWN here means no exception was caught, so the status already set in the try block
        // is kept.
        if (!PlaylistStatus.UNKNOWN.equals(playlistStatus)) {
            setStatus(playlistStatus);
        }

        return playlist;
    }

    /* package */ static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when nothing has been stored yet; a stored name matching no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains(PROPERTY_STATUS))) {
            String statusStr = sharedPreferences.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusStr);
        }
        return playlistStatus;
    }

    /**
     * Returns the preferences file name with a trailing dot appended.
     */
    public static String getActionPrefix() {
        return (PLAYLIST_MANAGER_PREFS_KEY_PREFIX);
    }

    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist that the next expand or save request reads.
        Radio76011_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new PlaylistLoader and reports PLAYLIST_SAVED with the
     * filename on success, or an error broadcast with ERROR_SAVING for a null playlist, a null or
     * empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( (playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Setting SAVING before the loader is stored means onDestroy leaves this save running
        // instead of cancelling it.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Persists with commit, which writes synchronously, so a readStatus from another component
     * right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PROPERTY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name tells receivers which step failed; filename and playlist id are added only
     * when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return (Radio76011_PlaylistManager.currentPlaylist);
    }

    /* package */ static boolean isExpanding(ContextWrapper contextWrapper) {
        // These read the persisted status, so they report the last recorded step even when no
        // service instance is running.
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ( playlistStatus == PlaylistStatus.EXPANDING );
    }

    /* package */ static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and isSaving counts it as saving too.
        return ( playlistStatus == PlaylistStatus.LOADING) || ( playlistStatus == PlaylistStatus.EXPANDING );
    }

    /* package */ static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ( playlistStatus == PlaylistStatus.SAVING) || ( playlistStatus == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is delivered, so every broadcast path can use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // CANCELLED and a pending or running expander is cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                ((this.loader != null) &&
                ((this.loader.isPending()) || (this.loader.isRunning())
                ))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((this.expander != null) &&
                ((this.expander.isPending()) || (this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Each request runs to completion on the worker thread before the next queued intent
            // starts, so load, expand and save never overlap within one instance.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoading reports true
                // even for a request about to fail.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age is 86400000 ms, that is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading because cancel flags are set from the main thread
                    // while the load runs; the expander field, if left set by an earlier expand on
                    // this instance, is checked as well.
                    if ((this.cancelled) ||
                            ((this.loader != null) &&
                                    (this.loader.isCancelled()) ||
                                    ((this.expander != null) &&
                                    (this.expander.isCancelled())))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist becomes current before the broadcast, so receivers
                            // calling getCurrentPlaylist see it.
                            Radio76011_PlaylistManager.setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }

                    // Reached for a stale, missing, unreadable or failed load; EXTRA_STATUS tells
                    // which, and still reads LOADING when the loader itself reported failure.
                    Intent notLoadedIntent = new Intent();

                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                } else {
                    // A null or empty filename fails at once without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else {
                // Expands the current playlist from four string-array resources named by id in the
                // extras; the result replaces the current playlist and may then be saved to
                // EXTRA_FILENAME.
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = null;
                    String playlistId = null;
                    // Reads the static field, so the source is whatever a previous load, expand or
                    // setCurrentPlaylist left there.
                    Playlist unexpanded = this.currentPlaylist;
                    if (unexpanded != null) {
                        playlistId = unexpanded.id;
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    // Each id defaults to 0 when absent, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so callers must
                    // pass all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descripResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename disables saving, but a null filename with the
                    // flag true still enables it, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived while this request waited in the queue stops it before
                    // any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    }
                    else if (unexpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descripResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is built from only the id and name, so the
                                // remaining metadata is copied over by hand.
                                this.expander.description = unexpanded.description;
                                this.expander.category = unexpanded.category;
                                this.expander.imageUrl = unexpanded.imageUrl;
                                this.expander.author = unexpanded.author;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that reached the expander from the main thread while expand
                    // ran.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // The playlist stays null when getResources returned null, which ends in
                    // ERROR_EXPANDING.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before it replaces the
                        // unexpanded one as current.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Radio76011_PlaylistManager.setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on this same worker thread after the expanded broadcast,
                        // moving status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                } else {
                    if (ACTION_SAVE.equals(action)) {
                        // With no current playlist set, savePlaylist reports ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        Playlist playlist = Radio76011_PlaylistManager.getCurrentPlaylist();
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        this.savePlaylist(playlist, filename);
                    } else {
                        if (ACTION_CANCEL.equals(action)) {
                            // this is handled by onStartCommand()
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
        // reach work already running on the worker thread.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which applies its own cancellation and spares a save in
            // progress.
            stopSelf();
        }
        // The cancel intent is still handed to super, which queues it; onHandleIntent then does
        // nothing with it.
        return ( super.onStartCommand(intent, flags, startId));
    }
}
