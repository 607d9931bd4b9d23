/*
 * Runs playlist load, expand, save and cancel requests for the app, queued on the service's worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both
 * in a volatile field and in private shared preferences, so other components can poll progress
 * through readStatus and the isX helpers. The current playlist lives in a static field that
 * successful loads and expansions replace and that expand and save read, so those two need an
 * earlier load or a setLoadedPlaylist call. Cancel requests act in onStartCommand on the main
 * thread by flagging the live loader and expander that the worker thread is using.
 */
package com.pelsazo.Dubstep.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio76017_PlaylistManager extends IntentService {
	/**
	 * Replaced by every load and save, and read from the main thread by onStartCommand and
	 * onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and never cleared, so every later request handled by this
	 * instance sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance and survives this service being destroyed within
	 * the process.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Radio76017_PlaylistManager() {
		super("Radio76017_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.pelsazo.Dubstep.Radio.Radio76017.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws if the stored text
	 * is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.pelsazo.Dubstep.Radio.Radio76017.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus tempStatus = readStatus(context);
		return tempStatus == PlaylistStatus.SAVING || tempStatus == PlaylistStatus.EXPANDING; 
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus tempStatus = readStatus(context); 
		return tempStatus == PlaylistStatus.LOADING || tempStatus == PlaylistStatus.EXPANDING; 
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus tempStatus = readStatus(context); 
		return tempStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted; a LOAD intent without this extra falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76017.PlaylistManager.action.LOAD", null, context, Radio76017_PlaylistManager.class);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Obtain a reference to the singleton LocalBroadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone rather than flagged as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelsazo.Dubstep.Radio.Radio76017.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over the result: even a successfully loaded playlist is
					// reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) {
						broadcastLoaded(newPlaylist, filename);
					}
					else {
						// Here status holds what loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						Intent broadcast = new Intent();
						broadcast.setAction("com.pelsazo.Dubstep.Radio.Radio76017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio76017.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static playlist, so nothing happens without a prior
				// load or setLoadedPlaylist.
				Playlist newPlaylist = loadedPlaylist;
				if (newPlaylist != null) {
					Playlist expandedPlaylist = null;
					String playlistID = newPlaylist.id;
					// All four array resource IDs must be supplied; the 0 default is not a valid
					// resource and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
					// A missing filename still passes the empty-string test, so with the save flag
					// set savePlaylist runs and reports ERROR_SAVING.
					boolean autoSave = !"".equals(filename) && intent.getBooleanExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylist.id);
						return;
					}
					else if (newPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(newPlaylist.id, newPlaylist.name);
							if (expander != null) {
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								expander.description = newPlaylist.description;
								expander.author = newPlaylist.author;
								expander.imageUrl = newPlaylist.imageUrl;
								expander.genre = newPlaylist.genre;
								// The four arrays are handed over in parallel, with name,
								// description, author, image URL and genre copied from the loaded
								// playlist.
								expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// A CANCEL arriving while expand ran is seen here, after the work, and
					// overrides any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService hears of the new playlist before broadcast receivers, and
						// broadcastExpanded then makes it the static current playlist, so an
						// auto-save or later SAVE writes the expanded version.
						AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
						if (autoSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio76017.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current at the moment the request is handled, which
				// may be null.
				savePlaylist(loadedPlaylist, filename);
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio76017.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand(), nothing to do here.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so the cancel
			// reaches a load or expand already running on the worker thread.
			if ("com.pelsazo.Dubstep.Radio.Radio76017.PlaylistManager.action.CANCEL".equals(action)) {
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
		// The CANCEL intent is still queued by the superclass, reaching the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the status ends as FRESH. Example: a load starting at 1,000,000
	 * ms for a file stamped 900,000 gives a delta of 100,000, within a one-day limit of
	 * 86,400,000, so FRESH; a file stamped after the start gives a negative delta and is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long startLoadTime = 0L;
			try {
				startLoadTime = System.currentTimeMillis();
				// A load that fails without throwing leaves the status at LOADING.
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long delta = startLoadTime - loader.timestamp;
					if (maxAgeMillis > 0L && (delta < 0L || delta > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						newPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}			
			}
			catch (FileNotFoundException error) {
				// Must precede the IOException handler, since FileNotFoundException is a subclass
				// of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException error) {
				error.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Null or empty inputs and I/O failures all fall through to ERROR_SAVING plus an error
	 * broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist oldPlaylist, String filename) {
		if (oldPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Becomes the live loader, which a CANCEL request would flag, but onDestroy leaves it
			// alone while SAVING.
			loader = new Playlist.PlaylistLoader(oldPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.pelsazo.Dubstep.Radio.Radio76017.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				catch (IOException error) {
					error.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so any readStatus after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.pelsazo.Dubstep.Radio.Radio76017.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastLoaded(Playlist newPlaylist, String filename) {
		if (newPlaylist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.pelsazo.Dubstep.Radio.Radio76017.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending so receivers can fetch it right away with getLoadedPlaylist.
			loadedPlaylist = newPlaylist;
			broadcast.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
			broadcast.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastExpanded(Playlist newPlaylist) {
		if (newPlaylist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.pelsazo.Dubstep.Radio.Radio76017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = newPlaylist;
			broadcast.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * The status extra reflects the latest setStatus value; filename and playlist ID are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.pelsazo.Dubstep.Radio.Radio76017.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcast.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
