/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Each step records its progress through setStatus, which keeps the status in a field and in
 * shared preferences so other components can poll it with getStatus. Results go out as local
 * broadcasts. The static currentPlaylist is set after a successful load or expand and is read by
 * EXPAND and SAVE, so EXPAND needs a loaded or injected playlist first. CANCEL is handled on the
 * main thread in onStartCommand, which sets volatile flags that the worker checks after each step.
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

public class Radio85787_PlaylistManager extends IntentService {
	/**
	 * Loader of the latest load or save. It is volatile because onStartCommand and onDestroy mark
	 * it cancelled from the main thread while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader	playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a CANCEL intent. After that, LOAD and EXPAND intents handled by
	 * this instance report cancellation.
	 */
	private volatile boolean			cancelled;
	/**
	 * Static, so it is shared across service instances and with callers through getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist				currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status. broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * read it to tell receivers which step ended the work.
	 */
	private volatile PlaylistStatus		status = PlaylistStatus.UNKNOWN;

	public Radio85787_PlaylistManager() {
		super( "Radio85787_PlaylistManager" );
	}
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent( final Context context, final String filename ) {
		final Intent intent = new Intent( "com.pelsazo.Dubstep.Radio.Radio85787.PlaylistManager.action.LOAD", null, context, Radio85787_PlaylistManager.class );
		intent.putExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename );
		intent.putExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}

	/**
	 * Returns null unless the load succeeds and the file is young enough, setting FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING. If the loader reports cancelled or failed without throwing, the
	 * status stays LOADING. Example: maxAgeMillis 86400000 and a timestamp two hours old give an
	 * age of 7200000, which is within the limit, so the result is FRESH. A timestamp in the future
	 * gives a negative age, which is STALE.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMillis ) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();

		if ( playlistFile != null ) {
			try {
				// Taken before the load, so the age is measured from when the load started.
				final long nowMillis = System.currentTimeMillis();
				playlistFile.load( this, filename );

				if ( !playlistFile.isCancelled() && !playlistFile.hasFailed() ) {
					final long playlistAgeMillis = nowMillis - playlistFile.timestamp;

					if ( ( maxAgeMillis <= 0 ) || ( ( playlistAgeMillis >= 0 ) && ( playlistAgeMillis <= maxAgeMillis ) ) ) {
						playlist = playlistFile.toPlaylist(this);
						setStatus( PlaylistStatus.FRESH );
						// AudioService hears about the playlist before onHandleIntent publishes it
						// and broadcasts.
						AudioService.onPlaylistLoaded( playlist );
					}
					else {
						setStatus( PlaylistStatus.STALE );
					}
				}
			}
			catch ( final FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( final IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted value, so it works even when no service instance is running, and gives
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus( final ContextWrapper context ) {
		final SharedPreferences prefs = context.getSharedPreferences( "com.pelsazo.Dubstep.Radio.Radio85787.PlaylistManager", MODE_PRIVATE );
		return ( prefs != null ) && prefs.contains( "STATUS" ) ? PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) )
				: PlaylistStatus.UNKNOWN;
	}
	
	public static String getPrefix() {
		return "com.pelsazo.Dubstep.Radio.Radio85787.PlaylistManager" + '.';
	}

	static void setCurrentPlaylist( final Playlist playlist ) {
		currentPlaylist = playlist;
	}

	/**
	 * On success it sets SAVED, broadcasts PLAYLIST_SAVED and returns early. A null playlist, a
	 * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist( final Playlist playlist, final String filename ) {
		if ( ( playlist != null ) && ( filename != null ) && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );

			playlistFile = new Playlist.PlaylistLoader( playlist );

			if ( playlistFile == null ) {
				return;
			}

			try {
				playlistFile.save( this, filename );
				setStatus( PlaylistStatus.SAVED );

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( "com.pelsazo.Dubstep.Radio.Radio85787.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename );
				broadcastManager.sendBroadcast( broadcastIntent );

				return;
			}
			catch ( final IOException e ) {
				e.printStackTrace();
			}
		}

		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus( final PlaylistStatus status ) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences( "com.pelsazo.Dubstep.Radio.Radio85787.PlaylistManager", MODE_PRIVATE );

		if ( prefs != null ) {
			final SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null ) {
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}
	
	/**
	 * The extras carry the current status name, plus the filename and playlist id when they are
	 * non-null.
	 */
	private void broadcastError( final String filename, final String playlistID ) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.pelsazo.Dubstep.Radio.Radio85787.PlaylistManager.broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS", status.name() );

		if ( filename != null ) {
			broadcastIntent.putExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename );
		}

		if ( playlistID != null ) {
			broadcastIntent.putExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistID );
		}

		broadcastManager.sendBroadcast( broadcastIntent );
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding( final ContextWrapper context ) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( final ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding( final ContextWrapper context ) {
		final PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent runs only after onCreate, so every broadcast finds this set.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// The loader is left running while the status is SAVING, because during a save
		// playlistFile holds the loader that is writing the file.
		if ( ( status != PlaylistStatus.SAVING ) && ( playlistFile != null ) && ( playlistFile.isPending() || playlistFile.isRunning() ) ) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ( ( expander != null ) && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( final Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();

			if ( "com.pelsazo.Dubstep.Radio.Radio85787.PlaylistManager.action.LOAD".equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME" );
				// With the extra absent, the default is 86400000 ms, which is 24 hours.
				// createLoadIntent always passes 0.
				final long maxAgeMillis = intent.getLongExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
	
				if ( ( filename != null ) && !"".equals( filename ) ) {
					final Playlist playlist = loadPlaylist( filename, maxAgeMillis );
	
					// Checked after the load, because a CANCEL can arrive on the main thread while
					// the load is running.
					if ( !cancelled && ( ( playlistFile == null ) || !playlistFile.isCancelled() ) && ( ( expander == null ) || !expander.isCancelled() ) ) {
						if ( playlist != null ) {
							if ( playlist != null ) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction( "com.pelsazo.Dubstep.Radio.Radio85787.PlaylistManager.broadcast.PLAYLIST_LOADED" );
								broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// Set before the broadcast, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename );
								broadcastIntent.putExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
								broadcastManager.sendBroadcast( broadcastIntent );
							}
						}
						else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.pelsazo.Dubstep.Radio.Radio85787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// The status comes from loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING,
							// or LOADING if the loader stopped without throwing.
							broadcastIntent.putExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS", status.name() );
							broadcastIntent.putExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
					}
					else {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
			}
			else if ( "com.pelsazo.Dubstep.Radio.Radio85787.PlaylistManager.action.EXPAND".equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				final Playlist prevPlaylist = currentPlaylist;

				// Without a current playlist there is nothing to expand, so the error is broadcast
				// with no playlist id.
				if ( prevPlaylist != null ) {
					final String playlistID = prevPlaylist.id;
					Playlist expandedPlaylist = null;
					// Missing extras give 0, which is then passed to getStringArray.
					final int filesResId = intent.getIntExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesResId = intent.getIntExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsResId = intent.getIntExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesResId = intent.getIntExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					final String filename = intent.getStringExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME" );
					// The save runs only when the flag is true and the filename is not empty. A
					// null filename passes this test, but savePlaylist rejects it and sets
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, prevPlaylist.id );
						return;
					}
					else if ( prevPlaylist != null ) {
						final Resources resources = getResources();

						if ( resources != null ) {
							// The expanded playlist keeps the previous id, name and metadata, and
							// its tracks are built from the four parallel resource arrays.
							expander = new Playlist.PlaylistExpander( prevPlaylist.id, prevPlaylist.name );

							if ( expander != null ) {
								final String files[] = resources.getStringArray( filesResId );
								final String titles[] = resources.getStringArray( titlesResId );
								final String descriptions[] = resources.getStringArray( descriptionsResId );
								final String trackTypes[] = resources.getStringArray( trackTypesResId );
								expander.description = prevPlaylist.description;
								expander.imageUrl = prevPlaylist.imageUrl;
								expander.author = prevPlaylist.author;
								expander.genre = prevPlaylist.genre;
								expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}

					// A cancel flagged during expansion takes priority over any result, so the
					// expanded playlist is discarded.
					if ( ( expander != null ) && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistID );
					}
					else if ( expandedPlaylist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						AudioService.onPlaylistExpanded( expandedPlaylist );

						if ( expandedPlaylist != null ) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( "com.pelsazo.Dubstep.Radio.Radio85787.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// Replaced only after AudioService has been told, and before the
							// broadcast.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}

						if ( saveAfterExpanding ) {
							savePlaylist( expandedPlaylist , filename );
						}
					}
					else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistID );
					}
				}
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( "com.pelsazo.Dubstep.Radio.Radio85787.PlaylistManager.action.SAVE".equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				// Saves whatever playlist is current; a null currentPlaylist ends in ERROR_SAVING.
				savePlaylist( currentPlaylist, intent.getStringExtra( "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME" ) );
			}
			else if ( "com.pelsazo.Dubstep.Radio.Radio85787.PlaylistManager.action.CANCEL".equals( action ) ) {
				// This case is handled directly in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) {
		// CANCEL is acted on here because queued intents reach onHandleIntent only after the
		// current work finishes, which would be too late to interrupt a load or expand.
		if ( ( intent != null ) && "com.pelsazo.Dubstep.Radio.Radio85787.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
			cancelled = true;

			if ( playlistFile != null ) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if ( expander != null ) {
				expander.cancel();
			}

			// Stopping triggers onDestroy, which repeats the cancellation checks on the loader and
			// expander.
			stopSelf();
		}

		return super.onStartCommand( intent, flags, startId );
	}
}
