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
 * This {@link IntentService} loads, expands and saves playlists in a
 * worker thread.<br>
 * Playlists are handled one at a time.<br>
 * To send a command to this service, construct the command as an {@link Intent}
 * and use the <code>startService(Intent)</code> method to send the command to
 * this service.<br>
 * To cancel the current command, call the service's cancel command with
 * <code>startService(Intent)</code> .
 */
public class Radio202874_PlaylistManager extends IntentService {

	/**
	 * Every action string and the preferences file name start with this plus sharedPreferences;
	 * extra keys use extraPrefix instead, so the two prefixes must not be mixed up.
	 */
	private static final String packageName="com.pelsazo.Dubstep.Radio.Radio202874" ;
    /**
     * Prefix of the names of the extra data in the {@link Intent}s.
     */
    private static final String extraPrefix = "com.pelsazo.Dubstep.Radio.PlaylistManager" ;
    /**
     * Internally-generated {@link Intent} action to cancel the current
     * operation.
     */
    private static final String cancel = ".action.CANCEL" ;
    /**
     * {@link Intent} action to load a playlist.
     */
    private static final String loadPlaylist = ".action.LOAD" ;
    /**
     * Name to use in the extra data in the {@link Intent}.
     */
    private static final String extraFilename = ".extra.FILENAME" ;
    /**
     * {@link Intent} action to save a playlist.
     */
    private static final String savePlaylist = ".action.SAVE" ;
    /**
     * {@link Intent} action to expand a playlist.
     */
    private static final String expandPlaylist = ".action.EXPAND" ;
    /**
     * Name to use in the extra data in the {@link Intent}.<br>
     * This contains a resource ID, used to retrieve an array of Strings
     * containing a list of track files.
     */
    private static final String extraFileIds = ".extra.FILES_RES_ID" ;
    /**
     * Name to use in the extra data in the {@link Intent}.<br>
     * This contains a resource ID, used to retrieve an array of Strings
     * containing a list of track titles.
     */
    private static final String extraTitles = ".extra.TITLES_RES_ID" ;
    /**
     * Name to use in the extra data in the {@link Intent}.<br>
     * This contains a resource ID, used to retrieve an array of Strings
     * containing a list of track descriptions.
     */
    private static final String extraDescriptions = ".extra.DESCRIPTIONS_RES_ID" ;
    /**
     * Name to use in the extra data in the {@link Intent}.<br>
     * This contains a resource ID, used to retrieve an array of Strings
     * containing a list of track types.
     */
    private static final String extraTrackTypes = ".extra.TRACK_TYPES_RES_ID" ;
    /**
     * Name to use in the extra data in the {@link Intent}.
     */
    private static final String extraSaveAfterExpanding = ".extra.SAVE_AFTER_EXPANDING" ;
    /**
     * Name to use in the extra data in the {@link Intent}.
     */
    private static final String extraMaxAgeMillisecs = ".extra.MAX_AGE_MILLISECS" ;
    /**
     * SharedPreferences file containing the playlist status for this app.
     */
    private static final String sharedPreferences = ".PlaylistManager" ;
    /**
     * {@link Intent} action broadcast when the playlist fails to load.
     */
    static final String playlistNotLoaded = ".broadcast.PLAYLIST_NOT_LOADED" ;
    /**
     * {@link Intent} action broadcast when the playlist is loaded.
     */
    static final String playlistLoaded = ".broadcast.PLAYLIST_LOADED" ;
    /**
     * {@link Intent} action broadcast when the playlist is saved.
     */
    static final String playlistSaved = ".broadcast.PLAYLIST_SAVED" ;
    /**
     * {@link Intent} action broadcast when the playlist is expanded.
     */
    static final String playlistExpanded = ".broadcast.PLAYLIST_EXPANDED" ;
    /**
     * {@link Intent} action broadcast when an error occurs.
     */
    static final String error = ".broadcast.ERROR" ;
    /**
     * Name to use in the extra data in the {@link Intent}.<br>
     * This is the name of the status.
     */
    static final String extraStatus = ".extra.STATUS" ;
    /**
     * Name to use in the extra data in the {@link Intent}.
     */
    static final String extraPlaylistId = ".extra.PLAYLIST_ID" ;
    /**
     * The manager used to coordinate broadcast receivers.
     */
    private LocalBroadcastManager broadcastManager ;
    /**
     * The currently loaded playlist.
     */
    private static Playlist currentPlaylist ;
    /**
     * Object that loads and saves a playlist file.
     */
    private volatile Playlist.PlaylistLoader playlistFile ;
    /**
     * Object that expands a playlist.
     */
    private volatile Playlist.PlaylistExpander expandTask ;
    /**
     * Flag set to true when a cancellation is requested.
     */
    private volatile boolean cancelled ;
    /**
     * Current status of the playlist.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
    /**
     * Creates a service instance.
     */
    public Radio202874_PlaylistManager(){super("Radio202874_PlaylistManager");}

