/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts that carry the filename, playlist id or
 * status. Every status change is written to private shared preferences, so other components can
 * query progress through the static readStatus and is… helpers without a service instance. The
 * static current playlist is the shared state: a successful load or expand replaces it, and expand
 * and save read it, so an expand needs a prior load or setCurrentPlaylist. A cancel request is
 * acted on in onStartCommand on the main thread. There it sets a flag, cancels the live loader or
 * expander and stops the service, while the worker thread checks for that cancellation around its
 * own steps.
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

/**
 * An IntentService that loads, expands and saves playlists on a separate
 * handler thread and reports the outcome through local broadcasts.
 */
public class Radio76013_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread but cancelled from the main thread in onStartCommand and
     * onDestroy, hence volatile; loadPlaylist and savePlaylist each replace it with a new loader.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Replaced for each expand request and kept in a field so a cancel arriving on the main thread
     * can reach the running expander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance within the process; set after a successful
     * load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus playlistManagerStatus = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must stay identical to those used in
        // setStatus, or this reads nothing.
        final SharedPreferences sp = context.getSharedPreferences("com.pelsazo.Dubstep.Radio.Radio76013.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS")) {
            String status = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistManagerStatus = PlaylistStatus.valueOf(status);
        }

        return playlistManagerStatus;
    }

    /**
     * Every action and broadcast name below is built from this prefix, so changing it renames all
     * of them for senders and receivers alike.
     */
    public static String getActionPrefix() {
        return "com.pelsazo.Dubstep.Radio.Radio76013.PlaylistManager.";
    }

    static private final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static private final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static private final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static private final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static private final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static private final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static private final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static private final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    static private final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * These keys are shared by request intents and result broadcasts; results use only the
     * filename, status and playlist id keys.
     */
    static private final String EXTRA_FILENAME = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME";
    static private final String EXTRA_STATUS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS";
    static private final String EXTRA_MAX_AGE_MILLISECS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static private final String EXTRA_PLAYLIST_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID";

    static private final String EXTRA_FILES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static private final String PREF_STATUS = "STATUS";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Puts a max age of 0 into the intent, which turns off the staleness check in loadPlaylist, so
     * a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, packageContext,
                Radio76013_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;

    }

    /**
     * In-memory copy of the persisted status; broadcasts read this field, and onDestroy reads it
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Nothing in this class clears the flag; a load checks it after loading finishes, while an
     * expand checks it before starting.
     */
    private volatile boolean cancelRequested;

    public Radio76013_PlaylistManager() {
        super("Radio76013_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because onCreate runs before any intent is handled, and every broadcast path
        // depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // During SAVING the loader is left untouched so an in-flight save is not marked cancelled;
        // otherwise a pending or running load is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistStorage != null) {

            if (playlistStorage.isPending() || playlistStorage.isRunning()) {

                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {

            if (playlistExpander.isPending() || playlistExpander.isRunning()) {

                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading entirely and yields ERROR_LOADING with an
                // error broadcast; a null filename is then left off that broadcast.
                if (filename != null && !"".equals(filename)) {

                    Playlist returnValue = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked after the load returns, so a cancel that arrives
                    // mid-load wins over a successful result.
                    if (cancelRequested
                            || (playlistStorage != null && playlistStorage.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (returnValue != null) {
                            if (returnValue != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = returnValue;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, returnValue.id);

                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // loadPlaylist has already set the reason, for example STALE when the
                            // file is older than the max age or NOT_FOUND when the file is
                            // missing, and that name travels in EXTRA_STATUS.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // This local shadows the static field; the static one is only written back at the
                // EXPANDED step.
                Playlist currentPlaylist = Radio76013_PlaylistManager.getCurrentPlaylist();
                Playlist expandedPlaylist = null;

                String sourcePlaylistId = null;

                Resources res;

                if (currentPlaylist != null) {

                    sourcePlaylistId = currentPlaylist.id;

                    // All four resource ids must be supplied: 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The expanded playlist is saved only when the extra is true and the filename
                    // is not empty.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancellation is checked before any resources are read, and it returns at
                    // once with the source playlist id in the error broadcast.
                    if (cancelRequested) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null && (res = getResources()) != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (playlistExpander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] names = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                final Playlist.PlaylistExpander expander = playlistExpander;
                                // Copies the streaming and artwork settings from the source
                                // playlist so the expanded playlist keeps them.
                                expander.streamerScriptUrl = currentPlaylist.streamerScriptUrl;
                                expander.bitmapResId = currentPlaylist.bitmapResId;
                                expander.streamerUrl = currentPlaylist.streamerUrl;
                                expander.playlistLink = currentPlaylist.playlistLink;

                                // Expansion runs synchronously on the worker thread; a cancel from
                                // the main thread reaches it only through
                                // playlistExpander.cancel().
                                expandedPlaylist = expander.expand(filenames, names, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is tested first, so a cancelled expand is reported as
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (expandedPlaylist != null) {
                        // Order of steps: the status becomes EXPANDED, AudioService is notified,
                        // the static playlist is replaced and announced, and only then comes the
                        // optional save.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the newly expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Radio76013_PlaylistManager.currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING, so the persisted status ends on a save state rather
                            // than EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static playlist holds; a null playlist or an empty filename
                // is turned into ERROR_SAVING inside savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is what lets a cancel take effect
     * while the worker thread is busy; the cancel intent is still queued and ignored in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            if (ACTION_CANCEL.equals(intent.getAction())) {

                cancelRequested = true;

                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // loader or expander still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on every failure path, leaving the reason in the status field for the caller's
     * broadcast.
     */
    private Playlist loadPlaylist(String file, long maxAgeMilliSecs) {

        Playlist returnValue = null;

        playlistStorage = new Playlist.PlaylistLoader();

        if (playlistStorage != null) {

            try {

                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long currentTimeMilliSecs = System.currentTimeMillis();

                playlistStorage.load(this, file);

                // A cancelled or failed load returns without setting a status, so it stays at
                // LOADING.
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                    return returnValue;
                }

                // Example: with a max age of 86400000 and a timestamp 90000000 ms before now, the
                // age is 90000000, which exceeds the max, so the result is STALE; a timestamp in
                // the future gives a negative age and is also STALE.
                long playlistAge = currentTimeMilliSecs - playlistStorage.timestamp;

                if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return returnValue;
                }

                // AudioService is told about the playlist here, before onHandleIntent checks for
                // cancellation or sends its broadcast.
                returnValue = playlistStorage.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(returnValue);

            } catch (FileNotFoundException notFoundException) {
                // FileNotFoundException extends IOException, so this catch must stay ahead of the
                // general one or a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return returnValue;
    }

    /**
     * errorSaving starts true and is cleared only after a successful save and broadcast, so a null
     * playlist, an empty filename or an IOException all end in ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean errorSaving = true;

        if (playlist != null && (filename != null && !("".equals(filename)))) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left over from an earlier load; onDestroy skips cancelling it
            // while the status is SAVING.
            playlistStorage = new Playlist.PlaylistLoader(playlist);

            if (playlistStorage != null) {

                try {

                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    errorSaving = false;

                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }

        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Called only from the worker thread; commit() writes synchronously, so a readStatus call made
     * right afterwards by another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        final SharedPreferences sp = getSharedPreferences("com.pelsazo.Dubstep.Radio.Radio76013.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status rather than the live field, so they work from any
     * component without a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = Radio76013_PlaylistManager.readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = Radio76013_PlaylistManager.readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = Radio76013_PlaylistManager.readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The status comes from the current field, so callers set it first, as every call site does; a
     * null filename or id is simply left off the broadcast.
     */
    private void broadcastError(String filename, String sourcePlayListId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (sourcePlayListId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlayListId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
