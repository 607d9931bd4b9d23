/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so other components can ask about progress
 * through the static readStatus helpers without binding to the service. The playlist that was
 * loaded or expanded is kept in a static field that callers read and set directly. An expand
 * request works on that static playlist, so a load or setCurrentPlaylist has to come first. A
 * cancel request is acted on in onStartCommand, on the main thread, by flagging the running loader
 * or expander, and the worker checks those flags after each step.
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

public class Radio163464_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for every action and broadcast name, and also the name of the shared preferences file
	 * that holds the persisted status.
	 */
	private static final String _CLASS164_ = "com.pelsazo.Dubstep.Radio.Radio163464.PlaylistManager";
	
	private static final String _ACTION_LOAD_ = _CLASS164_ + ".action.LOAD";
	
	private static final String _ACTION_EXPAND_ = _CLASS164_ + ".action.EXPAND";
	
	private static final String _ACTION_SAVE_ = _CLASS164_ + ".action.SAVE";
	
	private static final String _ACTION_CANCEL_ = _CLASS164_ + ".action.CANCEL";
	
	/**
	 * These go out through LocalBroadcastManager, so only receivers registered in this process get
	 * them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = _CLASS164_ + ".broadcast.PLAYLIST_LOADED";
	
	private static final String ACTION_PLAYLIST_NOT_LOADED = _CLASS164_ + ".broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_PLAYLIST_EXPANDED = _CLASS164_ + ".broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_PLAYLIST_SAVED = _CLASS164_ + ".broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_PLAYLIST_LOADING_ERROR = _CLASS164_ + ".broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the actions, so receivers must use these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_FILES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_PLAYLIST_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it is shared by every service instance and by callers of get/setCurrentPlaylist,
	 * and it stays set after the service is destroyed.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Set only by a cancel request and never cleared, so any later expand handled by the same
	 * instance ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. A load intent without this
	 * extra falls back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(_ACTION_LOAD_, null, context, Radio163464_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader finished without being cancelled or failing and
	 * the file's timestamp lies within maxAgeMillis. For example, with a one-day limit of
	 * 86,400,000 ms, a file stamped 90,000,000 ms before loading began is STALE and null is
	 * returned. A timestamp in the future gives a negative age and is also STALE. If the loader is
	 * cancelled or fails without an exception, the result is null and the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Kept in the field so that onStartCommand and onDestroy can cancel a load that is still
		// running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				Playlist playlist = null;
				// The time is taken before loading, so age is measured from when the request
				// began.
				long loadingStarted = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = loadingStarted - loader.timestamp;
					if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				return playlist;
			} catch(FileNotFoundException exc) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been persisted yet. valueOf throws IllegalArgumentException
	 * for a stored name that no constant matches.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(_CLASS164_, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * This helper and those below read the persisted value, not the instance field, so they work
	 * from any component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Callers can use this to match every action and broadcast of this class with one prefix test.
	 */
	public static String getActionPrefix() {
		return _CLASS164_ + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	public Radio163464_PlaylistManager() {
		super("Radio163464_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A running loader is left alone while saving, because savePlaylist reuses the loader field
	 * for the write.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Sets the status first, so readStatus reports the work in progress before any loading begins.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (_ACTION_LOAD_.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is absent.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24L * 60L * 60L * 1000L));
			if ((filename != null) && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any cancel flag wins, even if a playlist came back. In that case
				// AudioService.onPlaylistLoaded may already have been called before the error
				// broadcast.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only after a load succeeds.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The status extra tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or
					// LOADING when the loader failed or stopped without an exception.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (_ACTION_EXPAND_.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist originalPlaylist;
			originalPlaylist = getCurrentPlaylist();
			// Expanding needs an existing playlist to take its id, name and storage settings from.
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			final String originalPlaylistId = originalPlaylist.id;
			// A missing extra yields 0, and getStringArray then throws
			// Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so savePlaylist later rejects it with
			// ERROR_SAVING.
			final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (!cancelled) {
				final Resources resources = getResources();
				if (resources != null) {
					// Stored in the field so that a cancel request can reach it while expand runs.
					expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Copies the storage directories, prefix and version, so the expanded
						// playlist keeps the original's location and settings.
						expander.dataDir = originalPlaylist.dataDir;
						expander.cacheDir = originalPlaylist.cacheDir;
						expander.prefix = originalPlaylist.prefix;
						expander.version = originalPlaylist.version;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			}
			// Cancellation during expand is only seen after expand returns, so the built playlist
			// is thrown away.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before the EXPANDED broadcast. An optional save then
				// follows, so SAVING or SAVED ends up as the last persisted status.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		} else if (_ACTION_SAVE_.equals(action)) {
			// Saves the static current playlist. If it is null, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (_ACTION_CANCEL_.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a cancel reaches a load or
	 * expand that is already running. The cancel intent is still queued afterwards, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && _ACTION_CANCEL_.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Wraps the playlist in a new loader, which also replaces the loader field. onDestroy leaves
	 * it alone because the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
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
			} catch (IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so once this returns, readStatus in another component sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(_CLASS164_, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * All failures share one action. The status extra tells them apart, and the filename and
	 * playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_LOADING_ERROR);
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
}
