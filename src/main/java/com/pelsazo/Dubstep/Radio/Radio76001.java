/*
 * Runs a screen that lists a radio playlist in a RecyclerView, with play, pause, stop, previous
 * and next controls that drive a bound audio playback service. In onStart it binds the playback
 * service and the audio cache service and registers local broadcast receivers. In onStop it
 * unbinds them and unregisters the receivers, and callbacks null-check the service fields because
 * binding is asynchronous. The playlist is either built straight from resource arrays or loaded
 * and expanded through the playlist manager service, whose broadcasts replace the local playlist
 * and hand it to the playback service. Long-pressing a row offers ringtone setting (gated by
 * write-settings and storage permissions), sharing, a track info dialog filled by background
 * tasks, and cache downloads. A background task reconciles cache records with the files and the
 * player after each cache broadcast.
 */
package com.pelsazo.Dubstep.Radio;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity passes itself as the button click listener and as the item click and context menu
 * listener of the PlaylistAdapter. The view id, adapter position or menu group then chooses what
 * happens.
 */
public class Radio76001 extends AndromoActivity implements View.OnClickListener,
   PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * The last text passed to setTrackTitle, kept even when the title view is missing so that it
    * can be saved in instance state. The Stopped handling compares it against the no_track string
    * to decide whether to blank the title.
    */
   private String statusText;
   /**
    * -1 means "not yet resolved". onCreate fills it from AppResources.getThemeId only while it is
    * still -1. It is later passed to AppResources.getAppName when a share message needs a
    * fallback.
    */
   int accentColor = -1;

   private static boolean enabled = true;
   /**
    * Static, so one helper serves every instance; isParentReachable delegates to it.
    */
   private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

   /**
    * True when Playlist.isExpandable reports that the track resource arrays must be expanded by
    * the playlist manager. onCreate, onStop and onRestart use it to choose between loading, saving
    * and expanding. It is stored in instance state so a recreated screen keeps the same path.
    */
   private boolean playlistExpandable;
   /**
    * The ringtone type waiting for a permission (1 ringtone, 2 notification, 3 alarm), or -1 when
    * nothing is pending. Each grant, denial and cancel path resets it together with
    * pendingTrackIndex.
    */
   private int permissionRequestCode = -1;
   /**
    * The playlist position whose ringtone request is waiting for permission, or -1.
    * onActivityResult and onRequestPermissionsResult read it to finish the request.
    */
   private int pendingTrackIndex = -1;
   private boolean autoPlayPending;
   /**
    * Each receiver field is non-null exactly while that receiver is registered. onStart creates
    * and registers a receiver only when its field is null, and onStop unregisters it and nulls the
    * field, so repeated starts never register twice.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager localBroadcastManager;
   private boolean retainingInstance;
   /**
    * The playlist the adapter shows. It may be replaced by the service's own instance when
    * isSameAs matches, so that the screen and the service then share one object and its current
    * index. It stays null until a load or expansion delivers one.
    */
   private Playlist playlist;
   private PlaylistLoader pendingCacheInfo;
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   /**
    * At most one reconciliation task is kept. Each cache broadcast cancels the running one before
    * starting a new one, and onStop cancels it because it reads this activity's service fields
    * from a background thread.
    */
   private CacheSyncTask cacheSyncTask;

   private PlayerType playbackMode = PlayerType.STREAM;
   /**
    * Reused by showToast so that a new message replaces the text of the visible toast instead of
    * queuing another one.
    */
   private Toast toast = null;
   /**
    * Colour for the control icons and the title and time text. applyToolbarTheme overwrites it
    * from the toolbar swatch or the toolbar theme, and the initial value survives only when
    * neither supplies a colour.
    */
   private int trackColor = -536870913;
   /**
    * Starts equal to trackColor inside applyToolbarTheme and is replaced by the theme's accent
    * colour when a toolbar theme exists.
    */
   private int tintColor = -536870913;
   /**
    * True from onServiceConnected until onStop unbinds or the service disconnects. Together with
    * serviceStarting it keeps onStart and playTrack from issuing a second bind.
    */
   private boolean serviceBound = false;
   /**
    * Set when a bind is requested and cleared only in onStop, so a bind that is still waiting for
    * its callback is not repeated.
    */
   private boolean serviceStarting = false;
   /**
    * These feature switches gate entries in the context menu and the share action. Each one starts
    * true and nothing here changes it.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationSoundEnabled = true;
   private boolean alarmSoundEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareVisible = true;
   /**
    * Whether the options menu keeps the refresh item. It is true whenever the playlist is
    * expandable and is saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * Flipped by the blinker on every tick. Its value picks whether the next tick shows or hides
    * the time.
    */
   private boolean timeBlinkOn = false;

   // UI elements
   protected RecyclerView recyclerView;
   /**
    * Used both to save the first fully visible row in savePlaybackState and to scroll back to it
    * in refreshPlaylistAdapter.
    */
   protected LinearLayoutManager layoutManager;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   private SeekBar progressBar;
   /**
    * The refresh menu item, whose action view is expanded to show progress. It is null before the
    * menu exists or when refresh was removed from the menu.
    */
   private MenuItem refreshItem;
   /**
    * Remembers a progress request made before the menu existed. onCreateOptionsMenu replays it
    * once refreshItem is found, and it is kept in instance state.
    */
   private boolean startProgressWhenReady;

   private int displayRotation = -1;

   /**
    * A track index taken from the launch intent's AutoPlayTrack extra, with -1 meaning none. It is
    * consumed once, either when the service connects or in refreshPlaylistAdapter, and then reset
    * to -1 so a later reconnect does not start it again.
    */
   private int autoPlayTrack = -1;

   /**
    * The toolbar background colour reported by the swatch callback. It is also painted behind the
    * music controls.
    */
   private int toolbarColor;

   /**
    * True while the track info dialog (id 2) should be shown. Its OK and cancel handlers clear it,
    * onPrepareDialog refuses to fill the dialog when it is false, and it is saved so the dialog
    * state survives recreation.
    */
   boolean showingTrackInfo;
   /**
    * The item whose info is being fetched behind the progress dialog (id 3). It is parcelled into
    * instance state, so a non-null value after recreation tells onCreate that a fetch was in
    * progress.
    */
   AudioItem pendingItem;
   /**
    * The background info task now running, if any. Cancelling dialog 3 or destroying the activity
    * cancels it. Every completion and error callback clears it.
    */
   TrackInfoTask infoTask;
   /**
    * Compared with a live stream's URI in isNewBadHtml. When they are equal the stream info
    * request is skipped and empty info is shown instead.
    */
   volatile String lastBadHtml;
   /**
    * The content view of the last created info dialog. onPrepareDialog fills it and
    * onSaveInstanceState reads its scroll position from it.
    */
   private View trackInfoView;
   /**
    * The vertical scroll offset of the info dialog's scroll view. It is saved when the dialog is
    * showing, restored in onCreate, and applied again by a posted scrollTo in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * The track info strings are filled by the info callbacks just before showDialog(2), read by
    * onPrepareDialog, and saved across recreation. A null or empty value hides its whole section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Created on the UI thread when the activity is constructed. Background callbacks post dialog
    * and toast work to it so that the work runs on that thread.
    */
   private final Handler handler = new Handler();

   // connection to the audio service
   private AudioService audioService;
   /**
    * Connects the screen to the playback service. On connection it refreshes the controls,
    * reconciles playlists and honours a pending auto-play request.
    */
   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         // The service's binder is a ServiceBinder holding a reference to the service. That
         // reference can yield null, which is why audioService is checked again below.
         ServiceBinder serviceBinder = (ServiceBinder) binder;
         audioService = (AudioService) serviceBinder.serviceRef.get();
         serviceBound = true;
         updateNowPlaying();

         // When the service is already paused on this screen's playlist, the time starts blinking
         // at once, matching what the Paused broadcast does.
         if ((audioService != null) && isPlayingPlaylist() &&
            (audioService.getState() == AudioService.PlaybackState.Paused))
         {
            if (blinker != null) blinker.start();
         }

         // If there's a local playlist, try to sync with the service.
         if ((playlist != null) && (audioService != null))
         {
            // If the service has a non-empty playlist with the same identity, the screen adopts
            // the service's instance and re-points the adapter, so selection changes made on
            // either side are seen by both. Otherwise the local playlist is handed to the service.
            Playlist servicePlaylist = audioService.getPlaylist();
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
            {
               if (playlist.isSameAs(servicePlaylist))
               {
                  playlist = servicePlaylist;
                  // The same player type value 3 that onStart puts in the bind intent's
                  // PLAYER_TYPE extra.
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) adapter.setPlaylist(servicePlaylist);
               }
            }
            else
            {
               // Service doesn't have a playlist so send the current one
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }

            // Auto-play runs only after the playlists are reconciled, so the requested index
            // refers to the list the service actually holds. Clearing the fields keeps a later
            // reconnect from playing it again.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         // Only the flag is cleared. audioService keeps its reference until onDestroy, so other
         // code still reaches the old object.
         serviceBound = false;
      }
   };

   // connection to the audio cache service
   private AudioCacheService cacheService;
   private boolean cacheServiceBound;
   /**
    * Connects to the audio cache service. Its callback points the service at the shared cache file
    * before merging in this screen's own cache file.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         // get service
         ServiceBinder serviceBinder = (ServiceBinder) binder;
         cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
         // Set here as well as from bindService's return value in onStart, so the flag is true
         // from the moment the bind request is accepted.
         cacheServiceBound = true;

         // The order matters: the service is switched to the shared file first, and then records
         // from this activity's file are merged into it.
         cacheService.setCurrentFile("audio_cache.dat");
         cacheService.mergeCache("Radio76001_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         cacheServiceBound = false;
         // Disconnection clears the bound flag, so the next onStart binds again.
         pendingCacheInfo = null;
      }
   };

   // blinks the time while paused
   private BlinkTimer blinker = new BlinkTimer(
      new Runnable()
      {
         @Override
         public void run()
         {
            if (timeCurrentView != null)
            {
               // timeBlinkOn starts false, so the first tick hides the time and sets the flag. The
               // second tick shows it again, and so on.
               timeCurrentView.setVisibility(timeBlinkOn ?
                  View.VISIBLE : View.INVISIBLE);
               timeBlinkOn = !timeBlinkOn;
            }
         }
      });

   // updates time and progress bar
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService == null) return;
         if (progressBar != null)
         {
            int msec = audioService.getPosition();
            // A position of -1 means the service has no position, so the time shows 0:00.
            if (msec != -1)
            {
               progressBar.setProgress(msec);
               setTimeText(TimeFormatter.format(msec));
            }
            else
            {
               progressBar.setProgress(msec);
               setTimeText("0:00");
            }
            if (audioService.isPlaying()) progressBar.postDelayed(this, 1000);
         }
         else // no progress bar; just update time
         {
            // Without a seek bar only the time text is updated, and the next tick is posted on the
            // time view instead.
            int msec = audioService.getPosition();
            if (msec != -1)
            {
               setTimeText(TimeFormatter.format(msec));
            }
            else
            {
               setTimeText("0:00");
            }
            if (audioService.isPlaying()) timeCurrentView.postDelayed(this, 1000);
         }
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The base class sets up the layout, so the view lookups below find the inflated views.
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio76001_activity_title);

      // The stub is swapped for the radio controls layout. With NO_ID the inflated root keeps the
      // id declared in its own layout instead of taking one from the stub.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) stub.setVisibility(View.GONE);
      }

      // Each button is looked up only if not already known, and the activity becomes its click
      // listener. onClick then dispatches on the view id.
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) playButton.setOnClickListener(this);

      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) pauseButton.setOnClickListener(this);

      if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
      if (stopButton != null) stopButton.setOnClickListener(this);

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Fixed size lets the RecyclerView skip a relayout when adapter contents change. The list is
      // redrawn with notifyDataSetChanged after state changes.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (accentColor == -1) accentColor = AppResources.getThemeId(this);

      // Becomes true when the saved state shows that an info fetch was in progress. It changes the
      // maximum age used when the saved playlist is loaded.
      boolean getTrackInfo = false;
      // These keys must match those written in onSaveInstanceState. The value stored under
      // LastBad7Html goes into lastBadHtml.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         getTrackInfo = pendingItem != null;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt(
            "TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // The restored title is shown at once, before the service connects and sends fresh text.
         if (statusText != null) setTrackTitle(statusText);
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null)
      {
         // -1 when the extra is absent, which means no auto-play.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayPending = false;

      // If the playlist manager is already loading or expanding, its broadcast will deliver the
      // playlist. Otherwise the screen decides here how to obtain one.
      if (!Radio76001_PlaylistManager.isLoadingOrExpanding(this))
      {
         // The track types and files arrays decide whether the playlist has to be expanded by the
         // playlist manager or can be built directly.
         playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio76001_track_types,
            R.array.Radio76001_track_files);

         if (playlistExpandable)
         {
            // we need a refresh if we have a "get new playlist" button
            needRefreshAction = true;

            // load the previous playlist with a maximum age
            loadPlaylist(getTrackInfo || showingTrackInfo ? 0L : 86400000L);
         }
         else
         {
            // no expansion required
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Radio76001/radio_playlist_403328_432666_76001";
            Playlist.PlaylistExpander tracks = expander.addTracks(this,
               R.array.Radio76001_track_files, R.array.Radio76001_track_titles,
               R.array.Radio76001_track_descriptions, R.array.Radio76001_track_types);
            tracks.source = Playlist.PlaylistSource.AUTOMATIC;
            tracks.shuffleMode = getPlaylistMode();
            tracks.repeatMode = Playlist.RepeatMode.OFF;
            tracks.ownerClassName = getClass().getName();
            playlist = tracks.build();

            // make sure we have a playlist adapter
            refreshPlaylistAdapter();
         }
      }
      else // Radio76001_playlist.json is there
      {
         // Only a fresh start recomputes expandability. A recreated instance keeps the flags it
         // restored above.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Radio76001_track_types,
               R.array.Radio76001_track_files);
            needRefreshAction = playlistExpandable;
         }
         // The menu does not exist yet, so this only sets startProgressWhenReady.
         // onCreateOptionsMenu then expands the refresh action view.
         if (Radio76001_PlaylistManager.isExpanding(this)) showRefreshProgress();
      }

      // the volume keys control the music stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // load the content ad
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      // Passing -1 makes applyToolbarTheme take the text colour from the toolbar theme, since no
      // swatch colour is known yet.
      applyToolbarTheme(-1);
   }

   @Override
   protected void onDestroy()
   {
      // The running info task is cancelled and the pending item dropped before the base class
      // tears the activity down.
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Written only while a fetch is pending. On restore, getParcelable then returns null, which
      // tells onCreate that no fetch was running.
      if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is showing. Otherwise no
      // offset is written, and onCreate reads the default 0.
      if (showingTrackInfo && (trackInfoView != null))
      {
         final View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle state)
   {
      super.onRestoreInstanceState(state);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // get playback preferences
      playbackMode = PodcastPreferences.getPlayerType(this);

      // create and bind audio service
      if (!serviceBound && !serviceStarting)
      {
         serviceStarting = true;
         Intent audioIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this,
            AudioService.class);
         audioIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
         bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheServiceBound)
      {
         // The flag takes bindService's return value, so a bind that fails leaves it false and the
         // next onStart tries again.
         cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
            Context.BIND_AUTO_CREATE);
      }

      // All receivers are registered with LocalBroadcastManager, so they only receive broadcasts
      // sent through it inside this process. This one listens for state, now-playing text,
      // position, track and error broadcasts.
      if (audioServiceReceiver == null)
      {
         IntentFilter intent_filter = new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
         intent_filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intent_filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
         intent_filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
         intent_filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
         intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, intent_filter);
      }
      // This receiver listens for the ringtone service's success and error broadcasts.
      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
      // This receiver listens for the playlist manager's loaded, not-loaded, saved, expanded and
      // error broadcasts for this activity's playlist.
      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter(
            "com.pelsazo.Dubstep.Radio.Radio76001.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.pelsazo.Dubstep.Radio.Radio76001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.pelsazo.Dubstep.Radio.Radio76001.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.pelsazo.Dubstep.Radio.Radio76001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.pelsazo.Dubstep.Radio.Radio76001.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
      // Any loaded, downloaded, deleted or error broadcast from the cache triggers a new
      // CacheSyncTask.
      if (cacheReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
         filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
         filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         localBroadcastManager.registerReceiver(cacheReceiver, filter);
      }

      // update the progress bar and track title
      updateNowPlaying();
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      // The blinking stops and the time is forced visible, so the time is not left hidden.
      if ((blinker != null) &&
         (timeCurrentView != null))
      {
         blinker.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }

      // The expandable playlist is saved unless the manager is already saving or expanding it.
      if (playlistExpandable && !Radio76001_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      // cancel the cache sync task
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // unbind from audio service
      if (serviceBound)
      {
         unbindService(audioConnection);
         serviceBound = false;
         serviceStarting = false;
      }
      if (cacheServiceBound)
      {
         unbindService(cacheConnection);
         cacheServiceBound = false;
      }
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      if (cacheReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      // Dropping these views makes them be looked up again later. It also makes updateNowPlaying
      // set the title again, since it only writes the title while trackTitleView is null.
      trackTitleView = null;
      progressBar = null;
      // This collapses any refresh progress and clears startProgressWhenReady.
      hideRefreshProgress();
   }

   // Creates options menu items.
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      // When sharing is enabled the share item is always shown as an action with the share icon.
      // Otherwise it is removed from the menu.
      if (shareVisible)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else menu.removeItem(R.id.share);
      // refreshItem is kept so that showRefreshProgress can expand its action view. A progress
      // request made before the menu existed is replayed here.
      if (needRefreshAction)
      {
         // preserve refreshItem for progress later
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) showRefreshProgress();
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // This calls the base class's overload that takes the inflater and a flag, and its result is
      // returned.
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }

   // Handles options menu item selections.
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      String message;

      switch (item.getItemId())
      {
         // The scroll and player state are saved before an expansion replaces the playlist.
         // Progress then shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
         case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         case R.id.goto_current_track:
            // This screen always answers this item with the no_current_track toast.
            message = getString(R.string.no_current_track);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         // The shuffle items leave handled false, so after the mode changes the item is also
         // passed to the base class.
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         // The repeat items are treated as handled only when a playlist exists. Otherwise they
         // fall through to the base class.
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.stop:
            // The stop request goes through startService with the service's own stop action, not
            // through a direct method call.
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

         case R.id.share:
            message = "";
            // The message is built from the service's now-playing text, unless it is empty or
            // equals the no_track string, followed by the item URI when it is shareable. For
            // example, text "Song" and a shareable URI U give the listening_to string for "Song",
            // then a space, then U.
            if ((audioService != null) && audioService.hasTrack())
            {
               String text = audioService.getNowPlayingText();
               if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track)))
               {
                  message = getString(R.string.listening_to, text);
               }

               // append the URL if the item has one to share
               AudioItem currentItem = audioService.getCurrentItem();
               if ((currentItem != null) && currentItem.hasShareableUrl())
               {
                  if (message.length() > 0) message += " ";
                  message += currentItem.uri;
               }
            }
            else if (playlist != null)
            {
               int trackIndex = playlist.getCurrentIndex();
               if (trackIndex != -1)
                  message = buildNowPlayingText(playlist.getCurrentItem());
            }
            // If nothing was found, the message falls back to "listening to" with the app name.
            if (message.length() == 0)
               message = getString(R.string.listening_to,
                  AppResources.getAppName(this, accentColor));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
            break;
      }

      // Unhandled items return whatever the base class returns.
      if (!handled)
      {
         if (super.onOptionsItemSelected(item))
         {
            return true;
         }
         else
         {
            return false;
         }
      }

      return true;
   }

   @Override
   public void onClick(View view)
   {
      if (view == null) return;
      int viewId = view.getId();

      switch (viewId)
      {
         case R.id.stop:
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass()));
            }
            break;

         // The local playlist is handed to the service first. Playback then starts at that
         // playlist's current index, or at 0 when there is no playlist.
         case R.id.play:
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null,
                  this, audioService.getClass());
               intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
               startService(intent);
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
            break;

         case R.id.pause:
            if (audioService != null)
            {
               startService(new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass()));
            }
            break;

         case R.id.prev:
            // When the service is on this playlist it moves to the previous track itself.
            // Otherwise only the local selection moves and the list is redrawn, and without a
            // playlist a toast is shown.
            if (isPlayingPlaylist())
            {
               startService(new Intent(audioService.getPreviousAction(),
                  null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

         case R.id.next:
            // This mirrors previous: the service advances when it holds this playlist, otherwise
            // the local playlist advances with the MANUAL reason.
            if (isPlayingPlaylist())
            {
               startService(new Intent(audioService.getNextAction(),
                  null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

         case R.id.indicator_shuffle:
            // Shuffle toggles from the stored preference, which getPlaylistMode reads with
            // fallbacks, and a toast confirms the new mode.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
            }
            break;

         case R.id.indicator_repeat:
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. It starts from
            // the stored REPEAT_MODE, or OFF when none is stored. valueOf throws if the stored
            // text is not a RepeatMode name.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
            switch (repeatMode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                     getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF,
                     getString(R.string.repeat_is_off));
                  break;
            }
            break;
      }
   }

   @Override
   public void onItemClick(int position)
   {
      // Negative positions are ignored.
      if (position < 0) return;
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, int position)
   {
      // Each entry uses the row position as its item id and an action code as its group.
      // onContextItemSelected reads both back to act on the right track.
      if ((playlist != null) && playlist.isValidIndex(position))
      {
         AudioItem item = playlist.getItem(position);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            // for track info
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else menu.setHeaderTitle(R.string.audio_context_menu_title);

         // The ringtone entry is offered only when the device reports telephony.
         if (ringtoneEnabled && hasTelephony())
         {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationSoundEnabled)
         {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmSoundEnabled)
         {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled)
         {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
         // Cache entries for files that can be downloaded; live streams have no end.
         if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
         {
            // Groups 11, 12, 13, 18 and 19 are download-and-play, download, cancel download, reset
            // and delete.
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      Intent intent = null;
      // The item id carries the playlist position set in onCreateContextMenu. -1 means the item
      // did not come from that menu.
      int trackIndex = item.getItemId();
      if (trackIndex == -1) return super.onContextItemSelected(item);
      switch (item.getGroupId())
      {
         case 1: // ringtone
            // When system settings are writable, the flow goes straight to the storage-permission
            // step. Otherwise the user is first asked to grant write-settings access, and the type
            // and track are remembered until that returns.
            if (ringtoneEnabled)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(1, trackIndex);
               }
               else
               {
                  requestWriteSettingsPermission(1, trackIndex);
               }
               return true;
            }
            break;

         case 2: // notification sound
            if (notificationSoundEnabled)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(2, trackIndex);
               }
               else
               {
                  requestWriteSettingsPermission(2, trackIndex);
               }
               return true;
            }
            break;

         case 3: // alarm sound
            if (alarmSoundEnabled)
            {
               if (canWriteSettings())
               {
                  setRingtoneWithPermission(3, trackIndex);
               }
               else
               {
                  requestWriteSettingsPermission(3, trackIndex);
               }
               return true;
            }
            break;

         case 4: // share
            // A share intent is built from the selected item. Any failure shows a toast and falls
            // through to the final return without starting an activity.
            if (shareEnabled)
            {
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(trackIndex);
                  if (selectedItem != null)
                  {
                     String message = buildNowPlayingText(selectedItem);
                     if (message.length() == 0)
                        message = getString(R.string.listening_to,
                           AppResources.getAppName(this, accentColor));

                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, message);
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
               if (intent != null)
               {
                  startActivity(intent);
                  return true;
               }
            }
            break;

         case 6: // track info
            // The selected item is stored as pending and progress dialog 3 is shown.
            // onPrepareDialog then starts the fetch that fills the info dialog.
            if (playlist != null)
            {
               AudioItem selectedItem = playlist.getItem(trackIndex);
               if (selectedItem != null)
               {
                  selectedItem.type.isLiveStream();
                  pendingItem = selectedItem;
                  showDialog(3);
               }
            }
            return true;

         case 11: // download and autoplay
            // The item is downloaded, and then a PendingIntent starts the playback service on it.
            // A nested PendingIntent is included that loads the saved playlist file.
            if (playlist != null)
            {
               AudioItem selectedItem = playlist.getItem(trackIndex);
               if ((selectedItem != null) &&
                  selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
               {
                  // Autoplay will start the audio service once the file is downloaded.
                  int playPendingIntentId = IdGenerator.next();
                  Playlist useThisPlaylist = playlist;
                  String statusText = selectedItem.title;

                  // create an Intent to start the service and play the item.
                  Intent playIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY", null,
                     this, AudioService.class);
                  playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", trackIndex);
                  playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                  if (useThisPlaylist != null)
                     playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", useThisPlaylist.id);
                  playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                     Radio76001_PlaylistManager.actionPrefix());
                  if ((statusText != null) && !statusText.isEmpty())
                     playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", statusText);

                  // create an Intent to load the saved playlist
                  Intent playlistIntent = Radio76001_PlaylistManager.createLoadIntent(this,
                     "Radio76001_playlist.json");

                  // add the playlist loading intent to the playback intent
                  playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                  // create the pending intent that will play the item
                  PendingIntent pendingIntent = PendingIntent.getService(
                     this, playPendingIntentId, playIntent, 0);

                  // queue the item with autoplay set to true and when it's downloaded,
                  // the above PendingIntent will be executed
                  if (pendingIntent != null)
                  {
                     // A bound cache service takes the request directly. Otherwise the DOWNLOAD
                     // action is started with the same URI, auto-play flag and play intent as
                     // extras.
                     if (cacheService != null)
                     {
                        cacheService.queueDownload(selectedItem.uri,
                           false, true, pendingIntent);
                     }
                     else
                     {
                        // queue the cache download request
                        Intent downloadIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI",
                           selectedItem.uri);
                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT",
                           pendingIntent);
                        startService(downloadIntent);
                     }
                     getAnalyticsEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                     return true;
                  }
               }
            }
            return true;

         case 12: // download
            // This is a plain download with no auto-play. It goes to the bound service when there
            // is one, otherwise through a DOWNLOAD start intent with AUTOPLAY false.
            if (playlist != null)
            {
               AudioItem selectedItem = playlist.getItem(trackIndex);
               if ((selectedItem != null) &&
                  selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
               {
                  if ((cacheService != null))
                  {
                     cacheService.download(selectedItem.uri);
                  }
                  else  // queue the cache download request
                  {
                     Intent downloadIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI",
                        selectedItem.uri);
                     downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }
            return true;

         case 13: // cancel download
            // A download can be cancelled only through a bound cache service. Otherwise the
            // request is silently ignored.
            if ((playlist != null) && (cacheService != null))
            {
               AudioItem selectedItem = playlist.getItem(trackIndex);
               if (selectedItem != null)
               {
                  cacheService.cancelDownload(selectedItem.uri);
               }
            }
            return true;

         // Both codes simply play the track at that position.
         case 14: // play (while a download may be queued)
         case 15: // select
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

         case 16: // pause the current track
            // Pause and stop act only when the service holds this playlist and that position is
            // its current track.
            if ((audioService != null) && (playlist != null) &&
               (playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(trackIndex)))
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               intent = new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass());
               startService(intent);
            }
            return true;

         case 17: // stop the current track
            if ((audioService != null) && (playlist != null) &&
               playlist.isSameAs(audioService.getPlaylist()) &&
               playlist.isCurrentIndex(trackIndex))
            {
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
               intent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
               startService(intent);
            }
            return true;

         case 18: // cancel everything
            // The entry resets the track. If it is the service's current track, playback stops
            // first. Either way its cache progress goes back to 0 when the cache service is bound,
            // and the list is redrawn.
            if ((audioService != null) && (playlist != null))
            {
               boolean needRefresh = false;
               if (playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(trackIndex))
               {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.stopPlayback();
                  if (cacheService != null)
                  {
                     cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                  }
                  needRefresh = true;
               }
               else if (cacheService != null)
               {
                  cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                  needRefresh = true;
               }
               if (needRefresh)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               }
            }
            return true;

         case 19: // delete
            // Deletion goes to the bound cache service, or is sent as a DELETE start intent when
            // it is not bound.
            if ((playlist != null))
            {
               AudioItem selectedItem = playlist.getItem(trackIndex);
               if (selectedItem != null)
               {
                  if (cacheService != null)
                  {
                     cacheService.deleteItem(selectedItem.uri);
                  }
                  else
                  {
                     // queue the cache delete request
                     Intent delIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                     delIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI",
                        selectedItem.uri);
                     startService(delIntent);
                  }
               }
            }
            return true;

         default:
            return super.onContextItemSelected(item);
      }
      // Reached through break when a feature switch is off or sharing found nothing to send.
      return true;
   }

   // Create a dialog for the argument id.
   @Override
   protected Dialog onCreateDialog(int id)
   {
      switch (id)
      {
         // A new content view is inflated each time the dialog is created, and onPrepareDialog
         // fills it. OK and cancel both clear showingTrackInfo.
         case 2: // displaying track info
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     showingTrackInfo = false;
                  }
               })
               .create();

         case 3: // getting track info
            // An indeterminate progress dialog stands for the running fetch. Cancelling it stops
            // the task and removes the dialog, so the next showDialog(3) builds a fresh one.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface arg0)
               {
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            return dialog;

         default:
            return super.onCreateDialog(id);
      }
   }

   // Called immediately prior to the display of a dialog; fills in its content.
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      // Each section (artist, album, year, station status, description) shows its heading, rule
      // and text when its value is non-empty, and hides all three otherwise. The artistText
      // variable is reused for each section's text view.
      if (id == 2) // track info
      {
         // Nothing is filled unless the dialog is meant to be shown and a content view exists.
         if (!showingTrackInfo || (trackInfoView == null)) return;

         // set the title
         TextView titleText = (TextView) (trackInfoView.findViewById(R.id.title_text));
         if (titleText != null)
         {
            // An empty or null title falls back to the track_has_no_title string.
            titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
               trackInfoTitle : getString(R.string.track_has_no_title));
         }

         // artist
         View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
         View artistLine = trackInfoView.findViewById(R.id.artist_line);
         TextView artistText = (TextView) (trackInfoView.findViewById(R.id.artist_text));
         if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
         {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
               artistText.setText(trackInfoArtist);
               artistText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
         }

         // album
         View albumHeading = trackInfoView.findViewById(R.id.album_heading);
         View albumLine = trackInfoView.findViewById(R.id.album_line);
         artistText = (TextView) (trackInfoView.findViewById(R.id.album_text));
         if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
         {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
               artistText.setText(trackInfoAlbum);
               artistText.setVisibility(View.VISIBLE);
            }
         }
         else
         {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
         }

         // year
         View yearHeading = trackInfoView.findViewById(R.id.year_heading);
         View yearLine = trackInfoView.findViewById(R.id.year_line);
         artistText = (TextView) (trackInfoView.findViewById(R.id.year_text));
         if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
         {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (artistText != null)
         {
            artistText.setText(trackInfoYear);
            artistText.setVisibility(View.VISIBLE);
         }
         }
         else
         {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
         }

         // shoutcast
         View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
         View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
         artistText = (TextView) (trackInfoView.findViewById(R.id.shoutcast_text));
         if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
         {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (artistText != null)
         {
            artistText.setText(trackInfoShoutcast);
            artistText.setVisibility(View.VISIBLE);
         }
         }
         else
         {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
         }

         // description
         View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
         View descriptionLine = trackInfoView.findViewById(R.id.description_line);
         artistText = (TextView) (trackInfoView.findViewById(R.id.description_text));
         if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
         {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (artistText != null)
         {
            artistText.setText(trackInfoDescription);
            artistText.setVisibility(View.VISIBLE);

            // scroll to where we left off
            final ScrollView scrollView =
               (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
               scrollView.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     scrollView.scrollTo(0, trackInfoScrollY);
                  }
               });
            }
         }
         }
         else
         {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
         }
      }
      else if (id == 3) // waiting for track info
      {
         // Preparing dialog 3 starts the fetch for the pending item. Without one, removal is
         // posted so the dialog goes away after it finishes appearing.
         if (pendingItem != null)
         {
            final AudioItem item = pendingItem;
            // Live streams are queried by URI for station info. Other items are read for tags,
            // from the app's assets or through RemoteInfoTask.
            final boolean useRemote = item.type.isLiveStream();

            if (useRemote)
            {
               // don't keep checking the same bad URL
               if (!isNewBadHtml(item.uri))
               {
                  // but we do need to get rid of the dialog
                  showTrackInfo(item, TrackInfo2.empty());
                  return;
               }

               StreamInfoTask.LoadCallback getTrackInfo =
                  new StreamInfoTask.LoadCallback()
                  {
                     @Override
                     public void onLoaded(final TrackInfo2 info)
                     {
                        showTrackInfo(item, info);
                     }

                     @Override
                     public void onError(String err, int code)
                     {
                        // On error the task state is cleared at once, and the dialog and toast
                        // work is posted to the UI handler.
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) handler.post(
                           new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 removeDialog(3);
                                 Toast.makeText(Radio76001.this,
                                    getString(R.string.getting_track_info_failed,
                                       item.title),
                                    Toast.LENGTH_LONG).show();
                              }
                           });
                     }
                  };

               StreamInfoTask task = new StreamInfoTask(getTrackInfo);
               infoTask = task;
               task.execute(item.uri);
               return;
            }

            final boolean useAssets = item.isAsset();

            // Shared by both tag tasks. With tags, it replaces dialog 3 by the info dialog, using
            // the item's own title and description and an empty station status.
            TrackInfoCallback getTrackInfo = new TrackInfoCallback()
            {
               @Override
               public void onTrackInfo(final TrackInfo info)
               {
                  infoTask = null;
                  pendingItem = null;
                  // Found tags are shown with the item's own title and description. Tags that
                  // could not be read give the failure toast.
                  if (info != null)
                  {
                     removeDialog(3);
                     trackInfoTitle = item.title;
                     trackInfoArtist = info.artist;
                     trackInfoAlbum = info.album;
                     trackInfoYear = info.year;
                     trackInfoShoutcast = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(2);
                     return;
                  }
                  if (handler != null) handler.post(
                     new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           removeDialog(3);
                           Toast.makeText(Radio76001.this,
                              getString(R.string.getting_track_info_failed,
                                 item.title),
                              Toast.LENGTH_LONG).show();
                        }
                     });
               }
            };

            if (useAssets)
            {
               AssetInfoTask task = new AssetInfoTask(getTrackInfo);
               infoTask = task;
               try
               {
                  // The asset path is prefixed with the playlist folder when that is set. For
                  // example folder "music" and URI "a.mp3" give "music/a.mp3".
                  String path = item.uri;
                  String folder = playlist != null ? playlist.folder : null;
                  if ((folder != null) && !"".equals(folder))
                  {
                     path = folder + "/" + path;
                  }
                  // openFd throws IOException for a missing asset, which leads to the same failure
                  // toast the callbacks use.
                  AssetFileDescriptor afd = getAssets().openFd(path);
                  task.execute(afd);
               }
               catch (IOException e)
               {
                  e.printStackTrace();
                  infoTask = null;
                  pendingItem = null;
                  if (handler != null) handler.post(
                     new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           removeDialog(3);
                           Toast.makeText(Radio76001.this,
                              getString(R.string.getting_track_info_failed,
                                 item.title),
                              Toast.LENGTH_LONG).show();
                        }
                     });
               }
            }
            else  // file is in local storage
            {
               RemoteInfoTask task = new RemoteInfoTask(getTrackInfo);
               infoTask = task;
               task.execute(item.uri);
            }
         }
         else if (handler != null)
         {
            handler.post(
               new Runnable()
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
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio76001_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(
         R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      // The static helper decides this, using the theme name "material".
      return activityHelper.isParentReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // returning from the write settings screen
      if (requestCode == 50)
      {
         if (canWriteSettings())
         {
            if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
            {
               setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
            }
         }
         else
         {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      // After the base class's delayed ad load, the content ad is loaded into the same layout that
      // onCreate used.
      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onPause()
   {
      super.onPause();

      // persist as much information as possible
      savePlaybackState();

      retainingInstance = false;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      // Returning to an expandable playlist re-reads the manager's status. EXPANDED starts a new
      // expansion, and SAVED reloads the file with the 24-hour maximum age.
      if (playlistExpandable)
      {
         AdManager.reset();
         PlaylistStatus playlistStatus = Radio76001_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onToolbarSwatchReady(int backColor, int foreColor)
   {
      // -1 means the swatch has no background colour. In that case the controls keep their
      // background and only the foreground is themed.
      if (backColor != -1)
      {
         // cache the toolbar color
         toolbarColor = backColor;

         // color the background of the controls
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null) layout.setBackgroundColor(toolbarColor);
      }
      // A foreColor of -1 makes applyToolbarTheme fall back to the toolbar theme's text colour.
      applyToolbarTheme(foreColor);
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

   private boolean isPlayingPlaylist()
   {
      // True only when a service is referenced and its playlist has the same identity as the local
      // one. Most UI updates from the service are gated on this.
      if (audioService == null) return false;
      return (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
   }

   private boolean canWriteSettings()
   {
      // From API 23 writing system settings needs a user grant. Earlier versions report it as
      // always allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      return true;  // permission not needed pre-M
   }

   private boolean hasTelephony()
   {
      TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE counts as no
      // telephony.
      return (telManager == null) ||
         (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private void showRefreshProgress()
   {
      // If the refresh item is known, its action view is expanded now. Otherwise the request is
      // remembered for onCreateOptionsMenu.
      if (refreshItem != null)
      {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      }
      else startProgressWhenReady = true;
   }

   private void hideRefreshProgress()
   {
      if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      startProgressWhenReady = false;
   }

   private void updateNowPlaying()
   {
      // This acts only when the service is on this playlist. The title is written only while
      // trackTitleView is null, that is after onStop or playTrack cleared it, so broadcasts keep
      // control of the title afterwards.
      if (audioService == null) return;

      if (isPlayingPlaylist())
      {
         if (audioService.hasTrack())
         {
            if (trackTitleView == null)
            {
               setTrackTitle(audioService.getNowPlayingText());
            }
            int msec = audioService.getPosition();
            setTimeText(msec != -1 ?
               TimeFormatter.format(msec) : "0:00");
            // The progress loop is started only while playing and only when a time view exists to
            // post on.
            if (audioService.isPlaying() && (timeCurrentView != null))
            {
               timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         }
         else setTimeText("0:00");
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   private void loadPlaylist(long expiration)
   {
      // load the saved playlist; include the maximum age in the intent
      Intent intent = new Intent(
         "com.pelsazo.Dubstep.Radio.Radio76001.PlaylistManager.action.LOAD",
         null, this, Radio76001_PlaylistManager.class);
      // The same file name is used for saving, loading and expanding, so all three act on one
      // stored playlist. The expiration travels as MAX_AGE_MILLISECS.
      intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
         "Radio76001_playlist.json");
      intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
      startService(intent);
   }

   private void savePlaylist()
   {
      // persist the current expanded playlist
      Intent intent = new Intent(
         "com.pelsazo.Dubstep.Radio.Radio76001.PlaylistManager.action.SAVE",
         null, this, Radio76001_PlaylistManager.class);
      intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
         "Radio76001_playlist.json");
      // The playlist is handed over through the manager's static slot before the SAVE request
      // starts, so the manager sees the current list when it handles the intent.
      Radio76001_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
   {
      // The mode is applied to both the local and the service's playlist, since they may be
      // different objects. It is then persisted with commit, which writes synchronously.
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
      }
      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
      }

      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if ((message != null) && (message.length() > 0))
      {
         showToast(message);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      // Repeat mode goes to the service through its setter and to the local playlist directly, and
      // is then stored under REPEAT_MODE for the toggle in onClick.
      if (audioService != null) audioService.setRepeatMode(mode);
      if (playlist != null) playlist.repeatMode = mode;
      SharedPreferences prefs = getAudioPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if ((message != null) && (message.length() > 0))
      {
         showToast(message);
      }
   }

   private void setTrackTitle(String title)
   {
      // statusText is recorded even when no title view exists, so the text can still be saved and
      // restored.
      statusText = title;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }

   private void setTimeText(String text)
   {
      if (timeCurrentView == null)
      {
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentView != null)
      {
         timeCurrentView.setText(text);
      }
   }

   private void savePlaybackState()
   {
      if (layoutManager != null)
      {
         // The first fully visible row is saved, or 0 when none is fully visible.
         // refreshPlaylistAdapter reads listIndex back to scroll there.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) index = 0;

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", index);
               if (playlist != null)
               {
                  // The playlist's player state name and current index are stored alongside the
                  // scroll position in this activity's private preferences.
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private void playTrack(int index)
   {
      // The local selection moves first, so the list highlights the track even when no service is
      // bound yet. Playback needs both an adapter item at that index and a service.
      if (playlist != null) playlist.setCurrentIndex(index);
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? adapter.getItem(index) : null;
      if ((item != null) && (audioService != null))
      {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);
         Intent playIntent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
         playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
         startService(playIntent);

         // clear the track title so it will be reset when the service starts playing
         trackTitleView = null;

         // If the service is not bound yet, the play intent is reused for binding, and
         // onServiceConnected refreshes the controls. A bound service is refreshed at once.
         if (!serviceBound)
         {
            serviceStarting = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updateNowPlaying();
         }
      }
   }

   private void expandPlaylist()
   {
      // start a playlist expansion; include the save-after-expanding boolean
      Intent intent = new Intent(
         "com.pelsazo.Dubstep.Radio.Radio76001.PlaylistManager.action.EXPAND",
         null, getApplicationContext(), Radio76001_PlaylistManager.class);

      // A playlist carrying only the path, modes and owner is placed in the manager's static slot
      // as a template. The track arrays travel in the intent as resource ids.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.path = "Radio76001/radio_playlist_403328_432666_76001";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.ownerClassName = getClass().getName();
      Radio76001_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID",
         R.array.Radio76001_track_files);
      intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Radio76001_track_titles);
      intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Radio76001_track_descriptions);
      intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Radio76001_track_types);
      intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
         "Radio76001_playlist.json");
      // The expansion is asked to save its result to the playlist file, so a later load finds it.
      intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshProgress();
   }

   private boolean isNewBadHtml(String html)
   {
      // False for a null URI or one equal to lastBadHtml. For any other URI it is true.
      return (html != null) && !html.equals(lastBadHtml);
   }

   private void showConfirmDialog(String message,
      final DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
   {
      // The same listener is attached to both buttons, and each caller's listener tells them apart
      // by switching on the button code.
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   private void requestWriteSettingsPermission(int type, int trackIndex)
   {
      // The type and track are remembered before the dialog opens, so onActivityResult can finish
      // the request.
      permissionRequestCode = type;
      pendingTrackIndex = trackIndex;

      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int button)
            {
               switch (button)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent =
                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The system screen is opened for this app's own package, with request code
                     // 50 so onActivityResult recognises the return.
                     intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                     startActivityForResult(intent, 50);
                     break;

                  default:
                     permissionRequestCode = -1;
                     pendingTrackIndex = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface arg0)
            {
               permissionRequestCode = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   private void setRingtoneWithPermission(int type, int trackIndex)
   {
      // The ringtone type (1 to 3) doubles as the permission request code, so
      // onRequestPermissionsResult can map the answer back to the type.
      permissionRequestCode = type;
      pendingTrackIndex = trackIndex;

      // need storage permission
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
         PackageManager.PERMISSION_GRANTED)
      {
         // When the platform advises explaining the request, a confirm dialog comes first.
         // Otherwise the system prompt is shown at once.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int button)
                  {
                     switch (button)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Radio76001.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              permissionRequestCode);
                           break;

                        default:
                           permissionRequestCode = -1;
                           pendingTrackIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface arg0)
                  {
                     permissionRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               });
         }
         else
         {
            // can pop system up immediately
            ActivityCompat.requestPermissions(Radio76001.this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               type);
         }
      }
      else // have storage permission
      {
         // With storage permission granted, the type maps to the matching RingtoneManager constant
         // and the pending fields are cleared.
         switch (type)
         {
            case 1:
               setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         permissionRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
      String permissions[],
      int[] grantResults)
   {
      // The request code is the ringtone type chosen earlier, and the track comes from
      // pendingTrackIndex. Both pending fields are cleared afterwards whatever the result.
      switch (requestCode)
      {
         case 1:
            if ((grantResults.length > 0) &&
               (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if ((grantResults.length > 0) &&
               (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if ((grantResults.length > 0) &&
               (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
   {
      // The fetch state is cleared at once, and all dialog work is posted to the UI handler.
      infoTask = null;
      pendingItem = null;
      if (handler != null) handler.post(
         new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);
               String result = "";
               if (info != null)
               {
                  // This is an identity comparison, so only the exact object returned by empty()
                  // counts as "no station info".
                  if (info != TrackInfo2.empty())
                  {
                     // we got metadata
                     String nl = System.getProperty("line.separator");
                     // A non-empty song title is added below the item title after a blank line.
                     // For example "Station", then an empty line, then "Song".
                     trackInfoTitle = (info.getSongTitle().length() > 0) ?
                        item.title + nl + nl + info.getSongTitle() : item.title;
                     // The status text stacks online or offline, the current and unique listener
                     // counts, the peak, the maximum and the bitrate, one per line.
                     result = getString(info.status != 0 ?
                           R.string.metadata_status_online :
                           R.string.metadata_status_offline) +
                        nl +
                        getString(
                           R.string.metadata_current_listeners,
                           info.currentListeners, info.uniqueListeners) +
                        nl +
                        getString(
                           R.string.metadata_peak_listeners,
                           info.peakListeners) +
                        nl +
                        getString(
                           R.string.metadata_max_listeners,
                           info.maxListeners) + nl +
                        getString(
                           R.string.metadata_bitrate,
                           info.bitrate);
                  }
                  else // couldn't get station info
                  {
                     trackInfoTitle = item.title;
                  }
               }
               else // no station info
               {
                  trackInfoTitle = item.title;
               }

               // Station results leave artist, album and year empty, so onPrepareDialog hides
               // those sections.
               trackInfoShoutcast = result;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewBadHtml(item.uri);
            }
         });
   }

   private void showToast(String message)
   {
      if ((message != null) && (message.length() > 0))
      {
         // The single toast is created lazily with empty text and then reused for every message.
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   // Matches the service's current track in the new playlist and hands it to the service.
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Called after a load or expansion produces newPlaylist. If the service is on a playlist
      // with the same identity but another object, its current track is looked up in
      // newPlaylist, first by AudioItem and then by URI. The service's playback state is copied
      // over before the service is given newPlaylist.
      if ((audioService == null) || (newPlaylist == null)) return;

      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
         Playlist.prepare();
         // The very same list needs no re-matching. Only the playback state is carried over below.
         if (servicePlaylist != playlist)
         {
            // A service playlist with another identity is left unchanged. The method returns
            // before setPlaylist, so the service keeps its own list.
            if (!servicePlaylist.matches(newPlaylist)) return;

            int trackIndex = servicePlaylist.getCurrentIndex();
            // For example, if the service's index 4 no longer points at its current item, that
            // item is looked up in the new list by object and then by URI. When neither matches,
            // the index becomes -1.
            if ((trackIndex == -1) ||
               !AudioItem.areSame(
                  servicePlaylist.getItem(trackIndex),
                  audioService.getCurrentItem()))
            {
               // no track selected or current track doesn't reference
               // the current AudioItem; try to find the AudioItem
               AudioItem curItem = audioService.getCurrentItem();
               if (curItem != null)
               {
                  trackIndex = newPlaylist.indexOf(curItem);
                  if (trackIndex == -1)
                  {
                     trackIndex = newPlaylist.indexOfUri(curItem.uri);
                  }
               }
               else
               {
                  trackIndex = -1;
               }
            }
            // An index of -1 or one out of range leaves the new playlist's own current index
            // unchanged.
            if (newPlaylist.isValidIndex(trackIndex))
            {
               newPlaylist.setCurrentIndex(trackIndex);
            }
         }

         // capture the current playback state from service
         newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
   }

   /**
    * Registered for the ringtone service's success and error broadcasts. Both are received and
    * ignored.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      /**
       * This method is called when the BroadcastReceiver is receiving an Intent
       * broadcast.
       *
       * @param context The Context the receiver is running in.
       * @param intent  The Intent being received.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            // nothing to do
         }
         else if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(action))
         {
            // nothing to do
         }
      }
   }

   /**
    * Applies playlist manager results. Loaded or expanded lists replace the local playlist and are
    * synced with the service. A missing saved list triggers an expansion, and expansion errors end
    * the progress indicator.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      /**
       * This method is called when the BroadcastReceiver is receiving an Intent
       * broadcast.
       *
       * @param context The Context the receiver is running in.
       * @param intent  The Intent being received.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // get the status
         String action = intent.getAction();

         if ("com.pelsazo.Dubstep.Radio.Radio76001.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Repeat is forced to OFF and shuffle comes from preferences for every loaded list.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // get the loaded playlist
            Playlist localPlaylist = Radio76001_PlaylistManager.getCurrentPlaylist();
            // This is computed before playlist is replaced, because it must compare against the
            // list the service was playing. It is false when no service is referenced.
            boolean servicePlayingLocal = (audioService != null) ?
               ((audioService.getPlaylist() == null) ||
                  audioService.getPlaylist().isSameAs(playlist)) : false;

            if (localPlaylist != null)
            {
               // save the new local playlist
               playlist = localPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // now update the audio service, if it exists
               syncServicePlaylist(playlist);

               // refresh the adapter and play/pause buttons
               refreshPlaylistAdapter();

               // save the newly loaded playlist
               savePlaylist();

               // now set the loaded playlist in the service if we were
               // playing the local playlist before we loaded the saved playlist
               if (servicePlayingLocal)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               updateNowPlaying();
               // As in onServiceConnected, a paused service on this playlist makes the time blink.
               if ((audioService != null) && isPlayingPlaylist() &&
                  (audioService.getState() == AudioService.PlaybackState.Paused))
               {
                  if (blinker != null) blinker.start();
               }
            }
         }
         else if ("com.pelsazo.Dubstep.Radio.Radio76001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
            equals(action))
         {
            // if there isn't a saved playlist, expand the playlist and refresh
            expandPlaylist();
         }
         else if ("com.pelsazo.Dubstep.Radio.Radio76001.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            .equals(action))
         {
            // This handles an expansion the same way as a load. The list is not saved again here,
            // and progress is hidden even when no playlist arrived.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // get the expanded playlist
            Playlist localPlaylist = Radio76001_PlaylistManager.getCurrentPlaylist();
            boolean servicePlayingLocal = (audioService != null) ?
               ((audioService.getPlaylist() == null) ||
                  audioService.getPlaylist().isSameAs(playlist)) : false;

            if (localPlaylist != null)
            {
               // save the new local playlist
               playlist = localPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // now update the audio service, if it exists
               syncServicePlaylist(playlist);

               // refresh the adapter and play/pause buttons
               refreshPlaylistAdapter();

               // now set the expanded playlist in the service if we were
               // playing the local playlist before
               if (servicePlayingLocal)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }

            // we're done
            hideRefreshProgress();
         }
         else if ("com.pelsazo.Dubstep.Radio.Radio76001.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // nothing to do
         }
         else if ("com.pelsazo.Dubstep.Radio.Radio76001.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               // valueOf throws if the status string is not a PlaylistStatus name. Only
               // ERROR_EXPANDING changes anything here.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus)
               {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     // nothing to do
                     break;

                  case ERROR_EXPANDING:
                     // stop the progress indicator
                     hideRefreshProgress();
                     break;
               }
            }
         }
      }
   }

   /**
    * Reflects playback service broadcasts in the controls, but only while the service is playing
    * this screen's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * This method is called when the BroadcastReceiver is receiving an Intent
       * broadcast.
       *
       * @param context The Context the receiver is running in.
       * @param intent  The Intent being received.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // get the status
         String action = intent.getAction();

         // are we playing the local playlist?
         if (!isPlayingPlaylist()) return;

         if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
            intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
            // valueOf throws on an unknown state name, so the service must send exact
            // PlaybackState names.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

            switch (state)
            {
               case Stopped:
                  // The seek bar is looked up here, on a stop, when it is not yet known.
                  if (progressBar == null)
                  {
                     progressBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (progressBar != null) progressBar.setProgress(0);
                  setTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if ((blinker != null) &&
                     (timeCurrentView != null))
                  {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  // The title is blanked unless it already shows the no_track text.
                  if ((statusText != null) &&
                     !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;

               case Preparing:
                  if (audioService != null)
                  {
                     // While preparing, the buttons already show the playing state and the time
                     // resets to 0:00.
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  if ((blinker != null) &&
                     (timeCurrentView != null))
                  {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if (progressBar != null) progressBar.setProgress(0);
                  setTimeText("0:00");
                  break;

               case Playing:
                  // updateNowPlaying restarts the one-second progress loop for the new playback.
                  updateNowPlaying();
                  updatePlayPauseButtons(true);
                  if ((blinker != null) &&
                     (timeCurrentView != null))
                  {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  if (blinker != null) blinker.start();
                  break;
            }

            // Every state change redraws the list so the rows show the new playback state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
         else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action))
         {
            if (progressBar != null)
            {
               // The seek position arrives in milliseconds, with 0 when the extra is missing.
               int msec = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
               progressBar.setProgress(msec);
               setTimeText(TimeFormatter.format(msec));
            }
            else
            {
               setTimeText(TimeFormatter.format(intent.getIntExtra
                  ("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0)));
            }
         }
         else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no_track string. Non-empty text while stopped becomes empty,
            // unless the title already shows no_track.
            if ((text != null) && (text.length() != 0))
            {
               // if playback is stopped, clear the title
               if ((audioService != null) &&
                  (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                  (statusText != null) && !statusText.equals(getString(R.string.no_track)))
               {
                  text = "";
               }
            }
            else text = getString(R.string.no_track);
            setTrackTitle(text);
         }
         else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action))
         {
            // nothing to do
         }
         else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action))
         {
            String text = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
            // Error messages replace the title. A missing message leaves the title unchanged.
            if (text != null) setTrackTitle(text);
         }
      }
   }

   /**
    * The title is extended with album, artist and year in brackets, then a shareable URI. For
    * example title "T", album "A", year "Y" give "T (A, Y)", and artist "R" alone gives "T (R)".
    * Without a title the URI is used. The result is wrapped in the listening_to string.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      String nowPlayingText = "";
      if (item != null)
      {
         String title = item.title;
         if ((title != null) && (title.length() > 0))
         {
            // if title has album, artist, or year, append them to title
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean haveAlbum = (album != null) && (album.length() > 0);
            boolean haveArtist = (artist != null) && (artist.length() > 0);
            boolean haveYear = (year != null) && (year.length() > 0);
            if (haveAlbum || haveArtist || haveYear)
            {
               title += " (";
               if (haveAlbum)
               {
                  title += album;
                  if (haveArtist)
                  {
                     title += ", " + artist;
                  }
                  if (haveYear)
                  {
                     title += ", " + year;
                  }
               }
               else if (haveArtist)
               {
                  title += artist;
                  if (haveYear)
                  {
                     title += ", " + year;
                  }
               }
               else if (haveYear)
               {
                  title += year;
               }
               title += ")";
            }

            // When the item's URL is shareable it follows the title after one space.
            if (item.hasShareableUrl())
            {
               if (title.length() > 0) title += " ";
               nowPlayingText = title + item.uri;
            }
            else nowPlayingText = title;
         }
         else
         {
            title = item.uri;
            if ((title != null) && (title.length() > 0))
            {
               nowPlayingText = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, nowPlayingText);
   }

   /**
    * The adapter is created once with this activity as its three listeners and the radio row
    * layout. Later calls swap in the current playlist and restore the saved scroll position.
    */
   private void refreshPlaylistAdapter()
   {
      // check if we have a valid reference to the recycler view
      if (recyclerView == null) return;

      // get or create the adapter
      PlaylistAdapter adapter;
      if (recyclerView.getAdapter() == null)
      {
         adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76001);
         recyclerView.setAdapter(adapter);
      }
      else
      {
         adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) adapter.setPlaylist(playlist);
      }

      // restore the index (or 0 if we didn't save it)
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
         // The index comes from savePlaybackState, or 0 if none was saved.
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null) layoutManager.scrollToPosition(index);
      }

      if (playlist != null)
      {
         if (audioService != null)
         {
            // try to continue playing if we weren't playing the same playlist.
            if (autoPlayTrack >= 0)
            {
               boolean servicePlayingLocal = playlist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() ||
                  (audioService.isPaused() && !servicePlayingLocal))
               {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               boolean servicePlayingLocal = playlist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() ||
                  (audioService.isPaused() && !servicePlayingLocal))
               {
                  playTrack(0);
               }
               autoPlayPending = false;
            }
         }
      }
   }

   private void setRingtone(int index, int ringtoneType)
   {
      // Writing a ringtone needs mounted external storage. Otherwise a toast names the ringtone
      // type and nothing is queued.
      if (!android.os.Environment.MEDIA_MOUNTED.equals(
         android.os.Environment.getExternalStorageState()))
      {
         Toast.makeText(this, getString(
            R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
         return;
      }
      if (playlist != null)
      {
         AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
         if (selectedItem != null) // should be
         {
            // Live streams cannot become a ringtone, and the phone ringtone needs telephony. Only
            // other cases are queued to SetRingtoneService with the item, the playlist folder and
            // the type.
            if (selectedItem.type.isLiveStream())
            {
               Toast.makeText(this, getString(
                  R.string.unable_to_set_live_stream,
                  getRingtoneTypeName(ringtoneType)),
                  Toast.LENGTH_LONG).show();
            }
            else if (!hasTelephony() &&
               (ringtoneType == RingtoneManager.TYPE_RINGTONE))
            {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
            else
            {
               // queue the set request
               Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
               setRingtoneIntent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM",
                  selectedItem);
               setRingtoneIntent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
               setRingtoneIntent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE",
                  ringtoneType);
               startService(setRingtoneIntent);
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
               Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
   }

   private String getRingtoneTypeName(int ringtoneType)
   {
      int nameId;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_ALARM:
            nameId = (R.string.alarm_sound);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            nameId = (R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_RINGTONE:
            nameId = (R.string.ringtone);
            break;
         default:
            // Only the alarm, notification and ringtone types have names. Any other type throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(nameId);
   }

   /**
    * Any cache broadcast restarts the reconciliation task, cancelling the previous one so only the
    * newest run updates the list.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      /**
       * This method is called when the BroadcastReceiver is receiving an Intent
       * broadcast.
       *
       * @param context The Context the receiver is running in.
       * @param intent  The Intent being received.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Cache records changed, so they are checked again against the files and the player.
         if (cacheSyncTask != null) cacheSyncTask.cancel(true);
         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Radio76001.this;
         cacheSyncTask.execute();
      }
   }

   /**
    * Inner Classes
    **/

   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Set before execute, because the task reads this activity's playlist and services through
       * it.
       */
      Radio76001 activity;

      /**
       * Override this method to perform a computation on a background thread. The
       * specified parameters are the parameters passed to {@link #execute}
       * by the caller of this task.
       * <p/>
       * This method can call {@link #publishProgress} to publish updates
       * on the UI thread.
       *
       * @param params The parameters of the task.
       * @return A result, defined by the subclass of this task.
       * @see #onPreExecute()
       * @see #onPostExecute
       * @see #publishProgress
       */
      @Override
      protected Object doInBackground(Object[] params)
      {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         if ((currentPlaylist != null) && (activity.cacheService != null))
         {
            // When on_dn is false no file is checked, so exists stays false in the branches below.
            boolean on_dn = NetworkState.isStorageAvailable();
            boolean idle = NetworkState.isAutoDownloadEnabled();
            if (activity.audioService != null)
            {
               AudioItem serviceCurrentItem = null;
               // When the service is on another playlist a placeholder item is used, and the
               // current-item checks below are also guarded by this flag.
               boolean savedIsServicePlaylist =
                  currentPlaylist.isSameAs(activity.audioService.getPlaylist());
               if (savedIsServicePlaylist)
               {
                  serviceCurrentItem = activity.audioService.getCurrentItem();
               }
               else
               {
                  serviceCurrentItem = AudioItem.empty();
               }
               int count = currentPlaylist.size();
               // Cancellation is checked on each pass, so a newer task replacing this one stops
               // the scan early.
               for (int i = 0; (i < count) && !isCancelled(); i++)
               {
                  AudioItem item = currentPlaylist.getItem(i);
                  if (item == null) continue;
                  String path = item.uri;
                  boolean isServiceCurrentItem = item.isSameAs(serviceCurrentItem);
                  boolean cached = activity.cacheService.isDownloaded(path);
                  CacheItem ci = null;
                  if (cached)
                  {
                     ci = activity.cacheService.getItemInfo(path);

                     // verify any saved item's file exists
                     if (ci.saved)
                     {
                        boolean exists = false;
                        if (on_dn &&
                           (activity.cacheService != null) &&
                           (ci.fileName != null) &&
                           (ci.fileName.length() > 0))
                        {
                           String cachePath = activity.cacheService.getItemPath(ci.fileName);
                           File file = new File(cachePath);
                           exists = file.exists();
                        }
                        if (!exists)
                        {
                           activity.cacheService.setItemSaved(path, false);
                           changed = true;
                        }
                     }
                     else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // item isn't marked saved but file is cached; see if we can save it.
                        boolean exists = false;
                        if (on_dn &&
                           (activity.cacheService != null) &&
                           (ci.fileName != null) &&
                           (ci.fileName.length() > 0))
                        {
                           String cachePath = activity.cacheService.getItemPath(ci.fileName);
                           File file = new File(cachePath);
                           exists = file.exists();
                        }
                        if (exists)
                        {
                           activity.cacheService.setItemSaved(path, true);
                        }
                        else
                        {
                           activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }

                     // get the cache service state of the audio item
                     CacheItem.CacheState state = ci.state;

                     // Queued downloadable non-stream items are downloaded when
                     // NetworkState.isAutoDownloadEnabled reports true.
                     if (idle && (state == CacheItem.CacheState.QUEUED))
                     {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                        {
                           activity.cacheService.download(item.uri);
                        }
                     }
                     else if ((state == CacheItem.CacheState.PLAYING) ||
                        (state == CacheItem.CacheState.STREAMING))
                     {
                        // if we're not playing the service's playlist or the item
                        // doesn't match the service's current item, set status to
                        // STOPPED.
                        if (!savedIsServicePlaylist ||
                           !isServiceCurrentItem)
                        {
                           activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                  }

                  // The service's current item gets STREAMING, PLAYING or PAUSED from the live
                  // player, whether or not it is cached.
                  if (savedIsServicePlaylist && isServiceCurrentItem)
                  {
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                        {
                           activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                        }
                        else
                        {
                           activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                        }
                        changed = true;
                     }
                     else if (activity.audioService.isPaused())
                     {
                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
            else // no service exists; just check for newly available offline items
            {
               // Without a service only the saved and downloaded checks run, and items that are
               // not cached are skipped.
               int count = currentPlaylist.size();
               for (int i = 0; (i < count) && !isCancelled(); i++)
               {
                  AudioItem item = currentPlaylist.getItem(i);
                  if (item == null) continue;
                  String path = item.uri;
                  boolean cached = activity.cacheService.isDownloaded(path);
                  if (!cached) continue;

                  CacheItem ci = activity.cacheService.getItemInfo(path);

                  // verify any saved item's file exists
                  if (ci.saved)
                  {
                     boolean exists = false;
                     if (on_dn &&
                        (activity.cacheService != null) &&
                        (ci.fileName != null) && (ci.fileName.length() > 0))
                     {
                        String cachePath = activity.cacheService.getItemPath(ci.fileName);
                        File file = new File(cachePath);
                        exists = file.exists();
                     }
                     if (!exists)
                     {
                        changed = true;
                        activity.cacheService.setItemSaved(path, false);
                     }
                  }
                  else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                  {
                     // item isn't marked saved but file is cached; see if we can save it.
                     changed = true;
                     boolean exists = false;
                     if (on_dn &&
                        (activity.cacheService != null) &&
                        (ci.fileName != null) && (ci.fileName.length() > 0))
                     {
                        String cachePath = activity.cacheService.getItemPath(ci.fileName);
                        File file = new File(cachePath);
                        exists = file.exists();
                     }
                     if (exists)
                     {
                        activity.cacheService.setItemSaved(path, true);
                     }
                     else
                     {
                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService service = activity.cacheService;
         }

         // Boxed so that it can travel through the raw AsyncTask result to onPostExecute.
         return new Boolean(changed);
      }

      /**
       * <p>Indicates that the task was cancelled.
       *
       * @see #cancel(boolean)
       * @see #isCancelled()
       */
      @Override
      protected void onCancelled()
      {
         // nothing to do
      }

      /**
       * <p>Runs on the UI thread after {@link #doInBackground}. The
       * specified result is the value returned by {@link #doInBackground}.</p>
       * <p/>
       * <p>This method won't be invoked if the task was cancelled.</p>
       *
       * @param result The result of the operation computed by {@link #doInBackground}.
       * @see #onPreExecute
       * @see #doInBackground
       * @see #onCancelled(Object)
       */
      @Override
      protected void onPostExecute(Object result)
      {
         boolean changed = (Boolean) result;
         // The list is redrawn only when something changed and the task was not cancelled.
         if (!isCancelled() && changed)
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private SharedPreferences getAudioPreferences()
   {
      // One preferences file holds PLAYLIST_MODE and REPEAT_MODE for the toggles and menu items.
      return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", Context.MODE_PRIVATE);
   }

   private Playlist.ShuffleMode getPlaylistMode()
   {
      // A stored PLAYLIST_MODE wins. Otherwise the mode comes from the local playlist, then the
      // service, then SEQUENTIAL. valueOf throws if the stored text is not a ShuffleMode name.
      Playlist.ShuffleMode mode = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", "")) : null;
      if (mode == null)
      {
         if (playlist != null)
         {
            return playlist.shuffleMode;
         }
         if (audioService != null)
         {
            return audioService.getShuffleMode();
         }
         mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   private void applyToolbarTheme(int foreColor)
   {
      // -1 asks for the toolbar theme's text colour. If no theme is found, trackColor keeps its
      // previous value.
      if (foreColor == -1)
      {
         int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (id != 0)
         {
            foreColor = ThemeUtils.getTextColor(
               ThemeUtils.getThemedContext(this, id));
            trackColor = foreColor;
         }
      }
      else trackColor = foreColor;

      tintColor = trackColor;
      // The tint starts as trackColor and is replaced by the toolbar theme's accent colour, with
      // trackColor as the fallback.
      int tintNumber = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (tintNumber != 0)
      {
         tintColor = ThemeUtils.getAccentColor(
            ThemeUtils.getThemedContext(this, tintNumber),
            trackColor);
      }

      // The play, pause and stop icons are tinted with SRC_IN, and the title and time take the
      // same colour.
      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null)
      {
         imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null)
      {
         imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null)
      {
         textView.setTextColor(trackColor);
      }

      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(trackColor);
      }

      imageView = (ImageView) findViewById(R.id.stop);
      if (imageView != null)
      {
         imageView.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
      }
   }

   private static String getAnalyticsEventName()
   {
      // Always yields "radio_event".
      return ("Radio" + "_event").toLowerCase();
   }

   private void updatePlayPauseButtons(boolean playing)
   {
      // Exactly one of play and pause is visible. Pause shows only while playback is on this
      // screen's playlist, and play shows otherwise.
      boolean playingLocal = playing && isPlayingPlaylist();
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
      {
         if (playingLocal)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (playingLocal)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }
}
