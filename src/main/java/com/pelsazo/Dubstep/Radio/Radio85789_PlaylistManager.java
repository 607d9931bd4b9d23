/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by the action of each incoming Intent. A load fills the static shared playlist from a file. An
 * expand rebuilds that shared playlist from four string-array resources and can then save it, and
 * a save writes the shared playlist to a file, so both depend on an earlier load or
 * setSharedPlaylist. Each step records a PlaylistStatus in memory and in SharedPreferences, where
 * the static is* helpers read it, and results go out as local broadcasts. Cancel requests are
 * handled on the main thread in onStartCommand through volatile fields that the worker checks.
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

public class Radio85789_PlaylistManager extends IntentService {

    /**
     * Used by both request actions and broadcast actions; getActionPrefix exposes it to other
     * classes.
     */
    private static final String ACTION_PREFIX = "com.pelsazo.Dubstep.Radio.Radio85789.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.";
    /**
     * Name of the private SharedPreferences file where setStatus stores the status under the key
     * STATUS.
     */
    private static final String PREFS_NAME = "com.pelsazo.Dubstep.Radio.Radio85789.PlaylistManager";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /**
     * Sent by broadcastError; it always carries EXTRA_STATUS, plus the filename or playlist id
     * when they are known.
     */
    static final String BROADCAST_ERROR = Radio85789_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = Radio85789_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = Radio85789_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = Radio85789_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = Radio85789_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Long extra giving the maximum allowed age of the loaded file in milliseconds; 0 or less
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = Radio85789_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Boolean extra for ACTION_EXPAND; saving also needs an EXTRA_FILENAME that is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = Radio85789_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    public  static final String EXTRA_PLAYLIST_ID = Radio85789_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
    
    static final String EXTRA_DESCRIPTIONS_RES_ID = Radio85789_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = Radio85789_PlaylistManager.EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_FILES_RES_ID = Radio85789_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_STATUS = Radio85789_PlaylistManager.EXTRA_PREFIX + "STATUS";
    static final String EXTRA_TITLES_RES_ID = Radio85789_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = Radio85789_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile. It
     * is never reset, so it lasts for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Hold the current job's expander and loader; onStartCommand and onDestroy cancel them from
     * the main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it outlives a service instance and is shared with callers through
     * getSharedPlaylist; a load or expand replaces it, and expand and save read it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Last status, kept in memory so broadcasts can report it; setStatus also persists it.
     */
    private volatile PlaylistStatus status;

