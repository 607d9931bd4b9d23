/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist file with an
 * optional age limit, expanding the last playlist from string-array resources, and saving it to a
 * file. Each job records its progress as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so readStatus and the is* helpers can query it from other components.
 * Outcomes are reported through local broadcasts. The static lastPlaylist carries a playlist from
 * a load or expand to a later expand or save. Cancel requests are acted on in onStartCommand,
 * ahead of the queue.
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

public class Radio76003_PlaylistManager extends IntentService {
	/**
	 * Action names are built from getPrefix, so changing that prefix renames every action and
	 * broadcast below.
	 */
	private static final String ACTION_LOAD = getPrefix() +
			"action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() +
			"action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() +
			"action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() +
			"action.CANCEL";

	/**
	 * Broadcasts go through LocalBroadcastManager, so they reach only receivers in this app, and
	 * each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() +
			"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getPrefix() +
			"broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() +
			"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() +
			"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() +
			"broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME =
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file that holds the persisted status under the key STATUS.
	 */
	private static final String PREFS_NAME =
			"com.pelsazo.Dubstep.Radio.Radio76003.PlaylistManager";

	/**
	 * Builds a load request with a max age of 0, which makes loadPlaylist accept the file however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio76003_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Static, so it outlives a single service instance; it is written by successful loads and
	 * expands and read by the expand and save actions and by getLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Set by onStartCommand on the main thread and read on the worker thread, hence volatile; once
	 * set, it stays true for this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio76003_PlaylistManager() {
		super("Radio76003_PlaylistManager");
	}

	/**
	 * Reads the persisted status and defaults to UNKNOWN when nothing is stored; a stored name
	 * that matches no PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	// prefix shared by the actions and broadcasts of this service
	public static String getPrefix() {
		return "com.pelsazo.Dubstep.Radio.Radio76003.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand both return
	 * true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) return true;
		else
			return false;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) return true;
		else
			return false;
	}

	static void setLastPlaylist(Playlist playlist) {
		Radio76003_PlaylistManager.lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return Radio76003_PlaylistManager.lastPlaylist;
	}

	/**
	 * Returns the playlist only when the file loaded and passes the age check; a cancelled or
	 * failed load returns null without touching the status, so the status stays at whatever the
	 * caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the moment the
				// request started.
				long currentDate = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAgeInMilliseconds = currentDate -
							loader.timestamp;
					// Example: with maxAge 86400000 and a file 90000000 ms old, the result is
					// STALE and null; a timestamp in the future gives a negative age, which is
					// also stale unless maxAge is 0 or less, and that skips the check entirely.
					if (maxAgeInMilliseconds <= 0 || (
							playlistAgeInMilliseconds >= 0
							&& playlistAgeInMilliseconds <=
									   maxAgeInMilliseconds)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				} else return playlist;
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file is reported as NOT_FOUND rather than ERROR_LOADING.
				loadStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(loadStatus);
		}
		return playlist;
	}

	/**
	 * Saves through a PlaylistLoader that wraps the playlist; a null playlist or a null or empty
	 * filename fails at once with ERROR_SAVING and an error broadcast, otherwise the status goes
	 * from SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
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

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			// Receivers learn which file was written from EXTRA_FILENAME.
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new status as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = prefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString("STATUS", status.name());
				sharedPrefsEditor.commit();
			}
		}
	}

	/**
	 * Reports the failure with the current status name, so setStatus has to run before this for
	 * receivers to see the cause; the filename and playlist ID are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
					playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every job reports through it, and onHandleIntent runs only after
		// onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * While saving, the loader is left alone so a write in progress is not marked cancelled; the
	 * expander is cancelled in every state if it is still running or pending.
	 */
	@Override
	public void onDestroy() {
		// cancel loading/expanding that is still running
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) loader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 86400000 ms; createLoadIntent always sets 0, so
				// its requests skip the age check.
				final long maxAgeInMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename,
						maxAgeInMilliseconds);
				// The nested ifs pair up as follows: if nothing was cancelled and a playlist came
				// back, PLAYLIST_LOADED is sent and the playlist becomes lastPlaylist; if nothing
				// was cancelled but there is no playlist, PLAYLIST_NOT_LOADED is sent with the
				// status loadPlaylist left; any cancellation sets CANCELLED_LOADING and sends an
				// error.
				if (!cancelled && (loader == null || !loader
						.isCancelled()) && (expander == null || !expander
						.isCancelled())) if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME,
								filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS,
							status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME,
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expands lastPlaylist, which a previous load or expand must have set; otherwise
				// ERROR_EXPANDING is broadcast with no filename or ID.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist sourcePlaylist = lastPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept before expanding because the failure broadcasts report the source ID.
				final String originalID = sourcePlaylist.id;
				Playlist playlist = null;

				// All four IDs are passed to getStringArray, so each must name a string-array
				// resource.
				final int filesResID = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expanding needs the extra set to true and a filename other than the
				// empty string; a missing filename passes this check and is then rejected by
				// savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources resources;
					resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								sourcePlaylist.id,
								sourcePlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(
									filesResID);
							String[] titles = resources.getStringArray(
									titlesResID);
							String[] descriptions = resources.getStringArray(
									descriptionsResID);
							String[] trackTypes = resources.getStringArray(
									trackTypesResID);

							// Metadata is copied from the source, so the expanded playlist keeps
							// its description, author, genre and image.
							expander.description = sourcePlaylist.description;
							expander.author = sourcePlaylist.author;
							expander.genre = sourcePlaylist.genre;
							expander.imageUrl = sourcePlaylist.imageUrl;
							playlist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// A cancelled expander reports CANCELLED_EXPANDING; otherwise a null result is an
				// expansion error.
				if (expander == null || !expander.isCancelled()) {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent
									.CATEGORY_DEFAULT);
							// The expanded playlist replaces lastPlaylist, so a later SAVE or
							// EXPAND works on it.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalID);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalID);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever lastPlaylist holds; savePlaylist sets SAVING again and
				// rejects a null playlist.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when the intent is delivered, before it is queued for
	 * onHandleIntent, so a cancel takes effect while a job is still running. The intent still goes
	 * to super and reaches onHandleIntent, where CANCEL does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state =
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels anything still running or
				// pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
