/*
 * IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Progress is recorded as a PlaylistStatus, both in a volatile field
 * and in private shared preferences, so other components can query it through getStatus and the
 * is… helpers. A loaded or expanded playlist is kept in a static field, and EXPAND and SAVE
 * operate on that field, so they need an earlier successful LOAD or a setCurrentPlaylist call.
 * CANCEL is acted on in onStartCommand, on the main thread; it sets flags on the running loader or
 * expander that onHandleIntent checks afterwards. AudioService is told about each freshly loaded
 * or expanded playlist.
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

public class Radio264421_PlaylistManager extends IntentService {
    /**
     * Written from the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile; broadcastError copies its name into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio264421_PlaylistManager() {
        super("Radio264421_PlaylistManager");
    }

    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it, while EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist; 

    private LocalBroadcastManager broadcastManager;

    /**
     * Assigned on the worker thread and read on the main thread by onStartCommand and onDestroy to
     * cancel work in progress; savePlaylist also reuses the loader field for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile boolean cancelled;

    /**
     * The ACTION_ and BROADCAST_ constants below start with this prefix; the EXTRA_ keys use a
     * shorter one without the class name.
     */
    public static String getPrefix() {
        return "com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.";
    }

    public static final String
        ACTION_LOAD = "com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.action.LOAD",
        ACTION_EXPAND = "com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.action.EXPAND",
        ACTION_SAVE = "com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.action.SAVE",
        ACTION_CANCEL = "com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them; each one
     * carries CATEGORY_DEFAULT.
     */
    public static final String
        BROADCAST_ERROR = "com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.broadcast.ERROR",
        BROADCAST_PLAYLIST_LOADED = "com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = "com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED = "com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED = "com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The four RES_ID extras are string-array resource ids for EXPAND; MAX_AGE is in milliseconds,
     * and a value of 0 or less turns off the staleness check in loadPlaylist.
     */
    public static final String
        EXTRA_FILES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_PLAYLIST_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILENAME = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
		EXTRA_STATUS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS",
        EXTRA_MAX_AGE_MILLISECS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The max age is stored as a long (0l) so getLongExtra reads it instead of falling back to the
     * one-day default; 0 means the file is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Radio264421_PlaylistManager.ACTION_LOAD, null, context, Radio264421_PlaylistManager.class);
        loadIntent.putExtra(Radio264421_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Radio264421_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every path in onHandleIntent ends in a
        // broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand can be handed a null intent, so the action is only read when one is
        // present.
        if( intent != null ) {
            String action = intent.getAction();

            // Handled here rather than in onHandleIntent, which runs intents one at a time and
            // would only see CANCEL after the current job had finished.
            if( ACTION_CANCEL.equals(action) ) {
                cancelled = true;

                if( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if( expander != null ) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed to super, which queues it for
        // onHandleIntent.
        return( super.onStartCommand(intent, flags, startId) );
    }

    protected void onHandleIntent(Intent intent) {
        if( intent != null ) {
            String action = intent.getAction();

            if( ACTION_LOAD.equals(action) ) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than one day (86,400,000 ms) counts as stale.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000 * 60 * 60 * 24)); // default: 1 day

                // A null or empty filename skips loading and gives ERROR_LOADING with an error
                // broadcast.
                if( filename != null && !"".equals(filename) ) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // loadPlaylist returns null when cancelled, so all three cancellation sources
                    // are checked before a null result is treated as "not loaded".
                    if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        // cancelled!

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else {
                        // The not-loaded broadcast carries whatever status loadPlaylist left:
                        // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
                        // reported failure or cancellation without throwing.
                        if( playlist == null ) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(Radio264421_PlaylistManager.EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(Radio264421_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } else {
                            // send a broadcast message indicating the loaded playlist:

                            if( playlist != null ) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so a receiver calling getCurrentPlaylist sees the new one.
                                Radio264421_PlaylistManager.setCurrentPlaylist(playlist);
                                playlistLoadedIntent.putExtra(Radio264421_PlaylistManager.EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if( ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static playlist from the last load or expansion.
                Playlist currentPlaylist = Radio264421_PlaylistManager.getCurrentPlaylist();
                String currentPlaylistId = null;

                if( currentPlaylist != null ) {
                    currentPlaylistId = currentPlaylist.id;

                    // Missing extras default to 0; the four arrays go to expand in the order
                    // files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newFilename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when SAVE_AFTER_EXPANDING is true and the filename is not "". For
					// example, a null filename with the flag set gives true, and savePlaylist then
					// rejects the null and reports ERROR_SAVING.
					boolean savePlaylist = !("".equals(newFilename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ;

                    Playlist expandedPlaylist = null;

					// A cancel that arrived before expansion returns here without expanding;
					// currentPlaylist is known to be non-null because of the check above.
					if(!cancelled) {
						if( currentPlaylist != null ) {
							Resources resources = getResources();

							if( resources != null ) {
								// Kept in the field so that onStartCommand or onDestroy can cancel
								// it while expand runs.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

								if( expander != null ) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

										// Carries the current playlist's options, flags,
										// properties and attributes over to the expander before
										// expanding.
										expander.options = currentPlaylist.options;
										expander.flags = currentPlaylist.flags;
										expander.properties = currentPlaylist.properties;
										expander.attributes = currentPlaylist.attributes;

									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						// cancelled!
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currentPlaylist.id);
						expandedPlaylist = null;
						return;
					}
						
					// A cancel during expansion wins over any result, and the method returns
					// without setting the current playlist.
					if( expander != null && expander.isCancelled()) {
						// cancelled!

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currentPlaylistId);

						return;
					} else if( expandedPlaylist == null ) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, currentPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist, although the current
                        // playlist is replaced only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // send a broadcast message indicating the expanded playlist:

                        if( expandedPlaylist != null ) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers see the expanded playlist
                            // through getCurrentPlaylist.
                            Radio264421_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }

						// Saving happens after the EXPANDED broadcast, so listeners can receive
						// PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or ERROR.
						if(savePlaylist) {
							savePlaylist(expandedPlaylist, newFilename);
						}
					}
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if( ACTION_SAVE.equals(action) ) {
                // savePlaylist sets SAVING again and handles a null current playlist or filename
                // as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist currentPlaylist = Radio264421_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
            } else if( ACTION_CANCEL.equals(action) ) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Writes through a PlaylistLoader that wraps the playlist. Because it is stored in the loader
     * field while status is SAVING, onDestroy leaves it uncancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // save the playlist under the given filename:

        if( playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

			if( loader == null ) {
				return;
			}

            // On success it returns early; an IOException or invalid arguments fall through to
            // ERROR_SAVING and an error broadcast that carries the filename.
            try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(playlistSavedIntent);
				return;
            } catch( IOException e ) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Returns null when the load is cancelled or fails (status stays LOADING), when the file is
     * stale (STALE), missing (NOT_FOUND) or unreadable (ERROR_LOADING). On success it sets FRESH
     * and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if( loader != null )
            try {
                // The time is taken before loading, so time spent reading the file is not added to
                // the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if( loader.isCancelled() || loader.hasFailed() ) {
                    // cancelled or failed

                    return(playlist);
                }

                long age = (now - loader.timestamp);

                // Example: with maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000,
                // which is greater than maxAge, so the file is STALE. A timestamp in the future
                // makes age negative and is also STALE.
                if( maxAge > 0 && (age < 0l || age > maxAge) ) {
                    // too old

                    setStatus(PlaylistStatus.STALE);

                    return(null);
                }

                playlist = loader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

                return(playlist);
            } catch( FileNotFoundException e ) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch( IOException e ) {
				e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return(playlist);
    }

    /**
     * commit() writes synchronously, so getStatus called from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status; // local class member

        SharedPreferences preferences = getSharedPreferences("com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager", MODE_PRIVATE);

        if( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();

            if( editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value, so it works without a service instance; it is UNKNOWN when no
     * status has ever been written.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager", MODE_PRIVATE);

        if( preferences != null && preferences.contains("STATUS") ) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return(status);
    }

    /**
     * Uses the current status field, so callers set the status first; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if( filename != null ) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if( playlistId != null ) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio264421_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These helpers check the last status written to preferences, not the live service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return(status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Cancels a pending or running load, but not a save, and any pending or running expansion,
     * before the service goes away.
     */
    @Override
    public void onDestroy() {
        if( status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()) )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if( expander != null && (expander.isPending() || expander.isRunning()) )
            expander.cancel();

        super.onDestroy();
    }

}
