/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, chooses among
 * them by the intent action built from getActionPrefix(), and reports each outcome as a local
 * broadcast. Status is kept in a volatile field and mirrored into shared preferences under
 * "STATUS", so the static helpers such as readStatus and isExpanding can query it from any
 * component that has a Context. The static currentPlaylist links the steps: a successful LOAD
 * stores its result there, EXPAND reads it, builds an expanded playlist from four string-array
 * resources and replaces it, and SAVE writes whatever it holds. CANCEL is acted on in
 * onStartCommand on the main thread, which sets the cancelled flag, cancels any live loader or
 * expander and stops the service.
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
 * Helper service to carry out the loading, expanding and saving of a playlist, 
 * so as to avoid responsiveness issues with doing it in the UI thread. 
 */
public class Radio85788_PlaylistManager extends IntentService {
	
    /**
     * PREFS_NAME is both the shared-preferences file name and, with a trailing dot, the action
     * prefix, so changing it changes every action and broadcast string that other components must
     * match.
     */
    private static final String PREFS_NAME = "com.pelsazo.Dubstep.Radio.Radio85788.PlaylistManager",
    							  // Keys for 'extra' fields of intents we receive or broadcast:
    						    KEY_FILENAME = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
    						    KEY_FILES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID",
    						    KEY_TITLES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID",
    						    KEY_DESCRIPTIONS_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    						    KEY_TRACK_TYPES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    						    KEY_SAVE_AFTER_EXPANDING = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
    						    KEY_STATUS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS",
    						    KEY_MAX_AGE_MILLISECS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
    						    KEY_PLAYLIST_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the error and not-loaded broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    //////////////////////////////////////////////////////////////////////
	// Internal helper object to carry out loading: 
    //////////////////////////////////////////////////////////////////////
	private volatile Playlist.PlaylistLoader loader;
	
    //////////////////////////////////////////////////////////////////////
	// Internal helper object to carry out expanding: 
    //////////////////////////////////////////////////////////////////////
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the playlist outlives a single intent and a single service instance for as long
	 * as the process lives.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND handling check it to turn their outcome into a
	 * cancellation error.
	 */
	private volatile boolean cancelled;
    
    //////////////////////////////////////////////////////////////////////
	// For sending broadcasts
    //////////////////////////////////////////////////////////////////////
	private LocalBroadcastManager broadcastManager;
	/**
	 * Suffixes appended to getActionPrefix(); receivers must register for the full prefixed
	 * action.
	 */
	private static final String PLAYLIST_LOADED_ACTION_EXTENSION = "broadcast.PLAYLIST_LOADED",
								PLAYLIST_EXPANDED_ACTION_EXTENSION = "broadcast.PLAYLIST_EXPANDED",
								PLAYLIST_SAVED_ACTION_EXTENSION = "broadcast.PLAYLIST_SAVED",
								ERROR_ACTION_EXTENSION = "broadcast.ERROR";

