/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in the
 * volatile status field and in private SharedPreferences, so the static helpers can answer from
 * any component without a service instance. A load reads a stored playlist through PlaylistLoader
 * and, on success, becomes the static currentPlaylist. An expand builds a new playlist from four
 * string-array resources on top of currentPlaylist and can then save it. Cancel intents are acted
 * on in onStartCommand, which marks the running loader or expander cancelled.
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

public class Radio76001_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by this instance, which broadcastError and the not-loaded broadcast report;
	 * it is volatile because onDestroy reads it on the main thread while the worker thread writes
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced for each load or save and read by onStartCommand and onDestroy so they can cancel
	 * that work.
	 */
	private volatile Playlist.PlaylistLoader store;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel intent and never reset in this class, so any later load or expand handled by
	 * this instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Static so it outlives a service instance; successful loads and expands set it, and
	 * ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	private static final String STORE_ID = "com.pelsazo.Dubstep.Radio.Radio76001.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";

	static final String ACTION_PREFIX = "com.pelsazo.Dubstep.Radio.Radio76001.PlaylistManager.";	

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	static final String EXTRA_PREFIX = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public Radio76001_PlaylistManager() {

		// used to name the worker thread, important only for debugging.
		super("Radio76001_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String playlistFilename) {

		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio76001_PlaylistManager.class);

		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);

		// a max age of zero never treats a stored playlist as stale
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}
	
	/**
	 * Returns null unless the loader finishes without being cancelled or failing and the age test
	 * passes. On cancel or failure the status is left as LOADING; otherwise it becomes STALE,
	 * NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMiliisecs) {

		store = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (null != store) {

			try {

				// The time is taken before the read, so the age is measured from when the request
				// started.
				long before = System.currentTimeMillis();

				store.load(Radio76001_PlaylistManager.this, playlistFilename);

				if (store.isCancelled() || store.hasFailed()) {

					return playlist;
				}

				long age = before - store.timestamp;

				// With a max of 3,600,000 ms, a timestamp 4,000,000 ms before now is stale, and so
				// is a timestamp later than now (negative age); a max of zero or less skips the
				// test.
				if (maxAgeMiliisecs > 0 && (0 > age || age > maxAgeMiliisecs)) {

					setStatus(PlaylistStatus.STALE);

					return playlist;
				}

				playlist = store.toPlaylist(Radio76001_PlaylistManager.this);

				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told before onHandleIntent sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException fnfe) {

				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {

				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored string comes from setStatus
	 * through name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences store = context.getSharedPreferences(STORE_ID, Context.MODE_PRIVATE);

		if (null != store) {

			if (store.contains(STATUS_KEY)) {

				status = PlaylistStatus.valueOf(store.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String actionPrefix() {

		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist value) {

		currentPlaylist = value;
	}
	
	/**
	 * Needs a playlist and a non-empty filename, otherwise it reports ERROR_SAVING with an error
	 * broadcast; on success it sends SAVED carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {

		if (null == playlist || null == playlistFilename || "".equals(playlistFilename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(playlistFilename, null);
			
			return;
		}
	
		setStatus(PlaylistStatus.SAVING);

		// Kept in the field so a cancel intent or onDestroy can reach this save.
		store = new Playlist.PlaylistLoader(playlist);

		if (null == store) {

			return;
		}

		try {

			store.save(this, playlistFilename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);

			localBroadcastManager.sendBroadcast(broadcastIntent);
			

		} catch (IOException e) {

			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(playlistFilename, null);

		}
	}

	private void setStatus (PlaylistStatus value) {

		status = value;

		SharedPreferences store = getSharedPreferences(STORE_ID, Context.MODE_PRIVATE);

		if (null != store) {

			SharedPreferences.Editor editor = store.edit();

			if (null != editor) {

				editor.putString(STATUS_KEY, value.name());

				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status is attached so receivers can tell which step failed; a null filename or
	 * id is left out of the extras.
	 */
	private void broadcastError (String filename, String playlistId) {
		
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (null != filename) {
			
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (null != playlistId) {
			
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding (ContextWrapper context) {

		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		
		// Must exist before onHandleIntent runs, because each of its branches can broadcast.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {


		// a save in progress is left to finish
		if (PlaylistStatus.SAVING != status && null != store && (store.isPending() || store.isRunning())) {

			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is stopped through its own cancel method, while the loader is stopped
		// through its state field.
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time on the worker thread, in arrival order. Cancel intents
	 * also reach this method but do nothing here, because onStartCommand has already acted on
	 * them.
	 */
	@Override
	protected void onHandleIntent(Intent loadIntent) {

		if (null != loadIntent) {

			String action = loadIntent.getAction();

			if (ACTION_LOAD.equals(action)) {					

				setStatus(PlaylistStatus.LOADING);

				String playlistFilename = loadIntent.getStringExtra(EXTRA_FILENAME);

				// When the extra is absent the limit is 24 * 3600 * 1000 = 86,400,000 ms;
				// createLoadIntent always sets 0, which skips the age test.
				long maxAgeMiliisecs = loadIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);

				if (null == playlistFilename || "".equals(playlistFilename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(playlistFilename, null);

					return;
				}

				Playlist playlist = loadPlaylist(playlistFilename, maxAgeMiliisecs);

				// Checked after loading because a cancel can arrive while loadPlaylist runs; the
				// expander check also catches a cancel left over from an earlier expand in this
				// instance.
				if (cancelled || (null != store && store.isCancelled()) || (null != expander && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					
					broadcastError(playlistFilename, null);

					return;
				}

				if (null != playlist) {

					if (null != playlist) {

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is replaced only on success, so a failed load keeps the
						// previous playlist for expand and save.
						currentPlaylist = playlist;

						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {

					// The status extra tells receivers why loading failed: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the loader failed.
					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_STATUS, status.name());

					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);

					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {					

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from whatever the last successful load or expand left in
				// currentPlaylist.
				Playlist playlist = currentPlaylist;

				if (null == playlist) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);

					return;
				}
			
				String playlistId = playlist.id;

				// Each resource id defaults to 0 when its extra is absent, so callers supply all
				// four.
				int filesArrayResId = loadIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);

				int titlesArrayResId = loadIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

				int descriptionsArrayResId = loadIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

				int trackTypesArrayResId = loadIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String playlistFilename = loadIntent.getStringExtra(EXTRA_FILENAME);
				
				// A missing filename passes the empty-string test, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(playlistFilename) && loadIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
			
				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlist.id);
					return;
				}
				else if (null != playlist) {

					Resources resources = getResources();

					if (null != resources) {
						
						// Kept in the field so a cancel intent can stop the expansion while it
						// runs; it takes the playlist's id, its name and four directories.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						
						if (null != expander) {
							
							String[] files = resources.getStringArray(filesArrayResId);
							
							String[] titles = resources.getStringArray(titlesArrayResId);
							
							String[] descriptions = resources.getStringArray(descriptionsArrayResId);
							
							String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
							
							expander.dataDir = playlist.dataDir;
							
							expander.cacheDir = playlist.cacheDir;
							
							expander.downloadDir = playlist.downloadDir;
							
							expander.tempDir =  playlist.tempDir;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel during expansion is reported as CANCELLED_EXPANDING even when expand
				// returned a playlist.
				if (null != expander && expander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlistId);

					return;
				}

				if (null != expandedPlaylist) {

					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (null != expandedPlaylist) {

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save runs on this same worker thread after the EXPANDED broadcast, so
					// the status goes from EXPANDED to SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						
						savePlaylist(expandedPlaylist, playlistFilename);
					}
				}
				else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {					

				// savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, loadIntent.getStringExtra(EXTRA_FILENAME));					


			}
			else if (ACTION_CANCEL.equals(action)) {					

				// cancelling is handled in onStartCommand
			}	
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
	 * reach work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (null != intent) {

			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {					

				cancelled = true;

				if (null != store) {

					// marks the running load or save as cancelled
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (null != expander) {

					expander.cancel();
				}

				// onDestroy then cancels again whatever is still pending or running.
				stopSelf();
			}
		}

		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
