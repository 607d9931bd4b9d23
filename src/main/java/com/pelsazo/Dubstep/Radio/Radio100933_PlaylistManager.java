/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and records the current step as a status name in
 * shared preferences. Other components read that status through readStatus and the is... helpers.
 * A successful load or expand stores its result in the static currentPlaylist, which later expand
 * and save requests read, so those requests need an earlier load or a setCurrentPlaylist call.
 * Cancel intents are caught in onStartCommand on the main thread, where they set volatile flags
 * that the worker checks after each step. onDestroy uses the same flags to stop a loader or
 * expander that is still pending or running.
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

public class Radio100933_PlaylistManager extends IntentService {
    /**
     * Actions that onHandleIntent handles; the SAVE action is matched there by its literal string.
     */
    static final String ACTION_CANCEL = "com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.action.CANCEL";
    static final String ACTION_EXPAND = "com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.action.EXPAND";
    static final String ACTION_LOAD = "com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.action.LOAD";
    /**
     * Static, so it outlives each service instance within the process and is shared with
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, which is why it
     * is volatile.
     */
    private volatile boolean cancelled = false;
    /**
     * The helper for the latest expand or load/save request, replaced on each request; volatile so
     * a cancel from the main thread reaches the one in use.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader playlistStore = null;
    /**
     * In-memory copy of the last setStatus value; broadcasts read their STATUS extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * would default to 86400000 ms (24 h) instead.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio100933_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", playlistFileName);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name fails at once; the error broadcast then carries only
                // ERROR_LOADING and, for an empty name, an empty FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // A cancel from any of the three sources overrides the load result, even a
                // successful one, and is reported as CANCELLED_LOADING.
                if (!this.cancelled && ((this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))) {
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                        return;
                    }
                    // A null result is reported with the status loadPlaylist left behind, such as
                    // STALE, NOT_FOUND or ERROR_LOADING; a loader that reports failure without
                    // throwing leaves it at LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once so the rest of the expand works on one playlist even
                // if setCurrentPlaylist runs meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four resource ids must be supplied; the default 0 names no resource, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
                    // Saving is only considered when the name is not the empty string; a null name
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) ? intent.getBooleanExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                    Playlist expandedPlaylist;
                    if (this.cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // Stored in the field before expanding so that onStartCommand and
                            // onDestroy can cancel it.
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                // Carry the current playlist's settings over to the expanded one
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.currentIndex = playlist.currentIndex;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.currentPosition = playlist.currentPosition;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel during expansion discards any result and leaves currentPlaylist
                    // unchanged.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order here is EXPANDED status, then AudioService notification, then the
                        // shared playlist is replaced and the broadcast sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs in the same worker call, so the status goes from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                            return;
                        }
                        return;
                    }
                    // Reached when Resources was null or the build returned null; the error
                    // carries the playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // With no current playlist the error carries neither a filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME"));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
                return;
            }
        }
    }

    /**
     * Reads the STATUS extra from the in-memory field, so each caller sets the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    // Returns null when the stored playlist is older than a positive maximum age
    private Playlist loadPlaylist(String filename, long maxAge) {
        // A new loader on each call, kept in the field so onStartCommand and onDestroy can cancel
        // it while it works.
        this.playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.playlistStore != null) {
            PlaylistStatus failure;
            try {
                // The clock is read before load, so time spent loading does not count toward the
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    long age = currentTimeMillis - this.playlistStore.timestamp;
                    // Example: maxAge 86400000 with a timestamp 25 h old gives age 90000000, which
                    // is more than maxAge, so the result is STALE; a timestamp in the future gives
                    // a negative age, which is also STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // A cancelled or failed loader returns null here without changing the status.
                return playlist;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * These helpers read the persisted status, so they work from any context even when the service
     * is not running; after a request the status stays at its last step.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    public Radio100933_PlaylistManager() {
        super("Radio100933_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager", 0);
        // A missing key gives UNKNOWN; a stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING before any writing starts.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to write it; onDestroy leaves it alone while the status is
        // SAVING.
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.save(this, filename);
            // SAVED is set before the broadcast so receivers that call readStatus see it.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast in this class has a
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A pending or running load is cancelled by setting the loader's state directly, but not
        // during a save.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
            return super.onStartCommand(intent, flags, startId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * MODE_PRIVATE (0) preferences; commit writes at once, so the persisted status is in place
     * before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
}
