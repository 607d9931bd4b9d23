/*
 * Background service that loads a saved playlist from a file, expands a stub playlist from
 * string-array resources, and saves playlists, reporting each outcome as a local broadcast.
 * Requests arrive as intents and run one at a time on the IntentService worker thread through
 * onHandleIntent. A cancel intent acts at once in onStartCommand by setting the cancelled flag and
 * cancelling the live loader or expander. Progress is kept in status and copied to shared
 * preferences by setStatus, so static helpers such as isLoading can read it without the instance.
 * The loaded or expanded playlist is kept in the static currentPlaylist, which expand and save
 * requests then work on.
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
 * A service for loading, expanding and saving Playlist objects.
 * Loading and saving are carried out in a background thread.
 */

public class Radio76018_PlaylistManager extends IntentService {
	static final String PLAYLIST_MANAGER = 
			"com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager";

	static final String ACTION_LOAD = 
			"com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = 
			"com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = 
			"com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = 
			"com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED = 
			"com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = 
			"com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = 
			"com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = 
			"com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_MANAGER_ERROR = 
			"com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = 
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = 
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = 
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = 
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = 
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Shared by every instance and by the static accessors; set after a successful load or expand,
	 * or through setCurrentPlaylist, and used as the input of expand and save requests.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it;
	 * change it only through setStatus so the preference copy stays in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save, so onStartCommand and onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	
	public Radio76018_PlaylistManager() {
		super("Radio76018_PlaylistManager");
	}

	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, which applies only when maxAge is
	 * above zero, so a file of any age is accepted; without this extra onHandleIntent would use
	 * one day.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent pmIntent = new Intent(ACTION_LOAD, null, context, Radio76018_PlaylistManager.class);
		pmIntent.putExtra(EXTRA_FILENAME, filename);
		pmIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return pmIntent;
	}
	
	/**
	 * Returns the loaded playlist and sets FRESH, or returns null with STALE, NOT_FOUND or
	 * ERROR_LOADING, or with the status left unchanged when the loader reports cancellation or
	 * failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		
		if (loader != null) {
			try {
				// Taken before loading so the age is measured from the start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				
				// Example: with maxAge 86400000 and a file stamped 90000000 ms before now, age
				// exceeds maxAge and the result is STALE; a timestamp later than now gives a
				// negative age and is also stale.
				long age = now - loader.timestamp;
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.toPlaylist(this);
									
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED and
					// sets currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		
		return playlist;
	}
	
	/**
	 * Reads the copy written by setStatus, so it works from any context without the service
	 * instance, giving UNKNOWN when nothing is stored; Enum.valueOf throws if the stored text is
	 * not a constant name, which setStatus avoids by storing name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus tempStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLIST_MANAGER, 0);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			tempStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return tempStatus;
	}
	
	/**
	 * Every ACTION_ constant starts with this prefix, so a receiver can match all of them by it;
	 * the EXTRA_ keys use a different prefix and do not.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER + ".";
	}
	
	static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
		currentPlaylist = theCurrentPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching the
	 * loader field.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null ||
				filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
	
		    // Replaces the loader field, so while a save runs, cancel requests and onDestroy act
		    // on this save loader.
		    loader = new Playlist.PlaylistLoader(playlist);
		    if (loader != null) {
		        try {
		        	loader.save(this, filename);
		        	
		        	setStatus(PlaylistStatus.SAVED);
		
		    		Intent broadcastIntent = new Intent();
		    		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    	    broadcastManager.sendBroadcast(broadcastIntent);
		        }
		        catch (IOException e) {
		        	e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(filename, null);
		        }
		    }
		}
	}

	/**
	 * commit() writes synchronously, so once this returns, readStatus from another component sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER, 0);
		if (sharedPrefs != null) {
			SharedPreferences.Editor tempEditor = sharedPrefs.edit();
			if (tempEditor != null) {
				tempEditor.putString("STATUS", theStatus.name());
				tempEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status as EXTRA_STATUS, so callers set the failure status first; the
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	    broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expand request may
	 * save its result afterwards.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus tempStatus = readStatus(context);
		return (tempStatus == PlaylistStatus.LOADING ||
				tempStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus tempStatus = readStatus(context);
		return (tempStatus == PlaylistStatus.SAVING ||
				tempStatus == PlaylistStatus.EXPANDING);
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast of this service goes through this manager, so they reach only receivers
    	// registered in the same app.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader working on a save is left alone so the save can finish, while a pending or
    	// running expander is cancelled in either case.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isPending() || loader.isRunning())) {
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if (expander != null && 
    			(expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
	
	/**
	 * Runs on the worker thread, one intent at a time in arrival order; each branch but cancel
	 * sets a starting status, does its work and ends with one success, not-loaded or error
	 * broadcast, plus a save broadcast when an expand also saves.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
	    		long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
	    				86400000L);
	    		
	    		Playlist playlist = null;
	    		if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	    		}
	    		else {
	    			playlist = loadPlaylist(filename, maxAgeInMilliseconds);

	        		// Cancellation is checked before the result, so a cancelled request reports
	        		// CANCELLED_LOADING even when a playlist came back.
	        		if (cancelled || (loader != null && loader.isCancelled()) ||
	        				(expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	    			}
	    			else if (playlist != null) {
	    				if (playlist != null) {
	    		    		Intent broadcastIntent = new Intent();
	    		    		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	    		    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		    		currentPlaylist = playlist;
	    		    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    		    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    		    	    broadcastManager.sendBroadcast(broadcastIntent);
	    				}
	    			}
	    			else {
	    				Intent notLoadedIntent = new Intent();
	    				notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	    				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	    				broadcastManager.sendBroadcast(notLoadedIntent);
	    			}
	    		}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Needs a stub in currentPlaylist from an earlier load or setCurrentPlaylist;
				// without one the request ends as ERROR_EXPANDING with no playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				String playlistId = null;
				Playlist stubPlaylist = currentPlaylist;
	    		if (stubPlaylist != null) {
	    			playlistId = stubPlaylist.id;
					int filesId = 0;
					int titlesId = 0;
					int descriptionsId = 0;
					int trackTypesId = 0;
					boolean saveAfterExpanding = false;
					String filename = null;
					
	    			// Missing ids stay 0, which is not a valid resource id, so callers must supply
	    			// all four string-array ids for getStringArray to succeed.
	    			filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesId);
	    			titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesId);
	    			descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsId);
	    			trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesId);
	    			filename = intent.getStringExtra(EXTRA_FILENAME);
	    			// An empty filename turns saving off; a null filename with the save flag set
	    			// still reaches savePlaylist, which reports ERROR_SAVING.
	    			if ("".equals(filename)) {
	    				saveAfterExpanding = false;
	    			}
	    			else {
	    				saveAfterExpanding = 
		    				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    			}
	    			// Checked before any work, so once a cancel has been received by this instance
	    			// every later expand stops here.
	    			if (cancelled) {
	    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	    		broadcastError(null, stubPlaylist.id);
						
	    	    		return;
	    			}
	    			else if (stubPlaylist != null) {
				        Resources resources = getResources();
				        if (resources != null) {
				        	expander = new Playlist.PlaylistExpander(stubPlaylist.id, 
				        			stubPlaylist.name);
				        	if (expander != null) {
				        		String[] files = resources.getStringArray(filesId);
				        		String[] titles = resources.getStringArray(titlesId);
				        		String[] descriptions = resources.getStringArray(descriptionsId);
				        		String[] trackTypes = resources.getStringArray(trackTypesId);
				        		// The stub's folder, prefix, suffix and extension go to the
				        		// expander along with the stub's id and name.
				        		expander.folder = stubPlaylist.folder;
				        		expander.prefix = stubPlaylist.prefix;
				        		expander.suffix = stubPlaylist.suffix;
				        		expander.extension = stubPlaylist.extension;
				        		playlist = expander.expand(files, titles, descriptions, trackTypes).build();
				        	}
				        }
	    			}
				
		    		if (expander != null && expander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		    		}
		    		else if (playlist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);

		        		// AudioService receives the expanded playlist. currentPlaylist becomes the
		        		// expanded one just below.
		        		AudioService.onPlaylistExpanded(playlist);
		        		
						if (playlist != null) {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		currentPlaylist = playlist;
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    	    broadcastManager.sendBroadcast(broadcastIntent);
						}
		    			
		    			// The save sets SAVING and then SAVED or ERROR_SAVING, so after an
		    			// expand-and-save the stored status no longer reads EXPANDED.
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
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	    		}
	    				
			}
			else if (ACTION_SAVE.equals(action)) {
				// Works on whatever the last load, expand or setCurrentPlaylist left in
				// currentPlaylist; a null playlist is reported as ERROR_SAVING by savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while another request is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
    		String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf() without a start id stops the service even with other requests queued;
				// onDestroy then cancels anything still pending or running.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