    /**
     * Creates an Intent to post to the service to load a playlist from
     * disk, regardless of its age.
     * 
     * @param context A context to create the intent within.
     * @param filename The filename of the playlist to load.
     * @return An Intent to use to post a command to this service.
     */
    static Intent createLoadIntent(
            Context context,
            String filename )
    {
        // The action must be built exactly as onHandleIntent compares it, and the explicit class
        // sends it to this service alone.
        Intent loadIntent =
                new Intent(
                        packageName + sharedPreferences + loadPlaylist,
                        null,
                        context,
                        Radio202874_PlaylistManager.class );
        loadIntent.putExtra( extraPrefix + extraFilename,
                filename );
        // A maximum age of 0 turns off the age check in loadPlaylist; without this extra,
        // onHandleIntent falls back to one day.
        loadIntent.putExtra( extraPrefix
                + extraMaxAgeMillisecs, 0l );
        return loadIntent ;
    }

    /**
     * Loads a playlist from disk.
     * 
     * @param filename The filename of the playlist to load.
     * @param maxAgeMillisecs The maximum age of the playlist file. If the file
     *            is older than this, the playlist will not be returned and the
     *            status is set to stale. Zero or less disables the check.
     * @return The loaded playlist, or <code>null</code> if it was not loaded.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillisecs )
    {
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
        // thread while load runs on the worker thread.
        playlistFile = new Playlist.PlaylistLoader();
        if ( playlistFile == null ) {
            return null ;
        }
        // Taken before the load so the file's age is measured from when loading began, not from
        // when it finished.
        long startTime = java.lang.System.currentTimeMillis();
        Playlist memoryPlaylist = null ;
        try {
            playlistFile.load(this, filename);
            if ( ! playlistFile.isCancelled()
                    && ! playlistFile.hasFailed() ) {
                // For example, startTime 1,000,000 and timestamp 400,000 give an age of 600,000
                // ms, well under a one-day limit of 86,400,000 ms.
                long fileAge = startTime - playlistFile.timestamp ;
                // Only check the age if we have 
                // specified a maximum age to check for.
                if ( maxAgeMillisecs > 0 ) {
                    // A negative age means the file's timestamp is later than startTime; it is
                    // treated as stale as well.
                    if ( ( fileAge < 0 )
                            || ( fileAge > maxAgeMillisecs ) ) {
                        // Playlist is too old.
                        setStatus ( PlaylistStatus.STALE ) ;
                        // Returns before conversion, so the caller sends PLAYLIST_NOT_LOADED with
                        // status STALE.
                        return null ;
                    }
                }
                memoryPlaylist = playlistFile.toPlaylist(this) ;
                // Playlist file has been loaded.
                setStatus ( PlaylistStatus.FRESH ) ;
                // AudioService is told before the caller stores currentPlaylist and broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(memoryPlaylist);
            }
        } catch ( FileNotFoundException e ) {
            // File not found.
            setStatus ( PlaylistStatus.NOT_FOUND ) ;
        } catch ( IOException e ) {
            e.printStackTrace();
            setStatus ( PlaylistStatus.ERROR_LOADING ) ;
        }
        // Null when the playlist is stale, not found, failed with an I/O error, or the loader
        // reports cancelled or failed; in the last case the status keeps whatever the caller set.
        return memoryPlaylist ;
    }

    /**
     * Reads the current status of the playlist manager from the shared
     * preferences file.
     * 
     * @param context A context to read the preferences with.
     * @return The current {@link PlaylistStatus}, or PlaylistStatus.UNKNOWN if
     *         no status can be read.
     */
    static PlaylistStatus readStatus(
            ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN ;
        SharedPreferences prefs =
                context
                        .getSharedPreferences(
                                packageName + sharedPreferences,
                                MODE_PRIVATE );
        if ( ( prefs != null )
                && prefs.contains( "STATUS" ) ) {
            // The stored text must be the name of a PlaylistStatus constant, because valueOf
            // rejects any other string; setStatus only ever writes status.name().
            status =
                    PlaylistStatus.valueOf( prefs.getString( "STATUS",
                            PlaylistStatus.UNKNOWN.name() ) );
        }
        return status ;
    }
    
