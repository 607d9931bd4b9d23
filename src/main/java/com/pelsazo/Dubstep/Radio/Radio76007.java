/*
 * Activity that shows one radio playlist as a list and drives playback of it through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of its tracks. onCreate
 * inflates the player controls and calls initialize. initialize either asks
 * Radio76007_PlaylistManager to load or expand the playlist, or builds it at once from resource
 * arrays. onStart binds both services and registers four local broadcast receivers, and their
 * callbacks feed the shared playlist, audioService and UI helpers; onStop saves and releases all
 * of them. Playback starts only once the service is connected, so requests to play a track on
 * launch wait in autoPlayTrack until both the playlist and the service exist. Context menu entries
 * carry their action in the group id and the list position in the item id, and
 * onContextItemSelected routes them to sound setting, sharing, the track info dialog and cache
 * actions.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio76007 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The KEY_* strings name Bundle entries that onSaveInstanceState writes and initialize reads
     * back, so both sides must keep using the same constants or restored dialogs, titles and
     * refresh state come back empty. KEY_AUTOPLAY_TRACK and KEY_FROM_NOTIFICATION are read from
     * the launching Intent instead.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is sent as MAX_AGE_MILLISECS for a normal
     * launch load and for the reload in onRestart. initialize sends 0 instead while the track info
     * dialog is shown or being restored.
     */
    private static final long RESAVE_PLAYLIST_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Request code for the system write-settings screen started from
     * requestWriteSettingsPermission; onActivityResult acts only on this code. It differs from the
     * sound type codes 1 to 3, which are used as request codes for the storage permission request.
     */
    private static final int PERMISSION_WRITE_SETTINGS_REQUEST_CODE = 50;
    private static final String MANAGE_WRITE_SETTINGS_ACTION = "android.settings.action.MANAGE_WRITE_SETTINGS";
    /**
     * Intent extra holding the list position to play when the screen opens. A missing extra gives
     * -1, which means nothing is played.
     */
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";
    /**
     * Ids for the legacy managed dialogs. showDialog creates each one through onCreateDialog once,
     * then fills or starts it in onPrepareDialog on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and the Stopped and now-playing handlers compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Playlist shown by the adapter. It is replaced when the manager broadcasts a loaded or
     * expanded list. It is swapped for the service's own instance on connect when isSameAs says
     * both describe the same list, so the list and the service share one current index.
     */
    private Playlist playlist;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Latest cache sync task. A new cache broadcast cancels the previous task before starting
     * another, and onStop cancels it, so at most one result normally redraws the list.
     */
    private CacheSyncTask cacheTask;

    /**
     * View inflated for the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position. The trackInfo* fields below hold the texts
     * it shows; they are saved and restored, so a recreated dialog shows the same content.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. While it is non-null, a fetch and its progress dialog
     * are pending. It is parcelled into the saved state, and initialize treats its presence as
     * restoring track info.
     */
    AudioItem gettingTrackInfo;
    /**
     * Task fetching details for gettingTrackInfo. Cancelling the progress dialog or destroying the
     * activity cancels it, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Holds the uri of the last live stream whose details fetch failed with code -1 or -3.
     * isNewBadHtml compares a uri with it, so that uri is not fetched again and gets empty details
     * instead. It is volatile so a write from a task callback is seen by the thread that later
     * reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the track arrays need the manager. It decides whether
     * the playlist is loaded or expanded by the manager, saved on stop and reloaded in onRestart,
     * and whether the refresh action appears.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not set yet. onCreate fills it from AppResources.getThemeId, and the share handlers
     * pass it to AppResources.getAppName for the fallback share text.
     */
    int defaultColor = -1;

    /**
     * Refresh action item from the current options menu. It is null when the menu has not been
     * built or when refresh was removed because needRefresh was false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the refresh animation made while refreshItem was still null.
     * onCreateOptionsMenu replays it once the item exists, and the flag is saved so the request
     * survives recreation.
     */
    private boolean startProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for an
     * expandable playlist.
     */
    private boolean needRefresh;

    boolean showingTrackInfo;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist position carried across the
     * write-settings screen and the storage permission request. -1 in either means nothing is
     * pending. Every decline, cancel and finished path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    private Toast toast = null;

    private int color = -536870913;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as a bind
     * is sent, so a second onStart before the connection arrives does not bind again.
     * releaseServices clears both.
     */
    private boolean serviceBound = false;
    /**
     * Set by onStart and by playTrack when they bind; cleared only by releaseServices, and only
     * when a connection had arrived.
     */
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean blinkOn = false;
    /**
     * Handler tied to the looper of the thread that constructs the activity. Task callbacks post
     * their dialog changes through it so the dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Position from the KEY_AUTOPLAY_TRACK extra, -1 when unset. Whichever of onServiceConnected
     * or refreshPlaylistView first has both a playlist and a service plays it and resets it to -1,
     * so it plays once.
     */
    private int autoPlayTrack = -1;

    private PlaylistLoader pendingCacheLoader;

    /**
     * Binding callbacks for the player service. The service object is taken from the weak
     * serviceRef in the shared ServiceBinder.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // A paused service on this playlist shows a blinking time, as the Paused broadcast
            // would, because that broadcast may have been sent while this screen was not
            // listening.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles the two playlists. A service with no or an empty playlist receives this
            // one with autoplay off. If the service already holds an equal list, this screen
            // adopts the service's instance so current index and state stay shared. Otherwise the
            // service keeps its own list.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopting the service instance also means the adapter must be told, or the
                    // rows would keep drawing the old copy.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The launch extra wins over pendingAutoPlay. Both are cleared after one play so a
                // reconnect does not restart the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so the
            // UI helpers may still call the old instance.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The service is first pointed at the shared cache file, then this screen's own cache
            // file is merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio76007_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing pendingCacheLoader drops any load waiting on the cache service.
            cacheBound = false;
            pendingCacheLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible, which makes the time
     * blink while paused. Every place that stops it also forces the view visible so the time
     * cannot stay hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service position. It re-posts itself one
     * second later only while the service reports playing, so pausing or stopping ends the loop
     * without a separate cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();

                    // The service reports -1 when it has no position, and the time then reads
                    // "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }

                    // The loop posts on the seek bar when there is one, otherwise on the time
                    // view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    int currentTime = audioService.getPosition();

                    if (currentTime != -1) {
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Mirrors player broadcasts into the controls and list. Each playback state sets the
     * play/pause buttons, the blinking and the elapsed time, and every state change ends by
     * redrawing the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A service bound to another playlist, or no service at all, leaves every broadcast in
            // this empty branch, so the controls only ever mirror this screen's own playlist.
            if (!isPlayingThisPlaylist()) {
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
                intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf needs the exact constant name: a missing STATE extra
                // throws NullPointerException and an unknown name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    // The seek bar may not have been looked up yet, so it is found lazily before
                    // being reset to 0.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked on stop unless it already shows the no_track text,
                        // so a stopped player does not keep showing the previous track name.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                    // Pause shows the play button and starts the time blinking; Playing, Stopped
                    // and Preparing stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    // While a track prepares, the pause button is shown early by passing true, and
                    // the time and seek bar start from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    default:
                        break;
                }

                // Rows draw playing and paused marks, so every state change redraws the whole
                // list.
                RecyclerView list = recyclerView;
                RecyclerView.Adapter adapter = list.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);

                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);

                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no_track string. Non-empty text is dropped
                // when the service is stopped and the title is not no_track. For example, text
                // arriving after Stop while statusText still holds a track name is replaced by "",
                // keeping the blank title set by the Stopped case.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action)) {
                // Errors replace the track title; a missing message leaves the title as it was.
                String errorText = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Cache broadcasts (loaded, downloaded, deleted, error) all restart the sync. cancel(true) on
     * the previous task makes its item loop stop at the next isCancelled check and keeps its
     * onPostExecute from redrawing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache records changed, so they are checked again against the files and the player.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio76007.this;
            cacheTask.execute();
        }
    }

    /**
     * Applies results of the playlist manager's load, expand, save and error broadcasts to the
     * screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSameAs must compare
                // the service's list with the old one. A service with no playlist also counts as
                // playing this one, so it receives the new list.
                boolean playingThis = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result through a static slot rather than the intent. The
                // repeat mode is reset to OFF, and shuffle comes from getShuffleMode so a stored
                // choice wins.
                Playlist newPlaylist = Radio76007_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // A loaded list is written back to Radio76007_playlist.json through
                    // savePlaylist.
                    savePlaylist();

                    // The service gets the new list only when it was playing this screen's list,
                    // so a service playing some other list is left untouched.
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file could not be loaded, the list is rebuilt from resources;
                // expandPlaylist also starts the refresh animation.
                expandPlaylist();
            } else if ("com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio76007_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The expanded branch does not call savePlaylist, because the expand request
                    // already asked the manager to save after expanding.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when the manager returned no playlist, so the spinner
                // cannot run forever.
                stopRefreshAnimation();
            } else if ("com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable shadows the statusText field, so manager errors never change
                // the track title. Only ERROR_EXPANDING has an effect, ending the refresh
                // animation; valueOf throws on a status name that is not a PlaylistStatus
                // constant.
                String statusText = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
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
     * Restores saved state, reads the autoplay extra and chooses how the playlist is obtained. It
     * must run after onCreate has set up recyclerView, because the non-expandable branch fills the
     * list at once.
     */
    private void initialize(Bundle savedInstanceState) {
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

            // A pending details fetch counts as restoring track info, which later makes the
            // playlist load use a max age of 0.
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored text goes straight into the title view so it shows before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // When the extra is missing the default -1 leaves autoplay off.
            autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }

        pendingAutoPlay = false;

        // A load already in progress in the manager is not restarted. In that case only a fresh
        // launch recomputes expandability, while a recreated screen keeps its saved flags, and the
        // refresh animation resumes if the manager is expanding.
        if (!Radio76007_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76007_track_types, R.array.Radio76007_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Example: a fresh launch with no dialog sends 86,400,000; a recreation with the
                // track info dialog shown or pending sends 0.
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo)
                    ? RESAVE_PLAYLIST_MILLISECS
                    : 0L;

                startPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable list is built at once from the four resource arrays, with
                // automatic source, repeat OFF and the stored shuffle mode, and shown through
                // refreshPlaylistView.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio76007/radio_playlist_403328_432666_76007";

                Playlist.PlaylistExpander expander = playlistExpander.addTracks(this, R.array.Radio76007_track_files, R.array.Radio76007_track_titles, R.array.Radio76007_track_descriptions, R.array.Radio76007_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76007_track_types, R.array.Radio76007_track_files);
                needRefresh = playlistExpandable;
            }

            // Resuming the animation lets the user see that the expand started before recreation
            // is still running.
            if (Radio76007_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme, since no
        // swatch colour is known yet.
        applyToolbarColors(-1);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, then stores its name under
     * REPEAT_MODE in the shared prefs, which the repeat indicator reads to step to the next mode.
     * A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String finalMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((finalMessage != null) && (finalMessage.length() > 0)) {
            showToast(finalMessage);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, which may be a
     * different object, and stores its name under PLAYLIST_MODE, which getShuffleMode reads before
     * any other source.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String finalMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Without a bound service there is no service playlist to update, and only the local one
        // and the prefs change.
        Playlist servicePlaylist = (audioService != null)
            ? audioService.getPlaylist()
            : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((finalMessage != null) && (finalMessage.length() > 0)) {
            showToast(finalMessage);
        }
    }

    /**
     * Asks the manager to save the current playlist. The playlist goes into the manager's static
     * slot before the service is started, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.action.SAVE", null, this, Radio76007_PlaylistManager.class);
        managerIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76007_playlist.json");
        // The slot must be filled before startService, or the manager could run and save whatever
        // the slot held before.
        Radio76007_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Undoes everything onStart set up. cacheBound is true as soon as bindService accepted the
     * bind, so the cache binding is released even if it never connected. Each receiver is
     * unregistered and nulled so the next onStart registers a fresh one.
     */
    private void releaseServices() {
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped so the setters look them up again next time.
        trackTitleView = null;
        seekBar = null;
    }

    /**
     * Syncs the controls with the service, but only while it plays this playlist. The title is set
     * only when the title view has not been looked up yet, which is the case after releaseServices
     * or playTrack cleared it.
     */
    private void updatePlayerUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();

                if (currentTime != -1) {
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    setCurrentTime("0:00");
                }

                // The progress loop is started one second later and keeps re-posting itself while
                // playback continues.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows the playlist in the list, creating the adapter once and afterwards only swapping its
     * playlist. It restores the scroll position saved as listIndex by savePlaybackState, then runs
     * any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter list = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76007);
            recyclerView.setAdapter(list);
        } else {
            PlaylistAdapter audioList = (PlaylistAdapter) recyclerView.getAdapter();

            if (audioList != null) {
                audioList.setPlaylist(playlist);
            }
        }

        // getPreferences is private to this activity and differs from the shared file returned by
        // getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Autoplay runs only when the service is stopped, or paused on some other list.
            // Example: autoPlayTrack 2 with the service paused on this same list plays nothing,
            // and autoPlayTrack is still reset to -1, so the paused track is not interrupted.
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
     * the result arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio76007_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio76007/radio_playlist_403328_432666_76007";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The manager starts from this skeleton holding only path, source, modes and owner, so
        // those settings survive the expansion.
        Radio76007_PlaylistManager.setCurrentPlaylist(expander.build());

        // the manager expands the track list from these resources
        managerIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76007_track_files);
        managerIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76007_track_titles);
        managerIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76007_track_descriptions);
        managerIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76007_track_types);
        managerIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76007_playlist.json");
        // SAVE_AFTER_EXPANDING is why the PLAYLIST_EXPANDED handler does not save again.
        managerIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file with the given max age in milliseconds; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent managerIntent = new Intent("com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.action.LOAD", null, this, Radio76007_PlaylistManager.class);
        managerIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76007_playlist.json");
        managerIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * statusText is updated even when the view does not exist yet, so the text is saved with the
     * state and the Stopped check still sees it.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The view is found lazily because the controls come from an inflated stub and releaseServices
     * may have dropped other cached views.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * One Toast is reused, so quick messages replace the shown text instead of queuing a new toast
     * each time; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message == null) || (message.length() == 0)) {
            return;
        }

        // The toast is created with empty text and the real message is set below, so the same
        // object serves every message.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Picks the control colour and tints the play, pause and stop icons and the title and time
     * text. -1 means take the text colour of the toolbar theme; if that theme resolves to 0 the
     * previous colour is kept. Any other value is used as given.
     */
    private void applyToolbarColors(int foreground) {
        if (foreground == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                Context themeColor = ThemeUtils.getThemedContext(this, theme);
                color = ThemeUtils.getTextColor(themeColor);
            }
        } else {
            color = foreground;
        }

        toolbarTextColor = color;
        // The theme is looked up again here because the first lookup only happens on the -1 path,
        // while toolbarTextColor needs it on both paths.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            Context themeColor = ThemeUtils.getThemedContext(this, theme);
            toolbarTextColor = ThemeUtils.getAccentColor(themeColor, color);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(color);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(color);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null) {
            stopView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only when a service is bound, this screen has a playlist, and that playlist isSameAs
     * the one the service holds.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * plays this playlist. Example: playing true while the service plays another list leaves play
     * visible and pause gone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * One prefs file shared by name, holding REPEAT_MODE and PLAYLIST_MODE, unlike the
     * per-activity prefs used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode in order of precedence: stored PLAYLIST_MODE, then the local playlist, then the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", "")) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * First step of setting a sound on systems that gate system settings. The type and position
     * wait in the pending fields while the user visits the system screen for this package, and
     * onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingRequestCode = type;
        pendingPermissionCode = itemId;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen for this package, and its return comes back
                        // through onActivityResult with PERMISSION_WRITE_SETTINGS_REQUEST_CODE.
                        Intent intent = new Intent(MANAGE_WRITE_SETTINGS_ACTION);
                        Uri uri = Uri.parse("package:com.pelsazo.Dubstep.Radio");
                        intent.setData(uri);
                        Radio76007.this.startActivityForResult(intent, PERMISSION_WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    // The negative button shares this listener, so any other button clears the
                    // pending request.
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;

                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Before API 23 (M) there is no runtime check and writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder = builder.setMessage(message)
                         .setPositiveButton(android.R.string.ok, listener)
                         .setNegativeButton(android.R.string.cancel, listener)
                         .setOnCancelListener(cancelListener);

        AlertDialog confirmDialog = builder.create();

        confirmDialog.show();
    }

    /**
     * Background check that brings each playlist item's cache record in line with the files on
     * disk and the player state. It reads the activity's fields from the worker thread, returns
     * whether any record changed, and onPostExecute redraws the list on the main thread only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio76007 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            // The playlist reference is read once, so a playlist swap during the run does not
            // change which items are checked.
            Playlist current = activity.playlist;
            Playlist playlist = current;

            // Both a playlist and a bound cache service are needed; otherwise nothing is checked
            // and false is returned.
            if ((current != null) && (activity.audioCacheService != null)) {
                boolean networkAvailable = NetworkState.isStorageAvailable();
                boolean networkMetered = NetworkState.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThis = current.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), so isCurrentItem
                    // is true only for an item that isSameAs that empty item.
                    AudioItem currentItem = playingThis
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int size = current.size();

                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem audioItem = current.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        // Only items the cache service reports as downloaded get their record
                        // checked against the disk.
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);

                            // A record marked saved whose file is gone loses its saved mark. When
                            // NetworkState.isStorageAvailable returned false, every fileExists is
                            // false, so every saved record is unmarked.
                            if (cacheItem.saved) {
                                boolean fileExists = (
                                    networkAvailable &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
                                );

                                if (!fileExists) {
                                    activity.audioCacheService.setItemSaved(uri, false);

                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = (
                                    networkAvailable &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
                                );

                                if (fileExists) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // QUEUED items start downloading only when
                            // NetworkState.isAutoDownloadEnabled is true and the item can be
                            // downloaded and is not a live stream.
                            if (networkMetered && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!playingThis || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }
                        }

                        // This runs for the current item even when it has no download, so its
                        // record follows the player: STREAMING or PLAYING while playing, PAUSED
                        // while paused.
                        if (playingThis && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(uri,
                                    activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING
                                );

                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; playing states are left
                    // as they are.
                    int size = current.size();

                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem audioItem = current.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        if (!(activity.audioCacheService.isDownloaded(uri)))
                            continue;

                        CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);

                        if (cacheItem.saved) {
                            boolean fileExists = (
                                networkAvailable &&
                                    (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    cacheItem.fileName.length() > 0 &&
                                    (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
                            );

                            if (!fileExists) {
                                activity.audioCacheService.setItemSaved(uri, false);

                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = (
                                networkAvailable &&
                                    (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    cacheItem.fileName.length() > 0 &&
                                    (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
                            );

                            if (fileExists) {
                                activity.audioCacheService.setItemSaved(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }
            } else if (current != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        /**
         * Runs on the main thread with the Boolean from doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task never redraws, so a replaced task's result cannot overwrite newer
            // state.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView list = activity.recyclerView;
                    RecyclerView.Adapter adapter = list.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the content ad into the same layout that initialize fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Stores the dialog, title and refresh state that initialize reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfo);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is written only while the dialog is shown and inflated; otherwise
        // initialize's default of 0 applies after recreation.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgress);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76007_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Setup order matters: controls are inflated from the stub and wired before initialize, and
     * recyclerView and its layout manager must exist before initialize fills the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76007_activity_title);

        // The music_controls stub receives the radio_controls layout; if inflation gives no view,
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id set in its own layout.
            stub.setInflatedId(View.NO_ID);
            View playerControls = stub.inflate();

            if (playerControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppResources.getThemeId(this);
        }

        // initialize runs last, after the views it touches exist.
        initialize(savedInstanceState);
    }

    /**
     * On return to a stopped screen, an expandable playlist is refreshed by the manager: an
     * EXPANDED status expands again, and a SAVED status reloads with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio76007_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(RESAVE_PLAYLIST_MILLISECS);
            }
        }
    }

    /**
     * Binds both services and registers the four receivers; each is guarded, so repeated onStart
     * calls without onStop do not double-bind or double-register.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 3, the same type this screen
        // writes to audioService.playerType everywhere.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // cacheBound takes bindService's result, true as soon as the bind is accepted, so
            // releaseServices unbinds even before a connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach these receivers.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76007.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // If audioService still holds the instance from an earlier connection, the controls sync
        // now rather than waiting for the new connection.
        updatePlayerUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and current track each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops the blink with the time visible, saves an expandable playlist unless the manager is
     * already saving, cancels the cache sync and releases services and receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Skipping while the manager saves avoids queuing a second save of the same file.
        if (playlistExpandable && !Radio76007_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        releaseServices();

        stopRefreshAnimation();
    }

    /**
     * Cancels any details fetch and drops references before the base class tears the activity
     * down.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background colour of -1 leaves the controls' background unchanged; the text colour is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);

            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(bodyTextColor);
    }

    /**
     * Return from the write-settings screen. Permission is judged by canWriteSettings rather than
     * resultCode; if granted, the storage permission step follows, otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPermissionCode != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a sound: needs WRITE_EXTERNAL_STORAGE. Missing permission leads to a
     * rationale dialog or a direct request, using the sound type as request code so
     * onRequestPermissionsResult knows which sound was meant. With permission held, the sound is
     * set now. Example: type 2 with position 5 and permission granted calls setRingtone(5,
     * TYPE_NOTIFICATION) and clears the pending fields.
     */
    private void setSoundWithPermission(int type, int itemId) {
        pendingRequestCode = type;
        pendingPermissionCode = itemId;

        // The pending fields are set before this check so the permission paths can finish the
        // request later.
        boolean havePermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!havePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio76007.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);

                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;

                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // The request code equals the sound type, 1, 2 or 3.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the context menu sound types 1, 2 and 3 to ringtone, notification and alarm;
            // any other type does nothing.
            switch (type) {
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);

                    break;
                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);

                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Finishes a storage permission request started with a sound type as request code, using the
     * stored position. Only the first grant result is checked, and an empty result counts as
     * denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        // Cleared on every path, including codes handled by the base class.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Starts SetRingtoneService for the chosen item with its folder and sound type. It refuses
     * with a toast when external storage is not mounted, there is no playlist, the position is
     * invalid, the item is a live stream, or a ringtone is asked for on a device without
     * telephony.
     */
    private void setRingtone(int itemId, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemId)
                    ? playlist.getItem(itemId)
                    : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeText = getSoundLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeText);
                        Toast toast = Toast.makeText(Radio76007.this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // The telephony check applies only to TYPE_RINGTONE; notification and
                        // alarm sounds are allowed on any device.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Radio76007.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(Radio76007.this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(Radio76007.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String typeText = getSoundLabel(type);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeText);
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Callers pass only RingtoneManager's ringtone, notification and alarm constants; any other
     * type throws IllegalArgumentException.
     */
    private String getSoundLabel(int type) {
        int resId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;

                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;

                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;

                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String typeText = getString(resId);
        return typeText;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a reported PHONE_TYPE_NONE
     * hides ringtone options.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Collapses the refresh action view and clears any request waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgress = false;
    }

    /**
     * Without a menu item yet, the request is stored in startProgress for onCreateOptionsMenu to
     * replay.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Hands a new playlist to the service while keeping the service's place in it. When the
     * service holds a different but matching list, its current track index and player state are
     * carried over. A non-matching list returns early and the service keeps its own. A service
     * with no playlist simply receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service already holds this screen's playlist object there is nothing to
                // carry over, only the state.
                if (servicePlaylist != playlist) {
                    // A non-matching service list is left alone, so loading this screen's list
                    // never replaces something else playing.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();

                    // The service index is trusted only if it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as the
                    // same item and then by uri. Example: index 3 while the current item now sits
                    // at 5 gives indexOf 5, and the new list's current index becomes 5.
                    if ((serviceIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            serviceIndex = newPlaylist.indexOf(audioItem);

                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // The new list takes the service's playback state so the rows draw it correctly.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Runs on every showDialog. For track info it fills the inflated view from the trackInfo*
     * fields. For the progress dialog it starts the fetch for gettingTrackInfo: live streams use
     * StreamInfoTask, asset files AssetInfoTask, and other uris RemoteInfoTask. Every result
     * reaches the track info dialog through showTrackInfo or the tag callback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional field hides its heading, line and text together when empty.
                    // Example: an empty album hides all three album views.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll runs after the description is laid out;
                                // ScrollView clamps scrollTo to its content, which would reduce
                                // the restored offset before layout.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Captured as final so the callbacks below show details for this item even if
                // gettingTrackInfo changes.
                final AudioItem item = gettingTrackInfo;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A uri equal to lastBadHtml is not fetched again.
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfo = item;

                            StreamInfoTask.LoadCallback streamListener = new StreamInfoTask.LoadCallback() {
                                @Override
                                public void onLoaded(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only codes -1 and -3 keep the URI, so it is not asked again.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = html;
                                    }
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // Empty details make showTrackInfo show only the title and
                            // description.
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfo = item;

                        final TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                if (trackInfo == null) {
                                    showTrackInfo(item, null);
                                    return;
                                }
                                // Found tags are shown with the item's own title and description.
                                currentTask = null;
                                gettingTrackInfo = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = item.title;
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Assets are read through a file descriptor; openFd throws IOException for
                        // a missing asset or one stored compressed.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;

                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the uri as given.
                            if (folder != null && !("".equals(folder))) {
                                filename = folder + "/" + filename;
                            }

                            try {
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // On failure the fetch state is cleared and the dialogs are
                                // swapped after onPrepareDialog returns, so the progress dialog is
                                // removed and basic details are shown.
                                currentTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            currentTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed again once this call
                    // has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * True for any non-null uri other than the one stored in lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Turns fetched stream details into dialog texts and shows the track info dialog. Fetch state
     * is cleared at once, while removing the progress dialog and showing the result is posted to
     * the handler's thread, so task callbacks can call it from any thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        currentTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String artist = "";

                    // TrackInfo2.empty() is compared by reference; only other details objects fill
                    // the stream fields.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String line = System.getProperty("line.separator");

                        // Example: item title "Station" and song title "Song" give "Station", two
                        // line separators, then "Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline from status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(
                            trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                        ) + line + getString(
                            R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners
                        ) + line + getString(
                            R.string.metadata_peak_listeners, trackInfo.peakListeners
                        ) + line + getString(
                            R.string.metadata_max_listeners, trackInfo.maxListeners
                        ) + line + getString(
                            R.string.metadata_bitrate, trackInfo.bitrate
                        );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = artist;
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The progress dialog is
     * removed after each fetch, so the next request builds a fresh one and onPrepareDialog starts
     * a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

                break;
            // Cancelling by back stops the running fetch and clears its state; when no task runs,
            // the dialog is just dismissed.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            gettingTrackInfo = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            default:
                dialog = super.onCreateDialog(id);

                break;
        }

        return dialog;
    }

    /**
     * The share item is forced onto the toolbar when showShareAction is set. The refresh item is
     * kept only when needRefresh is set, and a refresh animation requested earlier is replayed
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        // refreshItem is null whenever refresh is removed, so the animation helpers do nothing.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions; items returning handled false also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // The list position is saved before the list is rebuilt.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            case R.id.share:
                // Share text comes from the service's current track when it has one: its title
                // unless that is no_track, then its uri if shareable. Without a track, the
                // playlist's current item is used.
                String nowPlayingString = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingString = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.hasShareableUrl()) {
                        if (nowPlayingString.length() > 0) {
                            nowPlayingString += " ";
                        }

                        nowPlayingString += audioItem.uri;
                    }
                } else {
                    // A current index of -1 leaves the text empty, so the fallback below is used.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        nowPlayingString = buildNowPlayingText(audioItem);
                    }
                }

                // Empty text falls back to listening_to with the app name.
                if (nowPlayingString.length() == 0) {
                    nowPlayingString = getString(R.string.listening_to, AppResources.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
                startActivity(shareIntent);

                break;
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();

                break;
            // Shuffle items also reach the base class after applying the mode.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;

                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;
            // The stop item sends the service's stop action.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            default:
                handled = false;
                break;
        }

        // The base class decides for unhandled items.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Builds "title (artist, album, year) uri" inside listening_to. Missing parts are left out
     * with their commas, the brackets are dropped when none exist, and an untitled item uses its
     * uri alone. Example: title "Song", artist "Band", album "Live", no year, not shareable gives
     * "Song (Band, Live)".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String songName = "";

        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                songName = audioItem.title;

                // The bracket opens only when at least one of artist, album or year is present.
                if (haveArtist || haveAlbum || haveYear) {
                    songName += " (";

                    if (haveArtist) {
                        songName += artist;

                        if (haveAlbum) {
                            songName += ", " + album;
                        }

                        if (haveYear) {
                            songName += ", " + year;
                        }
                    } else if (haveAlbum) {
                        songName += album;

                        if (haveYear) {
                            songName += ", " + year;
                        }
                    } else if (haveYear) {
                        songName += year;
                    }

                    songName += ")";
                }

                // The uri is appended only when hasShareableUrl is true.
                if (audioItem.hasShareableUrl()) {
                    songName += (songName.length() > 0) ? " " : "";
                    songName += audioItem.uri;
                }
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                songName = audioItem.uri;
            }
        }

        String nowPlayingText = getString(R.string.listening_to, songName);
        return nowPlayingText;
    }

    /**
     * First fully visible row. When none is fully visible the layout manager returns -1, which is
     * stored as 0.
     */
    int getListIndex() {
        int position;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }
        } else {
            position = 0;
        }

        return position;
    }

    /**
     * Saves the list position and, when there is a playlist, its player state name and current
     * index into the per-activity prefs. refreshPlaylistView reads listIndex back.
     */
    void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int position = getListIndex();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", position);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Routes taps on the player controls. Play, pause and stop go to the service. Previous and
     * next go to the service when it plays this playlist, and otherwise move the local cursor and
     * redraw. The shuffle and repeat indicators step through their modes and show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play gives the service this playlist and asks for its current index with player type 3;
        // without a playlist the index is 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays something else, previous and next only move this list's
            // current item.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView list = recyclerView;
                    RecyclerView.Adapter adapter = list.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView list = recyclerView;
                    RecyclerView.Adapter adapter = list.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The indicator flips between SEQUENTIAL and SHUFFLE using getShuffleMode's
            // precedence.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The stored mode, defaulting to "OFF", steps OFF to ONE_TRACK to ALL_TRACKS and back
            // to OFF.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));

                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id is the list
     * position, which onContextItemSelected decodes: 6 details, 1 to 3 sounds, 4 share, 11 to 13,
     * 18 and 19 cache actions. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching setRingtone's
            // check.
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Cache entries for files that can be downloaded; live streams have no end.
            if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset);
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Decodes context menu choices: the group id picks the action and the item id is the playlist
     * position. Any group without a case goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // Item id -1 carries no position, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent intent;

            switch (item.getGroupId()) {
                // Sound groups first need write-settings access, then storage permission through
                // setSoundWithPermission; the sound type is also the request code.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    break;
                // Shares the tapped item using the same text as the toolbar share.
                case 4:
                    if (shareAllowed) {
                        intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String nowPlayingString = buildNowPlayingText(audioItem);

                                if (nowPlayingString.length() == 0) {
                                    nowPlayingString = getString(R.string.listening_to, AppResources.getAppName(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                // Marks the item as fetching and shows the progress dialog; onPrepareDialog starts
                // the actual fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(index);

                        if (trackInfoItem != null) {
                            trackInfoItem.type.isLiveStream();

                            gettingTrackInfo = trackInfoItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                // Downloads a track and plays it when done. A PLAY intent for position, playlist
                // id, manager prefix and title is wrapped in a PendingIntent, along with one that
                // reloads the playlist file. The cache service queues the download with it, or,
                // when the cache service is not bound, a DOWNLOAD intent with AUTOPLAY is sent
                // instead.
                case 11:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);

                        if ((cacheItem != null) && cacheItem.isDownloadable() && (!cacheItem.type.isLiveStream())) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct, since PendingIntents with equal intents and the same
                            // request code ignore extras and would be reused.
                            int speechId = IdGenerator.next();

                            Playlist targetPlaylist = playlist;
                            String title = cacheItem.title;
                            Intent playIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);

                            if (targetPlaylist != null) {
                                playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", targetPlaylist.id);
                            }

                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76007_PlaylistManager.getPrefix());

                            if (title != null && !(title.isEmpty())) {
                                playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", title);
                            }

                            // The manager load intent is wrapped so the player can reload the
                            // saved playlist when it starts the track.
                            Intent managerIntent = Radio76007_PlaylistManager.createLoadIntent(this, "Radio76007_playlist.json");
                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, speechId, playIntent, 0);

                            if (playPendingIntent != null) {
                                // A bound cache service is used directly; otherwise the request
                                // goes through startService.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(cacheItem.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                // Download without autoplay, by direct call when the cache service is bound,
                // otherwise with an intent.
                case 12:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);

                        if ((cacheItem != null) && cacheItem.isDownloadable() && (!cacheItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(cacheItem.uri);
                            } else {
                                intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem cacheItem = playlist.getItem(index);

                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }

                    break;
                // Groups 14 and 15 both play the track at the position.
                case 14:
                case 15:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                // Pause and stop act only when the service plays this playlist and the position is
                // its current track.
                case 16:
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;
                // Reset puts the cached progress back to 0. If the track is the one playing,
                // playback stops first, and the list is redrawn whenever progress changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean notifyChanged = false;

                        if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            notifyChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            notifyChanged = true;
                        }

                        if (notifyChanged) {
                            RecyclerView list = recyclerView;
                            RecyclerView.Adapter adapter = list.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Delete removes the cached copy, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);

                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(cacheItem.uri);
                            } else {
                                intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Plays the track at the position through the service. The current index is set first, the
     * item is checked through the adapter, and nothing more happens without an item or a bound
     * service. Afterwards the title view is dropped so updatePlayerUi sets it again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter must already exist, so this needs refreshPlaylistView to have run.
        PlaylistAdapter audioList = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = (audioList != null)
            ? audioList.getItem(trackIndex) : null;

        if (audioItem == null) {
            return;
        }

        // Without a service only the current index changes.
        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Clearing the cached view makes updatePlayerUi write the new title.
        trackTitleView = null;

        // If the connection was lost, the play intent also binds the service; onServiceConnected
        // then updates the controls.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }
}
