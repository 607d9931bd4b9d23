/*
 * Loads, expands and saves playlists on the IntentService worker thread, driven by the LOAD,
 * EXPAND, SAVE and CANCEL intent actions. Each step records a PlaylistStatus both in a field and
 * in SharedPreferences, so the static readStatus helpers can answer from other components without
 * a service instance. Results are reported as local broadcasts. The loaded or expanded playlist
 * goes into a static field that EXPAND and SAVE read, so a successful LOAD or a setCurrentPlaylist
 * call must come first. CANCEL is handled in onStartCommand on the main thread, where it flags the
 * running loader and expander instead of waiting in the queue.
 */
package com.pelsazo.Dubstep.Radio;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio76006_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance while the process lives. It is replaced by a
	 * successful LOAD, a successful EXPAND or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	public static String getActionPrefix() {
		return "com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.";
	}

	private LocalBroadcastManager broadcaster;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL in onStartCommand. LOAD checks it after loading and EXPAND checks it
	 * before expanding.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio76006_PlaylistManager() {
		super("Radio76006_PlaylistManager");
	}

	/**
	 * Creates an intent that asks this service to load the given playlist
	 * file, whatever its age.
	 * 
	 * @see android.app.IntentService
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(
				"com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.action.LOAD",
				null, context, Radio76006_PlaylistManager.class);
		intent.putExtra(
				"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
				file);
		// A maxAge of 0 makes loadPlaylist accept a file of any age. An intent without this extra
		// defaults to one day in onHandleIntent.
		long maxAge = 0;
		intent.putExtra(
				"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		return intent;
	}

	/**
	 * Loads a Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// A new loader replaces the field on each load so that CANCEL and onDestroy act on the
		// loader currently running.
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				long loadStartTime = System.currentTimeMillis();

				store.load(this, filename);

				// If the loader was cancelled or failed, the playlist stays null and the status is
				// left as set by the caller. onHandleIntent then reports either a cancellation or
				// PLAYLIST_NOT_LOADED.
				if (!store.isCancelled() && !store.hasFailed()) {
					// Example: the load starts at 10,000 ms and the file timestamp is 4,000 ms, so
					// age is 6,000. With maxAge of one day (86,400,000) the file is FRESH. A
					// negative age, meaning a timestamp after the start, is STALE unless maxAge is
					// 0 or less.
					long age = loadStartTime - store.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Retrieves the current status of the Playlist
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(
				"com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current status for the Playlist
	 */
	private void setStatus(PlaylistStatus status) {
		// The status goes to the field, which is used for broadcasts, and to preferences, which
		// readStatus uses. commit() writes synchronously, so the worker thread blocks until it is
		// stored.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Saves a Playlist to the given file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(
						"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
						filename);
				broadcaster.sendBroadcast(broadcast);
				// Returning here means the error path below runs only for invalid input or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcast an Error related to saving, loading or expanding Playlists
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the error status that the caller set just before this call, such as ERROR_SAVING
		// or CANCELLED_LOADING.
		broadcast.putExtra(
				"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			broadcast.putExtra(
					"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(
					"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/*
	 * Returns a boolean of whether or not the service is busy expanding items
	 * from the Playlist
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		// These checks read preferences, not the field, so they reflect the last persisted status
		// until the next setStatus.
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a boolean of whether or not the service is busy loading or
	 * expanding the playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a boolean of whether or not the service is busy saving or
	 * expanding the playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel Future/Background Tasks
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is not cancelled
			if (store != null) {
				// The loader is cancelled by setting its state directly. Expansion, below, is
				// cancelled whatever the status is.
				if (store.isRunning() || store.isPending()) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.action.LOAD"
					.equals(action)) {
				//
				// Load a new Playlist
				//
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent. Intents from createLoadIntent
				// always carry 0, meaning any age.
				final long maxAge = intent.getLongExtra(
						"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						AlarmManager.INTERVAL_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist was built. A cancelled expander counts
					// as well.
					if (cancelled || (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast so that receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcast.putExtra(
									"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
									filename);
							broadcast.putExtra(
									"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING, or with LOADING still set
						// when the loader failed. The status name tells receivers which case
						// applied.
						Intent broadcast = new Intent();
						broadcast.setAction("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(
								"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS",
								status.name());
						broadcast.putExtra(
								"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
								filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if ("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.action.EXPAND"
					.equals(action)) {
				//
				// Expand the current Playlist
				//
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Radio76006_PlaylistManager
						.getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = currentPlaylist.id;
				// Resource ids default to 0. Resources.getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				final int files_res_id = intent.getIntExtra(
						"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID",
						0);
				final int titles_res_id = intent.getIntExtra(
						"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID",
						0);
				final int descs_res_id = intent.getIntExtra(
						"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				final int trackTypes_res_id = intent.getIntExtra(
						"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				final String filename = intent
						.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving. A null filename still reads the extra, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false
						: intent.getBooleanExtra(
								"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (currentPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// Stored in the field so that CANCEL or onDestroy can cancel it while
						// expand runs.
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {

							final String[] settingsTypedDirContents = res
									.getStringArray(files_res_id);
							final String[] settingsTitles = res
									.getStringArray(titles_res_id);
							final String[] settingsDescriptions = res
									.getStringArray(descs_res_id);
							final String[] settingsTrackTypes = res
									.getStringArray(trackTypes_res_id);
							// The new expander inherits the shuffle mode, options, flags and
							// extras of the current playlist.
							expander.shuffleMode = currentPlaylist.shuffleMode;
							expander.options = currentPlaylist.options;
							expander.flags = currentPlaylist.flags;
							expander.extras = currentPlaylist.extras;

							expandedPlaylist = expander.expand(
									settingsTypedDirContents, settingsTitles,
									settingsDescriptions, settingsTrackTypes)
									.build();
						}
					}
				}
				// As with loading, a cancellation takes priority over a built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the static one before the broadcast, so
						// later EXPAND or SAVE intents use it.
						Radio76006_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcast.putExtra(
								"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// The save runs after the broadcast. The status moves through SAVING to SAVED
					// or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.action.SAVE"
					.equals(action)) {
				//
				// Save the current Playlist
				//
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = Radio76006_PlaylistManager
						.getCurrentPlaylist();
				final String filename = intent
						.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.action.CANCEL"
					.equals(action)) {
				//
				// Cancellation is handled in onStartCommand
				//
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while another
	 * intent is still being handled. The intent is still passed to super, and its later arrival in
	 * onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelsazo.Dubstep.Radio.Radio76006.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander again unless
				// a save is running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
