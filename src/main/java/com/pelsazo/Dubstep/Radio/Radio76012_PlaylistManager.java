/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from the intent's action. A load reads a file into a Playlist and stores it in
 * the static currentPlaylist. An expand builds a fuller playlist from that current one plus four
 * string-array resources, then replaces it. A save writes currentPlaylist to a file. Each step
 * records a PlaylistStatus in a field and in SharedPreferences, so the static helpers can query it
 * from any context, and outcomes go out as local broadcasts. A cancel intent is caught in
 * onStartCommand on the main thread and flags the running loader or expander.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio76012_PlaylistManager extends IntentService {
    public static String getActionPrefix() {
        return "com.pelsazo.Dubstep.Radio.Radio76012.PlaylistManager.";
    }

    /**
     * Every action string below, and through BROADCAST_PREFIX every broadcast string, starts with
     * the text returned by getActionPrefix.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_LOAD_OR_EXPAND_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
    /**
     * The broadcast actions are package-private, so receivers in this package can match them;
     * ACTION_ERROR and the request actions are private to this class.
     */
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Name of the SharedPreferences file that holds the persisted status under the key
     * PREFERENCES_STATUS.
     */
    private static final String PREFERENCES_PREFIX = "com.pelsazo.Dubstep.Radio.Radio76012.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";
    /**
     * Extra keys use a shorter prefix than the action strings, without the Radio76012 part.
     */
    public static final String EXTRA_FILENAME = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS";
    /**
     * Static, so it outlives any one service instance and is readable through getCurrentPlaylist;
     * loads and expands replace it, and saves read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread, and both sides read or write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelRequested;
    /**
     * Set in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Radio76012_PlaylistManager() {
        super( "Radio76012_PlaylistManager" );
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as no age limit; a load intent without this
     * extra falls back to one day in onHandleIntent.
     */
    static Intent buildLoadIntent( final Context context, final String filename ) {

        final Intent intent = new Intent( ACTION_LOAD_PLAYLIST, null, context, Radio76012_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, ( long ) 0 );
        return intent;
    }

    /**
     * Returns the loaded playlist, or null on cancel, loader failure, staleness or I/O error.
     * Status is set here for every outcome except cancel and loader failure, which leave it at
     * LOADING for the caller to handle.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs ) {

        Playlist returnPlaylist = null;

        // Try to load the playlist...
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {

            try {

                // The clock is sampled before load runs, so age is measured from the start of the
                // load.
                final long nowMillisecs = System.currentTimeMillis();
                loader.load( this, filename );
                if ( loader.isCancelled() || loader.hasFailed() ) {

                    // Cancel or error
                }
                else {

                    final long ageMillisecs = nowMillisecs - loader.timestamp;
                    // Example: with a max age of 86400000, a timestamp 90000000 ms before now
                    // gives an age of 90000000, which is over the limit, so the result is STALE. A
                    // timestamp later than now gives a negative age, which is also STALE. A max
                    // age of 0 skips the check.
                    if ( maxAgeMillisecs > 0 && ( ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs ) ) {

                        // too old
                        setStatus( PlaylistStatus.STALE );
                        return null;
                    }
                    else {

                        // Playlist loaded successfully
                        returnPlaylist = loader.toPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService learns of the new playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded( returnPlaylist );
                    }
                }
            } catch ( final FileNotFoundException ignored ) {

                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to give NOT_FOUND instead of ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch ( final IOException e ) {

                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return returnPlaylist;
    }

    /**
     * Reads the status persisted by setStatus, so callers don't need a running instance; it is
     * UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus( final ContextWrapper context ) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = context.getSharedPreferences( PREFERENCES_PREFIX, MODE_PRIVATE );
        if ( sharedPreferences != null ) {

            if ( sharedPreferences.contains( PREFERENCES_STATUS ) ) {

                status = PlaylistStatus.valueOf( sharedPreferences.getString( PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name() ) );
            }
        }

        return status;
    }

    static void setCurrentPlaylist( final Playlist playlist ) {

        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. A null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING and an error broadcast carrying the
     * filename. The loader field is replaced, so onDestroy sees the saving loader while status is
     * SAVING.
     */
    private void savePlaylist( final Playlist playlist, final String filename ) {

        boolean saved = false;
        if ( playlist != null && filename != null && !"".equals( filename ) ) {

            setStatus( PlaylistStatus.SAVING );
            loader = new Playlist.PlaylistLoader( playlist );
            if ( loader == null ) {

                return;
            }

            try {

                loader.save( this, filename );
                saved = true;
                setStatus( PlaylistStatus.SAVED );

                // Notify listeners that the playlist was saved
                final Intent savedIntent = new Intent();
                savedIntent.setAction( ACTION_PLAYLIST_SAVED );
                savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                savedIntent.putExtra( EXTRA_FILENAME, filename );
                localBroadcastManager.sendBroadcast( savedIntent );
            } catch ( final IOException e ) {

                e.printStackTrace();
            }
        }

        if ( !saved ) {

            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus( final PlaylistStatus status ) {

        this.status = status;

        final SharedPreferences sharedPreferences = getSharedPreferences( PREFERENCES_PREFIX, MODE_PRIVATE );
        if ( sharedPreferences != null ) {

            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( editor != null ) {

                editor.putString( PREFERENCES_STATUS, status.name() );
                //noinspection ResultOfMethodCallIgnored
                editor.commit();
            }
        }
    }

    /**
     * Reads status from the field, so setStatus must run first for the broadcast to carry the kind
     * of failure; filename and id are added only when non-null.
     */
    private void broadcastError( final String filename, final String playlistId ) {

        // Notify listeners of the error and the current status
        final Intent errorIntent = new Intent();
        errorIntent.setAction( ACTION_ERROR );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null ) {

            errorIntent.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null ) {

            errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        localBroadcastManager.sendBroadcast( errorIntent );
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the instance field, so any ContextWrapper in the
     * app can call them.
     */
    static boolean isExpanding( final ContextWrapper context ) {

        return ( readStatus( context ) == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding( final ContextWrapper context ) {

        final PlaylistStatus status = readStatus( context );
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( final ContextWrapper context ) {

        final PlaylistStatus status = readStatus( context );
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate() {

        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {

        // A save reuses the loader field, so the loader is not marked cancelled while status is
        // SAVING; a pending or running expander is cancelled in every case.
        if ( status != PlaylistStatus.SAVING ) {

            if ( loader != null && ( loader.isPending() || loader.isRunning() ) ) {

                // cancel
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( expander != null ) {

            if ( expander.isPending() || expander.isRunning() ) {

                // cancel
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {

        if ( intent != null ) {

            final String action = intent.getAction();
            if ( ACTION_LOAD_PLAYLIST.equals( action ) ) {

                // LOADING is persisted before the filename check, so isLoadingOrExpanding reports
                // true for the whole request.
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
                if ( filename != null && ! "".equals( filename ) ) {

                    // Cancellation takes priority over a result: the cancel flag, a cancelled
                    // loader, or a cancelled expander left from an earlier expand all lead to
                    // CANCELLED_LOADING, even if a playlist came back.
                    final Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );

                    // check for cancel
                    if ( cancelRequested ||
                        ( loader != null && loader.isCancelled() ) ||
                        ( expander != null && expander.isCancelled() ) ) {

                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if ( playlist != null ) {

                        // Broadcast the playlist
                        if ( playlist != null ) {

                            // Notify listeners that the playlist was loaded
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction( ACTION_PLAYLIST_LOADED );
                            loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra( EXTRA_FILENAME, filename );
                            loadedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                            localBroadcastManager.sendBroadcast( loadedIntent );
                        }
                    }
                    else {

                        // Notify listeners that the playlist was not loaded
                        final Intent availableIntent = new Intent();
                        availableIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
                        availableIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist, or still LOADING when the loader failed without an
                        // exception.
                        availableIntent.putExtra( EXTRA_STATUS, status.name() );
                        availableIntent.putExtra( EXTRA_FILENAME, filename );
                        localBroadcastManager.sendBroadcast( availableIntent );
                    }
                }
                else {

                    // A missing or empty filename gives ERROR_LOADING without creating a loader.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }
            else if ( ACTION_EXPAND_PLAYLIST.equals( action ) ) {

                // Expand works only on currentPlaylist; with none, it reports ERROR_EXPANDING with
                // neither filename nor id.
                setStatus( PlaylistStatus.EXPANDING );

                // Check to see if we have a playlist to expand or if there was an error
                Playlist unexpandedPlaylist = currentPlaylist;
                if ( unexpandedPlaylist != null ) {

                    Playlist expandedPlaylist = null;
                    // Each resource id defaults to 0 when absent and is passed straight to
                    // getStringArray, so callers must supply all four.
                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ( !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );

                    // check for cancel
                    if ( cancelRequested ) {

                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, unexpandedPlaylist.id );
                        return;
                    }
                    else if ( unexpandedPlaylist != null ) {

                        final Resources resources = getResources();
                        if ( resources != null ) {

                            // The expander is kept in the field so onStartCommand and onDestroy
                            // can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander( unexpandedPlaylist.id, unexpandedPlaylist.name );
                            if ( expander != null ) {

                                final String[] files = resources.getStringArray( filesResId );
                                final String[] titles = resources.getStringArray( titlesResId );
                                final String[] descriptions = resources.getStringArray( descriptionsResId );
                                final String[] trackTypes = resources.getStringArray( trackTypesResId );

                                // Copy metadata from the unexpanded playlist
                                expander.description = unexpandedPlaylist.description;
                                expander.genre = unexpandedPlaylist.genre;
                                expander.author = unexpandedPlaylist.author;
                                expander.url = unexpandedPlaylist.url;
                                // build turns the expander's output into the new Playlist; a
                                // cancel during expand is caught by the check below.
                                expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // check for cancel
                    if ( expander != null && expander.isCancelled() ) {

                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, unexpandedPlaylist.id );
                    }
                    else if ( expandedPlaylist != null ) {

                        // EXPANDED is set and AudioService is told before the broadcast. A
                        // requested save comes last and moves status on to SAVING, then to SAVED
                        // or ERROR_SAVING.
                        setStatus( PlaylistStatus.EXPANDED );
                        AudioService.onPlaylistExpanded( expandedPlaylist );

                        // Broadcast the expanded playlist
                        if ( expandedPlaylist != null ) {

                            // Notify listeners that the playlist was expanded
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction( ACTION_PLAYLIST_EXPANDED );
                            expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                            localBroadcastManager.sendBroadcast( expandedIntent );
                        }

                        // Save
                        if ( saveAfterExpanding ) {

                            savePlaylist( expandedPlaylist, filename );
                        }
                    }
                    else {

                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, unexpandedPlaylist.id );
                    }
                }
                else {

                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if ( ACTION_SAVE_PLAYLIST.equals( action ) ) {

                // The playlist saved is whatever currentPlaylist holds at this moment; if it is
                // null, savePlaylist turns that into ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist( playlist, filename );
            }
            else if ( ACTION_CANCEL_LOAD_OR_EXPAND_PLAYLIST.equals( action ) ) {}
        }
    }

    /**
     * Runs on the main thread before the request is queued, so a cancel takes effect while
     * onHandleIntent is busy on the worker thread. The cancel intent is still passed to super and
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {

        if ( intent != null ) {

            String action = intent.getAction();
            if ( ACTION_CANCEL_LOAD_OR_EXPAND_PLAYLIST.equals( action ) ) {

                // loadPlaylist's caller and the expand branch check these flags only after their
                // work returns.
                cancelRequested = true;

                // If loading or expanding, make sure everything stops immediately
                if ( loader != null ) {

                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( expander != null ) {

                    expander.cancel();
                }
                // stopSelf asks the system to stop the service; onDestroy then cancels any loader
                // or expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }
}
