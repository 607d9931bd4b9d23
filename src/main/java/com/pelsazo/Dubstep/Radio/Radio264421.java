/*
 * Shows a list of radio tracks and streams, plays them through a bound AudioService and manages
 * downloads through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or loaded and expanded by Radio264421_PlaylistManager. The manager's result arrives as a
 * local broadcast that PlaylistManagerReceiver passes to the list and the service. onStart binds
 * both services and registers four receivers, and onStop undoes both. Service broadcasts update
 * the title, time, seek bar and buttons, while a row's context menu drives sounds, sharing,
 * downloads and a track-info dialog filled by background tasks.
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

/**
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter, so row taps arrive in onItemClick and row menus in
 * onCreateContextMenu.
 */
public class Radio264421 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static helper shared by all instances of this activity; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Last vibrant swatch colour passed to onToolbarSwatchReady, used as the background of the
     * music controls; a swatch value of -1 leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved under "StatusText" so a recreated activity
     * shows the same title, and the receivers compare it with the no_track string to decide
     * whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Set only by the audio ServiceConnection and cleared in onDestroy; it stays null until the
     * first bind completes, which is why every caller checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the cache service is bound or a bind is in flight; onStart stores the bindService
     * result here, so a failed bind is tried again on the next start.
     */
    private boolean cacheBound;
    /**
     * Set when the cache binding connects. While it is null, the download and delete actions fall
     * back to sending intents to AudioCacheService, and CacheSyncTask does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache sync runs: the cache receiver cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of track-info dialog 2, created in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved with the instance state and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog sections; onPrepareDialog hides each section whose text is
     * null or empty, and all of them survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo" so a recreated activity can restart the lookup. It is cleared when the
     * result arrives, when the fetch fails or when the dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose info lookup returned no result; hasNewTrackInfo uses it to skip
     * a second lookup for that stream. Declared volatile so a write from the lookup callback is
     * visible to later reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager. It chooses between
     * loading through the manager and building the list directly in onCreate, and it gates the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service are
     * available; each consumer clears it afterwards so the start happens once.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item; null until the options menu is created, and also when the menu removes it
     * because the playlist is not expandable.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh action view should be expanded once refreshItem exists;
     * onCreateOptionsMenu applies it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be shown, and cleared when that dialog is dismissed or
     * cancelled. It is saved, so a recreated activity that loads the playlist uses a maximum age
     * of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After the audio service connects with a matching playlist, this may
     * be the very object the service holds, so index and mode changes made here are seen by the
     * service too.
     */
    private Playlist playlist;
    private PlaylistLoader playbackState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and is set in onCreate from AppResources.getThemeId; the share fallback passes
     * it to AppResources.getAppName.
     */
    int stationId = -1;
    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and track index, kept across the
     * permission dialogs and the system settings screen. -1 means nothing is pending, and every
     * outcome resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Tint for the controls and the accent derived from it; applyToolbarColors replaces both
     * during onCreate.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound becomes true once the audio binding connects. serviceStarting keeps onStart
     * from binding again while a bind is in flight. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches checked by onCreateContextMenu and onContextItemSelected; shareVisible
     * decides whether the share action stays in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Visibility the blink timer applies on its next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; background-task callbacks use it
     * to change dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when the extra is
     * absent. Whichever of the service connection or the playlist refresh first sees both the
     * playlist and the service ready consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service out of the binder, refreshes the now-playing views and, when the
        // service is paused on this playlist, starts the blinking time. It then reconciles
        // playlists. A non-empty service playlist that matches this one replaces the activity's
        // copy, so both sides share one object. An empty or missing one is replaced by the
        // activity's playlist, and a different non-empty playlist is left alone. Finally a pending
        // auto-play track, or a pending refresh start, plays.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service; the result is checked for null below
            // before it is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            showsPlaybackTime();
            updateNowPlayingUi();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Nothing can be reconciled before the playlist exists; refreshPlaylistView repeats
            // the auto-play check when the playlist arrives later.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    // Adopting the service's instance keeps its current index and player state, so
                    // the list highlights the track that is really playing.
                    if (playlist.matches(current)) {
                        playlist = current;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // The service had no tracks, so it takes this activity's list; 3 is the same
                    // player-type code the start intents send as PLAYER_TYPE.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();
                // An explicit auto-play track wins over refreshPending, and both are cleared so a
                // later reconnect does not start playback again. For example, a launch with
                // AutoPlayTrack 2 plays index 2 here and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        // Only marks the binding as gone. audioService stays set until onDestroy, and onStart
        // binds again only when serviceStarting is also false.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at its shared cache file and merges this activity's own cache
        // file into it, once per connection.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio264421_cache.dat");
            isAutoPlayEnabled();
        }

        // Clears the bound flag so the next onStart binds again.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            playbackState = null;
            isAutoPlayEnabled();
        }
    };
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Runs on each timer tick while playback is paused. With blinkVisible false, the first
        // tick hides the elapsed time and flips the flag, and the next tick shows it again.
        // stopBlinking leaves the text visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        // Polls the service position once a second and reposts itself only while the service
        // reports playing, so pausing or stopping ends the loop without an explicit cancel. A
        // position of -1 means there is none yet and is shown as "0:00". Without a seek bar only
        // the time text is updated; setTimeText looks the view up first, so currentTimeView is set
        // before it is used to post.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                showsPlaybackTime();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the text for sharing one track. A title gets its non-empty album, artist and year in
     * parentheses, in that order and comma-separated, followed by a space and the uri when the
     * item has a shareable url. Without a title, the uri alone is used. For example, title "Song",
     * no album, artist "Band" and year "1999" give "Song (Band, 1999)". The result is always
     * formatted through the listening_to string, with an empty argument when the item is null or
     * has neither title nor uri.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    String title = itemTitle + " (";
                    if (hasAlbum) {
                        title += itemAlbum;
                        if (hasArtist) {
                            title += ", " + itemArtist;
                        }
                        if (hasYear) {
                            title += ", " + itemYear;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            title += itemYear;
                        }
                    } else {
                        title += itemArtist;
                        if (hasYear) {
                            title += ", " + itemYear;
                        }
                    }
                    itemTitle = title + ")";
                }
                text = item.hasShareableUrl()
                        ? (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri : itemTitle;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * First step of setting a ringtone, notification or alarm sound from the context menu. The
     * request type and track are stored so the asynchronous permission paths can finish the job.
     * Without write access to external storage, it shows a rationale dialog or asks the system
     * directly, using the request type as the permission request code so
     * onRequestPermissionsResult can resume. With access, it applies the sound at once.
     */
    private void requestPermissionAndSet(int requestType, int trackIndex) {
        this.permissionRequestCode = requestType;
        this.pendingTrackIndex = trackIndex;
        // A result other than 0 (PackageManager.PERMISSION_GRANTED) means storage writes are not
        // yet allowed.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which names the dialog button: -2 is the negative button and -1 the
                        // positive one. Only the positive button goes on to the system request,
                        // and any other outcome drops the pending request.
                        switch (which) {
                            case -2:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio264421.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }
        // Request types map to sound types 1 ringtone, 2 notification and 4 alarm, the values
        // getTypeLabel and the ringtone service expect; an unknown type does nothing.
        switch (requestType) {
            case 1:
                setAsRingtoneOrSound(trackIndex, 1);
                break;
            case 2:
                setAsRingtoneOrSound(trackIndex, 2);
                break;
            case 3:
                setAsRingtoneOrSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // Reset here because the work finished synchronously; the asynchronous paths reset in
        // their own callbacks.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the second makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.action.LOAD", null, this,
                Radio264421_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio264421_playlist.json");
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the stream lookup callback with its result. The task and item are cleared at
     * once, and the dialog work is posted to the main thread. There the progress dialog 3 is
     * removed, the fields are filled, the scroll is reset and dialog 2 is shown, and
     * onPrepareDialog copies the fields into its views.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackInfo(track.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which can
     * be a different object, then stores its name under "PLAYLIST_MODE", where getPlaylistMode
     * reads it back. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like setShuffleMode for the repeat mode. The service is updated through its setter and
     * the activity's playlist directly, and the name is stored under "REPEAT_MODE", which the
     * repeat indicator reads to pick the next mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields for a stream. With real info, the title becomes the item title, two
     * line breaks and the current song. The statistics text then lists online status, current and
     * unique listeners, peak, maximum and bitrate, one per line. With null or empty info, only the
     * title is set and the statistics section stays hidden. Artist, album and year are always
     * emptied here, so their sections are hidden for streams, and the description comes from the
     * item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // When the song title is empty only the item title is used, so no trailing blank lines
            // appear.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // info.status of 0 selects the offline text; any other value selects the online text.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows a yes/no dialog. The same click listener serves both buttons and tells them apart by
     * its which argument, and the cancel listener covers the back key and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button only when playing is true and the service holds this activity's
     * playlist; otherwise the play button shows. The buttons are looked up lazily, so the method
     * also works before onCreate has cached them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && isPlaylistPlaying()) {
            showPause = true;
        } else {
            showPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isVideoPlayer() {
        return false;
    }

    /**
     * True only when the cache service is bound, a file name is given and a file exists at the
     * path the service resolves for that name; CacheSyncTask uses it to verify downloads.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Decides whether a stream's info should be looked up. A null uri returns false, and so does
     * the uri whose last lookup returned nothing. For example, after a failed lookup of stream A,
     * asking again for A shows empty info at once, while stream B still gets a lookup.
     */
    private boolean hasNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Formats a position through TimeFormatter; positions come straight from the service or from
     * the POSITION_CHANGED extra.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Used when the system does not yet allow writing settings. After the rationale dialog's
     * positive button, it opens the system screen for this package's write-settings permission
     * with request code 50. onActivityResult then checks the permission again and resumes with
     * requestPermissionAndSet. Any other outcome clears the pending request.
     */
    private void requestSettingsPermission(int requestType, int trackIndex) {
        this.permissionRequestCode = requestType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the service, keeping the playing track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. The service may hold a
        // playlist object other than the activity's current one, which from the receivers is
        // already newPlaylist. In that case the new playlist is handed over only if the two match,
        // and the current index is carried over so the playing track stays selected. If the
        // service has no playlist, the new one is set without index or state changes.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (current != playlist) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // the service reports as current. Otherwise the current item is searched in
                    // the new playlist, first as an item and then by uri. For example, if the
                    // service plays item x but its index says 2 and x sits at 4 in the new list,
                    // index 4 is used.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or one outside the new list, leaves the new playlist's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the service holds the same playlist object,
                // so savePlaybackState stores the service's real state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the toast with an empty text once (0 is Toast.LENGTH_SHORT), then only changes its
     * text and shows it again; empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean showsPlaybackTime() {
        return true;
    }

    /**
     * Colours the controls. A colour of -1 means the colour is derived from the toolbar theme's
     * text colour when that theme attribute resolves; otherwise themeColor keeps its previous
     * value. The accent is derived from the toolbar theme, with themeColor as fallback. The play,
     * pause and stop icons are tinted with SRC_IN so only their shapes take the colour, and the
     * title and time text take it directly.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone (1), notification sound (2) or alarm
     * sound (4). Checks run in order, and each failure shows a long toast and stops. External
     * storage must be mounted, a playlist must exist, the index must be valid and the track must
     * not be a live stream. A ringtone also needs a phone radio. The service reports back with
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtoneOrSound(int track, int alertType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem;
                if (playlist.isValidIndex(track)) {
                    selectedItem = playlist.getItem(track);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        // The 1 passed to makeText is Toast.LENGTH_LONG, as in the other error
                        // toasts of this method.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(alertType)), 1)
                                .show();
                        return;
                    }
                    if (!hasPhoneService() && alertType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", alertType);
                    startService(serviceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(alertType)), 1)
                .show();
    }

    /**
     * Looks the time view up on first use and does nothing when the layout has none.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Starts the track at index. The index is set on the activity's playlist first, and playback
     * starts only when the adapter has an item there and the service is bound. The service gets
     * the playlist with auto-play off and a play intent carrying the index. trackTitleView is
     * cleared so that the next updateNowPlayingUi, here or from the connection callback, writes
     * the now-playing title again when the service has a track.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
            startService(startIntent);
            trackTitleView = null;
            // If the binding is gone, the play intent doubles as the bind intent; 1 is
            // Context.BIND_AUTO_CREATE, and onServiceConnected refreshes the views when it
            // arrives.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(startIntent, audioConnection, 1);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Remembers the text in statusText for saving and comparisons, and shows it when the title
     * view can be found.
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
     * Fixed to false, so every setAutoPlay call that passes this value turns the service's
     * auto-play off.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Repeat mode given to each playlist the manager delivers; unlike shuffle, the stored
     * REPEAT_MODE is not applied there.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value throws IllegalArgumentException, so callers must pass the converted sound type, not
     * request type 3.
     */
    private String getTypeLabel(int type) {
        int labelRes;
        if (type != 4) {
            switch (type) {
                case 1:
                    labelRes = R.string.ringtone;
                    break;
                case 2:
                    labelRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            labelRes = R.string.alarm_sound;
        }
        return getString(labelRes);
    }

    /**
     * Lowercases the fixed prefix and appends "_event", giving "radio_event".
     */
    private static String getBroadcastPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * playlist carrying the path, shuffle mode, repeat off and owner class is registered as the
     * manager's current playlist. The service is then asked to add the tracks from the four arrays
     * and to save the result as JSON. The refresh spinner starts here and stops on the
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264421_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio264421/radio_playlist_403328_432666_264421";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio264421_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264421_track_files);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264421_track_titles);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264421_track_descriptions);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264421_track_types);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio264421_playlist.json");
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Shows the current playlist. The adapter is created the first time and is later only given
     * the new playlist, and the scroll position saved under "listIndex" is restored. Then an
     * auto-play track, or track 0 when refreshPending is set, is played. This happens only when
     * the service is stopped or is paused on another playlist, so music already running or paused
     * on this list is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264421));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int firstCompletelyVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstCompletelyVisibleItem);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !samePlaylist), because && binds tighter
                // than ||. For example, a service paused on this same playlist is left paused,
                // while one paused on another playlist switches to this track.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play request is consumed even when playback was not started, so it
                // never fires twice.
                autoPlayTrack = -1;
            } else {
                // Neither an auto-play track nor a refresh start is pending, so nothing plays.
                if (!refreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE"; 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", 0);
    }

    /**
     * Resolves the shuffle mode. A stored "PLAYLIST_MODE" name wins, then the activity's playlist,
     * then the service, then SEQUENTIAL. For example, on a first run with no stored value, no
     * playlist yet and an unbound service, the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", "")) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row as "listIndex". When
     * a playlist exists, it also stores the playlist's player state and current index. A position
     * of -1, meaning no row is fully visible, is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist matching this activity's; it does not
     * mean audio is playing. Most updates from the service are gated on it, so playback of another
     * playlist does not change this screen.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stops the timer and makes the time visible again, so a time hidden by the blink does not
     * stay hidden; nothing happens until the time view has been found.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 the write-settings permission needs no runtime grant, so only newer systems
     * are checked.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False only for a device that reports no phone radio (phone type 0,
     * TelephonyManager.PHONE_TYPE_NONE); a missing TelephonyManager counts as having one. Ringtone
     * entries are hidden or refused when this is false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Shows the refresh progress by expanding the refresh item's action view. Before the menu
     * exists, refreshSpinning is set instead, and onCreateOptionsMenu calls this again once
     * refreshItem is found.
     */
    private void updateRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Puts the seek bar and time text back to zero, looking the seek bar up again because onStop
     * drops the cached one.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Collapses the refresh action view and clears the pending flag, so a menu created later does
     * not start spinning.
     */
    private void stopRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Refreshes title, time and buttons from the service, but only when it holds this playlist.
     * The title is written only when trackTitleView is null, which is before the first lookup,
     * after playTrack and after onStop, so titles set by broadcasts are not overwritten here.
     * While playing, progressUpdater is scheduled to keep the time moving.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current one and asks the manager service
     * to write it to the JSON file; PLAYLIST_SAVED reports completion.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.action.SAVE", null, this,
                Radio264421_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio264421_playlist.json");
        Radio264421_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blinking that marks paused playback.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Row taps from the adapter; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getBroadcastPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry's group id names the action and its item id is the track
     * index, which onContextItemSelected reads back. Track info appears only when the item exists,
     * and the ringtone entry only with a phone radio. Download, cancel, reset and delete appear
     * only for downloadable items that are not live streams.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int track) {
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, track, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, track, 0, R.string.audio_context_menu_download);
                menu.add(13, track, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, track, 0, R.string.audio_context_menu_reset);
                menu.add(19, track, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264421_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the parent activity class names listed in the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the style name "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestSettingsPermission. If
     * the system now allows writing settings and a request is still pending, the
     * storage-permission step continues; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestPermissionAndSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and indicators. Play hands the playlist to the service and
     * starts the current track, or track 0 without a playlist; pause and stop go to the service.
     * Previous and next go through the service when it holds this playlist; otherwise they only
     * move the local index and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    getBroadcastPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying is true only with a bound service, so audioService is not null
                // here.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The stored repeat name defaults to "OFF", so the first tap turns on single-track
                // repeat.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Runs the row menu actions. The item id is the track index, and -1 means the item is not one
     * of these rows, so the base class handles it. Group 6 opens the progress dialog whose
     * preparation starts the info lookup. Groups 1 to 3 set sounds through the permission chain, 4
     * shares, 11 to 13 manage downloads, and 14 to 19 play, pause, stop, reset or delete. A plain
     * break inside the inner switch reaches the analytics calls, while break outer skips them;
     * both paths end by returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        if (track != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                outer:
                switch (groupId) {
                    // Writing system sound settings needs the write-settings grant first;
                    // requestSettingsPermission continues with requestPermissionAndSet once it is
                    // granted.
                    case 1:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestPermissionAndSet(1, track);
                                return true;
                            }
                            requestSettingsPermission(1, track);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestPermissionAndSet(2, track);
                                return true;
                            }
                            requestSettingsPermission(2, track);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestPermissionAndSet(3, track);
                                return true;
                            }
                            requestSettingsPermission(3, track);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(track);
                                if (selected != null) {
                                    String text = buildShareText(selected);
                                    // buildShareText wraps its text in listening_to, so the
                                    // app-name fallback applies only when that wrapped text is
                                    // empty.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppResources.getAppName(this, stationId))
                                            : text;
                                    // ACTION_SEND with text/plain lets the user pick any app that
                                    // accepts plain text.
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download and play. A PendingIntent is built that plays this track
                            // with this playlist and is handed to the cache service, together with
                            // a second PendingIntent that reloads the playlist JSON. Each gets its
                            // own request code from IdGenerator, so they stay distinct
                            // PendingIntents. The download is queued through the bound cache
                            // service, or started by an intent with AUTOPLAY true when the service
                            // is not bound.
                            case 11:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(track);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", track);
                                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio264421_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio264421_PlaylistManager.createLoadIntent(this,
                                                "Radio264421_playlist.json");
                                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.queueDownload(selected.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI",
                                                    selected.uri);
                                            downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT",
                                                    service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Without a PendingIntent no playback can be scheduled, so
                                        // nothing is downloaded and an error toast is shown.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                        return true;
                                    }
                                }
                                break outer;
                            // Download only: through the bound service, or with an intent whose
                            // AUTOPLAY extra is false.
                            case 12:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(track);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent(
                                                "com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            // Cancelling needs the bound cache service; without it the request is
                            // dropped and true is still returned.
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem selected = playlist.getItem(track);
                                    if (selected != null) {
                                        audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            case 14:
                            case 15:
                                playTrack(track);
                                break;
                            // Pause and stop act only when the service holds this playlist and the
                            // row is its current track, so using them on another row does nothing.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            // Reset sets the stored progress of the track back to 0; when the row
                            // is the track being played, playback is stopped first. The list is
                            // redrawn only when something changed and an adapter exists.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(playlist.getUri(track), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getUri(track), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            // Delete removes the cached file through the bound service, or by
                            // sending the DELETE action when the service is not bound.
                            case 19:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(track);
                                    if (selected != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteItem(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(
                                                "com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", selected.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getBroadcastPrefix();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // Track info: the item is stored in pendingItem and progress dialog 3 is shown,
                // and onPrepareDialog starts the lookup for it.
                AudioItem selected = playlist.getItem(track);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen and the initial playlist. The radio controls are inflated into their stub,
     * the buttons are wired to onClick, and the list gets a linear layout. Saved state restores
     * the track-info data, the title and the refresh flags. When the playlist manager is idle, an
     * expandable playlist is loaded from its saved JSON, while a fixed one is built from the
     * resource arrays and shown at once. When the manager is busy, its broadcast delivers the
     * result later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264421_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1) {
            stationId = AppResources.getThemeId(this);
        }
        boolean busy;
        // busy becomes true when track-info work was in progress at save time, either a shown
        // dialog or a pending lookup.
        if (savedInstanceState != null) {
            busy = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = busy;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                busy = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            busy = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        if (!Radio264421_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264421_track_types,
                    R.array.Radio264421_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The saved playlist is accepted if it is no older than 86,400,000 ms (24 hours),
                // or with a maximum age of 0 when track-info work is being restored.
                loadPlaylist(!showingTrackInfo && !busy ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio264421/radio_playlist_403328_432666_264421";
                Playlist.PlaylistExpander fromResources = playlistExpander.addTracks(this,
                        R.array.Radio264421_track_files,
                        R.array.Radio264421_track_titles,
                        R.array.Radio264421_track_descriptions,
                        R.array.Radio264421_track_types);
                fromResources.source = Playlist.PlaylistSource.AUTOMATIC;
                fromResources.shuffleMode = getPlaylistMode();
                fromResources.repeatMode = Playlist.RepeatMode.OFF;
                fromResources.ownerClassName = getClass().getName();
                playlist = fromResources.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start the expandable flag is
            // recomputed because nothing was saved. If the manager is expanding, the spinner is
            // requested now.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264421_track_types,
                        R.array.Radio264421_track_files);
            }
            if (Radio264421_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take the toolbar theme's text colour until a swatch arrives
        // in onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the track info and keeps its content view in trackInfoView for
     * onPrepareDialog; closing it either way clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog shown during a lookup. Cancelling it cancels the task, clears pendingItem
     * and removes the dialog, so it is created fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Inflates the options menu. The share item is shown as an action (2 is SHOW_AS_ACTION_ALWAYS)
     * with its icon, or removed when sharing is hidden. The refresh item is kept only for
     * expandable playlists, and a spin requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the pending item and the service reference; bindings
     * and receivers were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Refresh saves the list position and rebuilds the playlist from
     * resources, and the repeat items need a playlist or the base class gets the item. Share
     * prefers the service's now-playing text, unless it is the no_track string, with the current
     * uri appended when shareable. Failing that, it uses the playlist's current item, and finally
     * the app name. The shuffle items set the mode and still pass the item on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getBroadcastPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String titleText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track text is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        titleText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (titleText.length() > 0) {
                            titleText = titleText + " ";
                        }
                        titleText = titleText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    titleText = buildShareText(playlist.getCurrentItem());
                }
                String shareText = titleText.length() == 0
                        ? getString(R.string.listening_to, AppResources.getAppName(this, stationId)) : titleText;
                Intent sharingIntent = new Intent("android.intent.action.SEND");
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground, so
     * refreshPlaylistView can restore the scroll. It also ends the configuration-change window
     * opened by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * For dialog 2, copies the stored fields into the views. The title shows either the stored
     * text or track_has_no_title, and the heading, rule and text of every empty section are
     * hidden. For dialog 3, starts the lookup for pendingItem: live streams use StreamInfoTask,
     * assets AssetInfoTask and other items RemoteInfoTask, and each successful callback ends in
     * dialog 2. Without a pending item, the progress dialog is removed right away.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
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
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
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
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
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
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // before layout there is nothing to scroll to.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A stream whose last lookup failed gets empty info at once instead of a new
                // request.
                if (item.type.isLiveStream()) {
                    if (hasNewTrackInfo(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask.LoadCallback listener = new StreamInfoTask.LoadCallback() {
                            @Override
                            public void onError(String html, int code) {
                                // onLoaded(null) follows and records the uri.
                            }

                            @Override
                            public void onLoaded(TrackInfo2 info) {
                                // A null result records the uri in lastBadHtml, so the next
                                // request for this stream shows empty info without a lookup.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback infoCallback = new TrackInfoCallback() {
                    // Clears the task and item at once, then on the main thread removes the
                    // progress dialog and shows dialog 2. The artist, album and year come from the
                    // lookup, or from the item itself when info is null, and the statistics text
                    // is blanked.
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = info != null ? info.artist : item.artist;
                                    trackInfoAlbum = info != null ? info.album : item.album;
                                    trackInfoYear = info != null ? info.year : item.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as file descriptors under the playlist folder. For example,
                // folder "tracks" and uri "a.mp3" give "tracks/a.mp3", while a null or empty
                // folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the request type passed to requestPermissions, so 1, 2 and 3 become
     * sound types 1, 2 and 4. Only a first result of 0 (PERMISSION_GRANTED) applies the sound; an
     * empty result array, as after an interrupted request, does nothing. The pending request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtoneOrSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtoneOrSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtoneOrSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. Manager status EXPANDED triggers a fresh
     * expansion, and status SAVED a reload of the JSON with a 24-hour maximum age; other states
     * leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Radio264421_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores: the pending lookup item, the failed stream uri, the
     * dialog state and texts, the refresh flags and the title. The dialog's scroll position is
     * read from the live view only while the dialog is shown; otherwise no scroll value is saved
     * and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action and player type 3, unless a binding exists or
     * is pending. It then binds the cache service and registers the four receivers with the local
     * broadcast manager. Each receiver is created only when its field is null, and onStop nulls
     * them, so no receiver is registered twice. Finally the views are refreshed from the service
     * if it is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, 1);
        }
        if (!cacheBound) {
            // Context.BIND_AUTO_CREATE creates the cache service if needed; a false result leaves
            // cacheBound false, so the next start tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart. The time stops blinking, and an expandable playlist is saved unless the
     * manager is already saving or expanding. The cache sync is cancelled, both services are
     * unbound and all receivers are unregistered. The cached title and seek bar views are dropped
     * and the refresh spinner stops, so the next start looks them up and sets them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopBlinking();
        if (playlistExpandable && !Radio264421_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // serviceStarting is cleared together with serviceBound, so the next onStart binds
            // again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    /**
     * A vibrant colour of -1 means no swatch colour was found, so the controls keep their
     * background. The text colour always goes to applyToolbarColors, where -1 also means that the
     * theme's colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int textColor) {
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the base class installs.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist becomes the
     * activity's playlist with repeat off and the stored shuffle mode, is synchronised with the
     * service and is shown; a loaded one is also saved again. PLAYLIST_NOT_LOADED falls back to
     * expanding from resources, and an ERROR with status ERROR_EXPANDING stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = false;
            // Whether the service should take the new playlist is decided before the field is
            // replaced, because the match test compares the service's playlist with the old one.
            if (loaded) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio264421_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the list back with the repeat and shuffle modes just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isVideoPlayer();
                    showsPlaybackTime();
                    updateNowPlayingUi();
                    // Paused playback on this list brings back the blinking time, as on service
                    // connection.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
                return;
            }
            // No saved playlist was accepted, so it is rebuilt from the resource arrays.
            if ("com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a loaded playlist but without savePlaylist, since expandPlaylist asked
            // the manager to save after expanding; the refresh spinner stops here.
            if ("com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio264421_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoPlayEnabled();
                }
                stopRefreshAction();
                return;
            }
            if (!"com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelsazo.Dubstep.Radio.Radio264421.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must hold the exact name of a PlaylistStatus constant for
                    // valueOf.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Every cache broadcast, whatever its action, starts a fresh CacheSyncTask bound to this
     * activity after the previous one is cancelled, so only the newest task's result redraws the
     * list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
            // Cache records changed, so they are checked again against the files and the player.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio264421.this;
            cacheTask.execute();
        }
    }

    /**
     * Applies service broadcasts to the screen, ignoring all of them unless the service is bound
     * and holds a matching playlist. STATE_CHANGED updates title, time, seek bar, buttons and
     * blinking per state, then redraws the list so row states follow. POSITION_CHANGED sets the
     * seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
                intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a null or unknown value makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already counts as playing for the buttons, and the time starts
                    // again from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, except when it shows the no_track text,
                        // which stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isVideoPlayer();
                        showsPlaybackTime();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                showsPlaybackTime();
                int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text is replaced by no_track. A non-empty text arriving while the service
                // is stopped is replaced by a blank, except when the title currently shows
                // no_track; in that case the new text is shown.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Reconciles the cache entries of the playlist with the files on storage and the current playback.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Activity whose playlist and services are read; it is set before execute.
         */
        Radio264421 radio;

        /**
         * Walks the playlist's tracks off the main thread, stopping early when cancelled. With the
         * audio service bound, it checks that saved downloads still have their files and promotes
         * finished downloads to saved or back to NONE. It also starts queued downloads when
         * auto-download is enabled, marks stale PLAYING or STREAMING records STOPPED, and gives
         * the current track the service's state. Without the service, only the file checks run. It
         * returns whether any record changed.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist current = radio.playlist;
            boolean changed = false;
            if (current != null && radio.audioCacheService != null) {
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean playingThis = current.matches(radio.audioService.getPlaylist());
                    // The stale-playing check and the current-track update both also require
                    // playingThis, so no track of this list is treated as current while the
                    // service plays another list.
                    AudioItem currentItem = playingThis ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = current.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = current.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItemInfo(uri);
                                // A saved record whose file has gone, or whose storage is
                                // unavailable, loses its saved flag.
                                if (cacheItem.saved) {
                                    if (!(storageReady && radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when auto-download is enabled and
                                // the track is a downloadable file, not a live stream.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        radio.audioCacheService.download(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing and PAUSED while paused; in any other state the record
                            // is left as it is.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        service = radio.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = radio.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = radio.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved-file checks run; playback states
                    // are left untouched.
                    int count = current.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = current.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItemInfo(uri);
                                if (cacheItem.saved) {
                                    if (storageReady && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and something changed, so a
         * cancelled task's result is dropped.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
