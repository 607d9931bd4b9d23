/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with track data from string-array resources, and saving it to a file. The action
 * of each Intent picks a branch in onHandleIntent, and results go out as local broadcasts carrying
 * a file name, playlist id or status name. A static field holds the current playlist: a load fills
 * it, an expand replaces it and a save reads it, so expand and save need an earlier successful
 * load. Every status change is also written to private shared preferences, which lets readStatus
 * and the isX helpers report progress from another context.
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

public class Radio81400_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS";
	private static final String PREFS_NAME = "com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Static, so it outlives one service instance and is shared with getLoadedPlaylist and
	 * setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * The volatile fields are written on one thread and read on another: onStartCommand and
	 * onDestroy run on the main thread, onHandleIntent on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds whichever loader ran last, from a load or a save, so cancellation and onDestroy can
	 * stop it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Radio81400_PlaylistManager() {
		super("Radio81400_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
	 * gets a one-day limit in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context,
				Radio81400_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the load is cancelled or fails, or when the file is stale, missing or
	 * unreadable; only the cancelled or failed case leaves the status as the caller set it,
	 * normally LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			long before = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			// Age is measured from just before the load. Example: a max age of 86,400,000 and a
			// timestamp 90,000,000 ms earlier give 90,000,000 > 86,400,000, so STALE and a null
			// result; a timestamp in the future gives a negative age, also STALE.
			long playlistAgeMillisecs = before - loader.timestamp;

			// A max age of 0 or less accepts a playlist of any age
			if (maxAgeMillisecs > 0
					&& (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears about a fresh playlist before the caller broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so its catch must come first to
			// yield NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Common start of the action, broadcast and preference names; the extra keys use a different
	 * prefix.
	 */
	public static String getPrefix() {
		return "com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.";
	}

	/**
	 * A null playlist or a null or empty file name skips the write and ends as ERROR_SAVING with
	 * an error broadcast; success broadcasts PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field lets a cancel request reach it; onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The field feeds broadcasts from this instance, while the preference copy is what readStatus
	 * sees elsewhere; commit writes synchronously, so the stored value is current before the next
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// Commit the edits!
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at call time, so callers set the error status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; a stored string that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS)) {
			String statusStr = settings.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so an expand shows up in both
	 * checks.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Radio81400_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio81400_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Radio81400_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Create Local Broadcast Manager
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Sets a pending or running loader to CANCELLED and cancels a pending or running expander;
	 * onHandleIntent checks both after each step to report a cancelled result.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				// The loader is loading or saving, and it is not guaranteed if
				// the procedure was successful or not. We stop it now.
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			// The expander is still working and it is not guaranteed if the
			// procedure is successful or not. We stop it now.
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default (1000 × 60 × 60 × 24 = 86,400,000 ms) applies only when the
			// extra is missing; createLoadIntent always sets 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					1000L * 60L * 60L * 24);
			if (filename == null || "".equals(filename)) {
				// error loading playlist
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAgeMillisecs);
			// Checked after loadPlaylist returns, so a cancel arriving mid-load reports
			// CANCELLED_LOADING instead of a not-loaded result.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p == null) {
				// playlist not loaded
				Intent i = new Intent();
				// Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
				// LOADING when the loader failed.
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			} else {
				if (p != null) {
					// playlist loaded, send it back
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers calling getLoadedPlaylist see the
					// new playlist.
					loadedPlaylist = p;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(i);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = loadedPlaylist;
			if (p == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = p.id;
			// Each resource id defaults to 0 when its extra is missing and names a string array
			// read below.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
					0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name turns saving off; a null one keeps the extra's value, and
			// savePlaylist then ends with ERROR_SAVING after the expanded broadcast.
			boolean save = "".equals(filename) ? false : intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, p.id);
				return;
			} else if (p != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Use this resources object to get strings and other
					// application specific resources
					expander = new Playlist.PlaylistExpander(p.id, p.name);
					if (expander != null) {
						String[] files = resources
								.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] names = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						// Metadata that the expander constructor does not take is copied over, so
						// the expanded playlist keeps it.
						expander.author = p.author;
						expander.imageUrl = p.imageUrl;
						expander.description = p.description;
						expander.date = p.date;
						expanded = expander.expand(files, titles, names,
								trackTypes).build();
					}
				}
			}
			// Cancellation is tested before the null result, so a cancelled expansion reports
			// CANCELLED_EXPANDING, not ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					// playlist expanded; send it back
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaces the loaded playlist, so a later save or expand uses the expanded
					// version.
					loadedPlaylist = expanded;
					i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(i);
				}
				// Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED before
				// PLAYLIST_SAVED or the save error.
				if (save) {
					savePlaylist(expanded, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Set even when savePlaylist rejects the input, so the stored status reads SAVING
			// before ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist p = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(p, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * IntentService runs queued intents one at a time on its worker, but onStartCommand runs on
	 * the main thread, so a cancel handled here reaches the running load or expand instead of
	 * waiting behind it.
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
				this.stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
