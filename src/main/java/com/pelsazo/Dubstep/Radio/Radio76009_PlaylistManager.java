/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. Each request records its progress as a PlaylistStatus. setStatus keeps that status both in
 * a field and in shared preferences, so the static getStatus, isLoading, isSaving and isExpanding
 * can read it from any context. Results go out as local broadcasts whose extras carry the
 * filename, playlist id or status. The last loaded or expanded playlist is kept in a static field
 * that EXPAND and SAVE work on, so they need a prior LOAD or setCurrentPlaylist call.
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

public class Radio76009_PlaylistManager extends IntentService  {
	/**
	 * Last status set by setStatus. broadcastError and the not-loaded broadcast report its name,
	 * so it must be set before they send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and never cleared in this instance. After a cancel, every later
	 * LOAD reports CANCELLED_LOADING and every later EXPAND stops at its cancelled check.
	 */
	private volatile boolean cancelled;

	/**
	 * Loader and expander of the running or most recent request, kept so onStartCommand and
	 * onDestroy can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared by all instances. It is replaced on each successful LOAD or EXPAND and read by EXPAND
     * and SAVE.
     */
    private static Playlist currentPlaylist;
	
	public Radio76009_PlaylistManager() {
        super("Radio76009_PlaylistManager");
	}

	/**
	 * Returns the playlist, or null when the load is cancelled, fails, is too old or hits an IO
	 * error. A cancelled or failed load returns without touching the status, so it stays LOADING.
	 * Age is the start time minus the loader's timestamp: with a limit of 86400000 ms and an age
	 * of 90000000 ms the status becomes STALE, and a timestamp later than the start gives a
	 * negative age that is STALE too.
	 */
	private Playlist loadPlaylist(String filename, long maxFilePlaylistAgeMillis) {
        loader = new Playlist.PlaylistLoader();
	    if (loader == null)
	        return null;

        Playlist playlist = null;

        try {
            long startTime = System.currentTimeMillis();

            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed())
                return null;

            long playlistAge = startTime - loader.timestamp;
            //if maxFilePlaylistAgeMillis is zero, we don't care if it's stale.
            if ((maxFilePlaylistAgeMillis > 0) && ((playlistAge < 0) || (playlistAge > maxFilePlaylistAgeMillis))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told of the new playlist here, before onHandleIntent stores it as
            // current and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // A missing file gets its own status and no stack trace.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

	/**
	 * Writes the playlist through a loader built from it, then broadcasts PLAYLIST_SAVED with the
	 * filename. A null playlist, a null or empty filename, or an IO error sets ERROR_SAVING and
	 * sends the error broadcast instead. The loader field is replaced, so onDestroy sees this save
	 * loader while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null ||  "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(intent);


        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	 /**
	  * Sends the error broadcast with the current status name. Filename and playlist id are added
	  * only when not null, so receivers must treat both as optional.
	  */
	 private void broadcastError(String filename, String playlistId) {
         Intent intent = new Intent();
         intent.setAction("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.broadcast.ERROR");
         intent.addCategory(Intent.CATEGORY_DEFAULT);

         intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS", status.name());

         if (filename != null)
             intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);

         if (playlistId != null)
             intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);

         broadcastManager.sendBroadcast(intent);
     }

	/**
	 * Reads the status persisted by setStatus, or UNKNOWN if none was stored yet. The stored
	 * string must name a PlaylistStatus constant, since valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			String statusString = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	// commit writes the value before returning, on whichever thread runs the request.
    	SharedPreferences sharedPrefs = getSharedPreferences("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager", MODE_PRIVATE);
    	if (sharedPrefs != null) {
    		SharedPreferences.Editor editor = sharedPrefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
	}

	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like isLoading, this is also true while EXPANDING, so both checks hold during an expansion.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a file of
	 * any age instead of the one-day default that onHandleIntent applies when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.action.LOAD", null, context, Radio76009_PlaylistManager.class);
		i.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
		  i.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return i;
	}

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //if we're in the middle of saving, we don't want to cancel the loader.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // The loader is cancelled by writing its state field directly, as onStartCommand also
            // does.
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander!= null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                //if we were cancelled, we report an error
                if (cancelled ||  ((loader != null) && loader.isCancelled()) ||  ((expander != null) && expander.isCancelled())) {
                    // The cancel flags are checked before the result, so a playlist read before
                    // cancellation is discarded and not made current.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    //it was a load event, so we do the loading error broadcast.
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);
                        returnIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
                        returnIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(returnIntent);
                    }
                } else {
                    // Reached when loadPlaylist returned null without cancellation. The status
                    // extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                    // the loader failed.
                    Intent returnIntent = new Intent();
                    returnIntent.setAction("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    returnIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS", status.name());
                    returnIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(returnIntent);
                }

            } else if ("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist current = getCurrentPlaylist();
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured before expansion so error broadcasts can still name the
                // playlist.
                String playlistId = current.id;

                // The four array ids default to 0. Callers must pass all of them, since
                // getStringArray throws Resources.NotFoundException for an id that is not a string
                // array.
                int playlistResId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, so save can still be true, and savePlaylist
                // then sets ERROR_SAVING. An empty filename turns saving off.
                boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {

                        // The expander takes the current id and name, and the current playlist's
                        // description, genre, author and image are copied onto it before expand
                        // and build.
                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (expander != null) {
                            String[] playlistArray = resources.getStringArray(playlistResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            expander.description = current.description;
                            expander.genre = current.genre;
                            expander.author = current.author;
                            expander.imageUrl = current.imageUrl;

                            playlist = expander.expand(playlistArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }

                    }
                }

                // Cancellation is checked first, so a cancelled expansion is reported as
                // CANCELLED_EXPANDING even if build returned a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);

                        returnIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(returnIntent);
                    }

                    // Saving runs after the EXPANDED broadcast, so receivers hear of the new
                    // playlist before its save result.
                    if (save)
                        savePlaylist(playlist, filename);
                } else {
                    // Also reached when getResources returned null and no expansion ran.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if its input is invalid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME"));
            } else if ("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.action.CANCEL".equals(action)) {
                // this action is handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.action.CANCEL".equals(action)) {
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

    /**
     * The action and broadcast names above start with this prefix; the extra keys do not.
     */
    static public String getActionPrefix() {
		return "com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.";
	}

}
