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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Each
 * step's status is stored in SharedPreferences so that other components can read it with
 * readStatus().
 */
public class Radio76014_PlaylistManager extends IntentService {
	
	/**
	 * The manager's current playlist, which may have been loaded from a file, or expanded 
	 * from resource arrays of files, titles, descriptions and track types. Once a playlist is 
	 * loaded or expanded, a reference to it is kept in this static variable.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * The status of the manager
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The object used to build the playlist (in cases in which the playlist is expanded from 
	 * resource arrays).
	 */
	private volatile Playlist.PlaylistExpander builder;
	
	/**
	 * The object used to load or save the playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Indicates whether the manager was cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The object used to broadcast actions
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/** Defines an intent action for expanding a playlist */
	private static final String ACTION_EXPAND = getActionPrefix()  + "action.EXPAND";
	
	/** Defines an intent action for saving a playlist */
	private static final String ACTION_SAVE = getActionPrefix()  + "action.SAVE";
	
	/** Defines an intent action for loading a playlist */
	private static final String ACTION_LOAD = getActionPrefix()  + "action.LOAD";
	
	/** Defines an intent action for cancelling the current task */
	private static final String ACTION_CANCEL = getActionPrefix()  + "action.CANCEL";
	
	/**
	 * Defines an intent action to broadcast when a playlist was successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()  
		+ "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Defines an intent action to broadcast when a playlist was not loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()  
		+ "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Defines an intent action to broadcast when a playlist was successfully saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()  
		+ "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Defines an intent action to broadcast when a playlist was successfully expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()  
		+ "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Defines an intent action to broadcast when an error occurred.
	 */
	public static final String BROADCAST_ERROR= getActionPrefix()  
		+ "broadcast.ERROR";
	
	/** 
	 * Defines an intent extra which maps to the playlist filename, stored as a string, 
	 * if the playlist was loaded or saved to a file.
	 */
	public static final String EXTRA_FILENAME = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME";
	
	/** 
	 * Defines an intent extra which maps to the playlist id, stored as a string.
	 */
	public static final String EXTRA_PLAYLIST_ID = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID";
	
	/** 
	 * Defines an intent extra which maps to the status of whatever the manager just loaded, expanded,
	 * or saved.
	 */
	public static final String EXTRA_STATUS = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS";
	
	/** 
	 * Defines an intent extra which maps to the maximum age of the playlist, stored as a long containing 
	 * a number of milliseconds, used to determine if the playlist is too old.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** 
	 * Defines an intent extra which specifies whether the playlist is to be saved 
	 * after being expanded.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Defines an intent extra which maps to the resource id of the array of files.
	 */
	public static final String EXTRA_FILES_RES_ID = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Defines an intent extra which maps to the resource id of the array of titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Defines an intent extra which maps to the resource id of the array of descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Defines an intent extra which maps to the resource id of the array of track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** The name of the playlist manager's SharedPreferences where the manager's status is 
	 * stored. */
	public static final String GENERAL_PREFERENCES_KEY = 
		"com.pelsazo.Dubstep.Radio.Radio76014.PlaylistManager";
	
