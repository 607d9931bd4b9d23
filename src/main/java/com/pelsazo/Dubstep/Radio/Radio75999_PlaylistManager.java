/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file through a Playlist.PlaylistLoader and checks its age. EXPAND builds a full
 * playlist from four string-array resources plus the metadata of currentPlaylist. SAVE writes
 * currentPlaylist to a file. Each step records its progress through setStatus, which keeps the
 * status in a field and also in private shared preferences, so the static helpers such as
 * getStatus and isLoading can read it from other components; results go out as local broadcasts. A
 * CANCEL intent is acted on first in onStartCommand on the main thread, where it raises the
 * cancelled flag and cancels any live loader or expander that the queued work later checks.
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

public class Radio75999_PlaylistManager extends IntentService
{

	/**
	 * Intent actions that onHandleIntent dispatches on; CANCEL is also intercepted earlier in
	 * onStartCommand.
	 */
	public static final String ACTION_EXPAND = 
		"com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = 
		"com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = 
		"com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
		"com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.action.CANCEL";
	
	/**
	 * Actions of the local broadcasts sent back; ERROR and PLAYLIST_NOT_LOADED carry the status
	 * name in EXTRA_STATUS.
	 */
	public static final String BROADCAST_ERROR = 
		"com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = 
		"com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		"com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * The extra keys use a prefix without the Radio75999 segment, so unlike the actions and
	 * broadcasts they do not start with getActionPrefix().
	 */
	public static final String EXTRA_FILES_RES_ID = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME";

	/**
	 * Read as a long; a value of 0 or less turns off the age check in loadPlaylist, and an absent
	 * extra means one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
		"com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Preferences file whose only key written here is PREFERENCES_KEY_STATUS, holding the
	 * PlaylistStatus constant name.
	 */
	private static final String PREFERENCES_NAME = 
		"com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager";
	
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	
    /**
     * Static, so it outlives each service instance; set after a successful load or expand and read
     * by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the value last passed to setStatus; broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set in onCreate, so it is non-null before any intent is handled.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    public Radio75999_PlaylistManager()
    {
    	super("Radio75999_PlaylistManager");
    }
    
    /**
     * Callers call setStatus first, so EXTRA_STATUS carries the failure kind; filename and
     * playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if ((filename != null))
    	{
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if ((playlistId != null))
    	{
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    
    /**
     * Shared start of the ACTION_ and BROADCAST_ strings.
     */
    public static String getActionPrefix()
    {
    	return "com.pelsazo.Dubstep.Radio.Radio75999.PlaylistManager.";
    }
    
