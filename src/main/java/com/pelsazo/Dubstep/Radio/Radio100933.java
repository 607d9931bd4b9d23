/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * drives playback by sending intents to AudioService while reading that service's state through a
 * bound connection. Loading, expanding and saving the playlist are handed to
 * Radio100933_PlaylistManager: the playlist travels through that class's static current playlist,
 * and results come back as local broadcasts. onStart binds AudioService and AudioCacheService and
 * registers four receivers; onStop unregisters the receivers and unbinds. The playlist field is
 * shared by the UI, the service sync code and the background CacheSyncTask, and several paths swap
 * in the service's own instance so both sides see one object. Context menu items carry the
 * playlist index as their item id and an action code as their group id, and onContextItemSelected
 * decodes that pair.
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

// Playlist player Activity.
public class Radio100933 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean isEnabled = true;
    /**
     * Shared helper, used here only by isParentReachable to test the "material" theme.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

	// Member variables
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when no title view exists, so it can be
     * saved in the instance state and compared against the no_track string by the receivers.
     */
    private String statusText;
    /**
     * When true, the next auto-play check starts track 0. onCreate resets it, and
     * refreshPlaylistAdapter and onServiceConnected clear it once they act on it.
     */
    private boolean autoPlayPending;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every use
     * null-checks it, because broadcasts and clicks can arrive before the connection completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true between onServiceConnected and an unbind or disconnect. serviceStarting
     * marks a bind already requested, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Holds the return value of bindService for the cache service. onStop uses it to decide
     * whether to unbind.
     */
    private boolean cacheBound;
    private PlaylistLoader cacheHelper;
    /**
     * Playlist shown in the list. It is replaced when the manager broadcasts a loaded or expanded
     * list, and by the service's own instance when the two match.
     */
    private Playlist playlist;
    /**
     * True when the playlist comes from a saved or expanded file rather than straight from
     * resource arrays. It decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu. onCreateOptionsMenu removes that item when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress made before the menu item existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean startProgressWhenReady;
    private boolean retainingConfig;
    /**
     * Refresh item found in onCreateOptionsMenu. It is null when the menu is not built yet or the
     * refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Index read from the AutoPlayTrack intent extra, or -1 when there is none. It is reset to -1
     * once an auto-play check has used it.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Content view of the track info dialog (id 2). It is inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * True while the track info dialog is meant to be open. It is saved across recreation and
     * cleared by the dialog's OK button or by cancel.
     */
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched. It is saved as a Parcelable so a fetch can restart
     * after recreation.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll of the description area. It is saved from the live view and reapplied after
     * the dialog is rebuilt.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the track info dialog. An empty or null value hides that section's heading,
     * line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Stream URI whose info request last failed with code -1 or -3. It is volatile so a write made
     * from any thread is seen by the next read on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Running track info task. The progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask metadataTask;

    // UI
    private TextView trackTitleView;
    /**
     * Found lazily by setTimeText. The pause blinker shows and hides it.
     */
    private TextView timeCurrentView;
    /**
     * Only looked up lazily in the Stopped branch of the receiver. Every use is null-checked, and
     * onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * Created and registered in onStart; unregistered and nulled in onStop. A non-null value means
     * the receiver is registered.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * List view and its manager. savePlaybackState and refreshPlaylistAdapter store and restore
     * the scroll position through them.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Buttons looked up on first use. Their visibility is switched by updateControls.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Decides whether onCreateOptionsMenu pins the share item or removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Theme id, or -1 until onCreate resolves it. It is passed to AppResources.getAppName when
     * share text falls back to the app name.
     */
    int themeIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Gate the context menu entries and, again, the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Flipped on each blink tick. It picks the visibility the time text gets next.
     */
    private boolean progressToggle = false;
    /**
     * Starting values. applyThemeColors overwrites playerColor and controlsColor once theme colors
     * are known.
     */
    private int playerColor = -536870913;
    private int controlsColor = -536870913;

    /**
     * Local broadcast manager. All four receivers are registered through it, so only broadcasts
     * sent inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Current cache sync task. A new broadcast cancels it before starting another.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Single reused toast, so quick successive messages replace each other instead of queuing.
     */
    private Toast toast = null;
    /**
     * Bound to the looper of the thread that constructs the activity. Dialog work from task
     * callbacks is posted to it.
     */
    private final Handler handler = new Handler();

    // Asks the user to allow writing system settings before a tone is set
    private void requestWriteSettingsPermission(int request, int id) {
        // Store type for later
        pendingPermissionRequest = request;
        pendingPermissionType = id;

        // Prompt the user
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open permission activity
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                    Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                            // Request code 50 is the one onActivityResult checks to resume the
                            // tone request.
                            startActivityForResult(intent, 50);
                            break;
                        // The negative button also ends up here, because showPermissionDialog
                        // gives both buttons the same listener.
                        default:
                            // Clear pending type
                            pendingPermissionRequest = -1;
                            pendingPermissionType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending type
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    // Checks permission and calls setAsTone().
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Second step of setting a tone, after write-settings access is granted. The request code (1,
     * 2 or 3) doubles as the runtime permission request code, so onRequestPermissionsResult can
     * map the answer back to a tone type.
     */
    private void checkPermissionAndSetTone(int request, int id) {
        // Store values for later
        pendingPermissionRequest = request;
        pendingPermissionType = id;

        // Check permission
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform says an earlier request was
            // declined. Otherwise the permission is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Get user approval
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permission
                                        ActivityCompat.requestPermissions(Radio100933.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        // Clear pending type
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear pending type
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }

        } else {
            // Save the content
            switch (request) {
                case 1:
                    setAsTone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsTone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsTone(id, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear pending type
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    // Listens for changes in audio service state
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles five local broadcast actions from the audio service. Each one is dropped unless
         * the service holds a playlist that matches this one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Check intent
            String action = intent.getAction();

            // Ignore broadcasts when our playlist is not the one playing
            if (!isPlaylistPlaying())
                return;

            // The STATE extra must hold the exact name of a PlaybackState constant, because
            // valueOf looks it up by name.
            if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action)) {
                // Player state changed
                String stateString = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
                intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // A new track is starting, so the title comes from the service and the
                    // position display goes back to 0:00.
                    case Preparing:

                        // Show the now playing text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update controls
                        updateControls(true);

                        // Stop blinker
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();

                            // Ensure time view is visible
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");

                        break;
                    // The seek bar reference may have been cleared by onStop, so it is looked up
                    // again here before the position is reset.
                    case Stopped:

                        // Reset seekbar
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        // Clear position
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        // Update button state
                        updateControls(false);

                        // Stop blinker
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();

                            // Ensure time view is visible
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title unless it already shows 'No Track'
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // The Playing, Preparing and Stopped branches all stop the blinker and force
                    // the time text visible, so a blink cycle never leaves it hidden.
                    case Playing:

                        // Show playing status
                        refreshPlaybackUi();

                        // Update controls
                        updateControls(true);

                        // Stop blinker
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();

                            // Ensure time view is visible
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Only Paused starts the blinker. Each tick flips the time text's visibility
                    // until another state stops it.
                    case Paused:

                        // Update controls
                        updateControls(false);

                        // Start blinking when we pause
                        if (progressBlinker != null) progressBlinker.start();

                        break;
                    default:
                        break;
                }

                // Refresh list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seekbar
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update title text
                String text
                        = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A non-empty text is blanked
                // while the service is stopped, unless the title already shows no_track.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Track change is handled by STATE_CHANGED

            } else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action)) {
                // Show the message
                String error
                        = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
                // Errors without a message leave the title unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Receiver for audio cache service broadcasts; they are not acted on
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Restarts cache reconciliation for the LOADED, DOWNLOADED, DELETED and ERROR actions it
         * is registered for. Any running sync is cancelled first, so one task runs at a time.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache records changed, so they are checked again against the files and the player.
            stopCacheSyncTask();
            // The activity reference must be set before execute, because doInBackground reads
            // every field through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio100933.this;
            cacheSyncTask.execute();
        }
    }

    // Listens for changes in playlist manager state
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's five actions. Loaded and expanded lists replace the playlist
         * field, a missing saved list triggers an expand, and expand errors end the refresh
         * progress.
         */
        @Override
        public void onReceive(Context rcontext, Intent intent) {

            // Check intent
            String action = intent.getAction();
            // The match with the service is computed before the playlist field is replaced, so it
            // compares the service against the previous list.
            if ("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Does the service have no playlist or ours?
                boolean servicePlaylistMatches = false;
                if (audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist)))
                    servicePlaylistMatches = true;

                // Get shuffle and repeat modes
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Repeat is forced OFF here and the shuffle mode comes from preferences, so a
                // loaded file never brings its own modes.
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                // Get the current playlist
                Playlist cp = Radio100933_PlaylistManager.getCurrentPlaylist();

                // Did we get anything?
                if (cp != null) {
                    // Update and refresh
                    playlist = cp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync playlists
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // A loaded list is written straight back through the manager, which also sets
                    // it again as the manager's current playlist.
                    savePlaylist();

                    // When the service had no list or held the old one, it is handed the new
                    // instance directly, after syncServicePlaylist has copied the current index
                    // across.
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update UI
                    refreshPlaybackUi();

                    // Start blinking if needed
                    if (audioService != null &&
                        isPlaylistPlaying() &&
                        audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) progressBlinker.start();
                    }
                }

            } else if ("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist
                expandPlaylist();

            } else if ("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as the loaded case but without saving, because expandPlaylist
                // already asks the manager to save after expanding. The refresh progress is hidden
                // even when no playlist came back.
                boolean servicePlaylistMatches = false;
                if (audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().matches(playlist)))
                    servicePlaylistMatches = true;

                // Get shuffle and repeat modes
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                // Get the current playlist
                Playlist cp = Radio100933_PlaylistManager.getCurrentPlaylist();

                // Did we get anything?
                if (cp != null) {
                    // Update and refresh
                    playlist = cp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync playlists
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Update UI
                hideRefreshProgress();

            } else if ("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
                return;
            } else if ("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS key uses a different prefix from the broadcast actions, and its value
                // must be a PlaylistStatus constant name. Only ERROR_EXPANDING changes the UI, by
                // ending the refresh progress; load and save errors are ignored here.
                PlaylistStatus status;
                String statusString = intent.getStringExtra(
                    "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            if (status == PlaylistStatus.ERROR_EXPANDING)
                                hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receiver for ringtone service broadcasts; they are not acted on
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Updates the seek bar and time text while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Handle AudioService connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder's serviceRef may give null, which every later check allows for. After the UI
        // refresh, the service's playlist and ours are reconciled, and any pending auto-play
        // starts only at this point, because playTrack needs the service.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Activity is bound, we can safely interact with service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update UI
            refreshPlaybackUi();

            // Start blinking if needed
            if (audioService != null &&
                isPlaylistPlaying() &&
                audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) progressBlinker.start();
            }

            // Sync playlists
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A non-empty service list that matches ours replaces our instance, so both share
                // the current index and state. A non-matching list is left alone, so another
                // screen's playback is not disturbed.
                if (p != null && p.size() != 0) {
                    // If the service holds the same playlist, use its instance
                    if (playlist.matches(p)) {
                        playlist = p;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Replace the adapter data
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The service has no playlist, hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // If we have an auto-play track...
                if (autoPlayTrack >= 0) {
                    // Start playback
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start playback
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. The audioService reference stays set until
            // onDestroy.
            serviceBound = false;
        }
    };

    // Handle AudioCacheService connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at its working file and merges this screen's own cache file
        // into it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Activity is bound, we can safely interact with service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set the cache files
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio100933_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the helper reference together with the binding.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Blinks the time text while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Blink the time
            if (timeCurrentView != null) {
                if (progressToggle)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                progressToggle = !progressToggle;
            }
		}
	});

    // Shows a permission rationale; both dialog buttons report to okListener
    private void showPermissionDialog(String rationale,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Dismissing the dialog by back or an outside touch calls cancelListener instead of
        // okListener.
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds share text as "title (album, artist, year)", leaving out empty parts, then appends
     * the URI if it is shareable, and wraps the result in the listening_to string. For example,
     * title "Song" with only artist "Band" gives "Song (Band)". A missing title falls back to the
     * bare URI, and a null item or one with no title and no URI gives listening_to with an empty
     * string.
     */
    private String describeItem(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String trackTitle = "";
            if (item != null)
                trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist)
                            trackTitle += ", " + artist;
                        if (hasYear)
                            trackTitle += ", " + year;
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear)
                            trackTitle += ", " + year;
                    } else if (hasYear)
                        trackTitle += year;
                    trackTitle += ")";
                }
                if (item.hasShareableUrl()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
                trackInfo = trackTitle;
            } else if (item != null &&
                       item.uri != null &&
                       item.uri.length() > 0) {
                trackInfo = item.uri;
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Treats the track as playing only if this screen's playlist is the one loaded in the service.
     * Play and pause are shown as opposites, so exactly one is visible once both exist.
     */
    private void updateControls(boolean isPlaying) {
        // Show/hide based on state
        boolean playing = isPlaying && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * False for a null URL and for the URL that last failed. The info dialog uses this to skip
     * querying a stream again after a recorded failure.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    // Checks whether a cached file exists on storage
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Writes the text only once the view can be found. Calls made earlier are dropped.
     */
    private void setTimeText(String value) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(value);
    }

    /**
     * Null or empty messages are ignored. Otherwise the one shared toast shows the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1 the player color comes from the toolbar theme's text color; with no toolbar theme
     * attribute, playerColor keeps its last value. Any other value is used directly. controlsColor
     * is then taken from the toolbar theme's accent, falling back to playerColor. Play, pause,
     * stop, title and time views are tinted with playerColor.
     */
    private void applyThemeColors(int color) {
        // A color of -1 means: derive the player color from the toolbar theme
        if (color == -1) {
            int toolbarBackgroundColorId =
                    ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarBackgroundColorId != 0) {
                color =
                        ThemeUtils.getTextColor(
                                ThemeUtils.getThemedContext(this, toolbarBackgroundColorId));
                playerColor = color;
            }

        } else
            playerColor = color;
        controlsColor = playerColor;
        int toolbarBackgroundColorId =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarBackgroundColorId != 0) {
            controlsColor =
                    ThemeUtils.getAccentColor(
                            ThemeUtils.getThemedContext(this, toolbarBackgroundColorId),
                            playerColor);
        }

        // Apply colors
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(playerColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(playerColor);
        }
        v = (ImageView)findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(playerColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Order is the row's playlist index. It becomes every item's id, and the group id encodes the
     * action, which onContextItemSelected reads back. An invalid index or missing playlist shows
     * no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int Order) {

        // If no playlist, do nothing
        if (playlist == null || !playlist.isValidIndex(Order))
            return;

        // Add the context menu
        AudioItem item = playlist.getItem(Order);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, Order, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // hasTelephony also returns true when no telephony manager is available, so the ringtone
        // entry hides only on devices reporting no phone type.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, Order, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, Order, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, Order, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
            menu.add(4, Order, 0,
                R.string.audio_context_menu_share);
        // Download entries appear only for downloadable items that are not live streams. These are
        // the same conditions that groups 11 and 12 check again.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(11, Order, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, Order, 0, R.string.audio_context_menu_download);
            menu.add(13, Order, 0, R.string.audio_context_menu_cancel_download);
            menu.add(18, Order, 0, R.string.audio_context_menu_reset);
            menu.add(19, Order, 0, R.string.audio_context_menu_delete);
        }
    }

    // Hands the given playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist p) {
        // Does nothing without a bound service or a playlist. A service list that is a different
        // object and does not match p is left untouched, so nothing is replaced. For a matching
        // list, the current position is carried across: the service list's index if it points at
        // the service's current item, otherwise a lookup of that item in p by item and then by
        // URI. For example, if the item sits at index 5 in p, p's index becomes 5.
        if (audioService != null && p != null) {
            Playlist cl = audioService.getPlaylist();
            if (cl != null) {
                Playlist.prepare();

                // If the service does not hold an identical playlist...
                if (cl != playlist) {
                    if (!cl.matches(p))
                        return;

                    // Find the track the service is on
                    int idx = cl.getCurrentIndex();
                    if (idx == -1 ||
                         !AudioItem.areSame(cl.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem ci = audioService.getCurrentItem();
                        if (ci != null) {
                            idx = p.indexOf(ci);
                            if (idx == -1)
                                idx = p.indexOfUri(ci.uri);
                        } else {
                            idx = -1;
                        }
                    }

                    // Are we in range?
                    if (p.isValidIndex(idx)) {
                        p.setCurrentIndex(idx);
                    }
                }

                // Set player state
                p.playerState = audioService.getState();
            }

            // Replace playlist
            audioService.setPlaylist(p);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use and swaps its data afterwards, then scrolls to the row
     * stored by savePlaybackState. Auto-play needs both a playlist and the service. It starts only
     * when the service is stopped, or paused on a different playlist, so a list already active
     * here is not restarted. For example, with autoPlayTrack 2 and the service paused on this same
     * list, nothing plays and autoPlayTrack becomes -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // Set adapter
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio100933));
        } else {
            // Replace the adapter data
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Unstash the last index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(currentIndex);
        }

        // If auto-play is enabled...
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !same)) {
                    // Play or resume
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !same)) {
                    // Play or resume
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, it returns early so autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file shared by the shuffle and repeat settings. The scroll row and track index
     * go into the activity's own getPreferences file instead.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(
                "com.pelsazo.Dubstep.Radio.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE always wins and must be a valid ShuffleMode name. Without one, the
     * mode comes from the current playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode s = getPlayerPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPlayerPrefs().getString("PLAYLIST_MODE", "")) : null;
        if (s == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null)
                return audioService.getShuffleMode();
            else
                s = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return s;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * player state and current index. commit writes synchronously, so the values exist before the
     * activity goes to the background.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Grab the last index
            int v = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (v == -1)
                v = 0;

            // Stash it, if possible
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", v);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a matching playlist, whatever its state. Paused and stopped
     * count too.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Check if we can write settings. Always TRUE below API 23.
     * @return TRUE if we can write settings, otherwise FALSE
     */
    private boolean canWriteSettings() {
        boolean b =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        Settings.System.canWrite(this) : true;
        return b;
    }

    /**
     * Reports true when no TelephonyManager is returned, and false only for PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telManager == null) ||
                (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu is not built
     * yet, the request is remembered in startProgressWhenReady.
     */
    private void updateRefreshMenu() {
        boolean b = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            b = false;
        }
        startProgressWhenReady = b;
    }

    /**
     * Also clears the remembered request, so a later menu build does not show stale progress.
     */
    private void hideRefreshProgress() {
        // Hide the refresh button progress indicator
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when this playlist is in the service. The title is set only while trackTitleView
     * is null, as it is after onStop or playTrack clear it, so repeated refreshes do not overwrite
     * receiver updates. While playing, the 1000 ms position loop is started.
     */
    private void refreshPlaybackUi() {
        if (audioService != null &&
            isPlaylistPlaying()) {
            // Update UI
            if (audioService.hasTrack()) {
                // Update title text, if not already done
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // Update UI in case something changed
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The mode is set on both our playlist and the service's, which may be the same object, then
     * saved as PLAYLIST_MODE. getPlaylistShuffleMode reads that value first on every later call.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update and refresh
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist p =
                audioService != null ? audioService.getPlaylist() : null;
        if (p != null)
            p.shuffleMode = shuffleMode;

        // Save the settings
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service gets the mode through its setter, the local playlist gets it directly, and
     * REPEAT_MODE is saved. The repeat button reads it back to pick the next mode in its cycle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update and refresh
        if (audioService != null) {
            // Make the change
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the settings
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * statusText is updated even when the view cannot be found yet. onCreate re-applies it from
     * the saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    // Sets the appropriate item as the selected ringtone
    private void setAsTone(int id, int type) {
        // Check external storage state
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getToneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Get items
        if (playlist == null) {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(id))
            item = playlist.getItem(id);
        if (item == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams can't be used as tones
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, getToneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Do not set ringtones without telephony
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Do it
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Accepts only the three RingtoneManager types used by setAsTone and throws for any other
     * value.
     */
    private String getToneTypeName(int type) {
        String result = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    // Begins playback of a track
    private void playTrack(int id) {
        // Select the item at the specified position
        if (playlist != null)
            playlist.setCurrentIndex(id);

        // Get actual item at the specified position
        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item =
                adapter != null ? adapter.getItem(id) : null;

        if (item == null)
            return;

        if (audioService != null) {
            // Update the service state
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Start playing
            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    Radio100933.this, audioService.getClass());
            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", id);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                // Bind to the service
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Switch to playback state view
                refreshPlaybackUi();
            }
        }
    }

    private static String getAnalyticsEventName() {
        return "radio_event";
    }

    /**
     * The playlist travels to the manager through its static current playlist, set before the SAVE
     * intent so the service finds it when it runs.
     */
    private void savePlaylist() {

        // Save the playlist
        Intent intent = new Intent(
                "com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.action.SAVE", null,
                Radio100933.this, Radio100933_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio100933_playlist.json");
        Radio100933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass
     * 86400000 (24 × 60 × 60 × 1000), or 0 while track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start async loading
        Intent intent = new Intent(
                "com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.action.LOAD", null,
                Radio100933.this, Radio100933_PlaylistManager.class);
        intent.putExtra(
                "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
                "Radio100933_playlist.json");
        intent.putExtra(
                "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Fills the track info fields from the item and any stream statistics
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastInfo;
		if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle =
                info.getSongTitle().length() > 0 ?
                    item.title + separator + separator + info.getSongTitle() :
                    item.title;
            shoutcastInfo =
                getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                separator +
                getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) +
                separator +
                getString(
                    R.string.metadata_peak_listeners, info.peakListeners) +
                separator +
                getString(R.string.metadata_max_listeners, info.maxListeners) +
                separator +
                getString(R.string.metadata_bitrate, info.bitrate);
		} else {
            // No stream info
            trackInfoTitle = item.title;
            shoutcastInfo = "";
		}
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
	}

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The fetch is finished, so the task and pending item are dropped before the dialog swap
        // is posted to the handler. The swap closes progress dialog 3, fills the fields, resets
        // the scroll and shows dialog 2.
        this.metadataTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio100933_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" theme name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // List item clicked
    @Override
    public void onItemClick(int index) {
    	// Negative indexes, such as a position not bound to a row, are ignored.
    	if (index < 0)
    		return;

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
	}

    /**
     * Request code 50 returns from the write-settings screen. If access was granted, the stored
     * tone request continues to the storage permission check; otherwise it is dropped. Every
     * result still goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Process the request
                if (pendingPermissionRequest != -1 &&
                    pendingPermissionType != -1) {
                    checkPermissionAndSetTone(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Play restarts the service on this playlist at its current index, or 0 without a playlist.
     * Previous and next go to the service only while it holds this playlist; otherwise they just
     * move the local cursor and rebind the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Start
                if (audioService != null) {
                    // Update the service state
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    // Start or resume
                    Intent intent = new Intent(
                            audioService.getPlayAction(), null,
                            Radio100933.this, audioService.getClass());
                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                // Pause
                if (audioService != null)
                    startService(
                        new Intent(audioService.getPauseAction(),
                                null,
                                Radio100933.this,
                                audioService.getClass()));

            } else if (id == R.id.stop) {
                // Stop
                if (audioService != null)
                    startService(
                        new Intent(audioService.getStopAction(),
                                null,
                                Radio100933.this,
                                audioService.getClass()));

            } else if (id == R.id.prev) {
                // Previous
                if (isPlaylistPlaying())
                    startService(
                        new Intent(audioService.getPreviousAction(),
                                null,
                                Radio100933.this,
                                audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                // Next
                if (isPlaylistPlaying())
                    startService(
                        new Intent(audioService.getNextAction(),
                                null,
                                Radio100933.this,
                                audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));

            } else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat modes
                Playlist.RepeatMode m = Playlist.RepeatMode.valueOf(getPlayerPrefs().getString("REPEAT_MODE", "OFF"));
                switch (m)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist index set by onCreateContextMenu, and the group id selects the
     * action. Each handled group returns true even when its checks fail, so the event is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Handle the selected item
        int id = item.getItemId();
        if (id == -1) {
            // Default processing
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        AudioItem sourceItem;
        switch (groupId)
        {
            // Track info is fetched by onPrepareDialog, which starts work for pendingItem while
            // the progress dialog (id 3) is shown.
            case 6:
                // Track info
                if (playlist != null) {
                    sourceItem = playlist.getItem(id);
                    if (sourceItem != null) {
                        pendingItem = sourceItem;
                        showDialog(3);
                    }
                }
                return true;
            // Tone requests first need write-settings access, then the storage permission in
            // checkPermissionAndSetTone.
            case 1:
                // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetTone(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                return true;
            case 2:
                // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetTone(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                return true;
            case 3:
                // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetTone(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                return true;
            case 4:
                // Share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        sourceItem = playlist.getItem(id);
                        if (sourceItem != null) {
                            // describeItem always wraps its text in listening_to, so this app name
                            // fallback applies only if that string formats to empty.
                            String s = describeItem(sourceItem);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to,
                                        AppResources.getAppName(this, themeIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Builds a play intent for the service carrying the index, playlist id, manager prefix
            // and title, plus a nested PendingIntent that reloads the playlist file. Each
            // PendingIntent gets a fresh IdGenerator request code because intents differing only
            // in extras are treated as the same PendingIntent.
            case 11:
                {
                    // Download the item, then play it
                    if (playlist == null)
                        return true;

                    sourceItem = playlist.getItem(id);
                    if (sourceItem == null ||
                        !sourceItem.isDownloadable() ||
                        sourceItem.type.isLiveStream())
                        return true;

                    int playRequestId = IdGenerator.next();
                    Playlist p = playlist;
                    String title = sourceItem.title;

                    // Playback intent fired when the download completes
                    Intent startPlaybackIntent =
                            new Intent(
                                    "com.pelsazo.Dubstep.Radio.audio.action.PLAY",
                                    null, Radio100933.this, AudioService.class);
                    startPlaybackIntent.putExtra(
                            "com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", id);
                    startPlaybackIntent.putExtra(
                            "com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                    if (p != null) {
                        startPlaybackIntent.putExtra(
                                "com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", p.id);
                    }
                    startPlaybackIntent.putExtra(
                            "com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio100933_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        startPlaybackIntent.putExtra(
                                "com.pelsazo.Dubstep.Radio.extra.TITLE", title);
                    }
                    Intent loadServiceIntent =
                        Radio100933_PlaylistManager.createLoadIntent(
                            this, "Radio100933_playlist.json");
                    startPlaybackIntent.putExtra(
                            "com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadServiceIntent,
                                0));
                    PendingIntent autoPlayIntent =
                        PendingIntent.getService(
                                this, playRequestId, startPlaybackIntent, 0);
                    if (autoPlayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // Queue the item and start it as soon as it completes
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(
                                sourceItem.uri,
                                false,
                                true,
                                autoPlayIntent);
                    } else {
                        // No service, so start the download through an intent
                        Intent queueDownloadIntent =
                            new Intent(
                                "com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        queueDownloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", sourceItem.uri);
                        queueDownloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                        queueDownloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(queueDownloadIntent);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            // Plain download uses the same checks as download-and-play, without an auto-play
            // intent.
            case 12:
                // Download only
                if (playlist != null) {
                    sourceItem = playlist.getItem(id);
                    if (sourceItem != null &&
                        sourceItem.isDownloadable() &&
                        !sourceItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(sourceItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", sourceItem.uri);
                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    sourceItem = playlist.getItem(id);
                    if (sourceItem != null) {
                        audioCacheService.cancelDownload(sourceItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                // Play this item
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the index is the current track of this playlist inside
            // the service.
            case 16:
                // Pause this item if it is the current one
                if (audioService != null &&
                    playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            Radio100933.this,
                            audioService.getClass()));
                }
                return true;
            case 17:
                // Stop this item if it is the current one
                if (audioService != null &&
                    playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            Radio100933.this,
                            audioService.getClass()));
                }
                return true;
            // Resets the stored progress to 0 through the cache service. If the item is the
            // current track, playback is stopped first. Rows are rebound only when something
            // changed.
            case 18:
                // Stop this item and reset its cached position
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        changed = true;
                    }

                    if (changed) {
                        // Refresh list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletion goes through the bound cache service, or through a DELETE intent when it is
            // not bound.
            case 19:
                // Delete the download
                if (playlist != null) {
                    sourceItem = playlist.getItem(id);
                    if (sourceItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(sourceItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", sourceItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                // Default processing
                return super.onContextItemSelected(item);
        }
	}

    /**
     * Steps run in order: inflate the controls stub, wire the buttons, set up the list, restore
     * saved fields, read the auto-play index, then choose the playlist source. The list must exist
     * before refreshPlaylistAdapter runs in the resource branch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Prepare Toolbar
        setToolbarTitle(R.string.Radio100933_activity_title);

        // Bind to controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            viewStub.setInflatedId(-1);
            View v = viewStub.inflate();
            if (v == null)
                viewStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Setup list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = AppResources.getThemeId(this);

        // Whether track info is being shown or fetched
        boolean restoringTrackInfo = false;

        // Restore from bundle
        if (savedInstanceState != null) {
            // Any saved sign of track info, a showing dialog or a pending fetch, marks the screen
            // as restoring. That turns the playlist load's maximum age down to 0.
            showingTrackInfo = 
                savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = 
                savedInstanceState.getString("LastBad7Html");
            pendingItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = 
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = 
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = 
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = 
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = 
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = 
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = 
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = 
                savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore the playlist expansion status
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle new intent
        Intent intent = getIntent();
        if (intent != null) {
            // Get the track number that we should start playing
            autoPlayTrack =
                intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If we are not already loading a playlist...
        if (!Radio100933_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio100933_track_types,
                            R.array.Radio100933_track_files);

            if (playlistExpandable) {
                // Load the saved playlist
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio100933/radio_playlist_403328_432666_100933";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                    R.array.Radio100933_track_files,
                    R.array.Radio100933_track_titles,
                    R.array.Radio100933_track_descriptions,
                    R.array.Radio100933_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistAdapter();
            }
        } else {
            // Preserve the expandable state
            if (savedInstanceState == null)
                needRefreshAction = 
                playlistExpandable =
                    Playlist.isExpandable(this,
                                R.array.Radio100933_track_types,
                                R.array.Radio100933_track_files);

            // If expanding is in progress...
            if (Radio100933_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initial orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Update the theme
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running fetch.
     * Dialog 2 holds the track info view that onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                {
                    ProgressDialog result = new ProgressDialog(this);
                    result.setMessage(getString(R.string.getting_track_info));
                    result.setIndeterminate(true);
                    result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return result;
                }
            case 2:
                {
                    trackInfoView =
                        LayoutInflater.from(this).inflate(
                            R.layout.audio_track_info,
                            null);
                    return new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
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
                }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is set, and a remembered progress request is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference. The bindings themselves are released
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        // If we have a track info task running, stop it
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // Cleanup
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that leave result false, including both shuffle choices, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share:
                // Build a message with the current playing item
                String s = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUrl()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s = s + item2.uri;
                    }
                } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                    // Show the current track from the playlist
                    s = describeItem(playlist.getCurrentItem());
                }

                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppResources.getAppName(Radio100933.this, themeIndex));
                }
                // Build a share intent to show the share options
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(shareIntent);
                result = true;
                break;

            // The scroll position is saved before the rebuild replaces the list.
            case R.id.refresh:
                // Save current position
                savePlaybackState();

                // Expand playlist
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                // Handled
                result = true;
                break;
            case R.id.stop:
                // Stop
                if (audioService != null)
                    startService(
                            new Intent(audioService.getStopAction(),
                                    null,
                                    Radio100933.this,
                                    audioService.getClass()));

                result = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle On
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                // Shuffle Off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // All
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Single
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                // Off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            default:
                break;
        }

        if (!result) {
            // Let the parent activity handle it
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saves the scroll position and current track each time the screen loses focus.
     */
    @Override
	protected void onPause() {
		super.onPause();

        savePlaybackState();

        retainingConfig = false;
	}

    /**
     * For dialog 2, each section's heading, line and text are hidden when its value is empty. For
     * dialog 3, a fetch starts for pendingItem: a live stream uses StreamInfoTask unless its URI
     * failed before, an asset uses AssetInfoTask, and anything else uses RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    {
                        // Title
                        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText(
                                    trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                            trackInfoTitle :
                                            getString(
                                                    R.string.track_has_no_title));
                        }

                        // Artist
                        View heading =
                                trackInfoView.findViewById(R.id.artist_heading);
                        View line =
                                trackInfoView.findViewById(R.id.artist_line);
                        TextView text =
                                (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        // Album
                        heading =
                                trackInfoView.findViewById(R.id.album_heading);
                        line =
                                trackInfoView.findViewById(R.id.album_line);
                        text =
                                (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        // Year
                        heading =
                                trackInfoView.findViewById(R.id.year_heading);
                        line =
                                trackInfoView.findViewById(R.id.year_line);
                        text =
                                (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        // Shoutcast
                        heading =
                                trackInfoView.findViewById(R.id.shoutcast_heading);
                        line =
                                trackInfoView.findViewById(R.id.shoutcast_line);
                        text =
                                (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (text != null)
                                text.setVisibility(View.GONE);
                        }

                        // Description
                        heading =
                                trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text =
                                (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);

                                // Set the scroll position
                                final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                // Scrolling is posted so it runs after the restored text has been
                                // laid out.
                                if (scrollView != null)
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        } else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (text != null)
                                text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                {
                    final AudioItem item = pendingItem;
                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            // Query the stream server unless it failed before
                            if (isNewBadHtml(item.uri)) {
                                pendingItem = item;
                                StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(new StreamInfoTask.LoadCallback() {
                                        @Override
                                        public void onLoaded(TrackInfo2 info) {
                                            showTrackInfo(item, info);
                                        }
                                        @Override
                                        public void onError(String html, int code) {
                                            // Codes -1 and -3 keep the URI, so it is not queried again.
                                            if (code == -1 || code == -3)
                                                lastBadHtml = html;
                                        }
                                    });
                                metadataTask = streamInfoTask;
                                streamInfoTask.execute(new String[]{item.uri});
                                return;
                            }
                            // A URI that failed before gets the dialog without stream statistics,
                            // and no query is made.
                            showTrackInfo(item, TrackInfo2.empty());
                            return;
                        }

                        pendingItem = item;
                        // setTrackInfo clears artist, album and year first, so the tag values must
                        // be assigned after it.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The tags are shown with the item's own title and description.
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(3);
                                setTrackInfo(item, TrackInfo2.empty());
                                if (info != null) {
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                }
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            metadataTask = assetInfoTask;
                            try {
                                // Prepend the folder if available.
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // An asset path is the playlist folder plus the URI when a folder
                                // is set. For example, folder "music" and URI "a.mp3" give
                                // "music/a.mp3".
                                String path = folder != null && !"".equals(folder) ?
                                        folder + "/" + uri : uri;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                                return;
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty());
                                        }
                                    });
                                }
                                return;
                            }
                        }
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        metadataTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                        return;
                    }

                    // Nothing to fetch, close the progress dialog
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 match those used by checkPermissionAndSetTone. A denial or an empty
     * result array sets nothing. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Handle requests
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save content
                    setAsTone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save content
                    setAsTone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Save content
                    setAsTone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        // Clear pending fields
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * For expandable lists, the manager's stored status decides: EXPANDED expands again and SAVED
     * reloads with the 86400000 maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Check for pending expanding or loading
            AdManager.reset();
            PlaylistStatus status =
                Radio100933_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load playlist
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change. onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the reads in onCreate. The scroll offset is taken from the live view only while
     * the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // Store the player state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Store the playlist expandability
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // UI state
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service only when no bind is already in progress or complete, and binds the
     * cache service once. Receivers are registered only while their field is null, which onStop
     * restores, so each appears once. The final refresh draws the state of any service bound
     * earlier.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get playback mode
        streamType = PodcastPreferences.getPlayerType(this);

        // If we are not already connected...
        if (!serviceBound && !serviceStarting) {
            // Bind to the playback Service
            serviceStarting = true;
            Intent intent = new Intent(
                    "com.pelsazo.Dubstep.Radio.audio.action.START",
                    null, Radio100933.this, AudioService.class);
            // Player type 3 is the same value this screen puts on every play request and assigns
            // to the service.
            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register the audio service receiver
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register the ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register the playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Register the audio cache receiver
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Update the current state
        refreshPlaybackUi();
    }

    // Stops the cacheSyncTask
    private void stopCacheSyncTask() {
        // If we have a synchronization task, stop it
        CacheSyncTask t = cacheSyncTask;
        if (t != null) {
            t.cancel(true);
            cacheSyncTask = null;
        }
    }

    // Unbinds from the playback service if it exists
    private void unbindPlayerService() {
        // Unbind
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
    }

    // Sync task that brings the cache state of all playlist items up to date
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Radio100933 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * With a bound audio service, it also reconciles play states against the service's current
         * item. Without one, it only checks saved and downloaded files. Nothing happens without a
         * playlist and a cache service, and the loop stops once the task is cancelled.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            // Assume we did not make any changes
            boolean madeChanges = false;

            Playlist current = activity.playlist;
            if (current != null &&
                activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadsAllowed = NetworkState.isAutoDownloadEnabled();

                // If we have an audio service...
                if (activity.audioService != null) {
                    // Is the service playing this playlist?
                    boolean playlistIsInUse =
                        current.matches(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistIsInUse) {
                        // Get the current item so we can manage services for it
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // Synchronize cache state
                    int count = current.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = current.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;

                        boolean currentItemIsSelected =
                            item.isSameAs(currentItem);

                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);

                            // A saved item loses its flag when storage is gone or its file is
                            // missing. A DOWNLOADED item not yet saved becomes saved if its file
                            // exists, otherwise it drops back to NONE.
                            if (cacheItem.saved) {
                                // Clear the flag if the file is not available
                                if (!(storageAvailable &&
                                    activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    madeChanges = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Verify the downloaded file
                                if (storageAvailable &&
                                    activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                        uri, CacheItem.CacheState.NONE);
                                }
                                madeChanges = true;
                            }

                            // Queued items start downloading only when auto-download is enabled.
                            // Items marked PLAYING or STREAMING that are not the service's current
                            // track are set to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (downloadsAllowed &&
                                cacheState == CacheItem.CacheState.QUEUED) {
                                // Start queued downloads
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) &&
                                (!playlistIsInUse || !currentItemIsSelected)) {
                                // Mark the item as stopped
                                activity.audioCacheService.setItemStatus(
                                    uri, CacheItem.CacheState.STOPPED);
                                madeChanges = true;
                            }
                        }

                        // If this is the current item of the playing playlist ...
                        if (playlistIsInUse &&
                            currentItemIsSelected) {
                            if (activity.audioService.isPlaying()) {
                                // We are either playing or streaming
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService
                                        .setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService
                                        .setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                madeChanges = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService
                                        .setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                madeChanges = true;
                            }
                        }
                    }
                } else {
                    int count = current.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem e = current.getItem(i);
                        if (e == null)
                            continue;

                        String uri = e.uri;

                        // If we have an existing state...
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem item = activity.audioCacheService.getItemInfo(uri);

                            if (item.saved) {
                                // Clear the flag if the file is not available
                                if (!(storageAvailable &&
                                    activity.isCachedFilePresent(item.fileName)))
                                {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    madeChanges = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Verify the downloaded file
                                if (storageAvailable &&
                                    activity.isCachedFilePresent(item.fileName))
                                {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                        uri, CacheItem.CacheState.NONE);
                                }
                                madeChanges = true;
                            }
                        }
                    }
                }
            } else if (current != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // True if any cache record was changed, which tells onPostExecute to rebind the rows.
            return new Boolean(madeChanges);
        }

        /**
         * Runs on the UI thread, so the adapter can be refreshed directly.
         */
        @Override
        protected void onPostExecute(Boolean madeCacheChanges) {
            // If we were cancelled, ignore
            if (isCancelled())
                return;

            // Refresh the list if anything changed
            if (madeCacheChanges.booleanValue() &&
                activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops blinking with the time text left visible, saves an expandable list unless the manager
     * is busy with it, stops the sync, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        if (playlistExpandable &&
                !Radio100933_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stop cache synchronization
        stopCacheSyncTask();

        // Unbind from playback service
        unbindPlayerService();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast listener
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister broadcast listener
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister broadcast listener
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleanup the UI
        trackTitleView = null;
        seekBar = null;

        // Hide the refresh button progress indicator
        hideRefreshProgress();
    }

    // Applies the toolbar colors to the player controls
    @Override
    protected void onToolbarSwatchReady(int paletteMuted, int toolbarSwatch) {
        // If we have a valid value...
        if (paletteMuted != -1) {
            toolbarColor = paletteMuted;

            // Update the player controls bar
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Update UI
        applyThemeColors(toolbarSwatch);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A skeleton playlist is built with its path and modes and handed to the manager through its
     * static current playlist. The intent carries the resource array ids, the file name and
     * SAVE_AFTER_EXPANDING. The result comes back as PLAYLIST_EXPANDED, which ends the refresh
     * progress started at the end.
     */
    private void expandPlaylist() {
        // Start the background intent service
        Intent intent = new Intent(
                "com.pelsazo.Dubstep.Radio.Radio100933.PlaylistManager.action.EXPAND", null,
                Radio100933.this.getApplicationContext(),
                Radio100933_PlaylistManager.class);

        // Describe the playlist to expand
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio100933/radio_playlist_403328_432666_100933";
        expander.source =
                Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // Store in the intent service
        Radio100933_PlaylistManager.setCurrentPlaylist(
                expander.build());

        // Send the expand request
        intent.putExtra(
                "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio100933_track_files);
        intent.putExtra(
                "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio100933_track_titles);
        intent.putExtra(
                "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio100933_track_descriptions);
        intent.putExtra(
                "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio100933_track_types);
        intent.putExtra(
                "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
                "Radio100933_playlist.json");
        intent.putExtra(
                "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh button progress indicator
        updateRefreshMenu();
    }

}