    /**
     * The trailing dot matches the leading dot of the broadcast constants, so getActionPrefix() +
     * "broadcast.ERROR" equals the action sent by broadcastError.
     */
    public static String getActionPrefix() {
        return packageName + sharedPreferences + "." ;
    }

    /**
     * Sets the specific playlist object to be used as the active playlist
     * @param currentPlaylist The {@link Playlist} to set as the
     *            currently loaded playlist.
     */
    static void setCurrentPlaylist(
            Playlist currentPlaylist )
    {
        // The field is static, so every service instance shares it; replacing it here sends no
        // broadcast.
        Radio202874_PlaylistManager.currentPlaylist = currentPlaylist ;
    }

    /**
     * Saves the playlist to the filename provided.
     * @param playlist The playlist to save.
     * @param filename The filename to save the playlist as.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        // Sanity checks.
        if ( ( playlist == null ) 
                || ( filename == null ) 
                    || ( "".equals( filename ) ) ) {
            // A null or empty filename or a null playlist fails without touching disk; the error
            // broadcast leaves out the filename extra when it is null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Save the playlist to disk.
            setStatus( PlaylistStatus.SAVING );
            // Stored in the field while status is SAVING, which makes onDestroy leave this loader
            // alone rather than mark it cancelled.
            playlistFile = new Playlist.PlaylistLoader( playlist );
            if ( playlistFile != null ) {
                try {
                    playlistFile.save(this, filename);
                    // Playlist file has been saved.
                    setStatus( PlaylistStatus.SAVED );
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( packageName + sharedPreferences + playlistSaved );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcastIntent.putExtra( 
                            extraPrefix + extraFilename,
                            filename );
                    // broadcastManager is set in onCreate, so this and broadcastError must only
                    // run after the service has been created.
                    broadcastManager.sendBroadcast( broadcastIntent );
                } catch ( IOException e ) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Sets the current status of the playlist manager in the shared
     * preferences file.
     * @param status The new {@link PlaylistStatus}.
     */
    private void setStatus(
            PlaylistStatus status )
    {
        // The field is set first because broadcastError reads this.status for its STATUS extra.
        this.status = status ;
        SharedPreferences prefs =
                getSharedPreferences( packageName + sharedPreferences,
                        MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                // The key must match the "STATUS" key read by readStatus.
                editor.putString( "STATUS", status.name() );
                // commit() writes synchronously, so readStatus from another component sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an intent containing the current status.
     * @param filename The filename or <code>null</code> if this is on a playlist
     * not currently loaded from or saved to disk.
     * @param playlistId The <code>Playlist.id</code> of the playlist, or
     * <code>null</code>.
     */
    private void broadcastError(
            String filename,
            String playlistId )
    {
        // Callers must call setStatus first, since the broadcast reports this.status.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( packageName + sharedPreferences + error );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra( 
                extraPrefix + extraStatus, status.name() );
        // Filename is set only for save/load operations.
        if( filename != null ) {
            broadcastIntent.putExtra( 
                    extraPrefix + extraFilename, filename ) ;
        }
        // PlaylistId is set only for expand operations.
        if( playlistId != null ) {
            broadcastIntent.putExtra( 
                    extraPrefix + extraPlaylistId, playlistId ) ;
        }
        broadcastManager.sendBroadcast( broadcastIntent );
    }

    /**
     * Gets the currently loaded playlist.
     * @return The {@link Playlist} object representing
     * the currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist ;
    }

    /**
     * Detects whether a playlist load or expand operation is in progress.
     * @param context A context to read the status with.
     * @return <code>true</code> if an operation in progress,
     * <code>false</code> if not.
     */
    static boolean isLoading(
            ContextWrapper context ) {
        // Reads the persisted status rather than the field, so it works from components that hold
        // no reference to the service.
        PlaylistStatus status = readStatus( context ) ;
        return status == PlaylistStatus.LOADING 
                || status == PlaylistStatus.EXPANDING ; 
    }

    /**
     * Detects whether a playlist save or expand operation is in progress.
     * @param context A context to read the status with.
     * @return <code>true</code> if an operation in progress,
     * <code>false</code> if not.
     */
    static boolean isSavingOrExpanding(
            ContextWrapper context ) {
        PlaylistStatus status = readStatus( context ) ;
        return status == PlaylistStatus.SAVING 
                || status == PlaylistStatus.EXPANDING; 
    }

    /**
     * Detects whether a playlist expand operation is in progress.
     * @param context A context to read the status with.
     * @return <code>true</code> if an operation in progress,
     * <code>false</code> if not.
     */
    static boolean isExpanding(
            ContextWrapper context ) {
        PlaylistStatus status = readStatus( context ) ;
        return status == PlaylistStatus.EXPANDING; 
    }

    /** 
     * (non-Javadoc)
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** 
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // Cancel any playlistFile or expandTask in progress, if we are
        // not saving.
        if ( ( this.status != PlaylistStatus.SAVING )
                && ( this.playlistFile != null ) ) {
            // Skipped while SAVING so that destroying the service does not cancel a save that is
            // under way.
            if ( ( this.playlistFile.isPending() )
                    || ( this.playlistFile.isRunning() ) ) {
                this.playlistFile.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED ;
            }
        }
        if( ( this.expandTask != null )
                && ( ( this.expandTask.isPending()
                        || this.expandTask.isRunning() ) ) ) {
            this.expandTask.cancel() ;
        }
        super.onDestroy();
    }

    /** 
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(
            Intent intent )
    {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ( packageName + sharedPreferences + loadPlaylist).equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );
                String filename =
                        intent.getStringExtra( extraPrefix + extraFilename );
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
                // is absent; createLoadIntent always supplies 0.
                long maxAgeMillisecs =
                        intent.getLongExtra(
                                extraPrefix + extraMaxAgeMillisecs,
                                ( 24 * 60 * 60 * 1000 ) ); // Default to 1 day.
                // A missing or empty filename ends the command with ERROR_LOADING and no load
                // attempt.
                if ( filename == null
                        || "".equals( filename ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError(filename, null);
                    return; // Do not continue if missing required data.
                }
                Playlist memoryPlaylist = loadPlaylist( filename, maxAgeMillisecs );
                // The load counts as cancelled if the service flag, the loader or an expander left
                // by an earlier expand command reports cancellation.
                if ( ! cancelled
                        && ( playlistFile == null || ! playlistFile.isCancelled() )
                        && ( this.expandTask == null || ! this.expandTask.isCancelled() ) ) {
                    if ( memoryPlaylist != null ) {
                        if ( memoryPlaylist != null ) {
                            // The loaded broadcast carries both the filename and the new
                            // playlist's id; currentPlaylist is replaced before it is sent.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( packageName + sharedPreferences + playlistLoaded );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Make sure this is loaded as a global object.
                            currentPlaylist = memoryPlaylist;
                            broadcastIntent.putExtra( 
                                    extraPrefix + extraFilename,
                                    filename );
                            // Include the ID of the loaded playlist.
                            broadcastIntent.putExtra( 
                                    extraPrefix + extraPlaylistId,
                                    memoryPlaylist.id );
                            // Notify of new playlist 
                            broadcastManager.sendBroadcast( broadcastIntent );
                        }
                    } else {
                        // An error occurred creating the memory playlist.
                        // Send an error back.
                        Intent broadcastIntent = new Intent();
                        // The status extra tells receivers why loading failed: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader failed without an exception.
                        broadcastIntent.setAction( packageName + sharedPreferences + playlistNotLoaded );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        broadcastIntent.putExtra( 
                                extraPrefix + extraStatus, status.name() );
                        broadcastIntent.putExtra( 
                                extraPrefix + extraFilename,
                                filename );
                        broadcastManager.sendBroadcast( broadcastIntent );
                    }
                } else {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError(filename, null);
                    return;
                }
            } else if ( ( packageName + sharedPreferences + expandPlaylist).equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                String playlistId = null ;
                // A local copy of the static field, so setCurrentPlaylist on another thread cannot
                // swap the playlist in the middle of an expansion.
                Playlist memoryPlaylist = currentPlaylist ;
                Playlist expandedPlaylist = null ;
                if ( memoryPlaylist != null ) {
                    playlistId = memoryPlaylist.id ;
                    // All four resource ids must be supplied; 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId =
                            intent.getIntExtra(
                                    extraPrefix + extraFileIds,
                                    0 );
                    int titlesResId =
                            intent.getIntExtra(
                                    extraPrefix + extraTitles,
                                    0 );
                    int descriptionsResId =
                            intent.getIntExtra(
                                    extraPrefix + extraDescriptions,
                                    0 );
                    int trackTypesResId =
                            intent.getIntExtra(
                                    extraPrefix + extraTrackTypes,
                                    0 );
                    String filename =
                            intent.getStringExtra( extraPrefix + extraFilename );
                    boolean saveAfterExpanding =
                            intent.getBooleanExtra( 
                                    extraPrefix + extraSaveAfterExpanding,
                                    false );
                    // Only an empty filename turns saving off here; a null filename still reaches
                    // savePlaylist, which sets ERROR_SAVING.
                    if ( "".equals( filename ) ) {
                        saveAfterExpanding = false ;
                    }
                    // Check for cancellation.
                    if ( cancelled ) {
                        // The cancel flag is checked once before the resource arrays are read; a
                        // cancel that arrives later is caught through expandTask.
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError(null, memoryPlaylist.id);
                        return;
                    } else {
                        if ( ( memoryPlaylist != null ) ) {
                            Resources res = getResources();
                            if ( res != null ) {
                                // Kept in a field so onStartCommand and onDestroy can cancel it
                                // while addTracks runs.
                                this.expandTask = new Playlist.PlaylistExpander( memoryPlaylist.id, memoryPlaylist.name );
                                if ( this.expandTask != null ) {
                                    String[] expandedFiles =
                                            res.getStringArray( filesResId );
                                    String[] expandedTitles =
                                            res.getStringArray( titlesResId );
                                    String[] expandedDescriptions =
                                            res.getStringArray( descriptionsResId );
                                    String[] expandedTypes =
                                            res.getStringArray( trackTypesResId );
                                    // The expanded playlist takes its metadata from the current
                                    // playlist; only the tracks come from the resources.
                                    this.expandTask.description = memoryPlaylist.description ;
                                    this.expandTask.genre = memoryPlaylist.genre ;
                                    this.expandTask.author = memoryPlaylist.author ;
                                    this.expandTask.version = memoryPlaylist.version ;
                                    expandedPlaylist =
                                            this.expandTask.expand( expandedFiles, expandedTitles, expandedDescriptions, expandedTypes).build() ;
                                }
                            }
                        }
                    }
                    // A cancel that arrives during addTracks discards the result and leaves
                    // currentPlaylist unchanged.
                    if ( ( this.expandTask != null ) 
                            && this.expandTask.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
                        broadcastError(null, playlistId);
                        return ;
                    }
                    if ( expandedPlaylist != null ) {
                        setStatus( PlaylistStatus.EXPANDED );
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if ( expandedPlaylist != null ) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( packageName + sharedPreferences + playlistExpanded );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Make sure this is loaded as a global object.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra( 
                                    extraPrefix + extraPlaylistId,
                                    expandedPlaylist.id );
                            // Notify of new playlist.
                            broadcastManager.sendBroadcast( broadcastIntent );
                        }
                        // Optionally save the playlist.
                        if ( saveAfterExpanding ) {
                            // The save runs after the expanded broadcast, so the stored status
                            // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // An error occurred creating the memory playlist.
                        // Send an error back.
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a loaded playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null, null);
                    return;
                }
            } else if ( ( packageName + sharedPreferences + savePlaylist).equals( action ) ) {
                // A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                // Save the currently loaded playlist.
                Playlist playlist = currentPlaylist ;
                String filename = 
                        intent.getStringExtra(
                                extraPrefix + extraFilename);
                savePlaylist(playlist, filename);
            } else if ( ( packageName + sharedPreferences + cancel).equals( action ) ) {
                // Cancellation takes effect when the
                // <code>onStartCommand</code> method is called.
            }
        }
    }

    /**
     * This method cancels the currently running intent.
     * @see android.app.IntentService#onStartCommand(android.content.Intent,
     * int, int)
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId )
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running command instead of waiting behind it.
        if ( ( intent != null )
                && ( ( packageName + sharedPreferences + Radio202874_PlaylistManager.cancel).equals(
                        intent.getAction() ) ) ) {
            cancelled = true;
            if ( playlistFile != null ) {
                playlistFile.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED ;
            }
            if ( expandTask != null ) {
                expandTask.cancel();
            }
            // Once the service is destroyed, commands still queued behind the current one are not
            // handled.
            this.stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand( intent, flags, startId );
    }

}
