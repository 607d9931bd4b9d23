/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued LOAD, EXPAND
 * or SAVE intent at a time, while CANCEL is handled at once in onStartCommand. Results go out as
 * local broadcasts. Each status change is kept in a field and also committed to shared
 * preferences, so the static isLoading-style helpers can read it from other components. The loaded
 * or expanded playlist sits in a static field that EXPAND and SAVE read, so those actions need an
 * earlier LOAD or setLoadedPlaylist. Loader and expander are held in fields so cancel and
 * onDestroy can flag the job in progress.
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

public class Radio76008_PlaylistManager extends IntentService {
   /**
    * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
    * thread assigns them.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Static so it outlives a single service instance; EXPAND reads it, SAVE writes it out, and
    * getLoadedPlaylist exposes it.
    */
   private static Playlist loadedPlaylist;
   private volatile PlaylistStatus status;
   /**
    * Set by a CANCEL intent and checked after a load finishes and before an expansion starts.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcastManager;

   /**
    * Max age 0 makes loadPlaylist accept a saved file of any age; without this extra
    * onHandleIntent would default to one day.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.action.LOAD", null, context, Radio76008_PlaylistManager.class);
      intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * The name labels the worker thread; the UNKNOWN status is only in memory until the first
    * setStatus writes preferences.
    */
   public Radio76008_PlaylistManager() {
      super("Radio76008_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Returns the playlist only when the loader read the file and its timestamp is recent enough;
    * on success it also marks FRESH and hands the playlist to AudioService. Every other path
    * returns null.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader == null) {
         return playlist;
      } else {
         PlaylistStatus newStatus;
         try {
            // Time is taken before the read, so the age is measured from when loading began.
            long nowTimeMillis = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled or failed loader returns without a status change, so the status stays
            // LOADING and onHandleIntent reports that.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
               return playlist;
            }

            // Example: a maxAge of 86400000 and a timestamp two hours old give elapsed 7200000,
            // which is FRESH; a timestamp in the future gives a negative elapsed, which counts as
            // STALE unless maxAge is non-positive.
            long elapsedTimeMillis = nowTimeMillis - playlistLoader.timestamp;
            // A non-positive max age accepts a saved playlist of any age
            if (maxAgeMillis <= 0L || elapsedTimeMillis >= 0L && elapsedTimeMillis <= maxAgeMillis) {
               playlist = playlistLoader.toPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
               return playlist;
            }

            // A stale file yields null, and onHandleIntent sends PLAYLIST_NOT_LOADED carrying this
            // STALE status.
            this.setStatus(PlaylistStatus.STALE);
            return null;
         } catch (FileNotFoundException e) {
            // A missing file becomes NOT_FOUND rather than ERROR_LOADING; Java needs this subclass
            // catch before the IOException one.
            newStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(newStatus);
         return playlist;
      }
   }

   /**
    * Reads what setStatus committed, so any component with a context can query it. Returns UNKNOWN
    * when nothing was stored, and valueOf throws if the stored text is not a constant name.
    */
   static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = contextWrapper.getSharedPreferences("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager", 0);
      if (preferences != null && preferences.contains("STATUS")) {
         status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * The same name as the preferences file, with a trailing dot.
    */
   public static String getPrefix() {
      return "com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.";
   }

   /**
    * Lets other code seed the playlist that EXPAND expands and SAVE writes.
    */
   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename sets ERROR_SAVING. Otherwise the playlist is
    * wrapped in a new loader, which replaces the field, and written out, and PLAYLIST_SAVED is
    * broadcast with the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
         return;
      }

