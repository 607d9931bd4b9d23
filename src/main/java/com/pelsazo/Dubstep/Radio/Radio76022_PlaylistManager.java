/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A cancel request is caught in onStartCommand on
 * the main thread, so it can reach a loader or expander that is still running. Each step writes
 * its status both to a field and to shared preferences, so other components can query it through
 * the static getStatus helpers. The current playlist lives in a static field. The loaded and
 * expanded broadcasts set it, and the expand and save actions read it.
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

public class Radio76022_PlaylistManager
	extends IntentService
{
	/**
	 * Base string for the action names, the broadcast names and the shared preferences file name.
	 */
	private static final String PLAYLIST_MANAGER = "com.pelsazo.Dubstep.Radio.Radio76022.PlaylistManager";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String PLAYLIST_MANAGER_EXTRA = "com.pelsazo.Dubstep.Radio.PlaylistManager";
	/**
	 * Status is stored in this preferences file under the key "STATUS", written by setStatus and
	 * read by getStatus.
	 */
	static final String PLAYLIST_MANAGER_SHARED_PREFS = PLAYLIST_MANAGER;
	/**
	 * Every action and broadcast constant below begins with this prefix, so receivers can match on
	 * it.
	 */
	public static String getActionPrefix () {
		return PLAYLIST_MANAGER + ".";
	}
	
	public static final String PLAYLIST_MANAGER_EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA + ".extra.FILENAME";
	public static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER + ".action.LOAD";
	public static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER + ".action.SAVE";
	/**
	 * Read as a long. A value of 0 or less disables the age check, and when the extra is absent,
	 * onHandleIntent uses 24 hours.
	 */
	public static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA + ".extra.MAX_AGE_MILLISECS";
    
	public static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER + ".broadcast.ERROR";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA + ".extra.PLAYLIST_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA + ".extra.STATUS";
	
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER + ".broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER + ".action.EXPAND";
	public static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER + ".action.CANCEL";
	public static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA + ".extra.FILES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA + ".extra.TITLES_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA + ".extra.DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA + ".extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when the filename extra is not the empty string.
	 */
	static public final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate and used by every broadcast method, so no broadcast can be sent before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status passed to setStatus; onDestroy and the not-loaded and
	 * error broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by the cancel action and checked by the load and expand paths.
	 */
	private volatile boolean cancelled;
    
	// Current playlist, shared through the static accessors below
	private static Playlist currentPlaylist;
	/**
	 * The playlist is static, so it survives from one service instance to the next.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio76022_PlaylistManager() {
		super("Radio76022_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Radio76022_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
    
	@Override
    public void onCreate () {
    	super.onCreate();
    	// Get the LocalBroadcastManager instance
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy () {
    	// Saving reuses the playlistLoader field, so this check keeps a save in progress from
    	// being marked cancelled.
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
	    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent (Intent intent) {
    	Playlist playlist;
    	
    	// IntentService can hand over a null intent, in which case nothing is done.
    	if (intent == null) {
    		return;
    	}
        final String action = intent.getAction();
        
        if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
        	
        	// Status is set before the extras are read, so isLoading reports true for the whole
        	// load.
        	setStatus(PlaylistStatus.LOADING);
        	final String file = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
        	// When the extra is absent, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
        	final long maxAgeMilliSecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            
            // A null or empty filename skips loading and reports ERROR_LOADING.
            if (file != null && ! "".equals(file)) {
    	        playlist = loadPlaylist(file, maxAgeMilliSecs);
            
            	// Any of the three cancellation signals turns the result into a CANCELLED_LOADING
            	// error instead of a loaded or not-loaded broadcast.
            	if ( ! cancelled && (playlistLoader == null || ! playlistLoader.isCancelled()) && (playlistExpander == null || ! playlistExpander.isCancelled())) {
		        	if (playlist != null) {
		        		broadcastLoaded(file, playlist);
		        	}
		        	else {
		        		// A null result carries whatever status loadPlaylist left, such as STALE
		        		// or NOT_FOUND.
		        		broadcastNotLoaded(file);
		        	}
            	}
            	else {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(file, null);
            	}
            }
            else {
            	setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(file, null);
            }
        }
        else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
        	String playlistId;
        	int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        	Resources resources;
        	boolean saveAfterExpanding;
        	String filename;
        	Playlist sourcePlaylist;
        	    	
        	playlist = null;
        	
        	setStatus(PlaylistStatus.EXPANDING);
        	// The playlist is copied to a local, so a change to the static field during expansion
        	// does not affect this run.
        	sourcePlaylist = currentPlaylist;
        	
            if (sourcePlaylist != null) {
            	saveAfterExpanding = false;
	            playlistId = sourcePlaylist.id;
	            // Each resource ID defaults to 0 when its extra is absent.
	            filesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
	            titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
	            descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
	            trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
	            
	            filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
	            // getStringExtra gives null when the extra is missing, and "".equals(null) is
	            // false, so the save flag is still read; savePlaylist then rejects the null
	            // filename.
	            if ( ! "".equals(filename)) {
	            	saveAfterExpanding = intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
	            }
	            
	            // A cancel that arrived earlier stops here, before any expander is created.
	            if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, sourcePlaylist.id);
	        		return;
            	}
	            else if (sourcePlaylist != null && (resources = getResources()) != null) {
            		// The expander is stored in the field so that onStartCommand and onDestroy can
            		// cancel it.
            		playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            		if (playlistExpander != null) {
            			String[] files = resources.getStringArray(filesResId);
            			String[] titles = resources.getStringArray(titlesResId);
            			String[] descriptions = resources.getStringArray(descriptionsResId);
            			String[] trackTypes = resources.getStringArray(trackTypesResId);
            			// A local copy of the volatile field, so the whole chain works on one
            			// object.
            			Playlist.PlaylistExpander expander = playlistExpander;
            			expander.author = sourcePlaylist.author;
            			expander.date = sourcePlaylist.date;
            			expander.baseUrl = sourcePlaylist.baseUrl;
            			expander.baseDirectory = sourcePlaylist.baseDirectory;
		            	// The four arrays are passed side by side, and build turns the expander's
		            	// result into a Playlist.
		            	playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            		}
	            }
	            
	            // Cancellation is checked first, so a cancelled run reports CANCELLED_EXPANDING
	            // even if a playlist was built.
	            if (playlistExpander != null && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlistId);
	            }
	            else if (playlist != null) {
	            	setStatus(PlaylistStatus.EXPANDED);
		            
		            // AudioService is told before the broadcast; broadcastExpanded also makes this
		            // the current playlist.
		            AudioService.onPlaylistExpanded(playlist);
	            	if (playlist != null) {
	                	broadcastExpanded(playlist);
	                }
	            	// Saving runs after the broadcast, moving the status on to SAVING and then to
	            	// SAVED or ERROR_SAVING.
	            	if (saveAfterExpanding) {
	            		savePlaylist(playlist, filename);
	            	}
	            }
	            else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, playlistId);
	            }
            }
            else {
            	// With no current playlist there is nothing to expand, so the error carries
            	// neither a filename nor a playlist ID.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            }
        }
        else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
            // Saves the static current playlist; a null playlist or filename ends as ERROR_SAVING
            // inside savePlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME));
        }
        else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand
        }
    }
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so cancelling takes effect
		// while another intent is being handled. The cancel intent is still queued and does
		// nothing in onHandleIntent.
		if (intent != null && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only if the load finished without being cancelled or failing and passed
	 * the age check. Along the way it sets FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMilliSecs) {
		PlaylistStatus errorStatus;
        Playlist playlist = null;
		
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader == null) {
    		return null;
    	}
    	
        try {
        	// The time is taken before loading, so the age is measured from when the load started.
        	long now = System.currentTimeMillis();
        	playlistLoader.load(this, filename);
        	if ( ! playlistLoader.isCancelled() && ! playlistLoader.hasFailed()) {
	        	long ageMilliSecs = now - playlistLoader.timestamp;
	        	// For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the
	        	// result is STALE and null. A negative age, meaning a timestamp ahead of now, is
	        	// also rejected unless the max age is 0 or less.
	        	if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
		        	playlist = playlistLoader.toPlaylist(this);
		        	setStatus(PlaylistStatus.FRESH);
		        	
		        	AudioService.onPlaylistLoaded(playlist);
        		}
	        	else {
	        		setStatus(PlaylistStatus.STALE);
	        		return null;
	        	}
	        }
        	// A cancelled or failed load returns null here and leaves the status at LOADING.
        	return playlist;
        } catch (FileNotFoundException e) {
        	errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
			e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // Only reached after one of the two exceptions above.
        setStatus(errorStatus);
        return playlist;
	}

	/**
	 * Wraps the playlist in a new loader and writes it to the named file, broadcasting either
	 * saved or error.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
    	// Replaces any loader left from a load, which is why onDestroy checks for SAVING.
    	playlistLoader = new Playlist.PlaylistLoader(playlist);
    	if (playlistLoader == null) {
    		return;
    	}
    	
        try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
        } catch (IOException e) {
			e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
	        return;
        }
	}

	/**
	 * Every caller runs on the worker thread, so the blocking commit does not stall the UI.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, 0);
    	if (sharedPreferences != null) {
    		SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString("STATUS", status.name());
    			prefsEditor.commit();
    		}
    	}		
	}
	
	/**
	 * Lets any component read the status from preferences without binding. It returns UNKNOWN when
	 * no status has been written.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, 0);
    	if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
    		String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
	}
	
    static boolean isExpanding (ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading (ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding (ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
	private void broadcastExpanded (Playlist playlist) {
		// Send an Intent with an action and data
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before sending, so receivers that call getCurrentPlaylist
		// see the expanded one.
		currentPlaylist = playlist;
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);		
	}

	private void broadcastSaved (String filename) {
		// Send an Intent with an action and data
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);		
	}

	private void broadcastLoaded (String filename, Playlist playlist) {
		// Send an Intent with an action and data
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before sending, so receivers get the loaded playlist from
		// getCurrentPlaylist.
		currentPlaylist = playlist;
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);		
	}
    
	private void broadcastNotLoaded (String filename) {
		// Send an Intent with an action and data
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field tells receivers why nothing was loaded.
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);		
	}

	private void broadcastError (String filename, String playlistId) {
		// Send an Intent with an action and data
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        // A filename or playlist ID is added only when non-null, so receivers can test which one
        // is present with hasExtra.
        if (filename != null) {
        	intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);		
	}
    
}
