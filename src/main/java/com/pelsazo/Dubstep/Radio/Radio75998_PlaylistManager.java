/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent picks a branch by action:
 * loadPlaylist and savePlaylist do the file work through a Playlist.PlaylistLoader, and expansion
 * builds a new playlist from four string-array resources with a Playlist.PlaylistExpander. The
 * static currentPlaylist is the shared hand-off between requests: a successful load or expand
 * replaces it, and EXPAND and SAVE read it. Each status change is kept both in memory and in
 * private SharedPreferences, which the static is* helpers read. A CANCEL intent takes effect in
 * onStartCommand, on the main thread, by flagging the running loader or expander.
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

/**
 * Serviço usado para carregar, expandir e salvar playlists.
 * 
 */
public class Radio75998_PlaylistManager extends IntentService
{
	
	/**
	 * Name of the private SharedPreferences file that holds the last status under the key
	 * "STATUS"; setStatus writes it and getStatus reads it.
	 */
	private static final String PREFERENCE_NAME = 
			"com.pelsazo.Dubstep.Radio.Radio75998.PlaylistManager";
	
	private static final String ACTION_PREFIX = 
			"com.pelsazo.Dubstep.Radio.Radio75998.PlaylistManager.";
	
	/**
	 * Extra keys use this prefix, which differs from ACTION_PREFIX, so receivers must use these
	 * constants rather than build key names from the action prefix.
	 */
	private static final String EXTRA_PREFIX = 
			"com.pelsazo.Dubstep.Radio.PlaylistManager.";
	
	private static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
			
	private static final String ACTION_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
			
	private static final String ACTION_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
						
	
	private static final String ACTION_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		
	private static final String ACTION_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR";
			
	
	/**
	 * The only public extra key, so outside code can read the file name from the broadcasts that
	 * carry it; the status and playlist id keys stay private.
	 */
	public static final String EXTRA_FILENAME = 
			EXTRA_PREFIX + "extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID = 
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	
	private static final String EXTRA_STATUS = 
			EXTRA_PREFIX + "extra.STATUS";
		
	private static final String EXTRA_FILES_REG_ID = 
			EXTRA_PREFIX + "extra.FILES_RES_ID";
			
	private static final String EXTRA_TITLES_REG_ID = 
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
			
	private static final String EXTRA_DESCRIPTIONS_REG_ID = 
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
			
	private static final String EXTRA_TRACK_TYPES_REG_ID = 
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	
	/**
	 * Cria o Intent que pede ao serviço o carregamento de uma playlist
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component targets this service, so the action string only selects the
		// branch in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio75998_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero disables the staleness check when loading
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Lets receivers match this service's broadcasts, whose actions all start with this prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Set in onCreate; every broadcast from this service goes through it, so results are delivered
	 * only within the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
	 * or expander while onHandleIntent uses it on the worker thread; savePlaylist reuses this
	 * field for the loader that writes.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
	 * name, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared across service instances and readable through getCurrentPlaylist
	 * while no request runs.
	 */
	private static Playlist currentPlaylist;
	
	public Radio75998_PlaylistManager()
	{
		super("Radio75998_PlaylistManager");
	}
	