    /**
     * Constructs a new {@code Radio85789_PlaylistManager}.
     */
    public Radio85789_PlaylistManager() {
        // The name is given to the IntentService worker thread. UNKNOWN is set only in memory;
        // nothing is written to preferences until setStatus runs.
        super("Radio85789_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds a load request with a max age of 0, which disables the staleness check in
     * loadPlaylist, so any readable file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio85789_PlaylistManager.ACTION_LOAD, null, context, Radio85789_PlaylistManager.class);
        intent.putExtra(Radio85789_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio85789_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the file through a new PlaylistLoader and returns the playlist, or null when loading
     * is cancelled or fails, or the file is stale, missing or unreadable. Only success sets FRESH
     * and notifies AudioService; a cancel or a hasFailed result leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSec) {
        Playlist playlist = null;
        // Stored in the field rather than a local so that onStartCommand and onDestroy can cancel
        // it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long timeModifiedMSec;
                // Taken before load, so the age is measured from the moment this request started.
                long currentTimeMSec = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (loader.hasFailed()) {
                        return playlist;
                    }
                    // Age of the file. Example: now 10,000 and timestamp 4,000 give an age of
                    // 6,000; with maxAgeMSec 5,000 the file is STALE, with 0 it is accepted. A
                    // timestamp later than now gives a negative age, which is also stale when the
                    // check is on.
                    timeModifiedMSec = currentTimeMSec - loader.timestamp;
                    if (maxAgeMSec > 0 && (timeModifiedMSec < 0 || timeModifiedMSec > maxAgeMSec)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        playlist = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    return playlist;
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported as NOT_FOUND rather than as a load error, and without
                // a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component can check progress without a service instance;
     * returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(Radio85789_PlaylistManager.PREFS_NAME, Radio85789_PlaylistManager.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            loadStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return loadStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(Playlist playlist) {
        Radio85789_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Writes the playlist to the file and broadcasts PLAYLIST_SAVED. It sets ERROR_SAVING and
     * broadcasts an error instead when the playlist is null, the filename is null or empty, or the
     * write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field; onDestroy skips cancelling the loader while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) { return; }
        
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(Radio85789_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Radio85789_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status, then persists it. commit writes synchronously, so readStatus
     * in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Persist the status so that other components can read it.
        SharedPreferences prefs = getSharedPreferences(Radio85789_PlaylistManager.PREFS_NAME, Radio85789_PlaylistManager.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so setStatus must run first for the broadcast to carry the
     * right failure reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio85789_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio85789_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Radio85789_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio85789_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return Radio85789_PlaylistManager.sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Radio85789_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading and isSaving both also return true during EXPANDING, so a caller checking either
     * one sees an expand in progress, which may end in a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Radio85789_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Radio85789_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast is sent through it
        // from the worker thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a file write is not cut off.
        // Otherwise a running or pending loader is marked cancelled, and a running or pending
        // expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        
        String action = intent.getAction();
        if (Radio85789_PlaylistManager.ACTION_LOAD.equals(action)) {
            // Set before validation so readers see the job as started; an empty filename then
            // turns it into ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(Radio85789_PlaylistManager.EXTRA_FILENAME);
            // A missing extra defaults to 86400000 ms, which is 24 hours; createLoadIntent always
            // sends 0 instead.
            long maxAgeMSec = intent.getLongExtra(Radio85789_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            Playlist playlist = loadPlaylist(filename, maxAgeMSec);
            // Checked even when loadPlaylist returned a playlist: a cancel of this service, the
            // loader or an earlier expander turns the result into CANCELLED_LOADING.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(Radio85789_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before broadcasting so receivers can fetch the playlist with
                    // getSharedPlaylist; the broadcast carries only its filename and id.
                    Radio85789_PlaylistManager.sharedPlaylist = playlist;

                    loadedIntent.putExtra(Radio85789_PlaylistManager.EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(Radio85789_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                // The status extra tells why: STALE or NOT_FOUND from loadPlaylist, ERROR_LOADING
                // after an IOException, or still LOADING when the loader failed without throwing.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Radio85789_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Radio85789_PlaylistManager.EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(Radio85789_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (Radio85789_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding works on the playlist from an earlier load or setSharedPlaylist; without
            // one it fails at once.
            Playlist playlist = Radio85789_PlaylistManager.sharedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            
            // The four ids must name string-array resources; getStringArray throws
            // Resources.NotFoundException for an id that does not resolve, such as the default 0.
            int filesResId = intent.getIntExtra(Radio85789_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(Radio85789_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(Radio85789_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(Radio85789_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(Radio85789_PlaylistManager.EXTRA_FILENAME);
            // An empty filename disables saving. A null filename with the flag set still attempts
            // a save, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Radio85789_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Copy the playlist's header fields to the expander before expanding.
                        expander.name = playlist.name;
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.genre = playlist.genre;
                        expandedPlaylist = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // A cancel of the expander wins over any result it built, so a cancelled expansion
            // never replaces the shared playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                
                // AudioService is told before the broadcast is sent and before the shared playlist
                // is replaced.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(Radio85789_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the loaded one, so a later ACTION_SAVE writes
                    // the expanded version.
                    Radio85789_PlaylistManager.sharedPlaylist = expandedPlaylist;

                    expandedIntent.putExtra(Radio85789_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }

                // The status then moves from EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (Radio85789_PlaylistManager.ACTION_SAVE.equals(action)) {
            // Saves whatever shared playlist is current; with none, savePlaylist sets
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            String filename = intent.getStringExtra(Radio85789_PlaylistManager.EXTRA_FILENAME);
            Playlist playlist = Radio85789_PlaylistManager.sharedPlaylist;

            savePlaylist(playlist, filename);
        } else if (Radio85789_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy with an earlier job, which onHandleIntent could not do. It sets the flags the
     * worker checks after loading or expanding, then asks the service to stop; the cancel intent
     * is still passed to super.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (Radio85789_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
