/*
 * Runs playlist jobs one queued intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file through a PlaylistLoader and accepts it only if it is recent enough. EXPAND builds
 * a fuller playlist from the held one plus four string-array resources through a PlaylistExpander,
 * and may then save it. SAVE writes the held playlist to a file. Results go into the static
 * currentPlaylist and out as local broadcasts, and each step's PlaylistStatus is stored both in a
 * field and in private SharedPreferences, where the static helpers read it. CANCEL is caught in
 * onStartCommand before queuing so it can reach running work, and onDestroy cancels pending or
 * running jobs the same way.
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

public class Radio76002_PlaylistManager extends IntentService {
	/**
	 * Prefix for every action string and also the SharedPreferences file name.
	 */
	private final static String PACKAGE = "com.pelsazo.Dubstep.Radio.Radio76002.PlaylistManager";

	// Actions.
	private final static String ACTION_BROADCAST_PREFIX = PACKAGE + ".broadcast.";
	private final static String ACTION_PREFIX = PACKAGE + ".action.";
	/**
	 * Package-visible so receivers can filter on them: LOADED carries file name and playlist id,
	 * NOT_LOADED carries status and file name, EXPANDED carries the playlist id.
	 */
	final static String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	final static String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private final static String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	 private final static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	 private final static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	 private final static String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	 private final static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// Extras.
	 private final static String EXTRA_PREFIX = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.";
	 private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	 private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	 private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	 private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	 private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	 private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Package-visible so receivers can read broadcast extras; STATUS holds a PlaylistStatus name,
	 * which PlaylistStatus.valueOf turns back into the enum.
	 */
	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Age limit for LOAD in milliseconds; zero or less turns the age check in loadPlaylist off.
	 */
	private final static String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// SharedPreferences constants.
	private final static String SHARED_PREFS_KEY = PACKAGE;
	private final static String SHARED_PREF_STATUS = "STATUS";

	/**
	 * Written on the main thread by CANCEL and read on the worker thread, hence volatile. Nothing
	 * resets it, so every later LOAD or EXPAND in this instance reports cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The most recent loader and expander are kept so the cancel paths can reach them; both
	 * loadPlaylist and savePlaylist replace loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirror of the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast
	 * read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives service instances; successful LOAD and EXPAND set it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	public Radio76002_PlaylistManager() {
		// The name given to super becomes the worker thread's name.
		super("Radio76002_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Needs a Context, so it is created here; all broadcasts go through it and stay inside the
		// app process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, loader is the one savePlaylist created, so it is left alone and only a
		// load in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work so the isLoading helpers see LOADING while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
				Playlist playlist = null;
				// A null or empty name never reaches the loader; the error broadcast leaves out
				// the file name when it is null.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAge);
					// Cancellation wins over a result, so a loaded playlist is discarded unstored.
					// A cancelled expander left over from an earlier EXPAND also counts here.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so a receiver calling getCurrentPlaylist
							// gets this playlist.
							Radio76002_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// The status here is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist,
						// or still LOADING when the loader reported failure without throwing.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a setCurrentPlaylist call during the expansion cannot
				// swap the source.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Callers must pass all four ids; a missing one reads as 0, which
					// getStringArray below cannot resolve.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null name passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander receives the id and name, then the description,
							// category, image URL and version, so that build() can return them in
							// the new playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] playlistUrls = resources.getStringArray(filesResId);
								final String[] playlistNames = resources.getStringArray(titlesResId);
								final String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
								final String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.imageUrl = playlist.imageUrl;
								expander.version = playlist.version;
								expandedPlaylist = expander.expand(
										playlistUrls,
										playlistNames,
										playlistDescriptions,
										playlistTrackTypes
										)
									.build();
							}
						}
					}
					// Checked before the result so a cancel from onStartCommand or onDestroy
					// during expansion is reported as cancelled.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, for the same reason as in LOAD.
							Radio76002_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// Runs in this same job, so the status moves from EXPANDED to SAVING
							// and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No held playlist, so the error names neither file nor playlist.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or file name ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it can flag work already
            // running on the worker. The loader is stopped by setting its state, the expander by
            // cancel(). super still queues the CANCEL intent, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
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
	 * Reads the stored status, so callers can query it without the service running; it returns
	 * UNKNOWN if nothing was ever written.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREF_STATUS)) {
			final String s = sharedPreferences.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}

		return status;
	}

	/**
	 * Every action and broadcast string starts with this, e.g. PACKAGE + ".broadcast.ERROR", so
	 * one startsWith test matches them all.
	 */
	public static String getActionPrefix() {
		return PACKAGE + ".";
	}

	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio76002_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Max age 0 turns the age check off, so a file is accepted whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return Radio76002_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Radio76002_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Age is the load start time minus loader.timestamp. With maxAge 86400000, a timestamp 2 hours
	 * old gives 7200000, so the playlist is FRESH and returned; one 25 hours old gives 90000000,
	 * so it is STALE and null is returned. A timestamp later than the start gives a negative age,
	 * which counts as STALE unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() so the time spent reading does not add to the age.
				final long loadStart = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed load sets no status and returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = loadStart - loader.timestamp;
					if (maxAge <= 0 ||
							(age >= 0 && age <= maxAge)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before currentPlaylist is set or any
						// broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException, of which it is a subclass, so a missing file becomes
				// NOT_FOUND and other I/O errors become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy and CANCEL see this save loader; onDestroy leaves
			// it alone while SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(savedIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * The field is set first, then commit() writes synchronously, so getStatus in other components
	 * sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every caller calls setStatus just before this, so EXTRA_STATUS names the failure; file name
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
			broadcaster.sendBroadcast(errorIntent);
	}

}