	/**
	 * Carrega a playlist do arquivo indicado
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
		{
			return playlist;
		}
		
		try
		{
			// The time is taken before load, so the age measures how old the stored timestamp was
			// when loading began.
			long t = System.currentTimeMillis();
			
			playlistLoader.load(this, filename);
			
			
			// Cancelled or failed loads return null without changing the status, so it stays
			// LOADING as set by onHandleIntent; a failure that is not a cancellation reaches the
			// not-loaded broadcast with that status.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
			{
				return playlist;
			}
			
			long age = t - playlistLoader.timestamp;
			
			// Fresh when the check is off (max age zero or below) or the timestamp lies between
			// now and maxAgeMillis ago; e.g. max 86400000 and a timestamp 1000 ms old gives age
			// 1000, fresh, while a timestamp in the future gives a negative age and counts as
			// stale.
			if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
			{
				playlist = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent checks for
				// cancellation and before currentPlaylist is replaced.
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			}
			
			// A stale file yields null, so the caller sends PLAYLIST_NOT_LOADED with status STALE.
			setStatus(PlaylistStatus.STALE);
		}
		catch (FileNotFoundException fnfe)
		{
			// Must stay above the IOException handler: FileNotFoundException is a subclass and
			// would otherwise be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads the persisted status instead of the instance field, so any component with a context
	 * can query it without holding the service; the result is UNKNOWN until setStatus has stored a
	 * value.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, 
				MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Lets other code seed the playlist that EXPAND and SAVE will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
		String id = null;

		// A null playlist or a null or empty name skips the write and ends as ERROR_SAVING, with
		// an error broadcast carrying the name.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
			{
				return;
			}
			
			try
			{
				// Only a save that returns without IOException reaches SAVED and the
				// PLAYLIST_SAVED broadcast; the return keeps the error path below from also
				// running.
				playlistLoader.save(this, filename);
				newStatus = PlaylistStatus.SAVED;
				setStatus(newStatus);
				
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		setStatus(newStatus);
		// id is null on this path, so an error broadcast from a save carries no playlist id.
		broadcastError(filename, id);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call from another component right
				// after this returns sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status from the field, which is why every caller sets the error status before
		// calling this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		 
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// If there's a playlistLoader object and it is either loading or parsing the XML,
		// or if there's a playlistExpander object that is assigning ids or building
		// AudioItems, then set a flag to cancel the operation.
		// The loader is not cancelled while the status is SAVING.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null 
				&& (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null 
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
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
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Also checks the shared flag because CANCEL can arrive through onStartCommand
				// while loadPlaylist runs; a cancelled load ends as CANCELLED_LOADING even if a
				// playlist was read.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
					return;
				}
				
				if (playlist != null)
				{
					
					if (playlist!=null){
						// Broadcast to anyone listening that a new current playlist has been loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast is sent, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Broadcast to anyone listening that a new current playlist has not been loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
					// or still LOADING when the loader failed.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static currentPlaylist, so a LOAD or setCurrentPlaylist
				// must come first; with none it ends as ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}
				
				String playlistId = playlist.id;

				// All four ids must name string arrays; an absent extra gives 0, which names no
				// resource, and Resources.getStringArray then throws NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_REG_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_REG_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_REG_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_REG_ID, 0);
				
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null file name is not equal to "", so with the save flag set it still tries to
				// save and savePlaylist then reports ERROR_SAVING; only an empty name turns saving
				// off.
				boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist expandedPlaylist = null;
				
				// Catches a CANCEL that arrived before expansion starts; a cancel during expand is
				// seen through the expander below.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					Resources res = getResources();
					if (res != null)
					{
						playlistExpander = new Playlist.PlaylistExpander(
										playlist.id, playlist.name);
						if (playlistExpander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
			
							// Metadata not passed to the expander's constructor is copied from the
							// source playlist before build.
							playlistExpander.description = playlist.description;
							playlistExpander.version = playlist.version;
							playlistExpander.author = playlist.author;
							playlistExpander.date = playlist.date;
							
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation takes priority over a built result, so a playlist expanded and then
				// cancelled is neither broadcast nor saved.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					// If the operation was cancelled, then broadcast a cancellation
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{		
					// Broadcast that the playlist has been expanded (augmented)
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast so receivers read the expanded playlist.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding)
					{
						// Runs after the expanded broadcast, so listeners see PLAYLIST_EXPANDED
						// first and then PLAYLIST_SAVED or an error.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist makes savePlaylist report ERROR_SAVING instead of
				// writing.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	
	/**
	 * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL takes
	 * effect at once instead of waiting behind the running request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
		// If a cancel intent is received, flag the loader and expander as cancelled
		// and stop the service
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
	
				// Stopping the service leads to onDestroy, which checks again for a loader or
				// expander still running.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	

}
