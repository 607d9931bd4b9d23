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
 * A background service for asynchronously loading, expanding, and saving playlists.
 *
 * Callers should only call startService(intent) with an actionable intent if no other
 * actionable intents are currently executing.  This can be checked by the following methods:
 *
 *     boolean isLoadingOrExpanding(ContextWrapper context)
 *     boolean isSavingOrExpanding(ContextWrapper context)
 *
 * An actionable intent is one which will actually be acted upon.  For example, startService
 * with EXTRA_STRING_FILENAME = null or "" only results in an error broadcast.
 */
public class Radio264422_PlaylistManager extends IntentService {

  /**
   * The ACTION_ and BROADCAST_ names share the prefix that getPrefix() returns; the EXTRA_ names
   * below use a different one.
   */
  public static final String ACTION_LOAD = "com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED = "com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.broadcast.ERROR";

  // Used during LOAD and SAVE.  Name of the playlist file.
  private static final String EXTRA_STRING_FILENAME = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME";

  // Used during LOAD.  Only load a playlist if it is younger than this number of milliseconds.
  private static final String EXTRA_LONG_MAX_AGE_MILLISECS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

  // Used during EXPAND.  Identifiers of string array resources.
  private static final String EXTRA_INT_FILES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_INT_TITLES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_INT_DESCRIPTIONS_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_INT_TRACK_TYPES_RES_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // Used during EXPAND.  After expanding, save the playlist.
  private static final String EXTRA_BOOL_SAVE_AFTER_EXPANDING = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Used to look up values in BROADCAST_PLAYLIST_NOT_LOADED and BROADCAST_ERROR.
  private static final String EXTRA_STRING_STATUS = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS";

  // Used to look up the new playlist after it has been expanded or loaded.
  private static final String EXTRA_LONG_PLAYLIST_ID = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID";

  // One day.
  private static final long DEFAULT_MAX_AGE = 86400000L;

  /**
   * Static, so it outlives a single service instance. It is replaced only after a successful load
   * or expand.
   */
  private static Playlist sharedPlaylist;

  /**
   * Written on the worker thread and read in onDestroy() on the main thread, hence volatile.
   * setStatus() also persists it for readStatus().
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set on the main thread in onStartCommand() while onHandleIntent() runs on the worker thread.
   * Nothing here resets it, so it holds for the rest of this instance.
   */
  private volatile boolean cancelled;

  /**
   * Creates an instance of IntentService.
   */
  public Radio264422_PlaylistManager() {
    super("Radio264422_PlaylistManager");
  }

  public static String getPrefix() {
    return "com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.";
  }