      this.setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader == null) {
         return;
      }
      try {
         playlistLoader.save(this, filename);
         this.setStatus(PlaylistStatus.SAVED);
         Intent intent = new Intent();
         intent.setAction("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intent.addCategory("android.intent.category.DEFAULT");
         intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
         this.broadcastManager.sendBroadcast(intent);
      } catch (IOException e) {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      }
   }

   /**
    * commit() writes synchronously, so getStoredStatus called right after sees the new value; mode
    * 0 is MODE_PRIVATE.
    */
   private void setStatus(PlaylistStatus newValue) {
      this.status = newValue;
      SharedPreferences preferences = this.getSharedPreferences("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager", 0);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("STATUS", newValue.name());
            editor.commit();
         }
      }

   }

   /**
    * Receivers learn which failure happened from the status name; filename and playlist id are
    * added only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS", this.status.name());
      if (filename != null) {
         intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
      }

      if (playlistId != null) {
         intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   static boolean isExpanding(ContextWrapper contextWrapper) {
      return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving.
    */
   static boolean isLoading(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStoredStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper contextWrapper) {
      PlaylistStatus status = getStoredStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Must exist before onHandleIntent runs, because every result path broadcasts through it.
    */
   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader is not flagged while the status is SAVING, so a save in progress is not marked
      // cancelled when the service is destroyed.
      if (this.status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }

   /**
    * IntentService calls this for each queued intent in turn on one worker thread, so actions
    * never overlap each other.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) {
         return;
      }
      String action = intent.getAction();
      if ("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.action.LOAD".equals(action)) {
         this.setStatus(PlaylistStatus.LOADING);
         String filename = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
         // Defaults to one day (86400000 ms) when the extra is absent.
         long maxAgeMillis = intent.getLongExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
         if (filename != null && !"".equals(filename)) {
            Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
            // Any of the three cancel signals turns the outcome into CANCELLED_LOADING, even when
            // a playlist was loaded.
            if (!this.cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
               if (loadedPlaylist != null) {
                  Intent i = new Intent();
                  i.setAction("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  i.addCategory("android.intent.category.DEFAULT");
                  // Stored before the broadcast is sent, so receivers calling getLoadedPlaylist
                  // get this playlist.
                  Radio76008_PlaylistManager.loadedPlaylist = loadedPlaylist;
                  i.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
                  i.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                  this.broadcastManager.sendBroadcast(i);
               } else {
                  Intent i = new Intent();
                  i.setAction("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  i.addCategory("android.intent.category.DEFAULT");
                  // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
                  // the loader failed.
                  i.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS", this.status.name());
                  i.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(i);
               }

            } else {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, null);
            }
         } else {
            // Reached when the intent had no filename or an empty one.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
         }
      } else {
         int titlesResId;
         String original;
         Playlist originalPlaylist;
         Resources res;
         String[] titlesArray;
         String[] typesArray;
         int descriptionsResId;
         int trackTypesResId;
         if ("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.action.EXPAND".equals(action)) {
            // Expansion needs a loaded playlist; without one it fails at once with no id in the
            // error.
            this.setStatus(PlaylistStatus.EXPANDING);
            originalPlaylist = loadedPlaylist;
            if (originalPlaylist != null) {
               original = originalPlaylist.id;
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }
            
            int filesResId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId = intent.getIntExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFilename = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME");
            // Saving needs the flag and a non-empty name; a null name passes here, and
            // savePlaylist then reports ERROR_SAVING.
            boolean save = !"".equals(saveFilename) && intent.getBooleanExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist = null;
            // A CANCEL handled before this point skips the expansion entirely.
            if (cancelled) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, originalPlaylist.id);
               return;
            } else if (originalPlaylist != null
               && (res = this.getResources()) != null) {
               playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
               if (playlistExpander != null) {
                  // The four arrays come from the resource ids in the extras and are passed to
                  // expand in this order.
                  String[] filesArray = res.getStringArray(filesResId);
                  titlesArray = res.getStringArray(titlesResId);
                  String[] descriptionsArray = res.getStringArray(descriptionsResId);
                  typesArray = res.getStringArray(trackTypesResId);
                  playlistExpander.description = originalPlaylist.description;
                  playlistExpander.author = originalPlaylist.author;
                  playlistExpander.category = originalPlaylist.category;
                  playlistExpander.version = originalPlaylist.version;
                  expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, typesArray).build();
               }
            }

            // Checked after expanding, so a cancel during expand wins over a built playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, original);
            } else if (expandedPlaylist != null) {
               // The expanded playlist replaces the static one, so a later SAVE writes the
               // expanded version.
               this.setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(expandedPlaylist);
               if (expandedPlaylist != null) {
                  Intent t = new Intent();
                  t.setAction("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  t.addCategory("android.intent.category.DEFAULT");
                  loadedPlaylist = expandedPlaylist;
                  t.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                  this.broadcastManager.sendBroadcast(t);
               }

               // Runs after the EXPANDED broadcast; the status then moves through SAVING to SAVED
               // or ERROR_SAVING.
               if (save) {
                  this.savePlaylist(expandedPlaylist, saveFilename);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, original);
            }
         } else if ("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.action.SAVE".equals(action)) {
            // Writes whatever playlist is currently held statically, to the filename extra.
            this.setStatus(PlaylistStatus.SAVING);
            originalPlaylist = loadedPlaylist;
            this.savePlaylist(originalPlaylist, intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME"));
         }

      }
   }

   /**
    * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
    * is busy. CANCEL is still passed to super, and onHandleIntent ignores it because no branch
    * matches.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         if ("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if (playlistLoader != null) {
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
               playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which repeats the cancel checks.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
