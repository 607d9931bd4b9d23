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
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in the background. <p/>
 * 
 */
public class Radio76000_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives each service instance; IntentService stops itself when its
	 * queue empties, and the next instance reads the same value.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Construct a new instance of this class.
	 */
	public Radio76000_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio76000_PlaylistManager");
	}

	/*
	 * Return a {@link Intent} which can be used to load (or reload) a playlist.
	 * 
	 * @param context - The current context.
	 * 
	 * @param playlistFileName - The file name of the playlist.
	 * 
	 * @return a {@link Intent} which can be used to load a playlist.
	 */
	static Intent createLoadIntent(final Context context,
			final String playlistFileName) {
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Radio76000_PlaylistManager.class);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
				playlistFileName);
		// A maximum age of 0 turns off the age check in loadPlaylist, so a load started here
		// accepts a playlist of any age.
		intent.putExtra(
				"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Do the work associated with loading a playlist.
	 * 
	 * @param playlistFileName
	 *            - The file name of the playlist.
	 * @param maximumAge
	 *            - The maximum allowed age (in milliseconds) of a previously
	 *            loaded playlist. If the playlist is older than this, it is
	 *            marked as stale and not returned.
	 * @return the resulting {@link Playlist}.
	 */
	private Playlist loadPlaylist(final String playlistFileName,
			final long maximumAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return playlist;
		}
		try {
			// The time is taken before loading, so the age is measured from when the load began.
			final long now = System.currentTimeMillis();
			this.loader.load(this, playlistFileName);
			// A cancelled or failed load returns null and leaves the status as the caller set it.
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				return playlist;
			}
			final long age = now - this.loader.timestamp;
			// A zero or negative maximumAge skips this check. A negative age means the timestamp
			// is in the future, and it counts as stale. Example: with maximumAge 86,400,000 and a
			// timestamp 90,000,000 ms before now, the result is STALE.
			if ((maximumAge > 0) && ((age < 0) || (age > maximumAge))) {
				this.setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = this.loader.toPlaylist(this);
			this.setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (final FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		} catch (final IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
		}
	}

	/**
	 * Return the current playlist manager status, retrieved from the
	 * {@link SharedPreferences}.
	 * 
	 * @param context
	 *            - The current context.
	 * @return the current playlist manager status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match setStatus. A missing key gives
		// UNKNOWN. A stored name that matches no constant makes valueOf throw.
		final SharedPreferences preferences = context.getSharedPreferences(
				"com.pelsazo.Dubstep.Radio.Radio76000.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Return the prefix to use for Intent actions and broadcasts.
	 * 
	 * @return the prefix to use for Intent actions and broadcasts.
	 */
	public static String getActionPrefix() {
		// The trailing dot matters: actions and broadcasts are built by appending "action.LOAD",
		// "broadcast.ERROR" and so on, and the same strings are compared in onHandleIntent and
		// onStartCommand.
		return "com.pelsazo.Dubstep.Radio.Radio76000.PlaylistManager.";
	}

	/**
	 * Set the current playlist instance.
	 * 
	 * @param playlist
	 *            - The current playlist instance.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Radio76000_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save a playlist to the given file and broadcast the result.
	 * 
	 * @param playlist
	 *            - The playlist to save.
	 * @param playlistFileName
	 *            - The file name to save the playlist to.
	 */
	private void savePlaylist(final Playlist playlist,
			final String playlistFileName) {
		// A null or empty file name, or a null playlist, gives ERROR_SAVING; a null name is left
		// out of the error broadcast.
		if ((playlist == null) || (playlistFileName == null)
				|| "".equals(playlistFileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendErrorBroadcast(playlistFileName, null);
			return;
		}
		// While the status is SAVING, onDestroy does not cancel the loader, so a save in progress
		// is left to finish.
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, playlistFileName);
			this.setStatus(PlaylistStatus.SAVED);

			// Broadcast current status.
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix()
					+ "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(
					"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
					playlistFileName);
			this.broadcastManager.sendBroadcast(broadcastIntent);

		} catch (final IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.sendErrorBroadcast(playlistFileName, null);
		}
	}

	/**
	 * Set the playlist manager status and store in the application
	 * {@link SharedPreferences}.
	 * 
	 * @param status
	 *            - The playlist manager status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = this.getSharedPreferences(
				"com.pelsazo.Dubstep.Radio.Radio76000.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes before returning, so the stored status is current before the
				// next step on this thread.
				editor.commit();
			}
		}
	}

	/**
	 * Send an error broadcast message.
	 * 
	 * @param playlistFileName
	 *            - The playlist file name.
	 * @param playlistId
	 *            - The playlist ID.
	 */
	private void sendErrorBroadcast(final String playlistFileName,
			final String playlistId) {
		// Broadcast error status.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS",
				this.status.name());
		if (playlistFileName != null) {
			broadcastIntent.putExtra(
					"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
					playlistFileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Return the current {@link Playlist} instance.
	 * 
	 * @return the current {@link Playlist} instance.
	 */
	static Playlist getCurrentPlaylist() {
		return Radio76000_PlaylistManager.currentPlaylist;
	}

	/**
	 * Return a boolean indicating whether there is an expansion in progress.
	 * 
	 * @param context
	 *            - The current context.
	 * @return a boolean indicating whether there is an expansion in progress.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return Radio76000_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return a boolean indicating whether there is a load or expansion in
	 * progress.
	 * 
	 * @param context
	 *            - The current context.
	 * @return a boolean indicating whether there is a load or expansion in
	 *         progress.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = Radio76000_PlaylistManager
				.getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING)
				|| (currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return a boolean indicating whether there is a save or expansion in
	 * progress.
	 * 
	 * @param context
	 *            - The current context.
	 * @return a boolean indicating whether there is a save or expansion in
	 *         progress.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus currentStatus = Radio76000_PlaylistManager
				.getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING)
				|| (currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast from this class goes through this manager and so reaches only receivers
		// in this app's process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)
				&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null)
				&& (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Android can pass a null intent when it restarts the service.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			// LOADING is set before the extras are checked, so readers of getStatus see LOADING
			// for the whole request.
			this.setStatus(PlaylistStatus.LOADING);
			final String playlistFileName = intent.getStringExtra(
					"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
			// 86,400,000 ms is 24 hours. It applies only when the extra is absent;
			// createLoadIntent always sends 0.
			long playlistMaxAgeMillisecs = 86400000;
			playlistMaxAgeMillisecs = intent.getLongExtra(
					"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
					playlistMaxAgeMillisecs);
			if ((playlistFileName == null) || "".equals(playlistFileName)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.sendErrorBroadcast(playlistFileName, null);
				return;
			}
			final Playlist playlist = this.loadPlaylist(playlistFileName,
					playlistMaxAgeMillisecs);
			// Cancellation is checked after the load, whatever the load returned, and it takes
			// priority over the result.
			if (this.cancelled || this.loader != null && this.loader.isCancelled()
					|| this.expander != null && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.sendErrorBroadcast(playlistFileName, null);
				return;
			}
			if (playlist == null) {
				// Broadcast not loaded status.
				final Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS",
						this.status.name());
				broadcastIntent.putExtra(
						"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
						playlistFileName);
				this.broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			if (playlist != null) {
				// Broadcast loaded status.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before the broadcast so receivers can read it through
				// getCurrentPlaylist.
				Radio76000_PlaylistManager.currentPlaylist = playlist;
				broadcastIntent.putExtra(
						"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
						playlistFileName);
				broadcastIntent.putExtra(
						"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist set by an earlier LOAD or by setCurrentPlaylist.
			final Playlist currentPlaylist = Radio76000_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.sendErrorBroadcast(null, null);
				return;
			}
			// The id is taken before expanding so error broadcasts can still name the playlist.
			final String playlistId = currentPlaylist.id;
			// Parse intent extras.
			final int filesResourceId = intent.getIntExtra(
					"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResourceId = intent.getIntExtra(
					"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResourceId = intent.getIntExtra(
					"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int streamTypesResourceId = intent.getIntExtra(
					"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String playlistFileName = intent.getStringExtra(
					"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding = false;
			// A null file name passes this test; savePlaylist then reports ERROR_SAVING.
			if (!"".equals(playlistFileName)) {
				saveAfterExpanding = intent.getBooleanExtra(
						"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);
			}
			// Do the work.
			Playlist expandedPlaylist = null;
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.sendErrorBroadcast(null, currentPlaylist.id);
				return;
			} else {
				final Resources resources = this.getResources();
				if (resources != null) {
					this.expander = new Playlist.PlaylistExpander(
							currentPlaylist.id, currentPlaylist.name);
					if (this.expander != null) {
						final String[] files = resources
								.getStringArray(filesResourceId);
						final String[] titles = resources
								.getStringArray(titlesResourceId);
						final String[] descriptions = resources
								.getStringArray(descriptionsResourceId);
						final String[] streamTypes = resources
								.getStringArray(streamTypesResourceId);
						final Playlist.PlaylistExpander expander = this.expander;
						expander.description = currentPlaylist.description;
						expander.url = currentPlaylist.url;
						expander.genre = currentPlaylist.genre;
						expander.imageUrl = currentPlaylist.imageUrl;
						expandedPlaylist = expander.expand(files, titles,
								descriptions, streamTypes).build();
					}
				}
			}
			// Cancellation during expansion is checked only after build() returns, and the built
			// playlist is then discarded.
			if ((this.expander != null) && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.sendErrorBroadcast(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist; currentPlaylist is replaced only
				// below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.sendErrorBroadcast(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				// Broadcast status.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the current one before the broadcast, so
				// receivers see the new version.
				Radio76000_PlaylistManager.currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra(
						"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID",
						expandedPlaylist.id);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
			if (saveAfterExpanding) {
				// The save runs on the same thread after PLAYLIST_EXPANDED is sent, so receivers
				// get that broadcast before PLAYLIST_SAVED or ERROR.
				this.savePlaylist(expandedPlaylist, playlistFileName);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			// This saves whatever is current when the intent is handled; if it was queued after an
			// EXPAND, that means the expanded playlist.
			final Playlist playlist = Radio76000_PlaylistManager.currentPlaylist;
			final String playlistFileName = intent.getStringExtra(
					"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
			this.savePlaylist(playlist, playlistFileName);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// CANCEL is handled here on the main thread, because onHandleIntent would reach it only
		// after all earlier queued work had finished.
		if ((intent != null)
				&& (getActionPrefix() + "action.CANCEL").equals(intent
						.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf() with no start id stops the service even while intents are still queued;
			// onDestroy then cancels any running expander.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
