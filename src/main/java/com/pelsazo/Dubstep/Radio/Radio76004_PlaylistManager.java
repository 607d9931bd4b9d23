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
 * Launches background tasks to load, expand and save playlists.
 *
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Radio76004_PlaylistManager extends IntentService {

  /** The action to load a playlist from a file. */
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

  /** The action to expand a playlist of audio URLs into a playlist of AudioItems. */
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

  /** The action to save a playlist into a file (usually after completing expansion). */
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

  /** The action to cancel loading, expanding, or saving a playlist. */
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  /** The only 'shared' playlist. */
  private static Playlist sharedPlaylist;

  /**
   * The name of the optional <code>String</code> extra specifying the playlist filename. (When a
   * URL-playlist has been expanded, this extra can be used to save the playlist to disk using this
   * filename.)
   */
  private static final String EXTRA_FILENAME =
      "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME";

  /** The playlist playlistStore, used to load (and save) playlist files. */
  private volatile Playlist.PlaylistLoader playlistStore;

  /**
   * The playlist expander task, used to expand lists of (unexpanded) audio URLs into lists of
   * actual AudioItems.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * When this <code>boolean</code> is <code>true</code>, the playlist manager task should cancel
   * processing as soon as possible (and ignore the result).
   */
  private volatile boolean cancelled;

  /**
   * The name of the optional <code>long</code> extra specifying the max age, in milliseconds, of
   * the playlist file. When loading is called, this extra can be used to check if the last
   * modified time stamp of the playlist file is within reasonable limits.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /** The LocalBroadcastManager used to broadcast messages to other activities. */
  private LocalBroadcastManager broadcaster;

  /**
   * The name of the shared preferences file used to store the playlist manager state.
   */
  private static final String SHARED_PREFS_NAME =
      "com.pelsazo.Dubstep.Radio.Radio76004.PlaylistManager";

  /**
   * The key of the shared preferences value used to store the playlist manager state. The current
   * state value is initially <code>UNKNOWN</code>.
   */
  private static final String SHARED_PREFS_STATUS_KEY = "STATUS";

  /** The current status of this task. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** The name of the action used to broadcast that a playlist has been loaded. */
  private static final String BROADCAST_PLAYLIST_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_LOADED";

  /** The name of the action used to broadcast that a playlist has not been loaded. */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  /**
   * The name of the action used to broadcast that loading or expanding a playlist has failed (e.g.
   * because ACTION_LOAD or ACTION_EXPAND was cancelled or ACTION_SAVE failed).
   */
  private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

  /** The name of the action used to broadcast that a playlist has been expanded. */
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

  /** The name of the action used to broadcast that a playlist has been saved. */
  private static final String BROADCAST_PLAYLIST_SAVED =
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";

  /**
   * Gets the common prefix of all of the PlaylistManager action and broadcast names.
   *
   * @return the prefix of all of the PlaylistManager action names
   */
  public static String getActionPrefix() {
    // Every action and broadcast name is built from this prefix, so changing it renames all of
    // them and receivers must match the new strings.
    return "com.pelsazo.Dubstep.Radio.Radio76004.PlaylistManager.";
  }

  /** Creates a new Radio76004_PlaylistManager object. */
  public Radio76004_PlaylistManager() {
    // The name is passed to IntentService, which uses it for its worker thread.
    super("Radio76004_PlaylistManager");
  } // end Radio76004_PlaylistManager constructor

  /**
   * Creates a launch intent for this Service, with ACTION_LOAD and all the required extras.
   *
   * @param context the context used to build the intent
   * @param filename the name of the playlist file to load
   *
   * @return the launch intent for this Service
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio76004_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns the staleness check off, so intents built here never use the default
    // max age in onHandleIntent.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  } // end createLoadIntent method

  /**
   * Loads a playlist from a file.
   *
   * @param filename the file to load the playlist from
   * @param maxAgeMilliSecs the maximum age, in milliseconds, of the last modified time stamp
   *
   * @return a playlist, or <code>null</code> if loading was cancelled, or failed
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    // Kept in a field so onStartCommand and onDestroy, which run on the main thread, can cancel
    // the load running here on the worker thread.
    playlistStore = new Playlist.PlaylistLoader(); // Creates a new playlist PlaylistStore.
    try {
      if (playlistStore != null) {
        // The age is measured from when loading started, not from when it finished.
        long loadTimeMilliSecs = System.currentTimeMillis();
        playlistStore.load(this, filename);
        // The status is left as it is here; onHandleIntent decides whether this is reported as
        // cancelled or as not loaded.
        if ((playlistStore.isCancelled()) || (playlistStore.hasFailed())) {
          // Playlist loading was cancelled, or did not succeed.

          return null;
        }

        // A negative age (e.g. after a system clock change) also counts as stale.
        long playlistAge = loadTimeMilliSecs - playlistStore.timestamp;
        // Example: with a max age of 86400000 ms, a file modified 3600000 ms before loading is
        // accepted, one modified 90000000 ms before is STALE. A max age of 0 or less skips the
        // check.
        if (maxAgeMilliSecs > 0L
            && ((playlistAge < 0L) || (playlistAge > maxAgeMilliSecs))) {
          setStatus(PlaylistStatus.STALE);

          // Returning null with STALE kept makes onHandleIntent broadcast NOT_LOADED carrying
          // STATUS STALE, unless the task was cancelled.
          return null;
        } // end if

        playlist = playlistStore.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told before onHandleIntent makes this the shared playlist and broadcasts
        // it.
        AudioService.onPlaylistLoaded(playlist);
      } // end if
    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so it must be caught first to report
      // NOT_FOUND apart from other read errors.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    } // end catch

    // Null on every failure path; the stored status tells the reasons apart.
    return playlist;
  } // end loadPlaylist method

  /**
   * Reads the current status of the PlaylistManager task.
   *
   * @param contextWrapper the context used to read the shared preferences
   *
   * @return the current status of the PlaylistManager task.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    // UNKNOWN when no status has ever been stored.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences =
        contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFS_STATUS_KEY)) {
      // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus constant,
      // so renaming a constant breaks reading a value stored under the old name.
      status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFS_STATUS_KEY,
          PlaylistStatus.UNKNOWN.name()));
    } // end if

    return status;
  } // end readStatus method

  /** @return the only playlist object to be used for playlist expansion */
  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  } // end getSharedPlaylist method

  /**
   * Sets a playlist object to be used in playlist expansion (and playing).
   *
   * @param playlist the playlist to share
   */
  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  } // end setSharedPlaylist method

  /**
   * Checks whether or not the <code>PlaylistManager</code> is currently expanding a playlist.
   *
   * @param contextWrapper the context used to read the shared preferences
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    boolean isExpanding = false;
    PlaylistStatus status = readStatus(contextWrapper);
    // This is the persisted status, which stays at the last value written even when the service is
    // no longer running.
    isExpanding = (status == PlaylistStatus.EXPANDING);

    return isExpanding;
  } // end isExpanding method

  /**
   * Checks whether or not the <code>PlaylistManager</code> is currently in a state that is unsafe
   * for playlist loading or expanding operations.
   *
   * @param contextWrapper the context used to read the shared preferences
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    boolean isLoadingOrExpanding = false;

    PlaylistStatus status = readStatus(contextWrapper);
    isLoadingOrExpanding =
        (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

    return isLoadingOrExpanding;
  } // end isLoadingOrExpanding method

  /**
   * Checks whether or not the <code>PlaylistManager</code> is currently in a state that is unsafe
   * for playlist saving or expanding operations.
   *
   * @param contextWrapper the context used to read the shared preferences
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    boolean isSavingOrExpanding = false;
    PlaylistStatus status = readStatus(contextWrapper);
    isSavingOrExpanding =
        ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

    return isSavingOrExpanding;
  } // end isSavingOrExpanding method

  /** {@inheritDoc} */
  @Override
  public void onCreate() {
    super.onCreate();

    // Creates a LocalBroadcastManager with this context.
    broadcaster = LocalBroadcastManager.getInstance(this);
  } // end onCreate method

  /** {@inheritDoc} */
  @Override
  public void onDestroy() {
    // Cancels loading, if necessary.
    if ((status != PlaylistStatus.SAVING)
        && (playlistStore != null)
        && (playlistStore.isPending() || playlistStore.isRunning())) {
      // Skipped while SAVING, because playlistStore then holds the loader that is writing the
      // file.
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    } // end if

    // Cancels expanding, if necessary.
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    } // end if

    super.onDestroy();
  } // end onDestroy method

  /**
   * Handles Radio76004_PlaylistManager actions using ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE.
   *
   * <ul>
   *
   * <li>When a <code>Radio76004_PlaylistManager</code> action specifies <code>ACTION_LOAD</code>,
   * this method loads a playlist.
   *
   * <li>When a <code>Radio76004_PlaylistManager</code> action specifies <code>ACTION_EXPAND</code>,
   * this method expands a playlist of unexpanded audio URLs into a 'full' shared playlist that can
   * be played.
   *
   * <li>When a <code>Radio76004_PlaylistManager</code> action specifies <code>ACTION_SAVE</code>,
   * this method saves a playlist of expanded audio URLs.
   *
   * <li>When a <code>Radio76004_PlaylistManager</code> action specifies <code>ACTION_CANCEL</code>,
   * cancelling is handled in {@link #onStartCommand}.
   *
   * </ul>
   *
   * <p>{@inheritDoc}
   *
   * @param intent the intent specifying a <code>Radio76004_PlaylistManager</code> action (<code>
   *               ACTION_LOAD</code>, <code>ACTION_EXPAND</code> or <code>ACTION_SAVE</code>) with
   *               its associated extras
   * @see #ACTION_LOAD
   * @see #ACTION_EXPAND
   * @see #ACTION_SAVE
   * @see #ACTION_CANCEL
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      // Load
      if (ACTION_LOAD.equals(action)) {
        // Written before the filename is checked, so isLoadingOrExpanding reports true for the
        // whole load.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // The default of 86400000 ms (24 hours) applies only when the extra is absent.
        final long maxAgeMilliSecs =
            intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, 86400000L);

        Playlist playlist = null;
        // A null or empty filename gives an ERROR broadcast only, never NOT_LOADED.
        if ("".equals(filename) || filename == null) {
          // No file to load.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);

          return;
        } else {
          // Loads the playlist.
          playlist = loadPlaylist(filename, maxAgeMilliSecs);
        } // end if

        // Checked after loading, so a playlist that finished loading after a cancel is discarded
        // and never shared.
        if (cancelled
            || (playlistStore != null && playlistStore.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);

          // Issues a broadcast, to enable any receivers present to stop processing
          // (e.g. stop/destroy a ProgressDialog).
          broadcastError(filename, null);

          return;
        } // end if

        if (playlist != null) {
          if (playlist != null) {
            // Broadcasts that playlist has been loaded.
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before the broadcast, so receivers reading it see
            // the new playlist.
            setSharedPlaylist(playlist);
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(
                "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(playlistLoadedIntent);
          } // end if
        } else {
          // Broadcasts that a playlist has not been loaded.
          Intent playlistLoadedIntent = new Intent();
          playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // STATUS tells receivers why, e.g. STALE, NOT_FOUND or ERROR_LOADING.
          playlistLoadedIntent.putExtra(
              "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS", status.name());
          playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(playlistLoadedIntent);
        } // end if

        return;
      } // end if

      // Expand
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        // Expansion starts from the shared playlist, so one must have been loaded or set first;
        // otherwise the result is ERROR_EXPANDING with no playlist id.
        Playlist sourcePlaylist = getSharedPlaylist();
        if (sourcePlaylist != null) {
          String playlistId = sourcePlaylist.id;

          // Fetches resIds of expansion parameters.
          int filesResId =
              intent.getIntExtra(
                  "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId =
              intent.getIntExtra(
                  "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId =
              intent.getIntExtra(
                  "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId =
              intent.getIntExtra(
                  "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String outputFilename = intent.getStringExtra(EXTRA_FILENAME);

          // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
          boolean save = ("".equals(outputFilename)
                ? false
                : intent.getBooleanExtra(
                    "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false));

          if (cancelled) {
            // Tells anyone listening that this task has been cancelled.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          } else {
            // Expands the playlist from the given resource arrays.
            Resources resources = getResources();
            if (sourcePlaylist != null && resources != null) {
              // Kept in a field so onStartCommand and onDestroy can cancel it from the main
              // thread.
              expander =
                  new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist
                      .name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Copies the source metadata, which the resource arrays do not provide, onto the
                // expanded playlist.
                expander.description = sourcePlaylist.description;
                expander.imageUrl = sourcePlaylist.imageUrl;
                expander.category = sourcePlaylist.category;
                expander.version = sourcePlaylist.version;
                playlist =
                    expander.expand(files, titles, descriptions, trackTypes).build();
              } // end if
            } // end if
          } // end if

          // A cancelled expansion is neither shared nor saved.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);

            // Does not save anything.
            return;
          } // end if

          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, before it replaces the source as the
            // shared playlist below.
            AudioService.onPlaylistExpanded(playlist);

            // Broadcasts that a playlist has been expanded.
            if (playlist != null) {
              Intent playlistExpandedIntent = new Intent();
              playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the source, so a later ACTION_SAVE writes the
              // expanded list.
              setSharedPlaylist(playlist);
              playlistExpandedIntent.putExtra(
                  "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcaster.sendBroadcast(playlistExpandedIntent);
            } // end if

            // Saves playlist.
            if (save) {
              // Runs on the same worker thread after the EXPANDED broadcast; the status then moves
              // on to SAVED or ERROR_SAVING.
              savePlaylist(playlist, outputFilename);
            } // end if
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);

            // Does not save anything.

          } // end if
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);

          // Does not save anything.
        } // end if
      } // end if

      // Save
      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist is shared at this moment; savePlaylist reports ERROR_SAVING if
        // there is none.
        setStatus(PlaylistStatus.SAVING);

        // Fetches parameters.
        Playlist playlist = getSharedPlaylist();
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Saves the shared playlist to disk.
        savePlaylist(playlist, filename);
      } // end if

      // Cancel
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      } // end if
    } // end if
  } // end onHandleIntent method

  /** {@inheritDoc} */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handles the ACTION_CANCEL case immediately.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // Runs on the main thread, so it can reach a task already running in onHandleIntent. The
      // flag is never reset, so later loads and expansions in this service instance are treated as
      // cancelled.
      cancelled = true;
      if (playlistStore != null) {
        playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      } // end if
      if (expander != null) {
        expander.cancel();
      } // end if
      // Stops the whole service, not only this request, so onDestroy also runs its cancellation.
      this.stopSelf();
    } // end if

    // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId); // Automatically starts an
    // IntentService task if necessary.
  } // end onStartCommand method

  /**
   * Saves a playlist to a file.
   *
   * @param playlist the playlist to save
   * @param outputFilename the filename to save to
   */
  private void savePlaylist(Playlist playlist, String outputFilename) {
    // Nothing is written for a null playlist or a null or empty filename; an error is broadcast
    // instead.
    if (playlist == null || outputFilename == null || "".equals(outputFilename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(outputFilename, null);

      return;
    } // end if
    // Set again because the expand path calls this directly; while SAVING, onDestroy leaves the
    // loader running.
    setStatus(PlaylistStatus.SAVING);

    // Wraps the playlist in a loader, which writes it to the file.
    playlistStore = new Playlist.PlaylistLoader(playlist); // Configures with playlist object.
    if (playlistStore == null) {
      return;
    } // end if

    try {
      playlistStore.save(this, outputFilename); // Saves the playlist.

      // SAVED is set and broadcast only after save returns without an exception.
      setStatus(PlaylistStatus.SAVED);

      // Broadcasts that playlist file has been saved.
      Intent savedIntent = new Intent();
      savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      savedIntent.putExtra(EXTRA_FILENAME, outputFilename);
      broadcaster.sendBroadcast(savedIntent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(outputFilename, null);
    } // end catch
  } // end savePlaylist method

  /**
   * Sets the current status of this task. Also stores the same value into the application's shared
   * preferences, for monitoring elsewhere.
   */
  private void setStatus(PlaylistStatus status) {
    // The field is updated first because broadcastError reads it for the STATUS extra.
    this.status = status;
    SharedPreferences sharedPreferences =
        getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
      if (sharedPreferencesEditor != null) {
        sharedPreferencesEditor.putString(SHARED_PREFS_STATUS_KEY, status.name());
        // commit writes synchronously, so the stored value is already updated when setStatus
        // returns.
        sharedPreferencesEditor.commit();
      } // end if
    } // end if
  } // end setStatus method

  /**
   * Broadcasts that this task has been cancelled or has generated an error.
   *
   * @param filename the file being loaded, saved, or expanded
   * @param playlistId the playlist id
   */
  private void broadcastError(String filename, String playlistId) {
    Intent playlistBroadcastIntent = new Intent();
    playlistBroadcastIntent.setAction(BROADCAST_ERROR);
    playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // STATUS comes from the current field, so callers must call setStatus before broadcasting an
    // error.
    playlistBroadcastIntent.putExtra(
        "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS", status.name());
    // The filename and id extras are left out when null, so receivers must handle them being
    // absent.
    if (filename != null) {
      playlistBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
    } // end if
    if (playlistId != null) {
      playlistBroadcastIntent.putExtra(
          "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    } // end if

    broadcaster.sendBroadcast(playlistBroadcastIntent);
  } // end broadcastError method
} // end Radio76004_PlaylistManager class
