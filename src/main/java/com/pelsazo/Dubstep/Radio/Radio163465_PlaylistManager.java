/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one queued intent at
 * a time, and reports each outcome through local broadcasts. onHandleIntent picks the job from the
 * intent's action. Each job records its progress through persistStatus, which keeps the status in
 * a volatile field and in shared preferences, so readStatus and the is... helpers can query it
 * from any context. The last loaded or expanded playlist lives in a static field that expand and
 * save read, so either one needs an earlier successful load. Cancel requests bypass the queue in
 * onStartCommand and flag the running loader and expander.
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

public class Radio163465_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_PREFIX = "com.pelsazo.Dubstep.Radio.Radio163465.PlaylistManager.";
	/**
	 * Action names are private, so callers build load requests through createLoadIntent.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Sent broadcasts
	public static final String BROADCAST_MANAGER_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Extras
	private static final String EXTRA_PREFIX = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.";
	/**
	 * Extras use a prefix without the Radio163465 segment, unlike the actions, so receivers must
	 * use these constants rather than getActionPrefix.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// Constants
	private static final String PREFS_NAME = "com.pelsazo.Dubstep.Radio.Radio163465.PlaylistManager";
	/**
	 * 24*60*60*1000 = 86,400,000 ms. It applies only when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS, and createLoadIntent always sets that extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // one day

	/* static member fields */
	private static Playlist loadedPlaylist = null;

	/* member fields */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. Each new service instance starts at UNKNOWN, so only the
	 * persisted copy outlives it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * The worker replaces these on each job, and onStartCommand and onDestroy read them from the
	 * main thread to mark the running job cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// ------------------------------- PUBLIC INTERFACE --------------------------------------------------------------------------//

	public Radio163465_PlaylistManager() {
		super("Radio163465_PlaylistManager");
	}

	/**
	 * Create an Intent requesting the service to load a stored playlist.
	 *
	 * @param playlist
	 *            File name of the playlist.
	 *
	 */
	static Intent createLoadIntent(final Context context, final String playlist) {
		Intent mgrI = new Intent(ACTION_LOAD, null, context, Radio163465_PlaylistManager.class);
		mgrI.putExtra(EXTRA_FILENAME, playlist);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
		// stored playlist however old it is.
		mgrI.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return mgrI;
	}

	// Task method, runs in background thread
	private Playlist loadPlaylist(final String name, final long maxAgeMillis) {
		Playlist r = null;
		// Loader is kept in a member variable to signal cancel of processing
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The clock is read before loading, so age is measured from when the request
				// began, not from when reading finished.
				long systemTime = System.currentTimeMillis();
				loader.load(this, name);
				// A cancelled or failed load returns null without writing a status. A failure that
				// is not a cancel therefore leaves LOADING persisted, and onHandleIntent
				// broadcasts PLAYLIST_NOT_LOADED carrying LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					return r;
				}
				// Example: a maxAgeMillis of 86,400,000 and a timestamp 90,000,000 ms before the
				// request give an age of 90,000,000, which is STALE. A timestamp later than the
				// request gives a negative age, which is also STALE.
				long age = systemTime - loader.timestamp;
				if (maxAgeMillis > 0) {
					// Don't load if playlist is too old
					if (age < 0 || age > maxAgeMillis) {
						persistStatus(PlaylistStatus.STALE);
						return r;
					}
				}
				// Conversion and the AudioService notification both happen here, before
				// onHandleIntent checks for cancellation.
				r = loader.toPlaylist(this);
				persistStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(r);
			} catch (FileNotFoundException e) {
				// Update playlist status with appropriate error
				persistStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return r;
	}

	/**
	 * Read and return other instances' playlist status.
	 *
	 * @param context
	 *            Context to get preferences from.
	 * @return The persisted status of the playlist.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Returns UNKNOWN when no status was ever stored. A stored value must be a PlaylistStatus
		// constant name, or valueOf throws IllegalArgumentException.
		final PlaylistStatus r = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return (prefs != null && prefs.contains("STATUS"))
				? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : r;
	}

	/**
	 * Get a prefix for the purpose of organising action and extra names.
	 *
	 * @return The prefix.
	 */
	public static String getActionPrefix() {
		return "com.pelsazo.Dubstep.Radio.Radio163465.PlaylistManager.";
	}

	/**
	 * @param loadedPlaylist
	 *            the loadedPlaylist to set
	 */
	static void setLoadedPlaylist(final Playlist loadedPlaylist) {
		Radio163465_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	// ------------------------------- UTILITY METHODS ---------------------------------------------------------------------------//

	private void savePlaylist(final Playlist theLoadedPlaylist, final String name) {
		// A missing playlist or a null or empty name fails before any file work, recording
		// ERROR_SAVING and broadcasting an error with the name.
		if (theLoadedPlaylist == null || name == null || "".equals(name)) {
			persistStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);
			return;
		}
		persistStatus(PlaylistStatus.SAVING);
		// Replaces the loader used for loading. While status is SAVING, onDestroy skips cancelling
		// it, so a save in progress is not cut off.
		loader = new Playlist.PlaylistLoader(theLoadedPlaylist);
		if (loader != null) {
			try {
				loader.save(this, name);
				// SAVED is persisted before the broadcast, so receivers that call readStatus see
				// the final state.
				persistStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, name);
				localBroadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				persistStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(name, null);
			}
		}
	}

	/**
	 * Update shared preferences to reflect success or failure in processing.
	 *
	 * @param theStatus
	 *            The new status.
	 */
	private void persistStatus(final PlaylistStatus theStatus) {
		// The field is set first because broadcastError reads it, so callers must persist a status
		// before broadcasting an error.
		status = theStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor pEd = prefs.edit();
			if (pEd != null) {
				pEd.putString("STATUS", theStatus.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before the job's next step runs.
				pEd.commit();
			}
		}
	}

	/**
	 * Send BROADCAST_MANAGER_ERROR broadcast Intent detailing an error
	 *
	 * @param name
	 *            Playlist name if relevant.
	 * @param playlistID
	 *            ID of the loaded playlist, if relevant.
	 */
	private void broadcastError(final String name, final String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (name != null) {
			intent.putExtra(EXTRA_FILENAME, name);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return The loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read only the persisted status, so they work from any context without a
	 * running service instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus r = readStatus(context);
		return r == PlaylistStatus.LOADING || r == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus r = readStatus(context);
		return r == PlaylistStatus.SAVING || r == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every outcome is reported through this manager, so it must exist before onHandleIntent
		// runs.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop any processing
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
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

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so isLoadingOrExpanding is true
			// for the whole job.
			persistStatus(PlaylistStatus.LOADING);
			final String playlist = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (playlist == null || "".equals(playlist)) {
				persistStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlist, null);
				return;
			}

			Playlist result = loadPlaylist(playlist, maxAge);

			// Cancellation takes priority over a result. A playlist that did load is not stored in
			// the static field, and CANCELLED_LOADING is broadcast as an error instead.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				persistStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlist, null);
				return;
			} else if (result != null) {
				if (result != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before sending, so receivers of PLAYLIST_LOADED can
					// fetch the playlist with getLoadedPlaylist.
					loadedPlaylist = result;
					broadcast.putExtra(EXTRA_FILENAME, playlist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
				return;
			} else {
				// Reached when the file was missing, unreadable or stale, or the load failed.
				// EXTRA_STATUS tells which case, for example NOT_FOUND, ERROR_LOADING or STALE.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, playlist);
				localBroadcastManager.sendBroadcast(broadcast);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			persistStatus(PlaylistStatus.EXPANDING);
			Context context = this;

			// -------------The unexpanded loaded playlist-----------------------------------------------------------
			final Playlist theLoadedPlaylist = loadedPlaylist;
			String theLoadedPlaylistID = null;
			// Expansion works on whatever the last load or expand left in the static field.
			// Without one it fails with ERROR_EXPANDING.
			if (theLoadedPlaylist != null) {
				theLoadedPlaylistID = theLoadedPlaylist.id;
			} else {
				persistStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// ----------------Expansion parameters---------------------------------------------------------
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty check, so saveAfter can be true with no name. In
			// that case savePlaylist records ERROR_SAVING after a successful expansion.
			final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					? true : false;

			// -----------------Expand------------------------------------------------------------
			Playlist theExpandedPlaylist = null;
			if (cancelled) {
				persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, theLoadedPlaylist.id);
				return;
			} else if (theLoadedPlaylist != null) {
				final Resources res = context.getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(theLoadedPlaylist.id, theLoadedPlaylist.name);
					if (expander != null) {
						// Populate expander data arrays and settings
						final String[] files = res.getStringArray(filesResID);
						final String[] titles = res.getStringArray(titlesResID);
						final String[] descriptions = res.getStringArray(descriptionsResID);
						final String[] tracktypes = res.getStringArray(trackTypesResID);
						// The expanded playlist inherits the loaded playlist's base URL, file
						// extension, separator and default track type.
						expander.baseUrl = theLoadedPlaylist.baseUrl;
						expander.fileExtension = theLoadedPlaylist.fileExtension;
						expander.separator = theLoadedPlaylist.separator;
						expander.defaultTrackType = theLoadedPlaylist.defaultTrackType;
						theExpandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
					}
				}
			}

			// --------------------Save if required----------------------------------------------------
			if (expander != null && expander.isCancelled()) {
				persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, theLoadedPlaylistID);
				return;
			} else if (theExpandedPlaylist != null) {
				persistStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist, before the static field is replaced.
				AudioService.onPlaylistExpanded(theExpandedPlaylist);
				if (theExpandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the unexpanded playlist, so a later SAVE or EXPAND works on the
					// expanded one.
					loadedPlaylist = theExpandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, theExpandedPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
				// Saving runs in the same job after EXPANDED was broadcast, so the status then
				// moves on to SAVING and ends as SAVED or ERROR_SAVING.
				if (saveAfter) {
					savePlaylist(theExpandedPlaylist, filename);
					return;
				}
			} else {
				persistStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, theLoadedPlaylistID);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			persistStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist the last load or expand left in the static field.
			savePlaylist(loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent i, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier intent is still being handled rather than waiting its turn.
		if (i != null && ACTION_CANCEL.equals(i.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(i, flags, startId);
	}
}
