/*
 * Runs a radio playlist screen that plays tracks through a bound audio playback service and tracks
 * downloads through a bound audio cache service. onStart binds both services and registers local
 * broadcast receivers; onStop undoes each of these and saves the playlist. The playlist is either
 * built straight from resource arrays in onCreate or loaded and expanded by a separate playlist
 * manager service, whose broadcasts replace the shared playlist field and pass it to the audio
 * service. Buttons, options menu and per-row context menu turn into service intents, stored
 * shuffle and repeat modes, ringtone requests gated by two permission steps, or a track info
 * dialog filled by background tasks. The dialog fields, a pending permission request and a few
 * flags survive recreation through the saved instance state.
 */
package com.pelsazo.Dubstep.Radio;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and row context-menu listener, so one instance handles
 * the control buttons, the playlist rows and the long-press menu.
 */
public class Radio76009 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean                                      enabled = true;
   /**
    * Shared by every instance of this screen; isParentReachable asks it with the key "material"
    * whether a parent activity can be reached.
    */
   private static AndromoActivity.ActivityHelper               activityParentChecker = new AndromoActivity.ActivityHelper();

   /**
    * Background color last given by onToolbarSwatchReady; it is applied to the music controls
    * layout there.
    */
   private int                                                 toolbarColor;
   /**
    * Last text set through setTrackTitle, kept so it can be saved in the instance state and
    * compared with the no_track placeholder when playback stops.
    */
   private String                                              statusText;
   /**
    * Taken from the binder in audioConnection and cleared in onDestroy; it is null until the bind
    * completes, so callers test it before use.
    */
   private AudioService                                        audioService;
   private AudioServiceReceiver                                audioServiceReceiver;
   /**
    * Set by setMyCacheConnection and cleared in onStop after unbinding; onStart binds the cache
    * service only while this is false.
    */
   private boolean                                             cacheServiceBound;
   /**
    * Cache service instance from the binder; while it is null the download actions fall back to
    * sending intents to the cache service instead of calling it directly.
    */
   private AudioCacheService                                   audioCacheService;
   private SetRingtoneReceiver                                 setRingtoneReceiver;
   private PlaylistManagerReceiver                             playlistManagerReceiver;
   private AudioCacheServiceReceiver                           audioCacheServiceReceiver;
   private LocalBroadcastManager                               localBroadcastManager;
   /**
    * Started on each cache service connect and cancelled in onStop, so at most one reconcile pass
    * is tracked per bind.
    */
   private CacheSyncTask                                       cacheSyncTask;
   /**
    * Root view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills
    * it and onSaveInstanceState reads its scroll offset.
    */
   private View                                                trackInfoView;
   /**
    * Scroll offset of the dialog's scroll view, written back into it by onPrepareDialog and saved
    * with the instance state.
    */
   int                                                         trackInfoScrollY;
   /**
    * Title, album, artist, year, server statistics and description shown by dialog 2; they are
    * written by showTrackInfo or the TrackInfoCallback and round-trip through the instance state
    * bundle.
    */
   String                                                      trackInfoTitle;
   String                                                      trackInfoAlbum;
   String                                                      trackInfoArtist;
   String                                                      trackInfoYear;
   String                                                      trackInfoShoutcast;
   String                                                      trackInfoDescription;
   /**
    * Item whose info is being fetched; non-null while a fetch runs, saved under "GettingTrackInfo"
    * so onCreate knows a fetch was in progress.
    */
   AudioItem                                                   trackInfoItem;
   /**
    * Running fetch task; cancelled when the progress dialog is cancelled or the activity is
    * destroyed, and nulled when a result arrives.
    */
   TrackInfoTask                                               trackInfoTask;
   /**
    * Holds the HTML passed to the stream info error callback for status codes -3 and -1; isNewHtml
    * compares an item's uri with it before a new stream query is started.
    */
   volatile String                                             lastBadHtml;
   /**
    * True when the track arrays must be expanded by the playlist manager; it decides whether
    * onStop saves the playlist and whether onRestart reloads it.
    */
   private boolean                                             playlistExpandable;
   /**
    * onCreate sets this to false, and it is only read after that; when true, the service
    * connection and refreshPlaylistView start track 0.
    */
   private boolean                                             playFirstTrack;
   private boolean                                             retainingConfig;
   protected RecyclerView                                      playlistView;
   protected LinearLayoutManager                               layoutManager;
   private MenuItem                                            refreshMenuItem;
   /**
    * Remembers that refresh progress was requested before the options menu existed;
    * onCreateOptionsMenu replays the request once refreshMenuItem is found.
    */
   private boolean                                             startProgressWhenReady;
   /**
    * Keeps the refresh menu entry; when false onCreateOptionsMenu removes it.
    */
   private boolean                                             needRefreshAction;
   /**
    * True while dialog 2 is open; its OK and cancel listeners reset it, and onSaveInstanceState
    * uses it to decide whether to record the scroll offset.
    */
   boolean                                                     showingTrackInfo;
   private Playlist                                            playlist;
   private PlaylistLoader                                       cacheCallback;
   private SeekBar                                             seekBar;
   private TextView                                            currentTimeView;
   private TextView                                            trackTitleView;
   private ImageButton                                         playButton;
   private ImageButton                                         pauseButton;
   private ImageButton                                         stopButton;
   /**
    * -1 means the theme id has not been looked up yet; onCreate fills it once from AppResources.
    */
   int                                                         appThemeId = -1;
   /**
    * Request code and row index of a ringtone, notification or alarm request waiting on a
    * permission dialog or the system settings screen; -1 in both means none, and every outcome
    * resets them.
    */
   private int                                                 pendingRequestCode = -1;
   private int                                                 pendingItemIndex = -1;
   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlayerType                                       streamingMode = PlayerType.STREAM;
   /**
    * One Toast is reused, so a new message replaces the text of the one on screen instead of
    * queueing another.
    */
   private Toast                                               toast = null;
   private int                                                 toolbarColorValue = 0xDFFFFFFF;
   private int                                                 toolbarTextColor = 0xDFFFFFFF;
   private boolean                                             serviceBound = false;
   private boolean                                             serviceStarted = false;
   private boolean                                             ringtoneAllowed = true;
   private boolean                                             notificationAllowed = true;
   private boolean                                             alarmAllowed = true;
   private boolean                                             shareAllowed = true;
   private boolean                                             shareVisible = true;
   private boolean                                             blinkVisible = false;
   /**
    * Created with the activity, so posted runnables run on the thread that built the activity's
    * fields, which is where the dialog calls in showTrackInfo happen.
    */
   private final   Handler                                     handler = new Handler();
   /**
    * Display rotation recorded at the end of onCreate.
    */
   private int                                                 lastRotation = -1;
   /**
    * Row to play taken from the "AutoPlayTrack" intent extra; -1 means none. Whichever of
    * onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes it
    * and resets it to -1.
    */
   private int                                                 autoPlayTrack = -1;

   /**
    * Binding callback for the audio service; it reconciles the service's playlist with this
    * screen's and runs any pending auto-play once the service is available.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         // The service comes back through ServiceBinder.serviceRef; audioService may still be null
         // after this, and the checks below allow for that.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         // Refreshes the controls before the playlists are reconciled, using whatever playlist the
         // service already holds.
         refreshPlaybackUi();

         // A paused service that already plays this playlist restarts the blinking time display,
         // as a Paused broadcast would.
         if ((audioService != null) && (isPlayingCurrentPlaylist() == true) && (audioService.getState() == AudioService.PlaybackState.Paused))
         {
            if (blinkController != null)
            {
               blinkController.start();
            }
         }

         if ((playlist != null) && (audioService != null))
         {
            Playlist servicePlaylist = audioService.getPlaylist();

            if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
            {
               // When the service already holds a matching, non-empty playlist, this screen adopts
               // the service's object, so both share one current index, and the adapter is pointed
               // at it.
               if (playlist.matches(servicePlaylist) == true)
               {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = ((PlaylistAdapter) playlistView.getAdapter());

                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               // A service with no playlist, or an empty one, is given this screen's playlist
               // instead.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // An explicit auto-play row wins; the return skips the play-first-track step so only
            // one track is started.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               playFirstTrack = false;
               return;
            }

            if (playFirstTrack == true)
            {
               playTrack(0);
               playFirstTrack = false;
            }
         }
      }

      // Only the flag is cleared; audioService keeps its old reference until onDestroy.
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         serviceBound = false;
      }
   };

   /**
    * Binding callback for the cache service; each connect starts a new CacheSyncTask against the
    * current playlist.
    */
   private ServiceConnection setMyCacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder)
      {
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheServiceBound = true;
         // setCurrentFile gets the shared cache file name before mergeCache is called with this
         // screen's own cache file name, and the sync task starts only after both calls.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.mergeCache("Radio76009_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         // The task reads the activity's playlist and services through this back reference rather
         // than through the outer instance.
         cacheSyncTask.activity = Radio76009.this;
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         cacheServiceBound = false;
         // Dropping cacheCallback on disconnect leaves nothing holding the old connection's
         // callback.
         cacheCallback = null;
      }
   };

   // Blinks the current time while playback is paused.
   private BlinkTimer blinkController = new BlinkTimer(new Runnable()
   {
      @Override
      public final void run()
      {
         // Each tick shows the time when blinkVisible is true and hides it otherwise, then flips
         // the flag, so visibility alternates; with no time view the flag stays as it is.
         if (currentTimeView != null)
         {
            if (blinkVisible == true)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Reads the position from the service and shows it, then reposts itself after 1000 ms only
    * while the service reports playing, so the loop ends after the first run made once playback
    * has stopped.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public final void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();

               // A position of -1 means the service has none; the time text falls back to "0:00".
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying() == true)
               {
                  // Posting to the seek bar's queue ties the next update to that view; without a
                  // seek bar the time view's queue is used below.
                  seekBar.postDelayed(progressUpdater, 1000L);
               }

               return;
            }

            int position = audioService.getPosition();

            if (position != -1)
            {
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
               setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying() == true)
            {
               currentTimeView.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Builds share text for one item. For title "Song", artist "A", no album and year "1999" the
    * body is "Song (A, 1999)", followed by a space and the uri when the item has a shareable URL,
    * all wrapped by the listening_to string.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      String nowPlayingTitle = "";

      if (item != null)
      {
         String title = item.title;

         if ((title != null) && (title.length() > 0))
         {
            String  artist     = item.artist;
            String  album      = item.album;
            String  year       = item.year;
            boolean haveArtist = ((artist != null) && (artist.length() > 0));
            boolean haveAlbum  = ((album != null) && (album.length() > 0));
            boolean haveYear   = ((year != null) && (year.length() > 0));

            // The parenthesised part appears only when at least one of artist, album or year is
            // non-empty, and the parts are joined by ", " in that order.
            if ((haveArtist == true) || (haveAlbum == true) || (haveYear == true))
            {
               title += " (";

               if (haveArtist == true)
               {
                  title += artist;

                  if (haveAlbum == true)
                  {
                     title += ", " + album;
                  }

                  if (haveYear == true)
                  {
                     title += ", " + year;
                  }
               }
               else if (haveAlbum == true)
               {
                  title += album;

                  if (haveYear == true)
                  {
                     title += ", " + year;
                  }
               }
               else if (haveYear == true)
               {
                  title += year;
               }

               title += ")";
            }

            if (item.hasShareableUrl() == true)
            {
               if (title.length() > 0)
               {
                  title += " ";
               }

               title += item.uri;
            }

            nowPlayingTitle = title;
         }
         else if ((item.uri != null) && (item.uri.length() > 0))
         {
            nowPlayingTitle = item.uri;
         }
      }

      return (getString(R.string.listening_to, nowPlayingTitle));
   }

   /**
    * Stores the request code and row first because the permission answer arrives later in
    * onRequestPermissionsResult or a dialog listener, which only see those fields. Request codes
    * 1, 2 and 3 map to ringtone types 1, 2 and 4, which getRingtoneTypeName names as ringtone,
    * notification and alarm sound.
    */
   private void setSoundWithPermission(int requestCode, int itemIndex)
   {
      pendingRequestCode = requestCode;
      pendingItemIndex = itemIndex;

      // A result other than 0, which is PERMISSION_GRANTED, means external storage write access is
      // still missing.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
      {
         // When the platform wants a rationale, the request is made only after the user confirms
         // the dialog; cancel, the negative button or dismissal clear the pending pair.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") == true)
         {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        ActivityCompat.requestPermissions(Radio76009.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                        return;
                     }

                     default:
                     {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                     }
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            });

            return;
         }

         // Requested with the same code, so onRequestPermissionsResult can map it back to a
         // ringtone type.
         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         return;
      }

      // The permission is already held, so the sound is set at once; other codes do nothing.
      switch (requestCode)
      {
         case 1:
         {
            setSound(itemIndex, 1);
            break;
         }

         case 2:
         {
            setSound(itemIndex, 2);
            break;
         }

         case 3:
         {
            setSound(itemIndex, 4);
            break;
         }

         default:
         {
            break;
         }
      }

      // The request has been handled directly, so nothing remains pending.
      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   /**
    * Asks the playlist manager service to LOAD the saved playlist file, passing the largest age in
    * milliseconds the caller accepts; the answer comes back as a PlaylistManagerReceiver
    * broadcast.
    */
   private void loadPlaylistIfStale(long maxAgeInMilliSecs)
   {
      Intent loadIntent = new Intent("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.action.LOAD", null, this, Radio76009_PlaylistManager.class);

      loadIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76009_playlist.json");
      loadIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
      startService(loadIntent);
   }

   /**
    * Clears the fetch markers at once, then posts the dialog work to the handler: it removes the
    * progress dialog (id 3), fills the dialog fields from the item and stream data, and opens the
    * info dialog (id 2).
    */
   private void showTrackInfo(final AudioItem item, final TrackInfo2 streamInfo)
   {
      trackInfoTask = null;
      trackInfoItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               removeDialog(3);

               String shoutcastText;

               // TrackInfo2.empty() is compared by reference and means no server data. Only the
               // title is shown then.
               if ((streamInfo != null) && (streamInfo != TrackInfo2.empty()))
               {
                  String lineSeparator = System.getProperty("line.separator");

                  // With a song title from the server, the dialog title becomes the item title,
                  // two line separators, then the song title, e.g. "Station", blank line, "Song".
                  if (streamInfo.getSongTitle().length() > 0)
                  {
                     trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }

                  // `status` is treated as a flag: any value other than 0 reads as online.
                  String onlineText = getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  // Each statistic comes from a format string filled with the stream info fields,
                  // and the five lines are joined with the platform line separator.
                  String listeners  = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                  String peak       = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                  String max        = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                  String bitRate    = getString(R.string.metadata_bitrate, streamInfo.bitrate);

                  shoutcastText = onlineText +
                                  lineSeparator + listeners +
                                  lineSeparator + peak +
                                  lineSeparator + max +
                                  lineSeparator + bitRate;
               }
               else
               {
                  trackInfoTitle = item.title;
                  shoutcastText = "";
               }

               trackInfoShoutcast = shoutcastText;
               // Artist, album and year are cleared, so a stream dialog shows only the title,
               // server statistics and description.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // A new dialog opens scrolled to the top.
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(2);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * The mode is set on this screen's playlist and on the service's playlist, which may be
    * separate objects, then stored under PLAYLIST_MODE so getPlaylistMode and later playlist loads
    * use it. A toast appears only for non-empty text; the menu entries pass null.
    */
   private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String msgText)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = newShuffleMode;
      }

      Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

      if (audioPlaylist != null)
      {
         audioPlaylist.shuffleMode = newShuffleMode;
      }

      SharedPreferences prefs = getAudioPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", newShuffleMode.name());
            editor.commit();
         }
      }

      if ((msgText != null) && (msgText.length() > 0))
      {
         showToast(msgText);
      }
   }

   /**
    * The service takes the mode through setRepeatMode, the local playlist through its field, and
    * the value is stored under REPEAT_MODE, which the repeat button reads to pick the next mode.
    */
   private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String msgText)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(newRepeatMode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = newRepeatMode;
      }

      SharedPreferences prefs = getAudioPrefs();

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString("REPEAT_MODE", newRepeatMode.name());
            editor.commit();
         }
      }

      if ((msgText != null) && (msgText.length() > 0))
      {
         showToast(msgText);
      }
   }

   /**
    * Both buttons share one click listener, which tells them apart by the which argument, so only
    * BUTTON_POSITIVE proceeds.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Pause shows only while the service is playing and holds this screen's playlist; in every
    * other case play shows. Button views are looked up on first use.
    */
   private void updatePlayPauseButtons(boolean playing)
   {
      boolean isPlaying = playing && isPlayingCurrentPlaylist();

      if (playButton == null)
      {
         playButton = ((ImageButton) findViewById(R.id.play));
      }

      if (playButton != null)
      {
         if (isPlaying == true)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
      {
         pauseButton = ((ImageButton) findViewById(R.id.pause));
      }

      if (pauseButton != null)
      {
         if (isPlaying == true)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * A path counts as cached only when the cache service is bound, the path is non-empty and the
    * file at the cache service's item path exists on disk.
    */
   private boolean cachedFileExists(String path)
   {
      return ((audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(audioCacheService.getItemPath(path)).exists() == true));
   }

   /**
    * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null every
    * non-null value counts as new.
    */
   private boolean isNewHtml(String html)
   {
      return ((html != null) && (html.equals(lastBadHtml) == false));
   }

   /**
    * Asks the user to open the system write-settings screen for this package; the result comes
    * back to onActivityResult with request code 50, which resumes from the stored pending pair.
    */
   private void showWriteSettingsDialog(int requestCode, int itemIndex)
   {
      pendingRequestCode = requestCode;
      pendingItemIndex = itemIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
      {
         @Override
         public final void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                  intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                  startActivityForResult(intent, 50);
                  return;
               }

               default:
               {
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
                  return;
               }
            }
         }
      }, new DialogInterface.OnCancelListener()
      {
         @Override
         public final void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      });
   }

   // Brings the service's playlist and the given playlist into line before handing it to the service.
   private void syncWithServicePlaylist(Playlist newPlaylist)
   {
      // Without a service or a new playlist nothing happens; when the service holds no playlist
      // the new one is handed over directly.
      if ((audioService != null) && (newPlaylist != null))
      {
         Playlist servicePlaylist = audioService.getPlaylist();

         if (servicePlaylist != null)
         {
            Playlist.prepare();

            // When the service holds a different object, it must match the new playlist; otherwise
            // the method returns and the service keeps its own playlist.
            if (servicePlaylist != playlist)
            {
               if (servicePlaylist.matches(newPlaylist) == false)
               {
                  return;
               }

               int serviceIndex = servicePlaylist.getCurrentIndex();

               // If the service's stored index is unset or no longer points at the item it plays,
               // the current item is searched in the new playlist, first as an item and then by
               // uri. For example, an index of -1 while a track plays falls through to the search.
               if ((serviceIndex == -1) || (AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()) == false))
               {
                  AudioItem currentItem = audioService.getCurrentItem();

                  if (currentItem != null)
                  {
                     serviceIndex = newPlaylist.indexOf(currentItem);

                     if (serviceIndex == -1)
                     {
                        serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  }
                  else
                  {
                     serviceIndex = -1;
                  }
               }

               // Only a valid index is copied, so an item that is not found leaves the new
               // playlist's index unchanged.
               if (newPlaylist.isValidIndex(serviceIndex) == true)
               {
                  newPlaylist.setCurrentIndex(serviceIndex);
               }
            }

            // The new playlist takes the service's playback state before it replaces the service's
            // playlist.
            newPlaylist.playerState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   private void showToast(String msgText)
   {
      if ((msgText != null) && (msgText.length() > 0))
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(msgText);
            toast.show();
         }
      }
   }

   /**
    * A color of -1 means derive it from the toolbar theme's text color; if the theme lookup gives
    * 0, the previous toolbarColorValue, initially its default, stays.
    */
   void applyToolbarColor(int color)
   {
      if (color == -1)
      {
         int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

         if (themeResId != 0)
         {
            color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            toolbarColorValue = color;
         }
      }
      else
      {
         toolbarColorValue = color;
      }

      // The text color starts as the control color and is replaced by the theme's accent color,
      // computed against that control color, when a toolbar theme exists.
      toolbarTextColor = toolbarColorValue;

      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

      if (themeResId != 0)
      {
         toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColorValue);
      }

      // Play, pause and stop icons are tinted with SRC_IN, so only their shapes take the color;
      // the title and time text use the same color.
      ImageView playImage = ((ImageView) findViewById(R.id.play));

      if (playImage != null)
      {
         playImage.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseImage = ((ImageView) findViewById(R.id.pause));

      if (pauseImage != null)
      {
         pauseImage.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = ((TextView) findViewById(R.id.track_title));

      if (textView != null)
      {
         textView.setTextColor(toolbarColorValue);
      }

      TextView timeTextView = ((TextView) findViewById(R.id.time_current));

      if (timeTextView != null)
      {
         timeTextView.setTextColor(toolbarColorValue);
      }

      ImageView stopImage = ((ImageView) findViewById(R.id.stop));

      if (stopImage != null)
      {
         stopImage.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
    * item is not a live stream and, for ringtones only, that the device has a cellular radio; each
    * failure shows a long toast and stops.
    */
   private void setSound(int itemIndex, int ringtoneType)
   {
      if ("mounted".equals(Environment.getExternalStorageState()) == true)
      {
         if (playlist != null)
         {
            AudioItem item;

            if (playlist.isValidIndex(itemIndex) == true)
            {
               item = playlist.getItem(itemIndex);
            }
            else
            {
               item = null;
            }

            if (item != null)
            {
               if (item.type.isLiveStream() == true)
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               if ((hasCellularRadio() == false) && (ringtoneType == 1))
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // The item, the playlist folder and the ringtone type go to SetRingtoneService,
               // whose result comes back through SetRingtoneReceiver.
               Intent intent = new Intent(this, SetRingtoneService.class);

               intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * The time view is looked up on first use; if the layout has none the text is dropped.
    */
   private void setCurrentTimeText(String newText)
   {
      if (currentTimeView == null)
      {
         currentTimeView = ((TextView) findViewById(R.id.time_current));
      }

      if (currentTimeView != null)
      {
         currentTimeView.setText(newText);
      }
   }

   /**
    * Moves the playlist index, then needs both an item from the adapter and a service; without
    * either only the index changes. The play intent carries the row in TRACK_INDEX.
    */
   private void playTrack(int trackIndex)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter   = ((PlaylistAdapter) playlistView.getAdapter());
      AudioItem       audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

      if ((audioItem != null) && (audioService != null))
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

         intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", trackIndex);
         startService(intent);
         // Clearing the cached title view makes refreshPlaybackUi, which sets the title only when
         // that reference is null, read the new track's title.
         trackTitleView = null;

         // When the service is not bound, the same intent is used to bind, and onServiceConnected
         // refreshes the controls; otherwise they are refreshed here.
         if (serviceBound == false)
         {
            serviceStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         refreshPlaybackUi();
      }
   }

   /**
    * Stores the text in statusText before showing it, so it is saved and compared even when the
    * view is missing.
    */
   private void setTrackTitle(String newTitle)
   {
      statusText = newTitle;

      if (trackTitleView == null)
      {
         trackTitleView = ((TextView) findViewById(R.id.track_title));
      }

      if (trackTitleView != null)
      {
         trackTitleView.setText(newTitle);
      }
   }

   /**
    * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      int resourceId;

      switch (ringtoneType)
      {
         case 4:
         {
            resourceId = R.string.alarm_sound;

            break;
         }

         case 2:
         {
            resourceId = R.string.notification_sound;

            break;
         }

         case 1:
         {
            resourceId = R.string.ringtone;

            break;
         }

         default:
         {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }

      return (getString(resourceId));
   }

   /**
    * Produces "radio_event".
    */
   private static String getEventName()
   {
      return ("Radio".toLowerCase() + "_event");
   }

   /**
    * Registers a playlist shell built with the stored shuffle mode and repeat OFF as the manager's
    * current playlist, then sends EXPAND with the four resource array ids, the file name and a
    * save-after-expanding flag. The PLAYLIST_EXPANDED broadcast delivers the result, and
    * updateRefreshAction shows progress until then.
    */
   private void loadPlaylistFromResources()
   {
      Intent           playlistIntent = new Intent("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio76009_PlaylistManager.class);
      Playlist.PlaylistExpander builder        = new Playlist.PlaylistExpander(this);

      builder.path = "Radio76009/radio_playlist_403328_432666_76009";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.ownerClassName = getClass().getName();

      Radio76009_PlaylistManager.setCurrentPlaylist(builder.build());
      playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76009_track_files);
      playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76009_track_titles);
      playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76009_track_descriptions);
      playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76009_track_types);
      playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76009_playlist.json");
      playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(playlistIntent);
      updateRefreshAction();
   }

   /**
    * Creates the adapter on first call and later only swaps its playlist, then scrolls to the row
    * saved under "listIndex" by savePlaylistState.
    */
   private void refreshPlaylistView()
   {
      if (playlistView == null)
      {
         return;
      }

      if (playlistView.getAdapter() == null)
      {
         playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76009));
      }
      else
      {
         PlaylistAdapter adapter = ((PlaylistAdapter) playlistView.getAdapter());

         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null)
      {
         int savedIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(savedIndex);
         }
      }

      // Auto-play starts only if the service is stopped, or paused on a different playlist, so a
      // track already playing is not interrupted; either way the auto-play request is consumed.
      if ((playlist != null) && (audioService != null))
      {
         if (autoPlayTrack >= 0)
         {
            boolean sameAsPlaylist = playlist.matches(audioService.getPlaylist());

            if ((audioService.isStopped()) || ((audioService.isPaused()) && (sameAsPlaylist == false)))
            {
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
         }
         else
         {
            // Without a pending row or the play-first flag nothing more happens, and
            // playFirstTrack stays false.
            if (playFirstTrack == false)
            {
               return;
            }

            boolean sameAsPlaylist = playlist.matches(audioService.getPlaylist());

            if ((audioService.isStopped()) || ((audioService.isPaused()) && (sameAsPlaylist == false)))
            {
               playTrack(0);
            }
         }

         playFirstTrack = false;
      }
   }

   /**
    * Private preference file shared under a fixed name; it holds PLAYLIST_MODE and REPEAT_MODE,
    * while the activity's own getPreferences holds list position and player state.
    */
   private SharedPreferences getAudioPrefs()
   {
      return (getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", Context.MODE_PRIVATE));
   }

   /**
    * The mode stored by setShuffleMode wins. The playlist and service fallbacks apply only when
    * none is stored.
    */
   private Playlist.ShuffleMode getPlaylistMode()
   {
      String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
      // valueOf throws if the stored name is not a ShuffleMode constant; a missing key yields null
      // and the fallbacks.
      Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

      if (shuffleMode == null)
      {
         if (playlist != null)
         {
            return (playlist.shuffleMode);
         }

         if (audioService != null)
         {
            return (audioService.getShuffleMode());
         }

         // With no stored mode, playlist or service, SEQUENTIAL is the default.
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return (shuffleMode);
   }

   /**
    * Saves the first fully visible row, with NO_POSITION (-1) stored as 0, plus the playlist's
    * player state and current index; nothing is saved before the list's layout manager exists.
    */
   private void savePlaylistState()
   {
      if (layoutManager != null)
      {
         int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

         if (savedIndex == RecyclerView.NO_POSITION)
         {
            savedIndex = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);

         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
               editor.putInt("listIndex", savedIndex);

               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt   ("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Compares with matches rather than identity, so an equal playlist loaded by the service counts
    * as current.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
   }

   /**
    * Below API 23 (M) apps need no runtime write-settings grant, so true is returned.
    */
   private boolean canWriteSettings()
   {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return (Settings.System.canWrite(this));
      }

      return (true);
   }

   /**
    * A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE counts as none.
    */
   private boolean hasCellularRadio()
   {
      TelephonyManager manager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

      return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
   }

   /**
    * Expanding the refresh item's action view shows progress; if the menu has not been built yet
    * the request is deferred through startProgressWhenReady.
    */
   private void updateRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }

   /**
    * Collapses the progress view if present and drops any deferred request, so a later
    * onCreateOptionsMenu will not show progress.
    */
   private void hideRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      startProgressWhenReady = false;
   }

   /**
    * Acts only when the service holds this screen's playlist. With a track it shows the position
    * ("0:00" for -1) and starts the one-second progress loop while playing; without one it shows
    * "0:00".
    */
   private void refreshPlaybackUi()
   {
      if ((audioService != null) && (isPlayingCurrentPlaylist() == true))
      {
         if (audioService.hasTrack() == true)
         {
            // The title is rewritten only after the cached view reference was cleared, as
            // playTrack and onStop do.
            if (trackTitleView == null)
            {
               setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getPosition();

            setCurrentTimeText((currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");

            if ((audioService.isPlaying() == true) && (currentTimeView != null))
            {
               currentTimeView.postDelayed(progressUpdater, 1000L);
            }
         }
         else
         {
            setCurrentTimeText("0:00");
         }

         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   /**
    * Places the current playlist in the manager's static slot, then sends SAVE with the file name;
    * PLAYLIST_SAVED or ERROR broadcasts report the result.
    */
   private void savePlaylist()
   {
      Intent saveIntent = new Intent("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.action.SAVE", null, this, Radio76009_PlaylistManager.class);

      saveIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76009_playlist.json");
      Radio76009_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, e.g. -1 from a row no longer in the adapter, are ignored.
      if (position < 0)
      {
         return;
      }

      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateContextMenu(ContextMenu menu, int position)
   {
      // Each entry uses the row as its item id and the action as its group id, which
      // onContextItemSelected decodes; invalid rows get no entries.
      if ((playlist != null) && (playlist.isValidIndex(position) == true))
      {
         AudioItem audioItem = playlist.getItem(position);

         if (audioItem != null)
         {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs a cellular radio, matching the check in setSound.
         if ((ringtoneAllowed == true) && (hasCellularRadio() == true))
         {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationAllowed == true)
         {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmAllowed == true)
         {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareAllowed == true)
         {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }

         // Downloadable tracks get the cache entries that onContextItemSelected handles.
         if ((audioItem != null) && (audioItem.isDownloadable() == true) && (audioItem.type.isLiveStream() == false))
         {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return (getString(R.string.Radio76009_activity_title));
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return ("Radio");
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return (false);
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return (getResources().getStringArray(R.array.activity_000_classes));
   }

   @Override
   protected boolean isDetailActivity()
   {
      return (false);
   }

   @Override
   protected boolean isParentReachable()
   {
      return (activityParentChecker.isParentReachable(this, "material"));
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return (true);
   }

   /**
    * Request code 50 is the write-settings screen. If writing is now allowed and a request is
    * pending, it re-enters setSoundWithPermission, which next checks storage permission; otherwise
    * the pending pair is cleared.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == 50)
      {
         if (canWriteSettings() == true)
         {
            if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
            {
               setSoundWithPermission(pendingRequestCode, pendingItemIndex);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view)
   {
      if (view == null)
      {
         return;
      }

      int id = view.getId();

      if (id == R.id.play)
      {
         // Play hands this screen's playlist to the service and starts the current index, or 0
         // without a playlist.
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.prev)
      {
         // While the service plays this playlist, previous and next are sent to it; otherwise only
         // the local index moves and the rows are redrawn, with no playback.
         if (isPlayingCurrentPlaylist() == true)
         {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
         }

         if (playlist != null)
         {
            playlist.previous();

            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
         if (isPlayingCurrentPlaylist() == true)
         {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
         }

         if (playlist != null)
         {
            playlist.next(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
         // The toggle reads the effective mode, so any mode other than SEQUENTIAL switches to
         // SEQUENTIAL.
         if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
         }

         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
         // The button steps on from the mode setRepeatMode stored last.
         Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

         // Steps OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each;
         // valueOf throws if the stored name is not a RepeatMode constant.
         switch (repeatMode)
         {
            case OFF:
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            }

            case ONE_TRACK:
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            }

            case ALL_TRACKS:
            {
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            }

            default:
            {
               break;
            }
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      int selectedItemId = menuItem.getItemId();

      // Item id -1 means the entry is not one of the row entries built above, so it goes to the
      // base class.
      if (selectedItemId == -1)
      {
         return (super.onContextItemSelected(menuItem));
      }

      int groupId = menuItem.getGroupId();

      // Stores the item and opens the progress dialog (id 3); onPrepareDialog then starts the
      // fetch for trackInfoItem.
      if (groupId == 6)  // track info
      {
         if (playlist != null)
         {
            AudioItem audioItem = playlist.getItem(selectedItemId);

            if (audioItem != null)
            {
               audioItem.type.isLiveStream();
               trackInfoItem = audioItem;
               showDialog(3);
            }
         }

         return (true);
      }

      // For groups 1 to 3 the write-settings grant is obtained first through the settings screen
      // and the storage permission second, with the same code passed on each time.
      switch (groupId)
      {
         case 1:
         {
            if (ringtoneAllowed == true)
            {
               if (canWriteSettings() == true)
               {
                  setSoundWithPermission(1, selectedItemId);
               }
               else
               {
                  showWriteSettingsDialog(1, selectedItemId);
               }
            }

            break;
         }

         case 2:
         {
            if (notificationAllowed == true)
            {
               if (canWriteSettings() == true)
               {
                  setSoundWithPermission(2, selectedItemId);
               }
               else
               {
                  showWriteSettingsDialog(2, selectedItemId);
               }
            }

            break;
         }

         case 3:
         {
            if (alarmAllowed == true)
            {
               if (canWriteSettings() == true)
               {
                  setSoundWithPermission(3, selectedItemId);
               }
               else
               {
                  showWriteSettingsDialog(3, selectedItemId);
               }
            }

            break;
         }

         case 4:
         {
            if (shareAllowed == true)
            {
               Intent shareIntent = null;

               if (playlist != null)
               {
                  AudioItem item = playlist.getItem(selectedItemId);

                  if (item != null)
                  {
                     String nowPlayingText = buildNowPlayingText(item);

                     // Falls back to the app name when the built text is empty.
                     if (nowPlayingText.length() == 0)
                     {
                        nowPlayingText = getString(R.string.listening_to, AppResources.getAppName(this, appThemeId));
                     }

                     shareIntent = new Intent(Intent.ACTION_SEND);

                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (shareIntent != null)
               {
                  startActivity(shareIntent);
               }
            }

            break;
         }

         // Download-and-play builds a deferred play intent carrying the row, playlist id, manager
         // prefix, title and a deferred reload of the playlist file, so the track can start once
         // the download ends.
         case 11:
         {
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(selectedItemId);

               if ((item != null) && (item.isDownloadable() == true) && (item.type.isLiveStream() == false))
               {
                  // Each PendingIntent gets a fresh IdGenerator request code, so a later request
                  // for another row creates a separate PendingIntent instead of matching an
                  // earlier one.
                  int      autoPlayIntentRequestCode = IdGenerator.next();
                  Playlist theList                   = playlist;
                  String   title                     = item.title;
                  Intent   playIntent                = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY", null, this, AudioService.class);

                  playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", selectedItemId);
                  playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);

                  if (theList != null)
                  {
                     playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", theList.id);
                  }

                  playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76009_PlaylistManager.getActionPrefix());

                  if ((title != null) && (title.isEmpty() == false))
                  {
                     playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", title);
                  }

                  Intent loadPlaylistIntent = Radio76009_PlaylistManager.createLoadIntent(this, "Radio76009_playlist.json");

                  playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                  PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayIntentRequestCode, playIntent, 0);

                  if (autoPlayIntent == null)
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     return (true);
                  }

                  // A bound cache service queues the download directly; otherwise a DOWNLOAD
                  // intent with AUTOPLAY true carries the same PendingIntent.
                  if (audioCacheService != null)
                  {
                     audioCacheService.queueDownload(item.uri, false, true, autoPlayIntent);
                  }
                  else
                  {
                     Intent downloadIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                     downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item.uri);
                     downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                     startService(downloadIntent);
                  }

                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }

            break;
         }

         case 12:
         {
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(selectedItemId);

               if ((item != null) && (item.isDownloadable() == true) && (item.type.isLiveStream() == false))
               {
                  // Download only: a direct call when bound, otherwise a DOWNLOAD intent with
                  // AUTOPLAY false.
                  if (audioCacheService != null)
                  {
                     audioCacheService.download(item.uri);
                  }
                  else
                  {
                     Intent downloadIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                     downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item.uri);
                     downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }

            break;
         }

         case 13:
         {
            // Cancelling needs the bound cache service; without it nothing is sent.
            if ((playlist != null) && (audioCacheService != null))
            {
               AudioItem item = playlist.getItem(selectedItemId);

               if (item != null)
               {
                  audioCacheService.cancelDownload(item.uri);
               }
            }

            break;
         }

         case 14:
         case 15:
         {
            playTrack(selectedItemId);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         }

         case 16:
         {
            // Pause and stop apply only when the row is the current track of the playlist the
            // service is playing.
            if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(selectedItemId) == true))
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

            break;
         }

         case 17:
         {
            if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(selectedItemId) == true))
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            break;
         }

         // Reset stops playback if the row is the service's current track and sets the cached
         // progress to 0; rows are redrawn only when something changed. With no cache service and
         // another row, nothing happens.
         case 18:
         {
            if ((audioService != null) && (playlist != null))
            {
               boolean updated = false;

               if ((playlist.matches(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(selectedItemId) == true))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();

                  if (audioCacheService != null)
                  {
                     audioCacheService.setItemProgress(playlist.getUri(selectedItemId), 0);
                  }

                  updated = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setItemProgress(playlist.getUri(selectedItemId), 0);
                  updated = true;
               }

               if (updated == true)
               {
                  RecyclerView.Adapter adapter = playlistView.getAdapter();

                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }

            break;
         }

         case 19:
         {
            // Deletes the cached file directly through the bound service or with a DELETE intent.
            if (playlist != null)
            {
               AudioItem item = playlist.getItem(selectedItemId);

               if (item != null)
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteItem(item.uri);
                  }
                  else
                  {
                     Intent intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                     intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item.uri);
                     startService(intent);
                  }
               }
            }

            break;
         }

         default:
         {
            return (super.onContextItemSelected(menuItem));
         }
      }

      return (true);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Obtained before any receiver is registered in onStart, which uses it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio76009_activity_title);

      // Inflates the radio controls layout into the stub; NO_ID keeps the inflated root's own id,
      // and a failed inflate hides the stub.
      ViewStub musicControlsStub = ((ViewStub) findViewById(R.id.music_controls));

      if (musicControlsStub != null)
      {
         musicControlsStub.setLayoutResource(R.layout.radio_controls);
         musicControlsStub.setInflatedId(ViewStub.NO_ID);

         if (musicControlsStub.inflate() == null)
         {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      if (playButton == null)
      {
         playButton = ((ImageButton) findViewById(R.id.play));
      }

      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
         pauseButton = ((ImageButton) findViewById(R.id.pause));
      }

      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null)
      {
         stopButton = ((ImageButton) findViewById(R.id.stop));
      }

      if (stopButton != null)
      {
         stopButton.setOnClickListener(this);
      }

      // The recycler is used without a null check, so the layout must contain R.id.recycler.
      playlistView = ((RecyclerView) findViewById(R.id.recycler));
      playlistView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      playlistView.setLayoutManager(layoutManager);

      if (appThemeId == -1)
      {
         appThemeId = AppResources.getThemeId(this);
      }

      boolean trackInfoPending;

      // Restores the dialog, status and menu flags saved by onSaveInstanceState under the same
      // keys. A saved fetch item means a fetch was running, which also counts as track info
      // pending.
      if (savedInstanceState != null)
      {
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

         if (trackInfoItem != null)
         {
            trackInfoPending = true;
         }

         trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText           = savedInstanceState.getString("StatusText");

         // Reapplies the last title so the control bar shows it before the service connects.
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         trackInfoPending = false;
      }

      Intent intent = getIntent();

      if (intent != null)
      {
         // The row to auto-play comes from the launching intent.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      playFirstTrack = false;

      // When the manager is not loading, an expandable playlist is loaded from its file if it is
      // younger than a day (86400000 ms = 24 × 60 × 60 × 1000), or at any age when a track info
      // dialog was showing or pending.
      if (Radio76009_PlaylistManager.isLoading(this) == false)
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio76009_track_types, R.array.Radio76009_track_files);

         if (playlistExpandable == true)
         {
            needRefreshAction = true;
            loadPlaylistIfStale(((showingTrackInfo == false) && (trackInfoPending == false)) ? 86400000L : 0L);
         }
         else
         {
            // A non-expandable playlist is built now from the four resource arrays and shown
            // without involving the manager.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

            builder.path = "Radio76009/radio_playlist_403328_432666_76009";

            Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio76009_track_files, R.array.Radio76009_track_titles, R.array.Radio76009_track_descriptions, R.array.Radio76009_track_types);

            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = getPlaylistMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.ownerClassName = getClass().getName();
            playlist = resourceBuilder.build();
            refreshPlaylistView();
         }
      }
      else
      {
         // During a load already in progress only a fresh start recomputes the flags, and refresh
         // progress is shown if the manager is expanding.
         if (savedInstanceState == null)
         {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio76009_track_types, R.array.Radio76009_track_files);
         }

         if (Radio76009_PlaylistManager.isExpanding(this) == true)
         {
            updateRefreshAction();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

      if (display != null)
      {
         lastRotation = display.getRotation();
      }

      // -1 makes applyToolbarColor use the theme's toolbar text color.
      applyToolbarColor(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         // Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
         // onSaveInstanceState; OK or cancel clear showingTrackInfo.
         case 2:
         {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return (new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public final void onClick(DialogInterface dialog, int which)
               {
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            }).create());
         }

         // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running fetch
         // and removes the dialog so the next showDialog(3) builds a new one.
         case 3:
         {
            ProgressDialog dialog = new ProgressDialog(this);

            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public final void onCancel(DialogInterface dialog)
               {
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     trackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });

            return (dialog);
         }

         default:
         {
            return (super.onCreateDialog(id));
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();

      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // A visible share item is forced into the toolbar with its icon; otherwise it is removed.
      if (shareVisible == true)
      {
         MenuItem shareItem = menu.findItem(R.id.share);

         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when needed, and a progress request made before the menu
      // existed is replayed now.
      if (needRefreshAction == true)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (startProgressWhenReady == true)
         {
            updateRefreshAction();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return (super.onCreateOptionsMenu(inflater, menu, false));
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy()
   {
      // Cancels a running fetch so its callback does not touch a destroyed activity's dialogs.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }

      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem)
   {
      boolean consume;

      switch (menuItem.getItemId())
      {
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consume = true;
            break;
         }

         // Refresh stores the list position, then expands the playlist from resources again.
         case R.id.refresh:
         {
            savePlaylistState();
            loadPlaylistFromResources();
            getEventName();
            getActivityTitleForAnalytics();
            consume = true;
            break;
         }

         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               consume = true;
            }
            else
            {
               consume = false;
            }

            break;
         }

         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               consume = true;
            }
            else
            {
               consume = false;
            }

            break;
         }

         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               consume = true;
            }
            else
            {
               consume = false;
            }

            break;
         }

         // Prefers the service's now-playing text unless it is the no_track placeholder, adding
         // the shareable uri of the service's item; otherwise the playlist's current item is used,
         // and an empty result falls back to the app name.
         case R.id.share:
         {
            String nowPlayingText = "";

            if ((audioService != null) && (audioService.hasTrack() == true))
            {
               String title = audioService.getNowPlayingText();

               if ((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false))
               {
                  nowPlayingText = getString(R.string.listening_to, title);
               }

               AudioItem theItem = audioService.getCurrentItem();

               if ((theItem != null) && (theItem.hasShareableUrl() == true))
               {
                  if (nowPlayingText.length() > 0)
                  {
                     nowPlayingText += " ";
                  }

                  nowPlayingText += theItem.uri;
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
               nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.listening_to, AppResources.getAppName(this, appThemeId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            consume = true;
            break;
         }

         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // The shuffle entries return false so the base class also sees them.
            consume = false;
            break;
         }

         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            consume = false;
            break;
         }

         case R.id.stop:
         {
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            consume = true;
            break;
         }

         default:
         {
            consume = false;
            break;
         }
      }

      return ((consume == true) || (super.onOptionsItemSelected(menuItem)));
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // The list position is saved on every pause, so refreshPlaylistView can scroll back to it.
      savePlaylistState();
      retainingConfig = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // Each of the five sections shows its heading, divider and text only for non-empty text and
      // hides all three otherwise.
      if (id == 2)
      {
         if ((showingTrackInfo == true) && (trackInfoView != null))
         {
            TextView titleText = ((TextView) trackInfoView.findViewById(R.id.title_text));

            if (titleText != null)
            {
               // An empty title falls back to track_has_no_title.
               titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View     artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View     artistLine    = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText    = ((TextView) trackInfoView.findViewById(R.id.artist_text));

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.GONE);
               }

               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }

               if (artistText != null)
               {
                  artistText.setVisibility(View.GONE);
               }
            }

            View     albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View     albumLine    = trackInfoView.findViewById(R.id.album_line);
            TextView albumText    = ((TextView) trackInfoView.findViewById(R.id.album_text));

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if (albumLine != null)
               {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.GONE);
               }

               if (albumLine != null)
               {
                  albumLine.setVisibility(View.GONE);
               }

               if (albumText != null)
               {
                  albumText.setVisibility(View.GONE);
               }
            }

            View     yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View     yearLine    = trackInfoView.findViewById(R.id.year_line);
            TextView yearText    = ((TextView) trackInfoView.findViewById(R.id.year_text));

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if (yearLine != null)
               {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.GONE);
               }

               if (yearLine != null)
               {
                  yearLine.setVisibility(View.GONE);
               }

               if (yearText != null)
               {
                  yearText.setVisibility(View.GONE);
               }
            }

            View     shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View     shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText    = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if (shoutcastText != null)
               {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View     descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View     descriptionLine    = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText    = ((TextView) trackInfoView.findViewById(R.id.description_text));

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));

                  if (scrollView != null)
                  {
                     // The scroll is posted so it runs after the new description is laid out,
                     // restoring the saved offset.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.GONE);
               }

               if (descriptionText != null)
               {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3)
      {
         // Dialog 3 starts the fetch for the stored item: a stream query for live streams, an
         // asset read for asset tracks and a remote read for the rest.
         final AudioItem item = trackInfoItem;

         if (item != null)
         {
            if (item.type.isLiveStream() == true)
            {
               // A stream whose uri equals the stored lastBadHtml is not queried again and shows
               // only its title.
               if (isNewHtml(item.uri) == true)
               {
                  trackInfoItem = item;

                  StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.LoadCallback()
                  {
                     @Override
                     public void onLoaded(TrackInfo2 result)
                     {
                        showTrackInfo(item, result);
                     }

                     @Override
                     public void onError(String html, int statusCode)
                     {
                        // Only status codes -3 and -1 keep the returned HTML.
                        if ((statusCode == -3) || (statusCode == -1))
                        {
                           lastBadHtml = html;
                        }
                     }
                  });

                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
                  return;
               }

               showTrackInfo(item, TrackInfo2.empty());
               return;
            }

            trackInfoItem = item;

            // The callback shared by asset and remote fetches clears the fetch markers, removes
            // the progress dialog and fills dialog 2 with album, artist and year, using empty
            // strings when there is no result.
            TrackInfoCallback callback = new TrackInfoCallback()
            {
               @Override
               public void onTrackInfo(TrackInfo result)
               {
                  trackInfoTask = null;
                  trackInfoItem = null;
                  removeDialog(3);

                  trackInfoTitle       = item.title;
                  trackInfoAlbum       = (result != null) ? result.album : "";
                  trackInfoArtist      = (result != null) ? result.artist : "";
                  trackInfoYear        = (result != null) ? result.year : "";
                  trackInfoShoutcast   = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY     = 0;

                  showingTrackInfo = true;
                  showDialog(2);
               }
            };

            if (item.isAsset() == true)
            {
               AssetInfoTask task = new AssetInfoTask(callback);

               trackInfoTask = task;

               try
               {
                  String path      = item.uri;
                  String folder    = (playlist != null) ? playlist.folder : null;
                  // Joins folder and uri, e.g. folder "music" and uri "a.mp3" give "music/a.mp3";
                  // a null or empty folder leaves the uri alone.
                  String assetPath = ((folder != null) && ("".equals(folder) == false)) ? folder + "/" + path : path;

                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                  return;
               }
               catch (IOException e)
               {
                  e.printStackTrace();
                  trackInfoTask = null;
                  trackInfoItem = null;

                  if (handler != null)
                  {
                     handler.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           removeDialog(3);
                        }
                     });
                  }

                  return;
               }
            }

            RemoteInfoTask task = new RemoteInfoTask(callback);

            trackInfoTask = task;
            task.execute(new String[]{item.uri});
            return;
         }

         // With no item to fetch, the progress dialog is removed by a later handler run instead of
         // within this prepare call.
         if (handler != null)
         {
            handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  removeDialog(3);
               }
            });
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return (super.onPrepareOptionsMenu(menu));
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Maps request codes to ringtone types as setSoundWithPermission does, using the stored row
      // since the result carries none; an empty grantResults, as on cancel, does nothing.
      switch (requestCode)
      {
         case 1:
         {
            if ((grantResults.length > 0) && (grantResults[0] == 0))
            {
               setSound(pendingItemIndex, 1);
            }

            break;
         }

         case 2:
         {
            if ((grantResults.length > 0) && (grantResults[0] == 0))
            {
               setSound(pendingItemIndex, 2);
            }

            break;
         }

         case 3:
         {
            if ((grantResults.length > 0) && (grantResults[0] == 0))
            {
               setSound(pendingItemIndex, 4);
            }

            break;
         }

         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      // The pending pair is cleared for every code, including those passed to the base class.
      pendingRequestCode = -1;
      pendingItemIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // An expanded playlist is expanded from resources again; a saved one is reloaded if older
      // than a day.
      if (playlistExpandable == true)
      {
         AdManager.reset();

         PlaylistStatus status = Radio76009_PlaylistManager.getStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            loadPlaylistFromResources();
            return;
         }

         if (status == PlaylistStatus.SAVED)
         {
            loadPlaylistIfStale(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the activity is being recreated for a configuration change; onPause clears it.
      retainingConfig = true;

      return (super.onRetainCustomNonConfigurationInstance());
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // Keys here must match the ones onCreate reads; a running fetch is saved as its item so
      // onCreate can tell one was running.
      if (trackInfoItem != null)
      {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }

      outState.putString ("LastBad7Html",             lastBadHtml);
      outState.putBoolean("ShowingTrackInfo",         showingTrackInfo);

      if ((showingTrackInfo == true) && (trackInfoView != null))
      {
         // The scroll offset is read from the live dialog view, since trackInfoScrollY is only
         // updated here.
         View scrollView = trackInfoView.findViewById(R.id.scrollview);

         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString ("TrackInfoTitle",               trackInfoTitle);
      outState.putString ("TrackInfoAlbum",               trackInfoAlbum);
      outState.putString ("TrackInfoArtist",              trackInfoArtist);
      outState.putString ("TrackInfoYear",                trackInfoYear);
      outState.putString ("TrackInfoShoutcast",           trackInfoShoutcast);
      outState.putString ("TrackInfoDescription",         trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction",            needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable",         playlistExpandable);
      outState.putString ("StatusText",                   statusText);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // The player type preference is re-read on every start.
      streamingMode = PodcastPreferences.getPlayerType(this);

      // The serviceStarted flag prevents a second bind while the first is still connecting; the
      // START intent names the player type 3.
      if ((serviceBound == false) && (serviceStarted == false))
      {
         serviceStarted = true;

         Intent serviceIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this, AudioService.class);

         serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
         bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (cacheServiceBound == false)
      {
         bindService(new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.START", null, this, AudioCacheService.class), setMyCacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only when its field is null, and onStop unregisters and nulls
      // it, so registrations pair up across start and stop.
      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");

         filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
         filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
         filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");

         filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();

         if (setRingtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.broadcast.PLAYLIST_LOADED");

         filter.addAction("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();

         if (playlistManagerReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      if (audioCacheServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.STATUS_CHANGE");

         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
      }

      refreshPlaybackUi();
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      // Stops blinking and leaves the time visible, so the display is not left hidden.
      if ((blinkController != null) && (currentTimeView != null))
      {
         blinkController.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }

      // An expandable playlist is saved unless the manager is already saving.
      if ((playlistExpandable == true) && (Radio76009_PlaylistManager.isSaving(this) == false))
      {
         savePlaylist();
      }

      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinding resets both flags, so the next onStart binds again.
      if (serviceBound == true)
      {
         unbindService(audioConnection);
         serviceBound = false;
         serviceStarted = false;
      }

      if (cacheServiceBound == true)
      {
         unbindService(setMyCacheConnection);
         cacheServiceBound = false;
      }

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      if (audioCacheServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }

      // Cached view references are dropped so they are looked up again; the null title view also
      // makes refreshPlaybackUi rewrite the title.
      trackTitleView = null;
      seekBar        = null;

      hideRefreshAction();
   }

   @Override
   protected void onToolbarSwatchReady(int color, int colorPrimary)
   {
      // -1 leaves the controls background unchanged; colorPrimary is passed on, and -1 there means
      // theme-derived.
      if (color != -1)
      {
         toolbarColor = color;

         LinearLayout controlsLayout = ((LinearLayout) findViewById(R.id.music_controls));

         if (controlsLayout != null)
         {
            controlsLayout.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColor(colorPrimary);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions and
    * unregistered in onStop.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET".equals(action) == false)
         {
            "com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the playlist manager's broadcasts: loaded and expanded playlists replace this
    * screen's playlist, a missing file starts an expansion, and expansion errors hide refresh
    * progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String  action   = intent.getAction();
         boolean autoPlay = false;

         if ("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
         {
            // Computed against the old playlist before it is replaced: the service's playlist is
            // replaced afterwards only if it had none or matched the old one.
            if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist) == true)))
            {
               autoPlay = true;
            }

            // The loaded playlist gets repeat OFF and the effective stored shuffle mode, whatever
            // it carried.
            Playlist.RepeatMode  repeatMode  = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist             loadedList  = Radio76009_PlaylistManager.getCurrentPlaylist();

            if (loadedList != null)
            {
               playlist = loadedList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(playlist);
               refreshPlaylistView();
               // A loaded playlist is saved again after syncing, so the file reflects any index
               // taken from the service.
               savePlaylist();

               if (autoPlay == true)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               refreshPlaybackUi();

               // If the service is paused on this playlist, the time display starts blinking.
               if ((audioService != null) && (isPlayingCurrentPlaylist() == true) && (audioService.getState() == AudioService.PlaybackState.Paused))
               {
                  if (blinkController != null)
                  {
                     blinkController.start();
                  }
               }
            }

            return;
         }

         if ("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
         {
            // With no saved playlist, the track arrays are expanded instead.
            loadPlaylistFromResources();
            return;
         }

         if ("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
         {
            if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist) == true)))
            {
               autoPlay = true;
            }

            Playlist.RepeatMode  repeatMode  = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist             loadedList  = Radio76009_PlaylistManager.getCurrentPlaylist();

            if (loadedList != null)
            {
               playlist = loadedList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncWithServicePlaylist(playlist);
               refreshPlaylistView();

               if (autoPlay == true)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // Expansion ends the refresh progress whether or not a playlist came back.
            hideRefreshAction();
            return;
         }

         if (("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == false) && ("com.pelsazo.Dubstep.Radio.Radio76009.PlaylistManager.broadcast.ERROR".equals(action) == true))
         {
            String statusName = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");

            if (statusName != null)
            {
               // valueOf throws if the status name is not a PlaylistStatus constant; only
               // ERROR_EXPANDING has an effect, hiding refresh progress.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);

               switch (status)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                  {
                     break;
                  }

                  case ERROR_EXPANDING:
                  {
                     hideRefreshAction();
                     return;
                  }

                  default:
                  {
                     return;
                  }
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Handles playback broadcasts, ignoring all of them unless the service holds this screen's
    * playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if (isPlayingCurrentPlaylist() == false)
         {
            return;
         }

         if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action) == true)
         {
            String stateName = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");

            intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);

            // valueOf throws if the state extra is missing or unknown.
            switch (AudioService.PlaybackState.valueOf(stateName))
            {
               // Preparing shows pause, stops blinking and resets the seek bar and time to zero.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayPauseButtons(true);

                  if ((blinkController != null) && (currentTimeView != null))
                  {
                     blinkController.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  break;
               }

               case Stopped:
               {
                  // The seek bar is looked up here if missing, so later position updates can reach
                  // it.
                  if (seekBar == null)
                  {
                     seekBar = ((SeekBar) findViewById(R.id.seekbar));
                  }

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);

                  if ((blinkController != null) && (currentTimeView != null))
                  {
                     blinkController.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  // On stop the title is cleared unless it already shows the no_track placeholder.
                  if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                  {
                     setTrackTitle("");
                  }

                  break;
               }

               // Playing restarts the UI refresh, and so the one-second progress loop, and stops
               // blinking.
               case Playing:
               {
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);

                  if ((blinkController != null) && (currentTimeView != null))
                  {
                     blinkController.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  break;
               }

               case Paused:
               {
                  updatePlayPauseButtons(false);

                  if (blinkController != null)
                  {
                     blinkController.start();
                  }

                  break;
               }

               default:
               {
                  break;
               }
            }

            // Rows are redrawn after every state change, so their state reflects the service.
            RecyclerView.Adapter adapter = playlistView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action) == true)
         {
            if (seekBar != null)
            {
               // A missing position extra counts as 0.
               int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);

               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
               return;
            }

            int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);

            setCurrentTimeText(TimeFormatter.format(position));
            return;
         }

         if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
         {
            String nowPlayingText = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");

            // An empty text becomes the no_track placeholder. A non-empty text while stopped
            // becomes "" unless the title is already the placeholder; e.g. stopped with title
            // "Song" gives "".
            if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
            {
               if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
               {
                  nowPlayingText = "";
               }
            }
            else
            {
               nowPlayingText = getString(R.string.no_track);
            }

            setTrackTitle(nowPlayingText);
            return;
         }

         if (("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action) == false) && ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action) == true))
         {
            // Only the error action updates the title, and only when a message is present.
            String errorText = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");

            if (errorText != null)
            {
               setTrackTitle(errorText);
            }
         }
      }
   }

   // Brings the cache state of each playlist item in line with the cache files and the player.
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Set by the creator before execute; doInBackground reads the playlist and services through
       * it.
       */
      Radio76009 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         // With the audio service bound, the pass also marks the current item's play state and
         // resets stale play marks; without it only the saved and downloaded flags are reconciled.
         Playlist current = activity.playlist;
         Playlist currentPlaylist = current;
         boolean  changed         = false;

         if ((currentPlaylist != null) && (activity.audioCacheService != null))
         {
            // Keeping files offline depends on storage being available; auto-download on
            // NetworkState's setting.
            boolean keepOffline  = NetworkState.isStorageAvailable();
            boolean autoDownload = NetworkState.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
               boolean   isLoadedPlaylist = current.matches(activity.audioService.getPlaylist());
               // When this playlist is not loaded, AudioItem.empty() stands in for the service's
               // current item in the comparisons below.
               AudioItem currentItem      = isLoadedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int       trackCount       = current.size();

               changed = false;

               for (int i = 0; (i < trackCount) && (isCancelled() == false); i++)
               {
                  AudioItem item = current.getItem(i);

                  if (item != null)
                  {
                     String  path          = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);

                     if (activity.audioCacheService.isDownloaded(path) == true)
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItemInfo(path);

                        // A saved item loses its saved flag unless storage is available and its
                        // file exists; an unsaved DOWNLOADED item is marked saved if its file
                        // exists and reset to NONE otherwise.
                        if (cacheItem.saved == true)
                        {
                           if (((keepOffline == true) && (activity.cachedFileExists(cacheItem.fileName) == true)) == false)
                           {
                              activity.audioCacheService.setItemSaved(path, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           if ((keepOffline == true) && (activity.cachedFileExists(cacheItem.fileName) == true))
                           {
                              activity.audioCacheService.setItemSaved(path, true);
                           }
                           else
                           {
                              activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // With auto-download on, QUEUED downloadable non-live items start
                        // downloading.
                        if ((autoDownload == true) && (state == CacheItem.CacheState.QUEUED))
                        {
                           if ((item.isDownloadable() == true) && (item.type.isLiveStream() == false))
                           {
                              activity.audioCacheService.download(item.uri);
                           }
                        }
                        else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((isLoadedPlaylist == false) || (isCurrentItem == false)))
                        {
                           activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current track of the loaded playlist gets STREAMING or PLAYING while
                     // the service plays, PAUSED while paused, and is left as it is otherwise.
                     if ((isLoadedPlaylist == true) && (isCurrentItem == true))
                     {
                        CacheItem.CacheState newState;

                        if (activity.audioService.isPlaying() == true)
                        {
                           if (activity.audioService.isStreaming() == true)
                           {
                              newState = CacheItem.CacheState.STREAMING;
                           }
                           else
                           {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else
                        {
                           if (activity.audioService.isPaused() == false)
                           {
                              continue;
                           }

                           newState = CacheItem.CacheState.PAUSED;
                        }

                        activity.audioCacheService.setItemStatus(path, newState);
                        changed = true;
                     }
                  }
               }
            }
            else
            {
               int trackCount = current.size();

               changed = false;

               for (int i = 0; (i < trackCount) && (isCancelled() == false); i++)
               {
                  AudioItem item = current.getItem(i);

                  if (item != null)
                  {
                     String path = item.uri;

                     if (activity.audioCacheService.isDownloaded(path) == true)
                     {
                        CacheItem cacheItem = activity.audioCacheService.getItemInfo(path);

                        // The same saved and downloaded rules as above apply; items already
                        // consistent are skipped without marking a change.
                        if (cacheItem.saved == true)
                        {
                           if ((keepOffline == true) && (activity.cachedFileExists(cacheItem.fileName) == true))
                           {
                              continue;
                           }

                           activity.audioCacheService.setItemSaved(path, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }

                           if ((keepOffline == true) && (activity.cachedFileExists(cacheItem.fileName) == true))
                           {
                              activity.audioCacheService.setItemSaved(path, true);
                           }
                           else
                           {
                              activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         }
         else if (current != null)
         {
            AudioCacheService service = activity.audioCacheService;
         }

         // The change flag tells onPostExecute whether the rows need redrawing.
         return (new Boolean(changed));
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changed = (Boolean) result;

         // Rows are redrawn only for a pass that was not cancelled and changed something.
         if ((isCancelled() == false) && (changed == true) && (activity.playlistView != null))
         {
            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
