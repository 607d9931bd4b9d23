/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a
 * field and in private shared preferences, so other components can poll it through readStatus and
 * the is* helpers. A load reads a saved playlist and may reject it as stale. An expand builds a
 * larger playlist from the static loadedPlaylist plus four string-array resources and can save the
 * result, and a save writes loadedPlaylist to a file. Cancel requests skip the queue in
 * onStartCommand and stop the current loader or expander.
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

public class Radio76016_PlaylistManager extends IntentService {
	
	/**
	 * Action and broadcast names all hang off this prefix, and getActionPrefix exposes it to other
	 * classes.
	 */
	private static final String ACTION_PREFIX = "com.pelsazo.Dubstep.Radio.Radio76016.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extras use a separate namespace without the Radio76016 segment, so no extra key can equal an
	 * action string.
	 */
	private static final String EXTRA_KEY_FILENAME = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_KEY_FILES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_KEY_TITLES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_KEY_STATUS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_KEY_PLAYLIST_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Dropping the trailing dot gives "com.pelsazo.Dubstep.Radio.Radio76016.PlaylistManager", the
	 * preferences file name shared by setStatus and readStatus.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing shown resets it.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value last stored by setStatus; broadcasts report it by name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These hold the job in progress so that onStartCommand and onDestroy can cancel it from
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives each service instance; successful loads and expands set it, and
	 * expand and save fail when it is null.
	 */
	private static Playlist loadedPlaylist;

	public Radio76016_PlaylistManager() {
		super("Radio76016_PlaylistManager");
	}

	public static final String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets a maximum age of 0, which loadPlaylist treats as any age; without this extra
	 * onHandleIntent would default to 86400000 ms, one day.
	 */
	static final Intent createLoadIntent(final Context context, final String filename) {

		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio76016_PlaylistManager.class);
		intent.putExtra(EXTRA_KEY_FILENAME, filename);
		intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static final void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static final Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns null when the loader was cancelled or failed, or the file was stale, missing or
	 * unreadable, and sets STALE, FRESH, NOT_FOUND or ERROR_LOADING to match; on cancel or failure
	 * the status the caller set is left unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			
			try {
				// The time is taken before the load, so the age is measured against the moment
				// loading began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					
					return playlist;
					
				} else {
					
					// Example: with a maximum of 86400000 and a timestamp 90000000 ms before now,
					// the age exceeds the limit and gives STALE; a timestamp later than now gives
					// a negative age, also STALE when a maximum is set.
					final long loadedAge = (now - loader.timestamp);
					
					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeMillisecs > 0L && (loadedAge < 0L || loadedAge > maxAgeMillisecs)) {
						
						setStatus(PlaylistStatus.STALE);
						return null;
						
					} else {
						
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch (final FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * The current status name tells receivers which stage failed; filename and playlist id are
	 * added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_KEY_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_KEY_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Wraps the playlist in a new loader and writes it; while status is SAVING, onDestroy leaves
	 * that loader running. Success sends PLAYLIST_SAVED, and a null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
	
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_KEY_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			return;

		} catch (final IOException ioe) {
			ioe.printStackTrace();

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status goes to memory and to shared preferences; commit writes before returning.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		final SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Radio76016_PlaylistManager.MODE_PRIVATE);

		if (prefs != null) {

			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * UNKNOWN when no status was ever stored, otherwise the stored constant.
	 */
	static final PlaylistStatus readStatus(final ContextWrapper wrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Radio76016_PlaylistManager.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static final boolean isLoading(final ContextWrapper wrapper) {

		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static final boolean isExpanding(final ContextWrapper wrapper) {

		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static final boolean isSaving(final ContextWrapper wrapper) {

		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		// Obtained once per instance; every broadcast goes through it, so none leaves the app
		// process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A running save is not flagged cancelled, so a write in progress can finish; pending or
		// running loads and expands are cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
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
	protected void onHandleIntent(final Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {

			// LOADING is stored before the filename is checked; a missing or empty filename ends
			// in ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Cancellation wins over any result, so a playlist loaded just before a cancel is
			// neither stored nor announced.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {

				// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
				// loader failed without an exception.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);

			} else if (playlist != null) {

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast, so receivers calling getLoadedPlaylist get the new
				// playlist.
				loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);

				broadcastManager.sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist;
			// Expanding always starts from the static loadedPlaylist; without one it fails before
			// reading any extras.
			final Playlist source = loadedPlaylist;
			String playlistId = null;

			if (source != null) {
				playlistId = source.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			playlist = null;

			// All four ids must name string-array resources; 0 is only the default when an extra
			// is absent.
			final int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);

			final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
			// Saving is requested only when the filename is not empty; a missing filename still
			// passes this test and then ends in ERROR_SAVING inside savePlaylist.
			final boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false) : false;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {

				final Resources resources = getResources();

				if (resources != null) {

					expander = new Playlist.PlaylistExpander(source.id, source.name);

					if (expander != null) {

						final String[] fileNames = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						// The expanded playlist takes over the source's location settings and item
						// limit.
						expander.baseUrl = source.baseUrl;
						expander.prefix = source.prefix;
						expander.sourceDir = source.sourceDir;
						expander.maxItems = source.maxItems;

						playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel is checked before the null result, so it is reported as CANCELLED_EXPANDING
			// rather than as an error.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the expanded playlist before loadedPlaylist is replaced
				// below.
				AudioService.onPlaylistExpanded(playlist);
			}

			if (playlist != null) {

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast so receivers reading getLoadedPlaylist get the expanded
				// playlist, which is also the one the save below writes.
				loadedPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);

				broadcastManager.sendBroadcast(broadcastIntent);

				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}

		} else if (ACTION_SAVE.equals(action)) {

			// SAVING is set here and again inside savePlaylist; a null loadedPlaylist or filename
			// ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = loadedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);

			savePlaylist(playlist, filename);

		} else if (ACTION_CANCEL.equals(action)) {
			// ignore, processed by onStartCommand(); here merely for completeness' sake
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		final String action = intent.getAction();

		// cancelling is handled here since queued intents reach onHandleIntent() only one after another
		if (ACTION_CANCEL.equals(action)) {

			// The worker may still be inside onHandleIntent; the running loader is marked
			// CANCELLED directly and the expander is told to cancel.
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();

			// Stopping leads to onDestroy, which runs its own cancellation pass.
			stopSelf();
		}

		// delegate the rest
		return super.onStartCommand(intent, flags, startId);
	}
}
