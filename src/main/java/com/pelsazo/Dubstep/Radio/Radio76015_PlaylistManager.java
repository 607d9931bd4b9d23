/*
 * An IntentService that loads a playlist from a file, expands it from string-array resources and
 * saves it. It handles one request at a time on its worker thread and reports each outcome as a
 * local broadcast. Progress is kept in two places: the volatile status field and private
 * SharedPreferences, so the static status queries can read it from any component without a service
 * instance. The latest loaded or expanded playlist lives in the static currentPlaylist, which
 * EXPAND and SAVE read, so a load or setCurrentPlaylist must come first. Cancel requests are
 * caught in onStartCommand on the main thread, outside the request queue.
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

public class Radio76015_PlaylistManager extends IntentService {
    /**
     * Every broadcast action starts with this prefix, which getActionPrefix exposes so receivers
     * can match those actions.
     */
    private static final String ACTION_PREFIX = "com.pelsazo.Dubstep.Radio.Radio76015.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.pelsazo.Dubstep.Radio.PlaylistManager.";
    private static final String DEFAULT_STATUSES_SHAREDPREFS = "com.pelsazo.Dubstep.Radio.Radio76015.PlaylistManager";
    private static final String STATUS_PREFS_KEY = "STATUS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String STATUS_KEY = EXTRA_PREFIX + "extra.STATUS";
    private static final String FILENAME_KEY = EXTRA_PREFIX + "extra.FILENAME";
    private static final String PLAYLIST_ID_KEY = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String MAX_AGE_MS_KEY = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_KEY = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_KEY = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_KEY = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_KEY = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_KEY = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * These fields are volatile because the main thread (onStartCommand, onDestroy) and the worker
     * thread (onHandleIntent) both use them.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Because this is static, it outlives each service instance within the process, and
     * getCurrentPlaylist and setCurrentPlaylist share it.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 is stored explicitly, so loads started through this intent skip the staleness
     * check. Without the extra, onHandleIntent would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        intent = new Intent(ACTION_LOAD, null, context, Radio76015_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, filename);
        long current = 0;
        intent.putExtra(MAX_AGE_MS_KEY, current);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. A stored name is turned back into the
     * enum with valueOf, which throws IllegalArgumentException if it matches no constant. Mode 0
     * is MODE_PRIVATE.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = ctx.getSharedPreferences(DEFAULT_STATUSES_SHAREDPREFS, 0);
        if (sharedpreferences != null && sharedpreferences.contains(STATUS_PREFS_KEY)) {
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playliststatus;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus playliststatus;
        playliststatus = getStatus(ctx);
        if (playliststatus != PlaylistStatus.EXPANDING) {
            return false;
        }
        boolean flag = true;
        return flag;
    }

    /**
     * These helpers read the persisted status, so they reflect the last step written by setStatus
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playliststatus;
        playliststatus = getStatus(ctx);
        if (playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        boolean flag = false;
        return flag;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus playliststatus;
        playliststatus = getStatus(ctx);
        if (playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        boolean flag = false;
        return flag;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio76015_PlaylistManager() {
        super("Radio76015_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Every error broadcast carries the current status name, so receivers can tell a cancelled
     * load from a load, expand or save error. The filename and playlist ID are added only when
     * known.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastintent;
        broadcastintent = new Intent();
        broadcastintent.setAction(BROADCAST_ERROR);
        broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastintent.putExtra(STATUS_KEY, status.name());
        if (filename != null)
            broadcastintent.putExtra(FILENAME_KEY, filename);
        if (playlistID != null)
            broadcastintent.putExtra(PLAYLIST_ID_KEY, playlistID);
        broadcastManager.sendBroadcast(broadcastintent);
    }

    /**
     * There are four outcomes. It returns null with status STALE, NOT_FOUND or ERROR_LOADING. It
     * returns null with the caller's status left as is when the loader is cancelled or failed.
     * Otherwise it returns a playlist with status FRESH, after AudioService has been told about
     * it.
     */
    private Playlist loadPlaylist(String url, long maxAgeMillisecs) {
        long now;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try {
            // The clock is read before loading. Example: now 10,000,000, loader.timestamp
            // 9,000,000 and maxAge 500,000 give a difference of 1,000,000, which is over the
            // limit, so the result is STALE. A timestamp later than now gives a negative
            // difference and is also treated as stale.
            now = System.currentTimeMillis();
            loader.load(this, url);
            if (loader.isCancelled() || loader.hasFailed())
                return null;
            // A non-positive max age disables the staleness check
            if (maxAgeMillisecs > 0) {
                long timeDiffMS = now - loader.timestamp;
                if (timeDiffMS < 0 || timeDiffMS > maxAgeMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            Playlist playlist;
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException filenotfoundexception) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException ioexception1) {
            ioexception1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is obtained here because the service's Context is only attached by
        // the time onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent == null)
            return;
        action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename;
            filename = intent.getStringExtra(FILENAME_KEY);
            // 24L * 60 * 60 * 1000 is 86,400,000 ms, or one day. It is used only when the intent
            // carries no max-age extra.
            long maxAge = intent.getLongExtra(MAX_AGE_MS_KEY, 24L * 60 * 60 * 1000);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = null;
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the null result. A cancelled load therefore
                // reports CANCELLED_LOADING through the error broadcast rather than
                // PLAYLIST_NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcastintent;
                    broadcastintent = new Intent();
                    broadcastintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastintent.putExtra(STATUS_KEY, status.name());
                    broadcastintent.putExtra(FILENAME_KEY, filename);
                    broadcastManager.sendBroadcast(broadcastintent);
                } else if (playlist != null) {
                    Intent broadcastintent;
                    broadcastintent = new Intent();
                    broadcastintent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Only a successful load replaces currentPlaylist. Stale or failed loads leave
                    // the previous playlist in place.
                    currentPlaylist = playlist;
                    broadcastintent.putExtra(FILENAME_KEY, filename);
                    broadcastintent.putExtra(PLAYLIST_ID_KEY, playlist.id);
                    broadcastManager.sendBroadcast(broadcastintent);
                }
            } else {
                // A null or empty filename is rejected without touching the file system.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Expansion works on the playlist held in memory, not on the file. Without a prior
            // successful load or setCurrentPlaylist, this branch ends in ERROR_EXPANDING.
            playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistID = playlist.id;
            // Missing resource IDs default to 0. All four arrays are fetched below with no check,
            // so each extra must name a string array.
            int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
            String filename = intent.getStringExtra(FILENAME_KEY);
            // An empty filename turns saving off whatever the flag says. A null filename still
            // reads the flag, and saving then ends in ERROR_SAVING inside savePlaylist.
            boolean saveAfterExpanding = true;
            if ("".equals(filename)) {
                saveAfterExpanding = false;
            } else {
                saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);
            }
            Playlist expandedPlaylist = null;
            // This check comes before the resource work, so a cancel that arrived while this
            // intent waited in the queue skips expansion entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String filesArr[] = resources.getStringArray(filesResId);
                        String titlesArr[] = resources.getStringArray(titlesResId);
                        String descriptionsArr[] = resources.getStringArray(descriptionsResId);
                        String trackTypesArr[] = resources.getStringArray(trackTypesResId);
                        // Metadata that the expander constructor doesn't take is copied from the
                        // source playlist, so the expanded playlist keeps it.
                        Playlist.PlaylistExpander playlistExpander = expander;
                        playlistExpander.description = playlist.description;
                        playlistExpander.artist = playlist.artist;
                        playlistExpander.genre = playlist.genre;
                        playlistExpander.imageUrl = playlist.imageUrl;

                        expandedPlaylist = playlistExpander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
                    }
                }
            }

            // This check comes after expand returns, so a cancel that arrives during expansion
            // discards any result that was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }

            // The steps run in this order: status becomes EXPANDED, AudioService is notified, then
            // the broadcast goes out and currentPlaylist is replaced. An optional save then moves
            // the status on to SAVING, and then to SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastintent;
                    broadcastintent = new Intent();
                    broadcastintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastintent.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastintent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If currentPlaylist is null or the filename is missing, savePlaylist sends an error
            // broadcast with ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(Radio76015_PlaylistManager.FILENAME_KEY));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
        return;
    }

    /**
     * Writes through a PlaylistLoader built around the playlist. Success sends PLAYLIST_SAVED with
     * the filename. Invalid input or an IOException falls through to the single error path at the
     * end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saver in the loader field lets onDestroy see it. The SAVING check there
            // keeps this write from being marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastintent = new Intent();
                broadcastintent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastintent.putExtra(FILENAME_KEY, filename);
                broadcastManager.sendBroadcast(broadcastintent);
                return;
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Before the service goes away, this marks an unfinished load as cancelled and cancels a
     * running or pending expander. A loader is left alone while the status is SAVING.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent. A
     * cancel therefore reaches the loader and expander while the worker is still busy with an
     * earlier request. The cancel intent is still passed on, and it does nothing if it reaches
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the in-memory field first, then persists the name with commit, which writes
     * synchronously. A static getStatus call made right after therefore sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedpreferences = getSharedPreferences(DEFAULT_STATUSES_SHAREDPREFS, 0);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor;
            editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREFS_KEY, playlistStatus.name());
                editor.commit();
            }
        }
    }
}
