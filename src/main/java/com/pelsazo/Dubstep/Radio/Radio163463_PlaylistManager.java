/*
 * Loads, expands and saves one playlist on the IntentService worker thread, keeps the latest
 * result in the static sharedPlaylist, and reports each outcome as a local broadcast. Each step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, so other components
 * can poll it through getStatus and the is* helpers without binding to the service. CANCEL intents
 * are acted on in onStartCommand on the main thread, by flagging the current loader or expander.
 * onHandleIntent checks those flags only after the work returns. EXPAND reads sharedPlaylist, so
 * it needs an earlier successful LOAD or a setSharedPlaylist call, and SAVE writes whatever
 * sharedPlaylist holds at that moment.
 */
package com.pelsazo.Dubstep.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio163463_PlaylistManager extends IntentService
{	
	/**
	 * Static, so it outlives each service instance; it is replaced only by a successful,
	 * uncancelled load or expansion, or by setSharedPlaylist.
	 */
	private static Playlist						sharedPlaylist;
	/**
	 * Written on the worker thread and read or flagged from onStartCommand and onDestroy on the
	 * main thread, hence volatile; savePlaylist also reuses this field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset, so it affects every later intent handled by this
	 * instance.
	 */
	private volatile boolean				cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus				status = PlaylistStatus.UNKNOWN;
		
	public Radio163463_PlaylistManager()
	{
		super("Radio163463_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, which applies only when
	 * maxAgeMillis > 0, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio163463_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs before the intent is queued, so a CANCEL takes effect while an
		// earlier job is still running; the intent still reaches onHandleIntent, where it does
		// nothing.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// Cancel loading
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Cancel expanding
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();		
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is missing; createLoadIntent always supplies
				// 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				final Playlist playlist;
				// A missing or empty name fails before any loader is created, with status
				// ERROR_LOADING.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				// Cancellation is checked only after the load returns, so a playlist loaded in the
				// meantime is dropped and sharedPlaylist keeps its old value.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (playlist != null) // the playlist was loaded successfully
					{
						if (playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported failure.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist;
				Playlist expandedPlaylist = null;
				final String playlistId;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final boolean saveAfterExpanding;
				final String outputFilename;
				playlist = sharedPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				// The four ids default to 0, so callers must supply all of them for getStringArray
				// to resolve.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null outputFilename passes the empty-string test, and savePlaylist then
				// rejects it with ERROR_SAVING.
				saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// The expander copies position, options, shuffleMode and modified from the
						// loaded playlist, so the expanded playlist keeps its playback state.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							final String[] artistIdStrs = resources.getStringArray(filesResId);
							final String[] names = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.position = playlist.position;
							expander.options = playlist.options;
							expander.shuffleMode = playlist.shuffleMode;
							expander.modified = playlist.modified;
							// The four arrays are passed in the same order as their resource
							// extras.
							expandedPlaylist = expander.expand(artistIdStrs, names, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);						
						// AudioService gets the expanded playlist before the broadcast and before
						// any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving moves status on to SAVING, then to SAVED or ERROR_SAVING, so
						// EXPANDED is not the final stored status here.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, outputFilename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no shared playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{// Cancel is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns null on every failure and leaves the reason in status. Example: maxAgeMillis is one
	 * day (86,400,000 ms) and the file's timestamp is 25 hours old, so age is 90,000,000, which is
	 * greater than the limit, giving STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Stored in the field so that a concurrent CANCEL flags this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				final long age = now - loader.timestamp;
				// A negative age, which means a timestamp later than now, is treated as stale as
				// well.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{	// Playlist is not fresh enough
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fileNotFoundException)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return playlist;
	}
	
	/**
	 * Input checks, the write and the success broadcast share one flag, so every failure path,
	 * including an IOException, ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader lets onDestroy see that a save is in progress and skip
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);					
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				}
				catch (IOException ioException)
				{
					ioException.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so setStatus must run first; a null filename or id is left out of
	 * the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(Radio163463_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Radio163463_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(Radio163463_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(Radio163463_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
		
	/**
	 * Reads preferences, not the field, so it works without a running service and returns the last
	 * status stored by any earlier run.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Radio163463_PlaylistManager.STATUS))
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(Radio163463_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	/**
	 * Action names use this prefix, while extras use PARAM_PREFIX.
	 */
	public static String getActionPrefix()																					{ return "com.pelsazo.Dubstep.Radio.Radio163463.PlaylistManager."; }
	private static final String PREFS_NAME												= "com.pelsazo.Dubstep.Radio.Radio163463.PlaylistManager";
	public static final String PARAM_PREFIX												= "com.pelsazo.Dubstep.Radio.PlaylistManager.";
	private static final String ACTION_CANCEL											= getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND											= getActionPrefix() + "action.EXPAND";
	static final String ACTION_LOAD														= getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE												= getActionPrefix() + "action.SAVE";
	static final String EXTRA_FILENAME													= PARAM_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS											= PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Playlist expansion intent extras
	static final String EXTRA_FILES_RES_ID												= PARAM_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID												= PARAM_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID										= PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING										= PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID												= PARAM_PREFIX + "extra.PLAYLIST_ID";
	private static final String STATUS														= "STATUS";
	static final String EXTRA_STATUS													= PARAM_PREFIX + "extra.STATUS";

	// Broadcast intent actions
	private static final String BROADCAST_PREFIX										= getActionPrefix() + "broadcast.";
	private static final String BROADCAST_ERROR											= BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED								= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED									= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED								= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED										= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
}