    static Intent createLoadIntent(Context context, String filename)
    {
    	// Create a new Intent with parameters suitable for loading a playlist
    	// from the specified filename.
    	
		Intent i = new Intent(
			Radio75999_PlaylistManager.ACTION_LOAD,
			null, context, Radio75999_PlaylistManager.class);
		i.putExtra(
			Radio75999_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a file of any age loads.
		i.putExtra(
			Radio75999_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
    }
    
    /**
     * Reads preferences rather than the status field, so any component sees the last status stored
     * by any instance; returns UNKNOWN when none was stored. The stored string must be a
     * PlaylistStatus name for valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences sp = 
			contextWrapper.getSharedPreferences(PREFERENCES_NAME, 
				Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(PREFERENCES_KEY_STATUS))
			{
				String statusStr = sp.getString(
					PREFERENCES_KEY_STATUS, status.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
    	
		return status;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as well, so this is true during expansion too.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return ((status == PlaylistStatus.LOADING) || 
    		(status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return ((status == PlaylistStatus.SAVING) || 
    		(status == PlaylistStatus.EXPANDING));
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	// Try to load playlist from the specified filename. If it exists,
    	// and is no older than maxAgeMillisecs, return the Playlist object,
    	// else return null.
    	
    	loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	if ((loader != null))
    	{
    		try
    		{
    			// now is taken before load, so age is measured from when loading began.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			// A cancelled or failed load returns null without changing status, which stays
    			// LOADING; onHandleIntent then tells cancellation apart by isCancelled.
    			if (loader.isCancelled() || loader.hasFailed())
    			{
    				return playlist;
    			}
	    		// Only checked for a positive max age; a timestamp after now gives a negative age,
	    		// also stale. Example: maxAge 500, timestamp 1000 ms before now, age 1000 > 500,
	    		// so STALE and null.
	    		long age = (now - loader.timestamp);
	    		if ((maxAgeMillisecs > 0L) && 
	    			((age < 0L) || (age > maxAgeMillisecs)))
	    		{
	            	setStatus(PlaylistStatus.STALE);
	        		return playlist;
	    		}
	    		// AudioService hears of the playlist before onHandleIntent stores it in
	    		// currentPlaylist and broadcasts it.
	    		playlist = loader.toPlaylist(this);
            	setStatus(PlaylistStatus.FRESH);
        	    AudioService.onPlaylistLoaded(playlist);
    		}
    		catch (FileNotFoundException e)
    		{
            	// A missing file sets NOT_FOUND; any other IOException sets ERROR_LOADING. Both
            	// paths return null.
            	setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
		return playlist;
    }
    
    @Override public void onCreate()
    {
    	super.onCreate();
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override public void onDestroy()
    {
    	// A loader is left alone while status is SAVING, so shutdown does not abort a save; a
    	// pending or running expander is cancelled regardless.
    	if ((status != PlaylistStatus.SAVING) && (loader != null))
    	{
        	if (loader.isPending() || loader.isRunning())
        	{
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
    	}
    	if ((expander != null) &&
    		(expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
		super.onDestroy();
    }
    
    @Override protected void onHandleIntent(Intent intent)
    {
    	// Runs on the worker thread, one intent at a time in arrival order.
    	if ((intent == null))
    	{
    		return;
    	}
    	
    	
    	String action = intent.getAction();
    	
    	// Cancellation already happened in onStartCommand; here the intent is only drained from
    	// the queue.
    	if (ACTION_CANCEL.equals(action))
    	{
        	// Nothing to do.
        	return;
    	}
    	
    	if (ACTION_LOAD.equals(action))
    	{
    		// Load the playlist specified by EXTRA_FILENAME.
    		
        	setStatus(PlaylistStatus.LOADING);
        	
    		String filename = intent.getStringExtra(EXTRA_FILENAME);

    		// Default max age for a playlist, if the EXTRA_MAX_AGE_MILLISECS
    		// extra parameter is not specified, is one day.
    		long defaultMaxAgeMillisecs = 86400000L;
    		
    		long maxAgeMillisecs = intent.getLongExtra(
        		EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
    		
        	// A null or empty filename skips loading and reports ERROR_LOADING.
        	if ((filename != null) && !"".equals(filename))
        	{
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked before the result, so even a loaded playlist is dropped and
                // CANCELLED_LOADING reported. This code never resets the cancelled flag.
                if (cancelled || 
            		((loader != null) && loader.isCancelled()) || 
            		((expander != null) && expander.isCancelled()))
            	{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
                
                // status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                // LOADING after a failed load.
                if ((playlist == null))
                {
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                	localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    if ((playlist != null))
                    {
                    	Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    	// currentPlaylist changes only on success, so EXPAND and SAVE use the last
                    	// loaded or expanded playlist.
                    	currentPlaylist = playlist;
                    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    	localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
        	}
        	else
        	{
            	setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        	}
        	return;
    	}
    	
    	if (ACTION_EXPAND.equals(action))
    	{
        	// Expand the internal (built-in) playlist described by intent.
        	
    		setStatus(PlaylistStatus.EXPANDING);

    		// Expansion takes its id, name and metadata from the current playlist; without one it
    		// ends with ERROR_EXPANDING.
    		Playlist current = currentPlaylist;
    		if ((current == null))
    		{
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
    		}

        	String playlistId = current.id;

        	// Each resource id is 0 when its extra is absent.
        	int embeddedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int embeddedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int embeddedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int embeddedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A null filename passes this test and is then rejected by savePlaylist with
        	// ERROR_SAVING.
        	boolean saveAfterExpanding = !"".equals(filename) &&
        		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        	Playlist playlist = null;
           
        	// Checked once before building; a cancel arriving during expand shows up through
        	// expander.isCancelled below.
        	if (cancelled)
        	{
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, current.id);
        		return;
        	}
        	else if ((current != null))
            {
            	Resources res = getResources();
            	if ((res != null))
            	{
                	// Kept in the field so onStartCommand and onDestroy can cancel it while expand
                	// runs.
                	expander = new Playlist.PlaylistExpander(current.id, 
                		current.name);
                	if ((expander != null))
                	{
                		String[] embeddedFiles =
                			res.getStringArray(embeddedFilesResId);
                		String[] embeddedTitles =
                			res.getStringArray(embeddedTitlesResId);
                		String[] embeddedDescriptions =
                			res.getStringArray(embeddedDescriptionsResId);
                		String[] embeddedTrackTypes =
                			res.getStringArray(embeddedTrackTypesResId);

                		// The expanded playlist keeps the current playlist's author, info,
                		// annotation and date, as well as its id and name.
                		expander.author = current.author;
                    	expander.info = current.info;
                    	expander.annotation = current.annotation;
                    	expander.date = current.date;
            			playlist = expander.expand(
            				embeddedFiles, 
        					embeddedTitles, 
        					embeddedDescriptions, 
        					embeddedTrackTypes).build();
                	}
            	}
        	}
            
            // Checked before the result, so a playlist built by a cancelled expander is discarded.
            if ((expander != null) && expander.isCancelled())
        	{
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
        		return;
        	}

            if ((playlist != null))
            {
            	// AudioService is notified before currentPlaylist is replaced and EXPANDED is
            	// broadcast.
            	setStatus(PlaylistStatus.EXPANDED);
            	AudioService.onPlaylistExpanded(playlist);
            	
            	if ((playlist != null))
            	{
            		// Try to notify those who requested the playlist,
            		// so they can start using it....
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	currentPlaylist = playlist;
                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                	localBroadcastManager.sendBroadcast(broadcastIntent);
            	}
                
                // Runs after the broadcast, so receivers get EXPANDED first; status then moves to
                // SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                {
           			savePlaylist(playlist, filename);
                }
            }
            else
            {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
            }

    		return;
    	}

    	// Saves currentPlaylist; with none, savePlaylist reports ERROR_SAVING.
    	if (ACTION_SAVE.equals(action))
		{
    		setStatus(PlaylistStatus.SAVING);
    		
			savePlaylist(currentPlaylist, 
				intent.getStringExtra(EXTRA_FILENAME));
		}
    }
    
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Runs on the main thread when each intent arrives, before it is queued, so CANCEL acts
    	// while earlier work is still running. The intent still goes to super and later reaches
    	// onHandleIntent.
    	if ((intent != null) && 
    		ACTION_CANCEL.equals(intent.getAction()))
    	{
    		cancelled = true;
        	if ((loader != null))
        	{
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if ((expander != null))
        	{
            	expander.cancel();
        	}
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// Save the specified playlist to filename.
    	
    	if ((playlist == null) || 
    		(filename == null) || "".equals(filename))
    	{
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);

    	// Saving goes through the loader field, so onDestroy, seeing status SAVING, leaves this
    	// loader running.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if ((loader == null))
    	{
    		return;
    	}
    	
		try
		{
	    	loader.save(this, filename);
        	setStatus(PlaylistStatus.SAVED);
        	
        	Intent broadcastIntent = new Intent();
        	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        	localBroadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		}
    }
    
    /**
     * commit updates preferences synchronously, so getStatus elsewhere sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, 
			Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if ((editor != null))
			{
				editor.putString(PREFERENCES_KEY_STATUS, status.name());
				editor.commit();
			}
		}
    }
}