  /**
   * Use to determine if another instance of the service should be launched or not.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    // Reads the persisted value, so it reflects the last status written by any instance, not only
    // a running one.
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Use to determine if another instance of the service should be launched or not.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Use to determine if another instance of the service should be launched or not.
   */
  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }


  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio264422_PlaylistManager.class);
    intent.putExtra(EXTRA_STRING_FILENAME, filename);
    // 0 means no age limit.
    intent.putExtra(EXTRA_LONG_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads a playlist from a file on disk (which was saved previously).
   *
   * @param filename File on disk.
   * @return A populated Playlist, or null on error.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before the read, so the time spent reading is not counted in the file's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);  // read in the file of Tracks
        // On cancel or a reported error no status is set here, and null is returned.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Proceed only if reading was neither cancelled nor failed.
          long fileAge = now - loader.timestamp;
          if (maxAgeMilliSecs <= 0L || (fileAge >= 0 && fileAge <= maxAgeMilliSecs)) {
            playlist = loader.toPlaylist(this);  // convert the Tracks into a Playlist
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * The playlist loaded by the service is kept in a static global variable here, so any
   * caller can read it without needing to accept an Intent as part of a callback.
   *
   * @param playlist Shared globally accessible playlist.
   */
  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  /**
   * Gets the playlist loaded by the service.
   */
  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  /**
   * Saves a playlist to a file on disk.
   *
   * @param playlist Playlist which has been loaded and/or expanded.
   *
   * @param filename File on disk.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, a null filename or an empty filename all end in ERROR_SAVING and an error
    // broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The field now holds the writer, so onDestroy() and a cancel act on the active write.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent savedIntent = new Intent();
          savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(EXTRA_STRING_FILENAME, filename);
          broadcastManager.sendBroadcast(savedIntent);
        }
        catch (IOException ioe) {
          ioe.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
      // Skips the error path below after a write attempt, whether it succeeded or not.
      return;
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sets the current status, and also saves it into the shared preferences.
   *
   * @param status New status.
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set first because broadcastError() reads it.
    this.status = status;
    SharedPreferences settings = getSharedPreferences("com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager",
                                                      Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor prefs = settings.edit();
      if (prefs != null) {
        prefs.putString("STATUS", status.name());
        // commit() writes synchronously on this worker thread before the next step runs.
        prefs.commit();
      }
    }
  }

  /**
   * Reads the last status which was set, from the shared preferences.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = ctx.getSharedPreferences("com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager",
                                                          Context.MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS")) {
      // valueOf() throws on a stored name that is no longer a PlaylistStatus constant, so renaming
      // or removing constants affects values already saved.
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void broadcastError(String filename, String id) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status, so set the status before calling this.
    errorIntent.putExtra(EXTRA_STRING_STATUS, status.name());
    if (filename != null) errorIntent.putExtra(EXTRA_STRING_FILENAME, filename);
    // The id is put as a String, so receivers read it with getStringExtra().
    if (id != null) errorIntent.putExtra(EXTRA_LONG_PLAYLIST_ID, id);
    broadcastManager.sendBroadcast(errorIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts stay inside this app's process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish. Only reads, writes outside SAVING, and the expander
    // are cancelled.
    if (status != PlaylistStatus.SAVING &&
        loader != null &&
        (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {

        // Set before the filename check so isLoadingOrExpanding() reports busy at once.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_STRING_FILENAME);
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_LONG_MAX_AGE_MILLISECS,
                                                      DEFAULT_MAX_AGE);

        if (filename != null && !"".equals(filename)) {

          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

          // A cancel can arrive from onStartCommand() while the file is being read, so check again
          // after loading.
          if (!cancelled && (loader == null || !loader.isCancelled())
            && (expander == null || !expander.isCancelled())) {

            if (playlist == null) {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // This is whatever loadPlaylist() left, for example STALE, NOT_FOUND or
              // ERROR_LOADING.
              notLoadedIntent.putExtra(EXTRA_STRING_STATUS, status.name());
              notLoadedIntent.putExtra(EXTRA_STRING_FILENAME, filename);
              broadcastManager.sendBroadcast(notLoadedIntent);
            }
            else {
              if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting, so receivers calling getSharedPlaylist() see the new
                // playlist.
                setSharedPlaylist(playlist);
                loadedIntent.putExtra(EXTRA_STRING_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_LONG_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
              }
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);
        // Expanding works on the shared playlist, so one must already be set; otherwise this ends
        // in ERROR_EXPANDING.
        final Playlist oldPlaylist = getSharedPlaylist();
        String id = null;
        if (oldPlaylist != null) {

          id = oldPlaylist.id;
          // All four resource ids are required. A missing extra yields 0, and getStringArray(0)
          // throws Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_INT_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_INT_TITLES_RES_ID, 0);
          int descrsResId = intent.getIntExtra(EXTRA_INT_DESCRIPTIONS_RES_ID, 0);
          int typesResId = intent.getIntExtra(EXTRA_INT_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_STRING_FILENAME);
          // A null filename does not clear this flag; savePlaylist() then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_BOOL_SAVE_AFTER_EXPANDING, false);
          Playlist newPlaylist = null;

          if (!cancelled) {
            if (oldPlaylist != null) {
              Resources resources = getResources();
              if (resources != null) {
                expander = new Playlist.PlaylistExpander(oldPlaylist.id, 
                                                         oldPlaylist.name);
                if (expander != null) {
                  String[] mediaUrls = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descrsResId);
                  String[] playlistTypeNames = resources.getStringArray(typesResId);
                  // The id and name come through the constructor; the remaining playlist fields
                  // are copied here.
                  expander.baseUrl = oldPlaylist.baseUrl;
                  expander.genre = oldPlaylist.genre;
                  expander.description = oldPlaylist.description;
                  expander.imageUrl = oldPlaylist.imageUrl;
                  newPlaylist = expander.expand(mediaUrls, titles, descriptions, playlistTypeNames).build();
                }
              }
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
            return;
          }

          // The expander may be cancelled from the main thread during addTracks(). In that case
          // nothing is published.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
            return;
          }

          if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist.
            if (oldPlaylist != null) AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setSharedPlaylist(newPlaylist);
              expandedIntent.putExtra(EXTRA_LONG_PLAYLIST_ID, newPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save runs after the EXPANDED broadcast, so the status moves on to SAVING and
            // then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(newPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_STRING_FILENAME);
        // Saves whatever is shared when this intent is handled, not when it was queued.
        final Playlist playlistToSave = getSharedPlaylist();
        savePlaylist(playlistToSave, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Handled here on the main thread because onHandleIntent() would only see CANCEL after the
      // current work finished.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) expander.cancel();
        // Once stopped, intents still queued for this instance are not delivered.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued, and onHandleIntent() ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
