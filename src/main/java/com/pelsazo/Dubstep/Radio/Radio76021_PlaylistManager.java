/*
 * Runs playlist load, expand and save jobs as queued intents on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * volatile status field and in private SharedPreferences, so other components can poll it through
 * the static getStatus, isLoading, isSaving and isExpanding helpers. A successful load or expand
 * replaces the static currentPlaylist and calls AudioService. Expand and save read that same
 * playlist, so without an earlier load they end in ERROR_EXPANDING or ERROR_SAVING. A CANCEL
 * intent is handled in onStartCommand on the main thread, where it flags the running job and stops
 * the service.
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

public class Radio76021_PlaylistManager extends IntentService
{
    public static final String ACTION_EXPAND = "com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.action.EXPAND";

    public static final String ACTION_LOAD = "com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE = "com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_ERROR = "com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use a shorter prefix than the actions, without Radio76021; the literal extra keys
     * used elsewhere in this class must stay identical to these.
     */
    public static final String EXTRA_FILENAME = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS";

    public static final String INTENT_ACTION_PREFIX = "com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.";

    /**
     * Name of the private preferences file that carries the status to static callers and across
     * service instances; SP_KEY_STATUS is the only key this class writes.
     */
    public static final String SHARED_PREF = "com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager";

    private static final String SP_KEY_STATUS = "STATUS";

    /**
     * Shared by all instances and static callers; it changes only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in fields rather than locals so onStartCommand and onDestroy can cancel the job the
     * worker thread is running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile Playlist.PlaylistLoader playlistLoader;

    public Radio76021_PlaylistManager() {
        super("Radio76021_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the age check in loadPlaylist, so
     * the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.action.LOAD", null, context, Radio76021_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the loader was cancelled or failed, the data was
     * stale, or an exception was thrown. On success it sets FRESH and hands the playlist to
     * AudioService before onHandleIntent publishes it as currentPlaylist. When the loader is
     * cancelled or fails without throwing, the status stays at whatever the caller set, which is
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            PlaylistStatus failure;
            try
            {
                // The age is measured from before the load starts, so the time spent reading the
                // file is not counted.
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled())
                {
                    if (!playlistLoader.hasFailed()) {
                        // a positive max age rejects playlists that are older or dated in the future
                        long age = startTime - playlistLoader.timestamp;
                        // Example: with the default of 86,400,000 ms (24 hours), a timestamp 25
                        // hours old gives STALE, and a timestamp 1,000 ms in the future gives an age of
                        // -1000, which is also STALE.
                        if (maxAge <= 0L || age >= 0L && age <= maxAge) {
                            playlist = playlistLoader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                }
                return playlist;
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                // A missing file becomes NOT_FOUND without a stack trace; other I/O errors print
                // one and become ERROR_LOADING.
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks, because the try block always returns.
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so receivers learn which failure or
     * cancellation happened; the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Reads the persisted status, so it works from any context without a reference to the service.
     * Missing preferences or a missing key give UNKNOWN. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException. The literal key must
     * match SP_KEY_STATUS.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus;
        SharedPreferences sharedpreferences;
        playliststatus = PlaylistStatus.UNKNOWN;
        sharedpreferences = contextwrapper.getSharedPreferences(SHARED_PREF, 0);
        if (sharedpreferences == null || !sharedpreferences.contains("STATUS")) {
            return playliststatus;
        }
        PlaylistStatus playliststatus2 = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", playliststatus.name()));

        return playliststatus2;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        if (playliststatus != PlaylistStatus.LOADING && playliststatus != PlaylistStatus.EXPANDING) {
            return false;
        } else {
            return true;
        }
    }

    static boolean isSaving(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        if (playliststatus != PlaylistStatus.SAVING && playliststatus != PlaylistStatus.EXPANDING) {
            return false;
        } else {
            return true;
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a loader and writes it. Success sets SAVED and
     * sends PLAYLIST_SAVED with the filename; an IOException gives ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        IOException ioexception;

        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // While the status is SAVING, onDestroy leaves this loader alone instead of cancelling
            // it.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if(playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                }
                catch(IOException ioexception1)
                {
                    ioexception = ioexception1;
                    ioexception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

        }
        return;
    }

    /**
     * The in-memory field is updated first, then the value is committed to preferences
     * synchronously, so static getStatus callers see it as soon as this returns.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences(SHARED_PREF, 0);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString(SP_KEY_STATUS, playliststatus.name());
                editor.commit();
            }
        }
    }

    public static String getActionPrefix() { return INTENT_ACTION_PREFIX ; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this manager, so it is set up once a Context exists.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is marked CANCELLED directly through its state field, except
        // while the status is SAVING.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent == null)
        {
        }
        else
        {
            String action;
            action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is checked, so pollers see the job
                // start even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
                long l;
                Playlist playlist;

                // Intents from createLoadIntent carry 0 and skip the age check; intents without
                // this extra get the default.
                l = intent.getLongExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);

                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, l);
                    // Cancellation is checked after the load and overrides its result. Even a
                    // loaded playlist is dropped, currentPlaylist stays unchanged, and
                    // CANCELLED_LOADING is broadcast as an error, although AudioService may
                    // already have received the playlist inside loadPlaylist.
                    if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if(playlist == null)
                    {

                        // The status name tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                    if(playlist != null)
                    {

                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Set before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist and builds a replacement from four
                // string-array resources named by the extras. With no current playlist, the outer
                // else reports ERROR_EXPANDING with neither a filename nor an id.
                Playlist sourcePlaylist = currentPlaylist;
                if(sourcePlaylist != null)
                {
                    String playlistId = sourcePlaylist.id;

                    // A missing resource-id extra defaults to 0.
                    int files_res_id = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_res_id = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_res_id = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A save after expanding needs both the SAVE_AFTER_EXPANDING flag and a
                    // filename that is not empty. A null filename passes this test and is then
                    // rejected by savePlaylist with ERROR_SAVING.
                    if(!"".equals(saveFilename))
                    {
                        if(intent.getBooleanExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        {
                            saveAfterExpanding = true;
                        }
                    }
                    Playlist expandedPlaylist = null;

                    // A CANCEL that arrives before this point ends the job before any resources
                    // are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);

                        expandedPlaylist = null;
                        return;
                    }
                    else if(sourcePlaylist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // The expander is seeded with the source's id and name, and its
                            // descriptive fields are copied over before expand and build produce
                            // the new playlist.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if(playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);

                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.version = sourcePlaylist.version;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.date = sourcePlaylist.date;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, track_types).build();
                            }
                            else
                            {
                                expandedPlaylist = null;
                            }
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }


                    // A cancel during expansion overrides any result; the id captured from the
                    // source playlist identifies the job in the error broadcast.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(expandedPlaylist != null)
                    {
                        // The order decides the final status. EXPANDED is set, AudioService is
                        // called, currentPlaylist is replaced and announced, and only then does
                        // the optional save run, which leaves the persisted status at SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if(expandedPlaylist != null)
                        {

                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        if(saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else
                    {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if(ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds; with no playlist loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, outside the intent queue, so it reaches a job the worker
        // thread is still running. Handling CANCEL only in onHandleIntent would wait until the
        // current job finished.
        if (intent != null && "com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            stopSelf();
        }
        // The CANCEL intent is still passed on, so it is queued and later reaches onHandleIntent,
        // whose CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
