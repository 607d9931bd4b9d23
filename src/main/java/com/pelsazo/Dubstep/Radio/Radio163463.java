/*
 * Drives the radio screen: a list of the station playlist above playback controls, backed by a
 * bound AudioService for playback and AudioCacheService for downloads. onStart binds both services
 * and registers four local broadcast receivers, and onStop undoes all of it, so service events
 * reach the screen only while it is started. An expandable playlist arrives later from
 * Radio163463_PlaylistManager through its shared static playlist, while a fixed one is built in
 * onCreate. The playlist field is the single object handed to the adapter and the service, and it
 * is swapped for a matching instance when either side supplies one.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click listener for the control buttons and as both adapter listeners. Row taps
 * arrive in onItemClick and long presses build the menu in onCreateContextMenu, each with the
 * row's adapter position.
 */
public class Radio163463 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the two must use the same names.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * onSaveInstanceState stores lastBadHtml under this key. isTrackChanged compares a live
     * stream's uri against that value before querying the stream server.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * This key is written only while the info dialog is showing. onCreate reads it with a default
     * of 0, which puts the dialog back at its top.
     */
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * The three keys below hold the deferred refresh spinner, the refresh menu item and the
     * playlist kind. All three are saved and restored together.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Holds statusText, so the track title survives recreation and onCreate shows it again before
     * any player broadcast arrives.
     */
    private static final String SAVED_TITLE = "StatusText";
    /**
     * Ids of managed dialogs passed to showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The indeterminate progress dialog shown while track info loads. Preparing it in
     * onPrepareDialog is what starts the lookup.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean enabled = true;
    /**
     * Static, so every instance of the screen shares one helper. isParentReachable hands it this
     * activity each time.
     */
    private static AndromoActivity.ActivityHelper appBase = new AndromoActivity.ActivityHelper();

    /**
     * Stays -1 until onCreate fills it from AppResources.getThemeId. The share handlers in the
     * context menu and the options menu pass it to AppResources.getAppName to name the station
     * when no track text can be used.
     */
    int colorSeed = -1;

    /**
     * These codes double as request codes for requestPermissions.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * -1 in either field means no permission request is waiting.
     */
    private int pendingPermissionCode = -1;
    /**
     * pendingPermissionCode holds the PERMISSION_SET_* type and pendingPermissionRequest holds the
     * track index. Both must survive the rationale dialog, the system permission dialog or the
     * settings screen, and they are always reset to -1 together when the flow ends.
     */
    private int pendingPermissionRequest = -1;


    /**
     * Replaced on every onStart from PodcastPreferences, so the value read when the screen was
     * created does not stick.
     */
    private PlayerType cachePolicy = PlayerType.STREAM;

    /**
     * The swatch colour from onToolbarSwatchReady, used as the background of the controls bar. A
     * swatch of -1 leaves the previous value in place.
     */
    private int toolbarColor;


    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already on screen instead of queueing a second one.
     */
    private Toast toast = null;


    /**
     * 0xDFFFFFFF is white with alpha 0xDF, 223 of 255 or about 87% opaque. It stays in effect when
     * no toolbar theme is found.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Starts equal to textColor. applyThemeColors recomputes it from the toolbar theme's accent
     * colour each time the colours are applied.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Written only by setTrackTitle and by the bundle restore in onCreate. The Stopped handling
     * and the now-playing handler compare it with the no_track text to decide whether to blank the
     * title.
     */
    private String statusText;

    /**
     * serviceBound turns true only in onServiceConnected, and false in onServiceDisconnected or
     * onStop. serviceStarted is set as soon as a bind is requested, in onStart or playTrack, and
     * onStop clears it together with serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;

    /**
     * Both are created in onCreate. setupPlaylistAdapter scrolls through layoutManager, and
     * savePlaybackState reads the first fully visible row from it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These gates all start true, and no code in this class changes them. The first three decide
     * which sound entries the context menu offers and whether their handlers act. shareAllowed
     * governs the share entry, and shareVisible keeps the share item in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Set only in onCreateOptionsMenu, and only when needRefreshAction is true. It is null before
     * the menu exists or when the refresh item was removed, and showRefreshProgress then defers
     * the spinner.
     */
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady is the deferred spinner request from showRefreshProgress.
     * needRefreshAction decides whether the options menu keeps its refresh item, and it becomes
     * true for expandable playlists.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;


    /**
     * True while the info dialog is meant to be visible. showTrackInfo sets it before showDialog,
     * and the dialog's OK and cancel handlers clear it. onCreate also uses it to force a fresh
     * playlist load with maxAge 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog. onPrepareDialog reaches the dialog's text views through it, and
     * onSaveInstanceState reaches its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState captures it from the live
     * view, onPrepareDialog restores it with a posted scrollTo, and showTrackInfo resets it to 0
     * for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * These six texts are what the info dialog shows. showTrackInfo fills them, the bundle carries
     * them across recreation, and onPrepareDialog hides every section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Phase of the next blink. true means the next tick shows the time view and false means it
     * hides it, so two ticks make one full blink.
     */
    boolean progressVisible = false;
    /**
     * Read by isTrackChanged and carried across recreation in the bundle. volatile makes every
     * read see the latest write from any thread.
     */
    volatile String lastBadHtml;


    // Playlist management
    private final String PLAYLIST_FILENAME = "Radio163463_playlist.json";
    /**
     * -1 means no track was asked for by the launching intent.
     */
    private int autoPlayTrack = -1;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. true selects the
     * asynchronous manager path and the refresh menu item, and false builds the fixed playlist in
     * onCreate. onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 once both the service and the playlist are ready. onCreate clears it, and
     * it is cleared again after use in the service connection and in setupPlaylistAdapter.
     */
    private boolean autoPlayPending;
    /**
     * The one playlist object that the adapter shows and the service is given. It is replaced by
     * the service's instance on connect when the two match, and by the manager's shared playlist
     * on PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * At most one pass runs at a time. The cache receiver cancels the previous task before
     * starting a new one, and onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;


    // UI elements
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The seek bar is not looked up in onCreate. The Stopped and POSITION_CHANGED handlers find it
     * on demand. onStop nulls seekBar and trackTitleView so that both are found again after the
     * next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;


    /**
     * Created on the thread constructing the activity, so posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate. It is -1 until then, or when the window manager
     * returns no display.
     */
    private int rotation = -1;


    // Messaging
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered, from onStart to
     * onStop. The null checks in onStart rely on this to avoid registering a receiver twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Only local broadcasts reach these receivers, so the senders must use LocalBroadcastManager
     * within this process.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;


    /**
     * The item whose info is being fetched. It goes into the bundle so that a lookup interrupted
     * by recreation starts again, and it is cleared when the lookup ends or the progress dialog is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task. The progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;


    /**
     * Both references come from the binders' serviceRef. The two connections below show when each
     * one is set, and which flags are cleared when a service goes away.
     */
    private AudioService audioService;
    /**
     * The cache actions in the context menu call it directly when it is set. Otherwise they send
     * DOWNLOAD or DELETE intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Order matters here. The UI is refreshed from the service first. Then the playlists are
     * reconciled. Then a pending auto-play starts, because playTrack needs audioService and the
     * final playlist in place.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs after the bind in onStart or the bind in playTrack. Android calls it on the main
        // thread, so the UI work here needs no posting.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // serviceBound becomes true even if this reference is null. Every later step checks
            // audioService itself.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;


            // Update UI
            updatePlaybackUi();

            // The blinking cue is started only when the service is already paused on this
            // playlist. A playing state was already handled by updatePlaybackUi above.
            if (audioService != null) {
                // A paused player for this playlist starts the blinking time display, the same cue
                // the STATE_CHANGED receiver gives for Paused.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressToggler != null) progressToggler.start();
                    }
                }
            }


            // Without a playlist yet, for example while the manager is still loading, the service
            // is left alone. Both auto-play requests then stay pending, and setupPlaylistAdapter
            // handles them once the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that does not match is neither adopted nor
                // replaced, so playback started from another screen continues. Only the auto-play
                // requests below can change it, because playTrack hands the service this playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // When the service holds the same playlist, its copy takes over.
                    if (playlist.matches(servicePlaylist)) {
                        // The service's instance is adopted so that the current index and player
                        // state shown in the list are those of the playing playlist. The adapter
                        // is pointed at the same object.
                        playlist = servicePlaylist;

                        // Auto-play is switched off every time the playlist is handed to the
                        // service. Playback starts only from explicit play intents.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // recyclerView is assigned in onCreate, which always runs before the bind
                        // in onStart, so it is used here without a null check.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist, or an empty one, so it receives this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit index from the launching intent takes precedence over
                // autoPlayPending. Both are cleared once used, so a later reconnect does not start
                // playback again. Example: AutoPlayTrack 2 plays index 2, then autoPlayTrack
                // becomes -1.
                if (autoPlayTrack >= 0) {
                    // If the adapter is not set yet, playTrack only moves the playlist's selection
                    // and sends nothing to the service, yet the request is still cleared.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };


    private boolean cacheBound;
    /**
     * Every successful bind selects the current cache file and merges this activity's cache file
     * into it again, so each start of the screen repeats the merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The current cache file is selected first, then this activity's own cache file is
            // merged into it. Both names are fixed strings.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // onStart also sets cacheBound from the return value of bindService. This assignment
            // covers the connection that arrives afterwards.
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio163463_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With cacheBound false, the next onStart binds again. audioCacheService keeps its
            // last reference.
            cacheBound = false;
            // The loader is dropped when the cache service goes away.
            playlistLoader = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible, giving the blinking time shown
     * while paused. progressVisible holds the state to apply on the next run. Wherever the blinker
     * is stopped, the view is then forced visible, because it may have stopped in the hidden
     * phase.
     */
    private BlinkTimer progressToggler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // setCurrentTimeText finds the view lazily, so a tick can come before the view exists.
            // Such a tick changes nothing, and progressVisible keeps its phase.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }

        }
    });


    /**
     * Polls the player once per second, and only while it is playing. It stops rescheduling itself
     * as soon as isPlaying() is false. A position of -1 means none is known and shows as 0:00. It
     * is posted on the seek bar when there is one, otherwise on the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            // After onDestroy clears audioService, a run that is still posted ends here and does
            // not reschedule itself.
            if (audioService == null) return;
            if (seekBar != null) {

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isParentReachable() {
        return appBase.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen's title string also serves as its analytics title.
        return this.getString(R.string.Radio163463_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        // getEventName lowercases this same word to build its event name.
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Saved state is read before the playlist is chosen, because a showing or pending track-info
     * dialog forces a fresh load with maxAge 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);


        // Must exist before onStart, which registers all four receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio163463_activity_title);
        // The controls are inflated into the music_controls stub. A screen without the stub has no
        // controls, and every control lookup below tolerates null.
        ViewStub audioController = (ViewStub) findViewById(R.id.music_controls);
        if (audioController != null) {

            // An inflated id of -1 is View.NO_ID, so the inflated controls keep the id from their
            // own layout.
            audioController.setLayoutResource(R.layout.radio_controls);
            audioController.setInflatedId(-1);
            View result = audioController.inflate();
            if (result == null) {
                audioController.setVisibility(View.GONE);
            }
        }



        // Buttons may already be cached; they are looked up only when null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }






        // Unlike the controls, the recycler is used without null checks in later handlers, so the
        // layout has to provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so adapter changes need no relayout of
        // the RecyclerView.
        recyclerView.setHasFixedSize(true);
        // A vertical LinearLayoutManager. savePlaybackState reads the first fully visible row from
        // it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the station index as unset.
        if (colorSeed == -1) {
            colorSeed = AppResources.getThemeId(this);
        }

        // Set when a lookup was running before recreation. Together with showingTrackInfo it
        // forces the saved playlist to be reloaded whatever its age.
        boolean needGetting = false;
        // A restored pendingItem means a track-info lookup was running when the activity was
        // destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            // getParcelable returns null when onSaveInstanceState wrote no item, which happens
            // whenever no lookup was pending.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            needGetting = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            // A missing scroll key reads as 0, the top of the dialog.
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_TITLE);
            if (statusText != null) {
                // The restored title goes through setTrackTitle, so the view shows it before any
                // service broadcast arrives.
                setTrackTitle(statusText);
            }

            // These three flags are restored before the playlist branch below, which may overwrite
            // needRefreshAction and playlistExpandable.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }


        Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is read on every onCreate, recreation included, because getIntent
            // still returns the launching intent. The connection and setupPlaylistAdapter each
            // reset it to -1 after one use.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);

        }


        // Load the saved playlist, or build the static one.
        autoPlayPending = false;

        // A load is already running, so no second one starts. The PLAYLIST_LOADED broadcast
        // received after onStart supplies the playlist.
        if (!Radio163463_PlaylistManager.isLoading(this)) {

            // In this branch the kind is computed from the track types and files arrays on every
            // create, and this overrides any value restored from the bundle.
            playlistExpandable = Playlist.isExpandable(this, R.array
                            .Radio163463_track_types,
                    R.array
                            .Radio163463_track_files);

            if (playlistExpandable) {

                // An expandable playlist always offers the refresh menu item.
                needRefreshAction = true;

                // Max age of the saved playlist; 0 while track info is being restored.
                long maxAge = 0;
                if (!showingTrackInfo && !needGetting) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. If the manager answers
                    // PLAYLIST_NOT_LOADED, the receiver starts a full refresh.
                    maxAge = 24 * 60 * 60 * 1000;
                }
                // The load runs asynchronously. Until PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // arrives, playlist stays null and no adapter is set on the recycler.
                loadPlaylistAfter(maxAge);

            } else {

                // The static playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Must match the path used in refreshPlaylist.
                expander.path = "Radio163463/radio_playlist_403328_432666_163463";
                // addTracks returns the expander to keep building with, so its result replaces the
                // local variable.
                expander = expander.addTracks(this,
                        R.array.Radio163463_track_files,
                        R.array.Radio163463_track_titles,
                        R.array.Radio163463_track_descriptions,
                        R.array.Radio163463_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // In onCreate neither playlist nor audioService is set yet, so getPlaylistMode
                // yields the stored PLAYLIST_MODE, or SEQUENTIAL when none is stored.
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                // Records this activity's class as the owner of the built playlist.
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Needs playlist assigned first.
                setupPlaylistAdapter();
            }
        } else {
            // We're loading.
            if (savedInstanceState == null) {
                // Computed only on a fresh start; after recreation the flag comes from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array
                                .Radio163463_track_types,
                        R.array
                                .Radio163463_track_files);

                needRefreshAction = playlistExpandable;
            }

            // If the menu does not exist yet, this only records startProgressWhenReady.
            if (Radio163463_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into contentAdLayout. onDelayedAdLoad repeats the same call for a
        // later load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));



        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }


        // Until onToolbarSwatchReady supplies a colour, the controls take their text colour from
        // the toolbar theme.
        applyThemeColors(-1);
    }


    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    @Override
    protected void onStart() {

        super.onStart();


        // Read on every start so a preference change applies when the user comes back.
        cachePolicy = PodcastPreferences.getPlayerType(this);


        // serviceStarted blocks a second bindService while the first is still pending, because
        // serviceBound only turns true in onServiceConnected. onStop clears both flags after
        // unbinding, so the next onStart binds again. The START action and PLAYER_TYPE 3 sent here
        // match the value this activity assigns to audioService.playerType everywhere else.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
            // bindService does not deliver this intent to onStartCommand. The service can read the
            // START action and the PLAYER_TYPE extra only in onBind.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the bind cannot be made. cacheBound then stays false,
            // so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }


        // Registered here and unregistered in onStop; the null checks stop a second onStart from
        // registering twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }


        if (setRingtoneReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }




        if (playlistManagerReceiver == null) {
            IntentFilter filter
                    = new IntentFilter(
                    "com.pelsazo.Dubstep.Radio.Radio163463.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio163463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio163463.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio163463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio163463.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            // Every cache broadcast this receiver hears starts a new sync pass.
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // On a restart, audioService still holds the reference from the earlier binding, because
        // onStop only unbinds. The controls therefore refresh before the new connection arrives.
        // On a first start this call returns at once.
        updatePlaybackUi();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final AlertDialog alertDialog;
        // These are managed dialogs. This method runs once per id until removeDialog discards the
        // instance, and onPrepareDialog fills the dialog on every show.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach the
                // dialog's views through it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing either way clears showingTrackInfo, so the dialog is not
                                // saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return alertDialog;
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the running info task and forgets the
                // item. removeDialog discards the managed instance so the next showDialog prepares
                // it again and starts a new lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // No progress value is known, so the dialog only spins until the lookup posts its
                // result.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // When no task is running, the cancel changes nothing here.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Radio163463.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }

        // Ids other than the two track-info dialogs go to the base class.
        return super.onCreateDialog(id);
    }


    @Override
    protected void onToolbarSwatchReady(int toolbar, int action) {

        // -1 means no toolbar colour, and the controls keep their background.
        if (toolbar != -1) {
            // Kept as the last colour applied. A swatch of -1 leaves both the field and the bar's
            // background as they were.
            toolbarColor = toolbar;
            LinearLayout linear = (LinearLayout) findViewById(R.id.music_controls);
            if (linear != null) {
                linear.setBackgroundColor(toolbarColor);
            }
        }

        // The action colour becomes the text colour unless it is -1. In that case the theme's text
        // colour is looked up again.
        applyThemeColors(action);

    }

    /**
     * A colour of -1 takes the text colour from the toolbar theme; any other value is used as is.
     * activeColor starts as textColor and is replaced by the theme's active colour when a toolbar
     * theme exists.
     */
    private void applyThemeColors(int color) {

            if (color == -1) {
                // getThemeResId returns 0 when there is no toolbar_theme. textColor then keeps its
                // previous value, which starts as the default from the field.
                int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
                if (theme != 0) {
                    Context toolbarContext = ThemeUtils.getThemedContext(this, theme);
                    textColor = ThemeUtils.getTextColor(toolbarContext);
                }
            } else {
                textColor = color;
            }
            activeColor = textColor;
            // The theme is looked up again, separately from the text colour, so the accent colour
            // applies even when an explicit colour was passed in.
            int toolbar = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbar != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbar);
                activeColor = ThemeUtils.getAccentColor(toolbarContext, textColor);
            }

            ImageView image = (ImageView) findViewById(R.id.play);
            if (image != null) {
                // SRC_IN paints the icon's opaque pixels in textColor and keeps the icon's own
                // transparency, so its shape is unchanged.
                image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
            image = (ImageView) findViewById(R.id.pause);
            if (image != null) {
                image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }
            TextView text = (TextView) findViewById(R.id.track_title);
            if (text != null) {
                text.setTextColor(textColor);
            }
            text = (TextView) findViewById(R.id.time_current);
            if (text != null) {
                text.setTextColor(textColor);
            }

            image = (ImageView) findViewById(R.id.stop);
            if (image != null) {
                image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            }


    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            // Settings.System.canWrite reports whether this app may modify system settings. The
            // sound entries in the context menu check it before the storage permission.
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }


    /**
     * type is one of PERMISSION_SET_*, and the same value is the request code for
     * requestPermissions, so onRequestPermissionsResult can map the answer back to a sound type.
     * The track index waits in pendingPermissionRequest while the request is open. Storage
     * permission already granted means the sound is set at once and the pending values are
     * cleared.
     */
    private void requestRingtonePermission(int type, int trackIndex) {

        // Stored before the check because the rationale dialog and the permission result read
        // these fields later, not the arguments.
        pendingPermissionCode = type;
        pendingPermissionRequest = trackIndex;

        // WRITE_EXTERNAL_STORAGE is the only runtime permission this step checks.
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission == PackageManager.PERMISSION_GRANTED) {
            // A type outside the three cases sets nothing, and the pending values are still
            // cleared.
            switch (type) {
                case PERMISSION_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                case PERMISSION_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionRequest = -1;


        } else {

            // shouldShowRequestPermissionRationale is true when the user denied the permission
            // before without choosing not to be asked again. In that case the reason is explained
            // first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain the request first; the permission is asked for once the user agrees.

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:


                                // pendingPermissionCode still equals type here, so the request
                                // code matches one of the PERMISSION_SET_* cases.
                                ActivityCompat.requestPermissions(Radio163463.this,
                                        new String[]{Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                // pendingPermissionCode and pendingPermissionRequest
                                // are
                                // retained until we get the result of the permission
                                // query.
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Refusing the explanation abandons the request without ever
                                // asking the system.
                                pendingPermissionCode = -1;
                                pendingPermissionRequest = -1;
                                break;
                        }
                    }

                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without pressing a button is treated like Cancel.
                        pendingPermissionCode = -1;
                        pendingPermissionRequest = -1;
                    }
                };

                // The permission is requested only from the positive button, so nothing more
                // happens until the user answers.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        clickListener,
                        cancelListener);

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }


    /**
     * Opens the system screen for modifying system settings for this package. The answer comes
     * back in onActivityResult with request code 50. If writing is then allowed, the flow
     * continues into requestRingtonePermission, which also checks storage permission. A negative
     * answer or a cancel clears the pending values.
     */
    private void requestSettingsPermission(int type, int trackIndex) {


        // open android settings menu if permission is not granted
        pendingPermissionCode = type;
        // Stored now because onActivityResult needs both values after the settings screen returns,
        // when the arguments are no longer available.
        pendingPermissionRequest = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS exists from API 23, which is the only level
                        // at which canWriteSettings can return false and lead here.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this URI must be this app's own package, or the settings
                        // screen opens for another app.
                        intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                        // onActivityResult matches request code 50 to resume the flow.
                        startActivityForResult(intent, 50);
                        // pendingPermissionCode and pendingPermissionRequest are retained until we get the result of the permission query.
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionRequest = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionRequest = -1;
            }
        };

        // The dialog is shown in every case. The settings screen opens only after the user presses
        // OK.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                clickListener,
                cancelListener);
    }


    /**
     * clickListener tells buttons apart by which, so one listener serves every button;
     * cancelListener covers dismissal without a button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener
                                              clickListener,
                                      DialogInterface.OnCancelListener
                                              cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }





    /**
     * Reuses a single Toast and only updates its text, so successive messages do not stack up.
     * Null or empty text is ignored.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }



    /**
     * Every player broadcast is ignored unless the service is playing this activity's playlist, so
     * another playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Before the service is bound, audioService is null, so isPlayingThisPlaylist is false
            // and every broadcast is dropped.
            if (!isPlayingThisPlaylist()) return;

            if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
                intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);

                // stateName must be the name of a PlaybackState constant. Enum.valueOf throws
                // NullPointerException for null and IllegalArgumentException for an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the service's now-playing text, brings up the pause
                            // button and resets the time to the start.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);


                        // The blinker is stopped and the view forced visible, since it may have
                        // stopped in its hidden phase.
                        if (progressToggler != null && currentTimeView != null) {
                            progressToggler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        // Paused swaps pause for play and starts the blinking time display. The
                        // position stays as it was.
                        updatePlayButtons(false);
                        if (progressToggler != null) progressToggler.start();
                        break;

                    case Playing:
                        // updatePlaybackUi refreshes the time and the buttons and restarts the
                        // one-second progress polling, which ended when playback paused.
                        updatePlaybackUi();
                        updatePlayButtons(true);


                        if (progressToggler != null && currentTimeView != null) {
                            progressToggler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);


                        if (progressToggler != null && currentTimeView != null) {
                            progressToggler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it shows something other than the
                        // no_track text; a null title or no_track stays.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;

                    // Any other state changes no controls, but the list below is still redrawn.
                    default:
                        break;
                }


                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Update track display.


                if (seekBar != null || (seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {

                    // The position uses the same units as getPosition and the seek bar
                    // progress; a missing extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    // The progress and the text are set from the same value, so the bar and the
                    // time stay in step.
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                } else {

                    // Without a seek bar, only the time text follows the position.
                    int seekPosition = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);

                }
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update track display

                String text = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");

                // Missing or empty text shows no_track. Text arriving while the player is stopped
                // is blanked, unless the current title is null or already no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService
                        .getState() ==
                        AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string
                                .no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action)) {


            } else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action)) {
                // Player couldn't load track.

                String text = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if (text != null) {
                    setTrackTitle(text);
                }

            }
        }
    }


    /**
     * Background pass that checks each playlist item's cache record against the files on disk and
     * the player. Saved flags whose file is gone are cleared. DOWNLOADED entries become saved when
     * the file exists and reset to NONE when it does not. QUEUED entries are downloaded again when
     * auto-download is on. PLAYING or STREAMING marks on tracks the player is not on become
     * STOPPED. The result says whether any record changed. The radio field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * AudioCacheServiceReceiver sets this before execute. The task reads the playlist and both
         * services through it.
         */
        Radio163463 radio;

        @Override
        protected Object doInBackground(Object[] dummies) {
            boolean updated = false;

            // Go through the cache entries of this playlist and make sure they match the
            // files on disk and the player state.
            Playlist current = radio.playlist;
            // With no playlist or no bound cache service, the pass does nothing and reports no
            // change.
            if (current != null && radio.audioCacheService != null) {

                // Both preferences are read once per pass, so a change during the pass takes
                // effect on the next run.
                boolean saved = NetworkState.isStorageAvailable();
                // The saved flag read just above gates every file check. With storage unavailable,
                // every saved flag is cleared and every DOWNLOADED record is reset to NONE.
                boolean autoDownload = NetworkState.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // When another playlist is playing, currentItem is the empty item, so
                    // isCurrentTrack is false for every row and all PLAYING or STREAMING marks are
                    // reset.
                    boolean playingThisPlaylist = current.matches(radio.audioService
                            .getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = current.size();
                    // The loop checks isCancelled on every item, so cancelling the task in onStop
                    // ends the pass early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = current.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // isSameAs decides which row receives the player's state in the block
                            // after the cache checks.
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            // Items for which isDownloaded is false skip the record checks. The
                            // current track still gets the player state below, even without a
                            // cache record.
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItemInfo(uri);
                                // A saved record is only checked for its file and is never
                                // promoted or reset here, so the DOWNLOADED branch applies only to
                                // records that are not saved.
                                if (cacheItem.saved) {
                                    // The saved file must still exist, or the saved flag is stale.
                                    boolean exists = saved && radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(radio.audioCacheService.getItemPath(cacheItem
                                                    .fileName))).exists();
                                    if (!exists) {
                                        radio.audioCacheService.setItemSaved(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded file found on disk is promoted to saved; a
                                    // missing one resets the record to NONE. Either way the record
                                    // changed, so updated is set in both cases.
                                    boolean exists = saved && radio.audioCacheService !=
                                            null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(radio.audioCacheService.getItemPath(cacheItem
                                                    .fileName))).exists();
                                    // Example: a non-empty fileName whose file is present marks
                                    // the record saved. An empty fileName counts as missing and
                                    // resets the record to NONE.
                                    if (exists) {
                                        radio.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem
                                                .CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Queued items are downloaded again when auto-download is on.

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState
                                        .QUEUED) {
                                    // Live streams and non-downloadable items are never
                                    // downloaded, even when queued.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // The download call is repeated on each pass that still
                                        // finds the record QUEUED.
                                        radio.audioCacheService.download(item.uri);
                                    }

                                } else if ((state == CacheItem.CacheState
                                        .PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentTrack)) {

                                    // Marked as playing, but the player is not on this track.
                                    radio.audioCacheService.setItemStatus(uri, CacheItem
                                            .CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // For the current track the player's state wins over the record.
                            // Playing means STREAMING or PLAYING, paused means PAUSED. A stopped
                            // player leaves the record as it is.
                            if (playingThisPlaylist && isCurrentTrack) {
                                // Make sure the status is correct.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem
                                            .CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player: only check the saved and downloaded records.
                    int count = current.size();
                    // Repeats the saved and DOWNLOADED checks of the branch above, but skips the
                    // QUEUED downloads and every player-state update.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = current.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItemInfo(uri);
                                if (cacheItem.saved) {
                                    boolean exists = saved && radio.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(radio.audioCacheService.getItemPath(cacheItem
                                                    .fileName))).exists();
                                    if (!exists) {
                                        radio.audioCacheService.setItemSaved(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = saved && radio.audioCacheService !=
                                            null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(radio.audioCacheService.getItemPath(cacheItem
                                                    .fileName))).exists();
                                    if (exists) {
                                        radio.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem
                                                .CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (current != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            // The value is passed to onPostExecute on the main thread.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be notified directly. A
            // cancelled task gets onCancelled instead.
            Boolean updated = (Boolean) result;
            // The list is redrawn only when the pass finished uncancelled and changed at least one
            // record.
            if (!isCancelled() && updated) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

    }


    /**
     * True when uriString is non-null and differs from lastBadHtml. A null uri always counts as
     * unchanged. Example: lastBadHtml null and uri "a" gives true; uri "a" against "a" gives
     * false.
     */
    private boolean isTrackChanged(String uriString) {


        return uriString != null && !uriString.equals(lastBadHtml);
    }

    /**
     * False when either the service or the playlist is missing, so callers need no separate null
     * checks for them.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null ||
                !playlist.matches(audioService.getPlaylist())) return false;
        return true;
    }

    /**
     * Stores the first fully visible row so setupPlaylistAdapter can scroll back to it. -1,
     * meaning no row is fully visible, is stored as 0. The player state name and the current index
     * are stored with it. commit() writes synchronously, so the values are on disk before the
     * method returns.
     */
    private void savePlaybackState() {

        // Nothing is stored before onCreate has created the layout manager.
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) currentIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    // Note the player state too.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored PLAYLIST_MODE wins. The empty default is never read, because contains is
        // checked first. A stored name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode modeVal = getPreferences4().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPreferences4().getString("PLAYLIST_MODE", "")) : null;
        if (modeVal == null) {
            // The fallback order is this playlist's mode, then the service's, then SEQUENTIAL.
            // Example: with no preference and no playlist, a service in SHUFFLE gives SHUFFLE.
            if (playlist != null) {
                modeVal = playlist.shuffleMode;
            } else if (audioService != null) {
                modeVal = audioService.getShuffleMode();
            } else {
                modeVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return modeVal;
    }

    /**
     * The mode goes to this activity's playlist and to the service's copy, which may be a
     * different object, and is stored under PLAYLIST_MODE. A null or empty toastText shows
     * nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the constant's name, the form that getPlaylistMode reads back with
                // valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setPlaylistMode: service, local playlist, then the REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (audioService != null) {
            // Repeat goes through the service's setter, while shuffle is written directly to the
            // field of the service's playlist.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPreferences4();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // onClick reads this value back to pick the next step of the repeat cycle.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /**
     * A named preference file, separate from getPreferences(MODE_PRIVATE), which holds only this
     * activity's list position and player state.
     */
    private SharedPreferences getPreferences4() {
        return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", MODE_PRIVATE);
    }


    /**
     * The keys must match those read in onCreate. pendingItem is written only when non-null, and
     * onCreate takes its absence to mean no lookup was running. The scroll offset is read from the
     * live dialog only while it is showing; otherwise no offset is written and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        // Written even when null, and getString then restores null.
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // trackInfoView exists only after onCreateDialog has built the info dialog at least once.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfo = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfo != null) {
                trackInfoScrollY = trackInfo.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(SAVED_TITLE, statusText);
    }


    /**
     * Runs on every showDialog. For DIALOG_GETTING_TRACK_INFO, preparing the dialog is what starts
     * the lookup for pendingItem. That is why each finished or failed lookup calls removeDialog:
     * the next showDialog then builds and prepares a fresh instance. Without it the progress
     * dialog would be reused and no new lookup would start.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing to fill unless the dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section appears together with its heading and divider only when its text is
                // non-empty; otherwise all three are GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                // The album, year, shoutcast and description sections below follow the same
                // visibility rule as the artist section.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                // The shoutcast section shows the server statistics text built by showTrackInfo.
                // It is empty for items without statistics, so the section is hidden.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText
                        = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView
                                = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description is laid out;
                            // before layout the content height is not known yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    // Copied to a final local so the callbacks keep this item even if pendingItem
                    // changes later.
                    final AudioItem item = pendingItem;
                    // For a live stream the stream server is queried only when isTrackChanged says
                    // the uri differs. Otherwise the item's own data is shown with empty stats.
                    if (item.type.isLiveStream()) {
                        // A live stream: the stream server supplies the information.

                        if (isTrackChanged(item.uri)) {
                            pendingItem = item;

                            // The callback is built with this activity and the item. pendingTask
                            // is set before execute, so a cancel reaches the task from the start.
                            StreamInfoTask.LoadCallback pendingListener = new Radio163463$15(this, item);

                            StreamInfoTask task = new StreamInfoTask
                                    (pendingListener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // showTrackInfo clears pendingItem and removes the progress dialog on
                            // the main thread.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {

                        pendingItem = item;
                        // One callback serves both the asset task and the remote task.
                        TrackInfoCallback pendingListener = new Radio163463$16(this, item);

                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            // It's an asset.
                            AssetInfoTask task = new AssetInfoTask(pendingListener);
                            pendingTask = task;
                            try {
                                String uri = item.uri;
                                // The folder comes from the current playlist. Without a playlist,
                                // the uri is opened as given.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null &&
                                        !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed. The catch then clears the lookup, closes the
                                // progress dialog and shows the item's own title and description.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio163463$17(this, item));
                                }
                            }
                        } else {
                            // It's a traditional URL.

                            RemoteInfoTask task = new RemoteInfoTask(pendingListener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }

                    }
                } else {
                    // No item to look up, for example after the progress dialog was cancelled. The
                    // dialog is removed through a posted runnable rather than directly, because it
                    // is still being prepared at this point.
                    if (handler != null) {
                        handler.post(new Radio163463$18(this));
                    }
                }

                break;

        }
    }

    /**
     * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE disables the ringtone
     * option.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Example: a device without telephony reports PHONE_TYPE_NONE, so the ringtone entry is
        // hidden and setAsSound refuses TYPE_RINGTONE.
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }




    /**
     * The adapter is created once; later calls only swap in the current playlist. The saved list
     * position is restored each time. Auto-play runs only when the service is stopped, or paused
     * on a different playlist, so it never interrupts playback or a paused session of this
     * playlist. autoPlayTrack is cleared even when nothing was played.
     */
    private void setupPlaylistAdapter() {
        // Without a recycler nothing is set up, and both auto-play requests stay pending.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // This activity serves as both the item click and the context menu listener, and every
            // row uses the audio_list_row_radio163463 layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout
                            .audio_list_row_radio163463));
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // Swapping the playlist redraws every row through notifyDataSetChanged in setPlaylist.
            if (adapter != null) adapter.setPlaylist(playlist);

        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // savePlaybackState writes listIndex on pause and before a refresh. It is 0 when
            // nothing has been saved yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }


        // Without a bound service both requests wait, and onServiceConnected runs them once the
        // connection arrives.
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean playThisTrack = false;

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);
                // Example: when the service is playing any playlist, or is paused on this one, the
                // auto-play is skipped. When it is stopped, or paused on another playlist, the
                // track plays.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playThisTrack = true;
                }

                if (playThisTrack) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playFirstTrack = false;

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playFirstTrack = true;
                }

                if (playFirstTrack) {
                    playTrack(0);
                }
            } else {
                // Neither auto-play request is pending, so autoPlayPending stays as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Passes a playlist built without tracks to the manager, then asks the manager service to fill
     * it from the four track resource arrays and save it to PLAYLIST_FILENAME. The outcome arrives
     * as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both hide the refresh spinner.
     */
    private void refreshPlaylist() {
        // We have an expansion file playlist.

        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio163463.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio163463_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Same path and settings as the static playlist built in onCreate; the two builds must
        // stay alike.
        expander.path = "Radio163463/radio_playlist_403328_432666_163463";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // getPlaylistMode prefers the stored preference and then the current playlist, so a
        // refresh keeps the user's shuffle choice.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The shared playlist must be set before startService, since it is the object the manager
        // works on.
        Radio163463_PlaylistManager.setSharedPlaylist(expander.build());
        // The four arrays are passed as resource ids, and the manager reads their contents itself.
        intent.putExtra(
                "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio163463_track_files
        );
        intent.putExtra(
                "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio163463_track_titles
        );
        intent.putExtra(
                "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio163463_track_descriptions
        );
        intent.putExtra(
                "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio163463_track_types
        );


        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // startService returns at once. The result arrives later as a broadcast to
        // PlaylistManagerReceiver.
        startService(intent);

        // The spinner is shown only after the request has been sent. If the menu does not exist
        // yet, it starts when the menu is created.
        showRefreshProgress();
    }

    /**
     * Before the service gets newPlaylist, its current index is moved to the track the service is
     * on, so a reload does not shift what is marked as playing. If the service holds a playlist
     * that is neither the current one nor matches the new one, the method returns
     * without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this activity's playlist object, the index search
                // is skipped and only the player state is carried over.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Select the service's current track in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is used only when its item equals the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first by equality and then by uri. Example: stored index 4 points at a
                    // different item, indexOf finds nothing, indexOfUri finds it at 6, and 6
                    // becomes current. A null current item gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carry over the player state.
                newPlaylist.playerState = audioService.getState();
            }
            // When the service had no playlist, the new playlist reaches it with its own current
            // index and player state unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both install the shared
     * playlist with repeat mode OFF and the current playlist mode, then sync the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pelsazo.Dubstep.Radio.Radio163463.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one. A service with no playlist counts as a match.
                boolean playThisPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // The displayed order depends on the repeat and playlist modes, so they are
                // set on every reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio163463_PlaylistManager
                        .getSharedPlaylist();
                // If the manager has no shared playlist, nothing on screen changes.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Syncing first moves the new playlist's current index to the service's track,
                    // so the adapter set up next highlights the right row.
                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    // After LOADED the playlist is saved again. After EXPANDED it is not, because
                    // refreshPlaylist asked for SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playThisPlaylist) {
                        // This also covers the case where syncServicePlaylist returned early. A
                        // service playlist that matched the old list but not the new one is still
                        // replaced here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                    }

                    // The controls follow the new playlist, and a player paused on it gets the
                    // blinking time display, as on connect.
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressToggler != null) progressToggler.start();
                            }
                        }
                    }

                }
            } else if ("com.pelsazo.Dubstep.Radio.Radio163463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so a full expansion is started.
                refreshPlaylist();

            } else if ("com.pelsazo.Dubstep.Radio.Radio163463.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // The same match test as for LOADED, again made against the playlist that is about
                // to be replaced.
                boolean playThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Radio163463_PlaylistManager
                        .getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    // Unlike LOADED, EXPANDED neither saves again nor restarts the blinking time
                    // display.
                    if (playThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.pelsazo.Dubstep.Radio.Radio163463.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.pelsazo.Dubstep.Radio.Radio163463.PlaylistManager.broadcast.ERROR".equals(action)) {


                // Only the STATUS extra is examined, and only ERROR_EXPANDING changes the screen.
                final String status = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus opStatus = PlaylistStatus.valueOf(status);
                    switch (opStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // We failed to refresh the playlist.
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }

    }


    /**
     * Play and pause swap places. Pause shows only when the player is playing and the playing
     * playlist is this one.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Example: isPlaying true while the service plays another playlist still shows the play
        // button.
        boolean shouldPlay = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }




    /**
     * statusText records the title even when the view is missing. It is saved in the bundle and
     * compared against no_track by the player receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Before the options menu exists there is no refreshItem, so the flag asks onCreateOptionsMenu
     * to start the spinner later. The flag is also saved across recreation.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the progress, and collapsing it in
            // hideRefreshProgress ends it.
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even when there is no menu, so a spinner requested earlier does not start later.
        startProgressWhenReady = false;
    }


    @Override
    public void onClick(final View target) {
        if (target == null) return;
        // The same listener serves play, pause, stop, previous, next and the two mode indicators,
        // which are told apart by view id.
        int targetId = target.getId();
        // The playlist is handed to the service before the play intent. The index is the
        // playlist's current one, or 0 without a playlist.
        if (targetId == R.id.play) {
            // Play needs a bound service. Before the connection arrives, the button does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());
                int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", playIndex);
                playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                // The service is started with the play action, not only bound, so it keeps running
                // after this screen unbinds in onStop.
                startService(playIntent);


                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (targetId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go to whatever the service is playing, even another playlist.
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (targetId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (targetId == R.id.prev) {
            // When this playlist is not the one playing, only the local selection moves and the
            // list is redrawn.
            if (isPlayingThisPlaylist()) {
                // When this playlist is the one playing, previous and next go to the service,
                // which moves the playing track itself.
                Intent previousIntent = new Intent
                        (audioService.getPreviousAction(), null,
                                this,
                                audioService.getClass());
                startService(previousIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            }
        } else if (targetId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent
                        (audioService.getNextAction(), null,
                                this,
                                audioService.getClass());
                startService(previousIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            }
        } else if (targetId == R.id.indicator_shuffle) {

            // Any mode other than SEQUENTIAL counts as on, so the toggle always lands on SHUFFLE
            // or SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (targetId == R.id.indicator_repeat) {


            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when nothing is
            // stored. A stored name that is not a RepeatMode constant makes valueOf throw.
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPreferences4().getString("REPEAT_MODE", "OFF"));
            switch (mode) {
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
                default:
                    break;
            }
        }
    }



    /**
     * The local index is set first, even when nothing is sent to the service. The item is looked
     * up through the adapter, so without an adapter or a bound service this returns after moving
     * only the selection. trackTitleView is nulled after the play intent so that updatePlaybackUi
     * reads the now-playing text again instead of keeping the old title.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // adapter.getItem returns null for an index outside the playlist, and that also ends the
        // call below.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null || audioService == null) return;


        // The playlist is handed over first, so the index in the play intent refers to this
        // playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        // The play intent carries the index but no PLAYER_TYPE extra. The type was set on the
        // service directly just above.
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX",
                trackIndex);
        startService(playIntent);
        trackTitleView = null;

        // When not yet bound, bind with the play intent. onServiceConnected then refreshes the UI;
        // otherwise the refresh happens at once.
        if (!serviceBound) {
            serviceStarted = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }


    private void updatePlaybackUi() {

        if (audioService == null) return;
        if (isPlayingThisPlaylist()) {
            // Without a track the time shows 0:00, and the buttons still follow the player.
            if (audioService.hasTrack()) {
                // The title is taken from the service only while trackTitleView is null. playTrack
                // and onStop null it to force this refresh; otherwise broadcasts keep the title
                // current.
                if (trackTitleView == null) {
                    // setTrackTitle also records statusText, so the Stopped handling later
                    // compares against this title.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }


                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Posted on the time view. progressRunnable then keeps rescheduling itself
                        // while the player is playing.
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }



    /**
     * May be called from any thread; all field and dialog work is posted to the main-thread
     * handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 stats) {

        // Cleared at once on the calling thread, before the dialog work is posted.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The comparison is by reference, so only the object that TrackInfo2.empty()
                    // returns counts as having no statistics.
                    if (stats == null || stats == TrackInfo2.empty()) {
                        // No server statistics: show the item's own data.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoDescription = item.description;
                        trackInfoYear = "";
                    } else {
                        // line.separator comes from the system properties, so the separator is the
                        // platform's own.
                        String sep = System.getProperty("line.separator");
                        // With a server title, the title shows the item title, a blank line, then
                        // the server title. Example: "Station" and "Live" give "Station\n\nLive".
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title
                                + sep + sep + stats.getSongTitle() : item.title;

                        String newline = "";
                        StringBuilder builder = new StringBuilder();
                        // A non-zero status shows online, zero shows offline. Five lines follow,
                        // joined by the line separator.
                        builder.append(getString(stats.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        // newline is empty until the status line has been written, so the text
                        // never starts with a separator.
                        newline = sep;
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_current_listeners, stats
                                .currentListeners, stats.uniqueListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
                        builder.append(newline);
                        builder.append(getString(R.string.metadata_bitrate, stats.bitrate));
                        String text = builder.toString();
                        trackInfoShoutcast = text;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        trackInfoDescription = item.description;
                    }
                    // A new lookup always opens at the top of the dialog.
                    trackInfoScrollY = 0;

                    Radio163463.this.showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which fills the sections from the
                    // fields just set.
                    showDialog(DIALOG_TRACK_INFO);

                    isTrackChanged(item.uri);
                }
            });
        }
    }




    @Override
    public void onItemClick(int index) {
        // getAdapterPosition gives -1 for a row that is no longer bound to a position, so such
        // taps are dropped.
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {

            // An invalid position, such as -1 from a row without an adapter position, adds no
            // entries.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The track-info entry needs a real item. The sound and share entries are
                    // added even when the item is null.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && isPhoneCapable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // Cache entries for files that can be downloaded; live streams have no end.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Download and play, download, cancel, reset and delete appear together for
                    // every downloadable item that is not a live stream, whatever its cache state.
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(18, position, 0, R.string.audio_context_menu_reset);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }



    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Any of LOADED, DOWNLOADED, DELETED or ERROR restarts the pass. The broadcast's extras
         * are not read.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache records changed, so they are checked again against the files and the player.
            if (cacheTask != null) {
                // cancel(true) also interrupts the old worker. Its loop stops at the next
                // isCancelled check, and its result is not applied.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio163463.this;
            cacheTask.execute();
        }


    }


    /**
     * Stores the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();
        // Saving on every pause keeps the stored row and player state current for
        // setupPlaylistAdapter after a reload.
        savePlaybackState();
        retained = false;
    }



    /**
     * Only expandable playlists react here. An EXPANDED status starts another refresh; a SAVED
     * status reloads the saved file with the one-day limit.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        // Broadcasts sent while the screen was stopped were missed, because the receiver is
        // unregistered in onStop. The stored manager status is what reports what happened
        // meanwhile.
        if (playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus opStatus = Radio163463_PlaylistManager.getStatus(this);
            if (opStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (opStatus == PlaylistStatus.SAVED) {
                // We need to reload.
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylistAfter(maxAge);
            }
        }
    }



    /**
     * The playlist is saved unless the manager is already saving. Cached views are dropped so they
     * are looked up again after the next start.
     */
    @Override
    protected void onStop() {

        super.onStop();
        if (progressToggler != null && currentTimeView != null) {
            progressToggler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (playlistExpandable) {
            // Skipped while a save is already running, so two saves of the same file do not
            // overlap.
            if (!Radio163463_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }


        if (cacheTask != null) {
            // After cancel(true) the pass is never applied. The first cache broadcast after the
            // next onStart starts a new one.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarted is cleared along with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // All four receivers are unregistered and their fields nulled, which lets the next onStart
        // register new ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        // Any refresh spinner is collapsed and a deferred start is dropped. onRestart shows it
        // again if it starts another refresh.
        hideRefreshProgress();

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * A running info task is cancelled so it does not post into a destroyed activity.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // With audioService null, a late progressRunnable or updatePlaybackUi returns without
        // touching the service.
        audioService = null;
        super.onDestroy();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * refreshItem is kept only when needRefreshAction is set, and the deferred spinner from
     * showRefreshProgress starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // shareVisible keeps the share item as an action that is always shown, with the share
        // icon.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. A deferred spinner request starts
        // here, now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    private static String getEventName() {

        // Lowercases the activity type word to give radio_event.
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * The item id carries the track position set in onCreateItemContextMenu, and the group id
     * carries the action. 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 19 are download,
     * playback and cache actions. An id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int targetIndex = item.getItemId();
        if (targetIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(targetIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    // Only the progress dialog is shown here; its onPrepareDialog starts the
                    // lookup for pendingItem.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            // The info entry is consumed even when no item is found, so it never reaches super.
            return true;
        }
        switch (groupId) {
            case 1:
                // Writing system settings is checked first through the system screen, then storage
                // permission.
                if (ringtoneAllowed) {
                    // Before API 23 canWriteSettings is always true, so only the storage
                    // permission step applies there.
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_SET_RINGTONE, targetIndex);
                    } else {
                        requestSettingsPermission(PERMISSION_SET_RINGTONE, targetIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(
                                                PERMISSION_SET_NOTIFICATION_SOUND,
                                                targetIndex);
                    } else {
                        requestSettingsPermission(
                                PERMISSION_SET_NOTIFICATION_SOUND,
                                targetIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_SET_ALARM_SOUND, targetIndex);
                    } else {
                        requestSettingsPermission(PERMISSION_SET_ALARM_SOUND, targetIndex);
                    }
                }
                break;
            case 4:

                if (shareAllowed) {

                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(targetIndex);
                        if (audioItem != null) {
                            String text = "";
                            final String splat = buildNowPlayingText(audioItem);

                            if (splat != null && splat.length() != 0) {
                                // We found a title.
                                text = splat;
                            }

                            // With no usable text, the share falls back to the station at
                            // colorSeed.
                            if (text.length() == 0) {
                                String call = AppResources.getAppName(this, colorSeed);
                                text = getString(R.string.listening_to, call);
                            }
                            // ACTION_SEND with text/plain lets the user pick any app that accepts
                            // plain text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    text);
                        } else {
                            android.widget.Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist,
                                android.widget.Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        // Nothing is started when the item or the playlist was missing. A toast
                        // was shown instead.
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download the track, then play it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(targetIndex);
                    // The same guard the menu uses: only downloadable items that are not live
                    // streams are downloaded.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntents that differ only in extras are otherwise treated as the
                        // same one, and a later request would reuse the earlier intent. The play
                        // intent carries the track index, playlist id, title and a load intent, so
                        // the service can rebuild the playlist when the download finishes.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", targetIndex);
                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio163463_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio163463_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // A null PendingIntent ends the action with a toast and nothing is
                        // downloaded.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the request directly; otherwise the same
                        // download goes out as a DOWNLOAD intent with the auto-play intent
                        // attached.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            // startService creates the cache service if needed, so the request
                            // reaches it even though nothing is bound.
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download only.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(targetIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Download only uses the direct download call. The fallback intent
                            // sets AUTOPLAY to false and carries no play intent.
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel works only through a bound cache service. Without one, nothing is sent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(targetIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // 14 and 15 both play the selected track.
            case 14:

            case 15:



                playTrack(targetIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the track that is current in the playlist the service
                // is playing.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(targetIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(targetIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Reset stops playback first when the track is the current one, then resets its cache
            // record to 0. The list is redrawn only when something was reset.
            case 18:
                // Reset needs a bound player service, even for a row that is not playing.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(targetIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The current track is stopped by a direct call on the service rather than
                        // by an intent, before its progress is reset.
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(targetIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // A row that is not playing only has its stored progress reset to 0.
                        audioCacheService.setItemProgress(playlist.getUri(targetIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(targetIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // The delete goes through the bound service or a DELETE intent. The
                            // resulting DELETED broadcast starts a new sync pass.
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;





            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Needs mounted external storage. Live streams are refused, and a ringtone is refused on
     * devices without telephony. Otherwise SetRingtoneService gets the item, the playlist folder
     * and the type, and answers through SetRingtoneReceiver.
     */
    private void setAsSound(final int trackIndex, int ringtoneType) {


        // Every sound type needs mounted external storage. The toast names the type through
        // getSoundTypeName.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            android.widget.Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    android.widget.Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            // An index out of range leaves audioItem null and leads to the could-not-get-item
            // toast.
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string
                                    .unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                } else if (!isPhoneCapable()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string
                                    .unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    // The service receives the item itself rather than its index, together with
                    // the playlist folder and the sound type.
                    Intent ringtoneIntent
                            = new Intent(this,
                            SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                    ringtoneIntent.putExtra(
                            "com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    ringtoneIntent.putExtra(
                            "com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(ringtoneIntent);
                }

            } else {
                android.widget.Toast.makeText(this, R.string
                                .error_could_not_get_selected_item,
                        android.widget.Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            android.widget.Toast.makeText(this, R.string.error_no_playlist,
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeName = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                // Reached only for values other than the three types. Every caller in this class
                // passes one of them.
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return getString(typeName);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Request code 50 comes only from requestSettingsPermission. If writing is now allowed and
     * both pending values are set, the stored sound type and track go on to the storage permission
     * step. Either value at -1 means the request was abandoned, and nothing is done.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Result of the write settings screen opened by requestSettingsPermission().
        if (requestCode == 50) {

            // The result code is not used. Whether writing is now allowed is asked again through
            // canWriteSettings.
            if (canWriteSettings()) {
                // Permission Granted
                if (pendingPermissionCode != -1 && pendingPermissionRequest != -1) {
                    // When both values are set, the flow resumes with the stored type and index.
                    // The storage step may then set the sound at once or ask for the permission.
                    requestRingtonePermission(pendingPermissionCode, pendingPermissionRequest);
                }
            } else {
                // Permission Denied
                pendingPermissionCode = -1;
                pendingPermissionRequest = -1;
            }
        }
        // The base class still receives every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request codes are the PERMISSION_SET_* values passed to requestPermissions. An empty
     * grantResults means the request was interrupted and counts as a denial. The pending values
     * are cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                // Only the first result is checked, because each request asks for one permission.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionRequest holds the track index saved when the request
                    // started.
                    setAsSound(pendingPermissionRequest, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionRequest,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionRequest, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Request codes other than the three sound codes belong to the base class.
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;

        }
        pendingPermissionCode = -1;
        pendingPermissionRequest = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The shuffle cases leave handled false, so the item is also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        String text;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a playlist exists. Otherwise they
                // also go to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                // This item only reports that there is no current track. It does not scroll the
                // list.
                text = getString(R.string.no_current_track);
                android.widget.Toast.makeText(this, text, android.widget.Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is stored first, so the refreshed playlist scrolls back to the
                // row the user was on.
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                // The stop item is consumed even without a bound service, and then nothing is
                // sent.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Prefers the player's now-playing text plus a shareable uri. Without a current track
            // in the player, it uses the playlist's current item, and failing both, the station
            // name.
            case R.id.share:
                // call collects the text to share. The fallback below makes sure it is never empty
                // when sent.
                String call = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Share what the player has.

                    String title = audioService.getNowPlayingText();


                    // The no_track text is never shared as a title.
                    if (title != null && title.length() > 0 &&
                            title.equals(getString(R.string.no_track)) == false) {
                        call = getString(R.string.listening_to, title);
                    }

                    AudioItem mediaItem = audioService.getCurrentItem();

                    // hasShareableUrl decides whether the uri is appended. A title and a uri are
                    // joined by one space.
                    if (mediaItem != null && mediaItem.hasShareableUrl()) {

                        if (call.length() > 0) {
                            call += " ";
                        }
                        call += mediaItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // This path uses buildNowPlayingText, which already wraps its text in
                    // listening_to.
                    call = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Example: with no service track and no current index, call stays empty, so the
                // station name looked up from colorSeed is shared.
                if (call.length() == 0) {
                    call = AppResources.getAppName(this, colorSeed);
                    call = getString(R.string.listening_to, call);
                }


                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, call);
                startActivity(intent);

                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }


    /**
     * maxAge is in milliseconds, passed to the manager as MAX_AGE_MILLISECS.
     */
    private void loadPlaylistAfter(long maxAge) {

        // The LOAD request names the same PLAYLIST_FILENAME that savePlaylist and refreshPlaylist
        // write.
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio163463.PlaylistManager.action.LOAD",
                null, this, Radio163463_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The shared playlist is set before the service starts, since that is the object it saves.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio163463.PlaylistManager.action.SAVE", null,
                this, Radio163463_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio163463_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds "title (album, artist, album artist)", skipping empty parts, then appends a shareable
     * uri. Example: title "Song" and artist "X" give "Song (X)". Without a title the uri alone is
     * used. The result is always wrapped in listening_to, even when empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String future = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // The third part in parentheses comes from the item's year field.
                String album_artist = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbumArtist = album_artist != null && album_artist.length() > 0;
                // Example: album A and year Y give Song (A, Y). delim adds a comma only after a
                // part has been written.
                if (hasAlbum || hasArtist || hasAlbumArtist) {
                    title += " (";
                    String delim = "";
                    if (hasAlbum) {
                        title += album;
                        delim = ", ";
                    }
                    if (hasArtist) {
                        title += delim;
                        title += artist;
                        delim = ", ";
                    }
                    if (hasAlbumArtist) {
                        title += delim;
                        title += album_artist;
                    }
                    title += ")";
                }

                // Example: title Song with a shareable uri gives Song, one space and the uri.
                // Without a shareable uri the title alone is kept.
                future = audioItem.hasShareableUrl()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri
                        : title;
            } else {
                // Without a title, the URI is used.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    future = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, future);
    }
}