	/** 
	 * The key used by the manager's SharedPreferences to store the manager's status which is 
	 * a String that maps to one of the PlaylistStatus enum values.
	 */
	public static final String STATUS_KEY = "STATUS";
	
	
	/**
	 * Every ACTION_ and BROADCAST_ name starts with this prefix, so changing it renames all of
	 * them at once.
	 */
	public static String getActionPrefix() {
		return "com.pelsazo.Dubstep.Radio.Radio76014.PlaylistManager.";
	}
	
	
	/**
	 * Creates an Intent to load a playlist with the specified file name.
	 * 
	 * @param context The Context
	 * @param filename The file name
	 * @return The Intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio76014_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist(), so a file of any age
		// is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	

	/** An empty constructor */
	public Radio76014_PlaylistManager() {
		super("Radio76014_PlaylistManager");
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	

	/**
	 * Sets the value of the currentPlaylist field
	 * 
	 * @param currentPlaylist The playlist value
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio76014_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			// CANCEL is handled here, on the main thread, because onHandleIntent() runs intents in
			// order. A cancel queued behind a running load or expand would only be seen after that
			// work had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by super, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent == null) return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				// filename may be null here, in which case the error broadcast carries no filename
				// extra.
				broadcastError(filename, null);
				return;
			}
			
			Playlist result = loadPlaylist(filename, maxAgeMillis);
			
			// Cancellation is checked after loading and wins over any result, so a cancelled load
			// never broadcasts PLAYLIST_LOADED.
			if (cancelled || (loader != null && loader.isCancelled()) 
					|| (builder != null && builder.isCancelled())) {	
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (result != null) {
				broadcastPlaylistLoaded(filename, result);
				
			} else {
				// The status extra of this broadcast holds the status that loadPlaylist() left,
				// for example STALE or NOT_FOUND.
				broadcastPlaylistNotLoaded(filename);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist oldPlaylist = currentPlaylist;
			String oldPlaylistId = null;
			
			// Expanding needs a playlist that was already loaded or expanded. Without one, the
			// error broadcast carries neither a filename nor an id.
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;

			} else {
				oldPlaylistId = oldPlaylist.id;
			}
			
			// All four resource ids must be supplied. A missing extra reads as 0, which
			// getStringArray() rejects with Resources.NotFoundException.
			int filesResId = intent.getIntExtra(Radio76014_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(Radio76014_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(Radio76014_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 
				0);
			int trackTypesResId = intent.getIntExtra(Radio76014_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = 
				intent.getStringExtra(Radio76014_PlaylistManager.EXTRA_FILENAME);
			// An empty filename turns off saving. A null filename passes this test, but
			// savePlaylist() then reports ERROR_SAVING.
			boolean saveAfterExpanding = 
				!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist = null;
			
			if (cancelled) {	
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				
				return;
			} else if (oldPlaylist != null) {
				Resources resources = getResources();
				
				if (resources != null) {
					builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
					
					if (builder != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// The new playlist keeps the old playlist's url, genres, xmlFile and
						// tracks, and addTracks() works from those.
						builder.url = 
							oldPlaylist.url;
						builder.genres = 
							oldPlaylist.genres;
						builder.xmlFile = 
							oldPlaylist.xmlFile;
						builder.tracks = oldPlaylist.tracks;
						
						newPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel that arrives during the build wins over a built playlist.
			if (builder != null && builder.isCancelled()) {		
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the new playlist before the broadcast replaces
				// currentPlaylist with it.
				AudioService.onPlaylistExpanded(newPlaylist);
				broadcastPlaylistExpanded(newPlaylist);
				
				// Saving happens only after the expansion is broadcast, so a failed save leaves
				// the expanded playlist in place.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If no playlist has been loaded, currentPlaylist is null and the save reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// nothing to do here; cancelling is handled in onStartCommand()
		}
	}
	
	
	@Override
	public void onDestroy() {
		
		/* If the playlist is currently being saved, then the output stream
		 * shouldn't be cancelled.  In this case, the operation should complete.
		 */
		if (status == PlaylistStatus.SAVING) {
			
		} else {
			// A save in progress is left to finish. Only a loader that is reading or writing is
			// marked cancelled.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {			
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}


	/**
	 * Saves the specified playlist to the specified location.
	 * 
	 * @param playlist The playlist
	 * @param filename The file name
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		// Every failed path, including a null playlist, a null or empty filename, or an
		// IOException, falls through to ERROR_SAVING. Only success returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Loads the specified playlist from the specified location.
	 * 
	 * @param filename The file name
	 * @param maxAgeMillis The maximum amount of time (in milliseconds) since the playlist could have been updated
	 * @return The playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		try {
			// The time is taken before reading, so the time spent reading does not count toward
			// the age.
			final long now = System.currentTimeMillis();
			
			if (loader == null) return null;
			loader.load(this, filename);
			
			if (loader.isCancelled() || loader.hasFailed()) {
				// Loading was cancelled or failed
				return null;
			}
			
			// For example, with maxAgeMillis 86400000 and a timestamp 25 hours old, age is
			// 90000000, so the playlist is STALE.
			final long age = now - loader.timestamp;
			
			// A negative age, meaning a timestamp in the future, is treated as stale too. A
			// maxAgeMillis of 0 or less skips the check.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {	
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	/**
	 * Sets the status of the manager
	 * 
	 * @param status The new status
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first because the broadcast methods read status.name() right after
		// setStatus().
		this.status = status;
		
		final SharedPreferences sharedPreferences = 
			getSharedPreferences(GENERAL_PREFERENCES_KEY, Context.MODE_PRIVATE);
		
		if (sharedPreferences == null) return;
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		
		if (editor == null) return;
		editor.putString(STATUS_KEY, status.name());
		// commit() writes synchronously, so the stored status is already in place when the
		// broadcast that follows is sent.
		editor.commit();
	}
	
	
	/**
	 * Returns the previously stored status of the manager.  
	 * 
	 * @param contextWrapper The ContextWrapper used to access the SharedPreferences that store data about 
	 * the manager's status.
	 * @return The status
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// If nothing has been stored yet, the status is UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sharedPreferences = 
			contextWrapper.getSharedPreferences(GENERAL_PREFERENCES_KEY, Context.MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS_KEY)) {
				// valueOf() throws IllegalArgumentException for a name that is not a
				// PlaylistStatus. Stored values come only from setStatus().
				status = 
					PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	
	/**
	 * Returns true if the manager's status, as written to SharedPreference, is EXPANDING.
	 * 
	 * @param contextWrapper The ContextWrapper used to access the SharedPreferences, that store the manager's status.
	 * @return True if the playlist is being expanded 
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Returns true if the manager's status, as written to SharedPreference, is LOADING or EXPANDING.
	 * 
	 * @param contextWrapper The ContextWrapper used to access the SharedPreferences, that store the manager's status.
	 * @return True if the playlist is being loaded
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Returns true if the manager's status, as written to SharedPreference, is SAVING or EXPANDING
	 * 
	 * @param contextWrapper The ContextWrapper used to access the SharedPreferences, that store the manager's status.
	 * @return True if the playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Broadcasts that an error has occured.
	 * 
	 * @param filename The filename (if any) where it occured
	 * @param playlistId The playlist id (if any) where it occured
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This holds whatever status was set last, so callers call setStatus() before broadcasting
		// an error.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Broadcasts that a playlist was loaded.
	 * 
	 * @param filename The filename where it was loaded, if it was loaded from a file
	 * @param playlist The playlist that was loaded
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before the broadcast is sent. A null playlist changes
			// nothing and sends nothing.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	
	/**
	 * Broadcasts that a playlist was not loaded.
	 * 
	 * @param filename The filename where the playlist was not loaded from, if it was loaded from a file
	 */
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Broadcasts that a playlist was saved.
	 * 
	 * @param filename The filename 
	 */
	private void broadcastPlaylistSaved(final String filename) {	
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Broadcasts that a playlist was expanded.
	 * 
	 * @param playlist The playlist that was expanded
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist) {	
		
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is replaced before the broadcast is sent.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