	/**
	 * Constructor just needs to identify this service to the super constructor.
	 */
	public Radio85788_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio85788_PlaylistManager");
	}
	
	/**
	 * Simple constructor for creation of a LOAD intent.
	 * @param playlistFilename The filename of the XML file to load.
	 * @return The created intent.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// The action string must equal the one compared in onHandleIntent, and the explicit class
		// targets this service.
		Intent intent = new Intent(Radio85788_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio85788_PlaylistManager.class);
		intent.putExtra(KEY_FILENAME, playlistFilename);
		// 0 skips the staleness check because loadPlaylist checks age only when maxAgeMillis > 0;
		// an intent without this extra gets the one-day default read in onHandleIntent.
		intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L); // Disable the stale check
		return intent;
	}
	
	/**
	 * Returns a Playlist only when the load was neither cancelled nor failed and is not stale,
	 * otherwise null. Example: maxAgeMillis 86400000 with a file timestamp two days old gives age
	 * 172800000 > 86400000, so the status becomes STALE and null is returned; a future timestamp
	 * (negative age) is also stale. A cancelled or failed load sets no status here, so it stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		// Kept in the field so onStartCommand and onDestroy can cancel it while the load runs.
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from the time of the request.
				long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = (now - loader.timestamp);
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Read the current status of this PlaylistManager from its shared preferences.
	 * Failing that, just return UNKNOWN.
	 * @param context
	 * @return The current status of this PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// With no stored "STATUS" the result is UNKNOWN; a stored string that is not a constant
		// name makes Enum.valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Mode 0 is MODE_PRIVATE, and this is the same file that setStatus writes.
		SharedPreferences prefs = context.getSharedPreferences(Radio85788_PlaylistManager.PREFS_NAME, 0);
		if (prefs != null && prefs.contains("STATUS")) {
			 status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * @return The prefix used for all actions (intent filters) for this service.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist settingCurrentPlaylist) {
		currentPlaylist = settingCurrentPlaylist;
	}
	
	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		
		// Stays false for a null playlist, a null or empty path, or an IOException, so each of
		// these ends in ERROR_SAVING and an error broadcast.
		boolean savedOK = false;
		
		if (playlist != null && path != null && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, but onDestroy skips cancelling it while status is SAVING,
			// which lets a save finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, path);
				savedOK = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (savedOK) {
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Radio85788_PlaylistManager.getActionPrefix() + PLAYLIST_SAVED_ACTION_EXTENSION);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(KEY_FILENAME, path);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		
		if (!savedOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// With a null path, broadcastError leaves the filename extra out.
			broadcastError(path, null);
		}
	}
	
	/**
	 * Set the status of this PlaylistManager internally and also in its shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first, so broadcasts built afterwards report the new status;
		// commit() writes synchronously, so readStatus sees the value once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(Radio85788_PlaylistManager.PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Simple helper method to generate error broadcasts using the limited information
	 * currently available to this PlaylistManager.
	 */
	private void broadcastError(String filename, String playlistId) {
		// The status extra lets receivers tell causes such as NOT_FOUND and ERROR_LOADING apart;
		// null filename or id arguments are simply omitted.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio85788_PlaylistManager.getActionPrefix() + ERROR_ACTION_EXTENSION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(KEY_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(KEY_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * @return The current playlist, or null if none is set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the preferences rather than the field, so they work without a reference
	 * to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/////////////////////////////////////////////////////////////////////////
	// Service life cycle overrides
	/////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this, and onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// An unfinished load is cancelled unless a save is under way; an expansion that is running
		// or pending is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		if (intent != null) {
			String action = intent.getAction();
			if (("" + Radio85788_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is written before the filename is checked, so isLoadingOrExpanding
				// reports true at once.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(KEY_FILENAME);
				// The default maximum age is one day (86400000 ms); createLoadIntent passes 0 to
				// turn the check off.
				long maxAgeMillis = intent.getLongExtra(KEY_MAX_AGE_MILLISECS, 86400000L);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist result = loadPlaylist(playlistFilename, maxAgeMillis);
				
					// If loading or expanding has been cancelled, then broadcast an error message instead:
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(playlistFilename, null);
					} else if (result != null) {
						// Signal success:
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio85788_PlaylistManager.getActionPrefix() + PLAYLIST_LOADED_ACTION_EXTENSION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success.
						currentPlaylist = result;
						broadcastIntent.putExtra(KEY_FILENAME, playlistFilename);
						broadcastIntent.putExtra(KEY_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// Playlist not loaded:
						Intent broadcastIntent = new Intent();
						// Covers STALE, NOT_FOUND, ERROR_LOADING and a failed load that left the
						// status at LOADING; the status extra tells them apart.
						broadcastIntent.setAction(Radio85788_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(KEY_STATUS, this.status.name());
						broadcastIntent.putExtra(KEY_FILENAME, playlistFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (("" + Radio85788_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a playlist that was loaded or set beforehand; without one the
				// result is ERROR_EXPANDING with neither filename nor id.
				Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = initialPlaylist.id;
					// Each missing resource id stays 0, which names no resource, so getStringArray
					// throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(KEY_FILES_RES_ID, 0), 
				    titlesResId = intent.getIntExtra(KEY_TITLES_RES_ID, 0), 
				    descriptionsResId = intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0), 
				    trackTypesResId = intent.getIntExtra(KEY_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(KEY_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test and reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(KEY_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
						return;
					} else if (initialPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so CANCEL or onDestroy can cancel it during
							// expand().
							expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId), 
								  titles = resources.getStringArray(titlesResId), 
								  descriptions = resources.getStringArray(descriptionsResId), 
							      trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expander copies the initial playlist's metadata and existing
								// entries, so the expanded playlist keeps them.
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.description = initialPlaylist.description;
								playlistExpander.version = initialPlaylist.version;
								playlistExpander.category = initialPlaylist.category;
								playlistExpander.entries = initialPlaylist.entries;
								
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							} 
						} 
					}
									
					// If the expand was cancelled, broadcast an error instead.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is notified before currentPlaylist is replaced and the
						// expanded broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio85788_PlaylistManager.getActionPrefix() + PLAYLIST_EXPANDED_ACTION_EXTENSION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(KEY_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the expanded broadcast, so receivers see EXPANDED
						// before SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (("" + Radio85788_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVING is also set again inside savePlaylist when its inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(KEY_FILENAME));
			} else if (("" + Radio85788_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which is why CANCEL can reach a loader
	 * or expander that onHandleIntent is using at that moment.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (("" + Radio85788_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				// Cancel loading and/or expanding if it's in progress:
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Now stop the service itself:
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, and onHandleIntent then ignores
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
