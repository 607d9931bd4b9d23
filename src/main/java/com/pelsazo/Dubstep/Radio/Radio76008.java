/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, plays them through a bound
 * AudioService and manages downloads through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or requested from Radio76008_PlaylistManager with LOAD,
 * EXPAND or SAVE intents; the manager's reply arrives as a local broadcast in
 * PlaylistManagerReceiver. That receiver hands the result over through a static slot on the
 * manager. The `playlist` field is the shared state: it is handed to the audio service, shown by
 * the adapter and read by CacheSyncTask in the background. onStart binds both services and
 * registers four local receivers, and onStop undoes each of them, so service-dependent code must
 * allow for `audioService` or `cacheService` being null. Context menu entries start track info
 * dialogs, cache actions, sharing, and a permission-gated flow that sets a track as a ringtone,
 * notification or alarm sound.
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

import com.pelsazo.Dubstep.Radio.Playlist.AdvanceReason;
import com.pelsazo.Dubstep.Radio.Playlist.PlaylistSource;
import com.pelsazo.Dubstep.Radio.Playlist.RepeatMode;
import com.pelsazo.Dubstep.Radio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter. In the context menu each entry's group id
 * chooses the action and its item id carries the track index, and onContextItemSelected switches
 * on that group id.
 */
public class Radio76008 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not yet set. onCreate fills it from AppResources.getThemeId only while it is still
     * -1. The share actions pass it to AppResources.getAppName for the fallback text when no track
     * text is available.
     */
    int stationIndex = -1;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * in the instance state and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    private int swatchColor;
    /**
     * With pendingTrackIndex, it holds a sound request (1 ringtone, 2 notification, 3 alarm) for a
     * track index while the user passes through the write-settings screen or the storage
     * permission prompt. -1 in both means nothing is pending, and every outcome path resets them
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Taken from the binder in playerConnection and set to null in onDestroy. It stays set after a
     * disconnect, so most methods null-check it rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in cacheConnection. Cache actions use it directly when present and
     * otherwise fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the visible text instead of
     * queueing another toast behind it.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private boolean cacheBound;
    /**
     * serviceStarting is set as soon as a bind is requested, so a second onStart or playTrack does
     * not bind again before onServiceConnected sets serviceBound. onStop clears both flags
     * together.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These four flags decide which sound and share entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Toggled on every blinker tick, so the time view alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity. Task callbacks
     * post dialog changes through it.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Content view of dialog 2. onCreateDialog inflates it and onPrepareDialog fills its sections;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * showingTrackInfo and the trackInfo fields below hold the contents of dialog 2. They are
     * written before showDialog(2), read by onPrepareDialog, and saved and restored across
     * recreation, so the dialog can be rebuilt without fetching again.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched for the progress dialog 3. It is cleared when the
     * fetch ends or is cancelled. A non-null value restored in onCreate makes the playlist load
     * with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Text passed to the stream task's onError for codes -3 and -1. isNewHtml compares a stream's
     * uri with it, and a match skips the stream request and shows the item's own data. It is saved
     * across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays need the playlist manager to expand them. This decides between
     * loading and building in onCreate, and it enables saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh entry; onCreateOptionsMenu removes the entry when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * Set when startRefreshAnimation runs before the options menu exists. onCreateOptionsMenu then
     * starts the animation once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private PlaylistLoader activeLoadTask;
    private boolean retainingConfig;
    /**
     * When true, the first track is played as soon as both the playlist and the bound service are
     * available. It is consumed in onServiceConnected or refreshPlaylistView.
     */
    private boolean refreshPending;
    // Autoplay the track with this index when the playlist is received.
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up only when a Stopped broadcast arrives and reset to null in onStop. Until then the
     * progress code updates only the time text.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Toggles the time text's visibility on each tick. It is started while paused and stopped
     * elsewhere, and the view is then forced visible so it does not stay hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the shown position once and reposts itself one second later only while the service
     * reports playing, so the loop ends on its own after pause or stop. Without a seek bar it
     * posts through the time view; with one it also moves the bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                // The service reports -1 when it has no position, and the text then falls back to
                // "0:00".
                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                int position = audioService.getPosition();
                seekBar.setProgress(position);

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Receives the AudioService from its binder, refreshes the now playing display and reconciles
     * the service's playlist with this activity's playlist. It then consumes a pending autoplay
     * request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, and get() can yield null, which is why
            // the following code checks audioService again.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            serviceBound = true;
            updateNowPlaying();

            if (audioService != null) {
                // When the bind finds this playlist already paused, the time text starts blinking,
                // which matches how the Paused broadcast is handled.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // Without a local playlist there is nothing to hand over; the playlist broadcast
            // handles that case later.
            if (playlist == null || audioService == null) {
                return;
            }

            // Load the playlist if none has been loaded.
            Playlist servicePlaylist = audioService.getPlaylist();

            // An idle service with no tracks is given this playlist as player type 3 with autoplay
            // off, so binding alone does not start playback.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else if (playlist.matches(servicePlaylist)) {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // An explicit AutoPlayTrack index from the launching intent takes priority over
            // refreshPending, and both are consumed here so a later reconnect does not play again.
            if (autoPlayTrack >= 0) {
                // Play the requested track.
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                refreshPending = false;
            }
            else if (refreshPending) {
                // Play the first track.
                playTrack(0);
                refreshPending = false;
            }
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Once connected, the cache service switches to the shared "audio_cache.dat" file and merges
     * this screen's own cache file into it. A CacheSyncTask is then started to reconcile every
     * playlist item with the cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Radio76008_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio76008.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            activeLoadTask = null;
        }
    };

    /**
     * Asks the playlist manager service to read "Radio76008_playlist.json", accepting it only if
     * it is younger than maxAgeMs. 86400000 ms is 24 * 60 * 60 * 1000, one day, and 0 asks for a
     * fresh result. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMs) {
        // Send an intent to the PlaylistManager to load the playlist.
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.action.LOAD", null, this, Radio76008_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76008_playlist.json");
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * From API 23 writing system settings needs the user's explicit grant; on older releases the
     * manifest permission is enough, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having a phone. The ringtone menu entry and setAsSound both depend on
     * this.
     */
    private boolean hasPhoneService() {
        TelephonyManager phone = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult resumes the request from the stored
     * values. Cancel or the back key discards it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackId) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener receives both buttons and tells them apart by `which`; the cancel listener
     * covers dismissal by back or an outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoListener).setNegativeButton(android.R.string.cancel, yesNoListener).setOnCancelListener(cancelListener).create();

        alert.show();
    }

    /**
     * True only when both objects exist and the service's playlist matches ours by
     * Playlist.matches, so equal but separate instances also count.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }

        // See if the playlist in the audio service is our playlist.
        final Playlist audioPlaylist = audioService.getPlaylist();
        return playlist.matches(audioPlaylist);
    }

    /**
     * Controls show "playing" only when the service plays and the playlist is ours; playing
     * another screen's playlist shows the play button. Play and pause are always set to opposite
     * visibility, and the views are looked up lazily.
     */
    private void updateControls(boolean isPlaying) {
        boolean playing = false;

        if (isPlaying && isPlayingThisPlaylist()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(ImageButton.GONE);
            }
            else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            }
            else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    /**
     * Clears the fetch state, then on the UI thread removes progress dialog 3 and fills the info
     * fields for a stream. The item title heads the text; for example, title "Mix" and song "Song"
     * give "Mix", two line breaks, then "Song". It ends by showing dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        if (uiHandler == null) {
            return;
        }

        uiHandler.post(new Runnable() {
            public void run() {
                removeDialog(3);

                String newLine = System.getProperty("line.separator");
                String shaicastString = "";

                // A null or empty result shows only the item title, and the status text stays
                // empty, so that section is hidden.
                if (info == null || info == TrackInfo2.empty()) {
                    trackInfoTitle = item.title;
                }
                else {
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // Builds five lines: online or offline (any nonzero status means online),
                    // current and unique listeners, peak, maximum and bitrate, joined with the
                    // platform line separator.
                    shaicastString =
                        getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                }

                trackInfoShoutcast = shaicastString;

                // Streams have no artist, album or year, so these are cleared and onPrepareDialog
                // hides those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, because they may be
     * separate instances. It stores the mode's name under PLAYLIST_MODE, which getShuffleMode
     * reads first. A null or empty message shows no toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences settings = getPlayerPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and the local playlist and stores the name under REPEAT_MODE,
     * which the repeat button reads to pick the next mode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getPlayerPrefs();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A fixed OFF. Loaded and built playlists start with it, and the repeat button uses its name
     * as the default when no REPEAT_MODE is stored.
     */
    private static RepeatMode getRepeatMode() {
        return RepeatMode.OFF;
    }

    // Hands a newly received playlist to the audio service, keeping the service's current track.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            // When the service already holds this same instance there is no index to carry over.
            if (servicePlaylist != playlist) {
                // Playlist instances are not the same, get the current track index.
                if (servicePlaylist.matches(newPlaylist) == false) {
                    // Playlists are not equal, give up.
                    return;
                }

                // Carries over the service's current track. If its index is -1 or no longer points
                // at the item the service is playing, the item is searched in the new playlist,
                // first as an item and then by uri. For example, if the service is playing the
                // item at index 4 and the new list has it at 4, index 4 is kept.
                int trackIndex = servicePlaylist.getCurrentIndex();

                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    // Compare contents, maybe we can get the index that way.
                    AudioItem item = audioService.getCurrentItem();

                    if (item != null) {
                        trackIndex = newPlaylist.indexOf(item);

                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else {
                        trackIndex = -1;
                    }
                }

                // An index the new list does not hold, such as -1, leaves the new playlist's own
                // current index unchanged.
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }

            // The new playlist takes the service's playback state so the adapter can show it.
            newPlaylist.playerState = audioService.getState();
        }

        // This is reached both after a successful match and when the service had no playlist; a
        // failed match returned earlier and leaves the service untouched.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return; // Not anything in the list.
        }

        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int contextMenuItemIndex) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(contextMenuItemIndex) == false) {
            return; // This isn't an item in the list.
        }

        AudioItem item = playlist.getItem(contextMenuItemIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, contextMenuItemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and a phone, so devices without telephony do not
        // offer it.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, contextMenuItemIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, contextMenuItemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, contextMenuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            // Add a share option.
            menu.add(4, contextMenuItemIndex, 0, R.string.audio_context_menu_share);
        }

        // Downloadable tracks get the cache entries that onContextItemSelected handles.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(11, contextMenuItemIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, contextMenuItemIndex, 0, R.string.audio_context_menu_download);
            menu.add(13, contextMenuItemIndex, 0, R.string.audio_context_menu_cancel_download);
            menu.add(18, contextMenuItemIndex, 0, R.string.audio_context_menu_reset);
            menu.add(19, contextMenuItemIndex, 0, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts. Any other value
     * throws IllegalArgumentException, and setAsSound only passes these three.
     */
    private String getSoundTypeName(int type) {
        int nameId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before the sound can be set. If the permission is missing and a
     * rationale is due, a confirmation dialog asks first; otherwise the system prompt opens
     * directly. Both use the request code (1, 2 or 3), which onRequestPermissionsResult maps back
     * to a sound type. When the permission is already granted, the sound is set at once.
     */
    private void setSoundWithPermission(int requestCode, int contextMenuItemIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = contextMenuItemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio76008.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Codes 1, 2 and 3 match the context menu groups for ringtone, notification and alarm.
            switch (requestCode) {
                case 1:
                    setAsSound(contextMenuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(contextMenuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(contextMenuItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request is finished here, so the pending values are released.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Runs a chain of checks, each showing a long toast and returning on failure: external storage
     * mounted, a playlist, a valid index with an item, not a live stream, and a phone for
     * ringtones. It then hands the item, playlist folder and type to SetRingtoneService, whose
     * result arrives as a broadcast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String soundName = getSoundTypeName(soundType);

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();
            return;
        }
        else if (hasPhoneService() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Empty text is ignored. The shared toast is created once with empty text and then retargeted,
     * so rapid calls replace the message rather than stack.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * statusText is stored before the view check, so a title set while the view is missing is
     * still saved and restored.
     */
    private void setTrackTitle(String displayText) {
        statusText = displayText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(displayText);
        }
    }

    private void setTimeText(String displayText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(displayText);
        }
    }

    /**
     * Makes the index current on the local playlist, but takes the item from the adapter, so the
     * index must be an adapter position. With a service present, it hands over the playlist and
     * starts the play action with TRACK_INDEX. If the service is null, nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null) {
            // Send an intent to the audio service to start playing the track.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
                startService(intent);
                // Reset trackTitleView to force getting it again.
                trackTitleView = null;

                // If not yet bound, it binds with the play intent; the connection callback then
                // refreshes the display. Otherwise the display is refreshed now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * A swatch of -1 means the text color is taken from the toolbar theme; any other value is used
     * as the text color directly. If there is no toolbar theme, a -1 call leaves the previous
     * textColor. The accent is derived from the theme and that color, and then the play, pause and
     * stop icons and both texts are tinted.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                Context bgColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                swatchColor = ThemeUtils.getTextColor(bgColor);
                textColor = swatchColor;
            }
        }
        else {
            textColor = swatchColor;
        }

        accentColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            Context bgColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getAccentColor(bgColor, textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(textColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Always "radio_event"; the lower-casing is applied to a fixed literal.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for an item. A title gets the album, artist and year that exist, in
     * parentheses and separated by commas, followed by the uri when the item has a shareable URL.
     * For example, title "Song", album "A" and year "2001" give "Song (A, 2001)", and artist "B"
     * alone gives "Song (B)". Without a title the uri is used. The result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlaying = "";

        if (currentItem != null) {
            String qualifiedName = currentItem.title;

            if (qualifiedName == null || qualifiedName.length() <= 0) {
                // No track title.
                if (currentItem.uri != null && currentItem.uri.length() > 0) {
                    nowPlaying = currentItem.uri;
                }
            }
            else {
                // We have a track title.
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    qualifiedName += " (";

                    if (hasAlbum) {
                        qualifiedName += album;

                        if (hasArtist) {
                            qualifiedName += ", " + artist;
                        }

                        if (hasYear) {
                            qualifiedName += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        qualifiedName += artist;

                        if (hasYear) {
                            qualifiedName += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            qualifiedName += year;
                        }
                    }

                    qualifiedName += ")";
                }

                nowPlaying = qualifiedName;
                boolean appendUri = currentItem.hasShareableUrl();

                if (appendUri) {
                    if (qualifiedName.length() > 0) {
                        qualifiedName += " ";
                    }

                    qualifiedName += currentItem.uri;
                }

                nowPlaying = qualifiedName;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Starts a full rebuild: a playlist holding only its path, source, modes and owner is placed
     * in the manager's static slot, and an EXPAND intent passes the resource array ids so the
     * manager fills in the tracks and saves the JSON afterwards. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio76008_PlaylistManager.class);
        String playlistName = "Radio76008/radio_playlist_403328_432666_76008";
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = playlistName;
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio76008_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76008_track_files);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76008_track_titles);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76008_track_descriptions);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76008_track_types);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76008_playlist.json");
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time, with this activity as all three listeners, and later
     * only swaps its playlist. It restores the scroll row that savePlaybackState stored, then
     * applies any pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76008));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int index = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            // Play the requested track.
            boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // it does not interrupt playback in progress or this playlist's own paused track. The
            // request is consumed either way.
            if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }
        else if (refreshPending) {
            // Play the first track.
            boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                playTrack(0);
            }
        }
        else {
            // With no pending request there is nothing to clear, so the method returns before
            // resetting refreshPending.
            return;
        }

        refreshPending = false;
    }

    /**
     * The named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity's own getPreferences file used for list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the saved preference, then the local playlist's mode, then the service's mode,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private ShuffleMode getShuffleMode() {
        String savedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
        ShuffleMode shuffleMode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible (-1). If a playlist
     * exists, it also records its player state and current index in the activity's private
     * preferences. refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    String playerStateText = playlist.playerState.name();
                    editor.putString("playerState", playerStateText);
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The menu may not exist yet, for example during onCreate. In that case the request is
     * remembered, and onCreateOptionsMenu starts the animation once the refresh item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service is on this playlist. The now playing text is fetched only while
     * trackTitleView is null, which is the case at first and after playTrack or onStop clear it.
     * While playing, the one-second progress loop starts.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }

                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            // Set the appropriate button: Play or Pause.
            boolean isPlaying = audioService.isPlaying();
            updateControls(isPlaying);
        }
    }

    /**
     * The playlist is published through the manager's static slot before the SAVE intent, because
     * the intent carries only the file name. The manager answers with PLAYLIST_SAVED, which the
     * receiver ignores.
     */
    private void savePlaylist() {
        // Send an intent to the PlaylistManager to save the playlist.
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.action.SAVE", null, this, Radio76008_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76008_playlist.json");
        Radio76008_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76008_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The possible parent screens come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the controls' background as it is. The text color still goes to
     * applyThemeColors, where -1 means it is taken from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container that onCreate filled.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The order matters here: the controls stub is inflated before the buttons are looked up, the
     * saved state is restored before the playlist load decides its maximum age, and the autoplay
     * index is read before any playlist can arrive.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio76008_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            // Inflate the wrapped layout.
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from the radio_controls layout
            // instead of taking the stub's id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Don't overwrite the station index if its already been set.
        if (stationIndex == -1) {
            stationIndex = AppResources.getThemeId(this);
        }

        boolean needRefresh = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a track info fetch was interrupted; needRefresh then
            // forces a fresh playlist load.
            if (pendingItem != null) {
                needRefresh = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra, which means no track is
            // played automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is not already loading, an expandable playlist is requested from the JSON
        // file, and a plain one is built from the resource arrays and shown at once. While a load
        // is in progress, for example after rotation, the activity waits for the manager's
        // broadcast.
        if (Radio76008_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76008_track_types, R.array.Radio76008_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMs;

                // A maximum age of 0 refuses any stored file when track info is showing or was
                // being fetched; otherwise a file up to one day old is accepted.
                if (showingTrackInfo || needRefresh) {
                    maxAgeMs = 0;
                }
                else {
                    maxAgeMs = 86400000L;
                }

                // Load the playlist file if it exists.
                loadPlaylist(maxAgeMs);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio76008/radio_playlist_403328_432666_76008";
                playlistExpander = playlistExpander.addTracks(this, R.array.Radio76008_track_files, R.array.Radio76008_track_titles, R.array.Radio76008_track_descriptions, R.array.Radio76008_track_types);
                playlistExpander.source = PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start recomputes these flags; a recreated activity keeps the values it
            // restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76008_track_types, R.array.Radio76008_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A refresh action is in progress so force the refresh icon to show.
            if (Radio76008_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume buttons default to media.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Get the current app theme's toolbar text color and apply it to controls.
        int textColor = -1;
        applyThemeColors(textColor);
    }

    /**
     * Creates the two managed dialogs: 2 is the track info alert built around trackInfoView, and 3
     * is an indeterminate progress dialog. Other ids fall through to the base class. Content is
     * filled later in onPrepareDialog.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps a dismissed dialog from being treated as
                                // open when the state is saved.
                                Radio76008.this.showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // The alert was canceled.
                                Radio76008.this.showingTrackInfo = false;
                            }
                        })
                    .create();

                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog cancels the running fetch and forgets
                            // its item, so a late result does not open the info dialog.
                            // removeDialog(3) makes the next showDialog(3) build a fresh dialog.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing to fill if the dialog is not meant to be showing or the view was not
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // Update the track info view.
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty title shows the track_has_no_title string rather than a blank line.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Set artist section visibility based on whether it's got anything in it.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set album section visibility based on whether it's got anything in it.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set year section visibility based on whether it's got anything in it.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set shoutcast section visibility based on whether it's got anything in it
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollview != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; trackInfoScrollY is 0 for a new dialog and the saved offset
                            // after recreation.
                            scrollview.post(new Runnable() {
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // With no item left, for example when the fetch finished before recreation, the
                // progress dialog is removed on the next loop pass rather than inside this
                // callback.
                if (pendingItem == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                    }

                    return;
                }

                final AudioItem FinalItem = pendingItem;

                // There are three fetch paths. A live stream uses StreamInfoTask unless its uri
                // matches lastBadHtml, in which case the item's own data is shown. A packaged
                // asset uses AssetInfoTask on a file descriptor. Anything else uses RemoteInfoTask
                // on the URL. Each path ends by opening dialog 2.
                if (FinalItem.type.isLiveStream()) {
                    if (isNewHtml(FinalItem.uri)) {
                        // Get the stream's Shoutcast info.
                        StreamInfoTask.LoadCallback listener = new StreamInfoTask.LoadCallback() {
                            public void onLoaded(TrackInfo2 info) {
                                showTrackInfo(FinalItem, info);
                            }

                            public void onError(String html, int code) {
                                // Only codes -3 and -1 keep the response text.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        String[] urls = new String[] { FinalItem.uri };
                        streamTask.execute(urls);
                    }
                    else {
                        showTrackInfo(FinalItem, TrackInfo2.empty());
                    }
                }
                else {
                    // Runs when the file's tags have been read. It copies the values into final
                    // locals, clears the fetch state and then switches to the UI thread to replace
                    // the progress dialog with dialog 2.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        public void onTrackInfo(final TrackInfo info) {
                            // A null result leaves artist, album and year empty.
                            final String title = FinalItem.title, description = FinalItem.description;
                            final String artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "";
                            infoTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);

                                            // We have the track info.
                                            trackInfoTitle = title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                            }
                        }
                    };

                    if (FinalItem.isAsset()) {
                        // Assets live under the playlist's folder. For example, folder "dir" and
                        // uri "a.mp3" open "dir/a.mp3", while a null or empty folder opens the uri
                        // as given.
                        String assetFolder = playlist != null ? playlist.folder : null;
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String mp3Uri = FinalItem.uri;

                            // Work out the path name.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                // Append the name to the asset folder.
                                mp3Uri = assetFolder + '/' + FinalItem.uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(mp3Uri);
                            AssetFileDescriptor[] files = new AssetFileDescriptor[] { afd };
                            assetTask.execute(files);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                        public void run() {
                                            // Unable to read the file, show what the playlist has.
                                            showTrackInfo(FinalItem, TrackInfo2.empty());
                                        }
                                    });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        String[] urls = new String[] { FinalItem.uri };
                        remoteTask.execute(urls);
                    }
                }

                break;
        }
    }

    /**
     * False for null and for the uri that last produced a stream error, so that stream is not
     * queried again after a failure.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            // Add a share option.
            android.view.MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that leave ret false are also passed to the base class. This includes the shuffle
     * items after their mode is set and the repeat items when no playlist exists.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        String extraInfoStr;
        Intent shareIntent;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    ret = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    ret = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    ret = false;
                }
                break;
            case R.id.refresh:
                // The scroll row is saved before expanding so the rebuilt list can return to it.
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                extraInfoStr = "";

                // With nothing loaded in the service, the text comes from the playlist's current
                // item. Otherwise it uses the service's now playing text (ignoring the no_track
                // placeholder) and adds the current item's uri if it is shareable.
                if (audioService == null || audioService.hasTrack() == false) {
                    // Nothing playing, try to get a string from the current item.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        extraInfoStr = buildNowPlayingText(currentItem);
                    }
                }
                else {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        extraInfoStr = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.hasShareableUrl()) {
                            if (extraInfoStr.length() > 0) {
                                extraInfoStr += " ";
                            }

                            extraInfoStr += currentItem.uri;
                        }
                    }
                }

                // With no track text at all, the message names the app through stationIndex.
                if (extraInfoStr.length() == 0) {
                    extraInfoStr = getString(R.string.listening_to, AppResources.getAppName(this, stationIndex));
                }

                // Send an intent for sharing our message.
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraInfoStr);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                ret = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                ret = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            default:
                ret = false;
                break;
        }

        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Reads the row index from the item id and the action from the group id set in
     * onCreateContextMenu. An id of -1 and any unknown group go to the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index, the group id holds the action.
        int contextMenuItemIndex = item.getItemId();

        if (contextMenuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem currentItem;
        Intent intent;

        switch (item.getGroupId()) {
            case 17: {
                // Stop.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            case 16: {
                // Pause.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }
            case 14:
            case 15: {
                // Play.
                playTrack(contextMenuItemIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case 13: {
                // Cancel
                if (playlist != null && cacheService != null) {
                    currentItem = playlist.getItem(contextMenuItemIndex);

                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }

                break;
            }
            case 12: {
                // Download.
                if (playlist != null) {
                    currentItem = playlist.getItem(contextMenuItemIndex);

                    // Only downloadable, non-stream items are fetched. Without a bound cache
                    // service the request goes to AudioCacheService as a DOWNLOAD intent with
                    // autoplay off.
                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (!currentItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri);
                            }
                            else {
                                intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }

                break;
            }
            case 11: {
                // Download & play.
                if (playlist != null) {
                    currentItem = playlist.getItem(contextMenuItemIndex);

                    if (currentItem != null && currentItem.isDownloadable()) {
                        if (!currentItem.type.isLiveStream()) {
                            // Create an Intent for playing the item.
                            int requestCode9 = IdGenerator.next();
                            Playlist thePlaylist = this.playlist;
                            String downloadingItemTitle = currentItem.title;
                            intent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", contextMenuItemIndex);
                            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);

                            if (thePlaylist != null) {
                                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", thePlaylist.id);
                            }

                            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76008_PlaylistManager.getPrefix());

                            if (downloadingItemTitle != null && !downloadingItemTitle.isEmpty()) {
                                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", downloadingItemTitle);
                            }

                            Intent loadIntent5 = Radio76008_PlaylistManager.createLoadIntent(this, "Radio76008_playlist.json");
                            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent5, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode9, intent, 0);

                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(currentItem.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent intentToSend = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intentToSend.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", currentItem.uri);
                                    intentToSend.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                                    intentToSend.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intentToSend);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                break;
            }
            case 19: {
                // Delete.
                if (playlist != null) {
                    currentItem = playlist.getItem(contextMenuItemIndex);

                    if (currentItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(currentItem.uri);
                        }
                        else {
                            intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }
            // Resets the item's saved progress to 0 in the cache. If the service is playing this
            // very row, playback is stopped first. The list is redrawn only when something was
            // changed.
            case 18: {
                // Forget.
                boolean changeMade = false;

                if (audioService != null && playlist != null) {
                    // Stop the player if we're playing the item we're about to forget.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        // Forget the playlist item.
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(contextMenuItemIndex), 0);
                        }

                        changeMade = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(contextMenuItemIndex), 0);
                        changeMade = true;
                    }

                    if (changeMade) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                // Set as ringtone, notification sound, alarm sound, or share.
                switch (item.getGroupId()) {
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, contextMenuItemIndex);
                            }
                            else {
                                requestWriteSettingsPermission(3, contextMenuItemIndex);
                            }
                        }

                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, contextMenuItemIndex);
                            }
                            else {
                                requestWriteSettingsPermission(2, contextMenuItemIndex);
                            }
                        }

                        break;
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, contextMenuItemIndex);
                            }
                            else {
                                requestWriteSettingsPermission(1, contextMenuItemIndex);
                            }
                        }

                        break;
                    case 4:
                        if (shareEnabled) {
                            // Find the data for the selected track.
                            intent = null;

                            if (playlist != null) {
                                AudioItem resultItem = playlist.getItem(contextMenuItemIndex);

                                if (resultItem != null) {
                                    String extraInfoStr = buildNowPlayingText(resultItem);

                                    // If the built text is empty, the message falls back to the
                                    // app name.
                                    if (extraInfoStr.length() == 0) {
                                        extraInfoStr = getString(R.string.listening_to, AppResources.getAppName(this, stationIndex));
                                    }

                                    // Send an intent to share the text.
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, extraInfoStr);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                            }
                        }

                        break;
                }
                break;
            }
            case 6: {
                // Get the data for the selected track.
                if (playlist != null) {
                    currentItem = playlist.getItem(contextMenuItemIndex);

                    if (currentItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog for the
                        // progress dialog reads it to start the fetch.
                        pendingItem = currentItem;
                        showDialog(3);
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onUserLeaveHint() {
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and plays its current index,
     * or 0 with no playlist. Pause and stop go to the service. Previous and next go to the service
     * while it plays this playlist and otherwise only move the local index and redraw the list.
     */
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        int trackIndex = 0;
        Intent intent;

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the mode getShuffleMode reports, and
            // shows the new state as a toast.
            final ShuffleMode shuffleMode = getShuffleMode();
            final int shuffleModeNameId;

            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                // Shuffle is off, turn it on.
                shuffleModeNameId = R.string.audio_shuffle_is_on;
                setShuffleMode(ShuffleMode.SHUFFLE, getString(shuffleModeNameId));
            }
            else {
                // Shuffle is on, turn it off.
                shuffleModeNameId = R.string.audio_shuffle_is_off;
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(shuffleModeNameId));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // The button steps on from the mode setRepeatMode stored last.
            final RepeatMode repeatMode = RepeatMode.valueOf(getPlayerPrefs().getString("REPEAT_MODE", getRepeatMode().name()));
            final String toastMessage;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A stored name that is not a
            // RepeatMode constant makes valueOf throw before this switch.
            switch (repeatMode) {
                case OFF:
                    // Repeat is off, repeat the current track.
                    toastMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(RepeatMode.ONE_TRACK, toastMessage);
                    break;
                case ALL_TRACKS:
                    // Repeat is on, turn it off.
                    toastMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(RepeatMode.OFF, toastMessage);
                    break;
                case ONE_TRACK:
                    // Repeating one track, repeat all tracks.
                    toastMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(RepeatMode.ALL_TRACKS, toastMessage);
                    break;
                default:
                    // Do nothing.
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The info dialog's scroll offset is read from the live view at save time so a recreated
     * dialog can scroll back to it. The pending item is saved only when a fetch is running.
     */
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

        // Save info fields.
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

    protected void onPause() {
        super.onPause();
        // The list position and playback state are stored whenever the screen leaves the
        // foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with a START action and player type 3 unless a bind is already done
     * or pending, then binds the cache service. Each local receiver is registered only while its
     * field is null, and onStop unregisters each one and sets its field back to null.
     */
    protected void onStart() {
        super.onStart();

        // Get the player type from the preferences.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent intent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Now setup the broadcast reveiver.
            // For the service's intents to wake up the activity.
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Now setup the broadcast reveiver.
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Now setup the broadcast reveiver for the playlist manager service's intents to wake up the activity.
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Refreshes the display after binding has been requested; if the service is not bound yet,
        // the connection callback refreshes it again.
        updateNowPlaying();
    }

    /**
     * Expandable playlists are refreshed on return from the background according to the manager's
     * stored status: EXPANDED triggers a new expansion, and SAVED reloads the file if it is at
     * most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus prefsStatus = Radio76008_PlaylistManager.getStoredStatus(this);

            if (prefsStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (prefsStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onStop() {
        super.onStop();
        // The blinker is stopped and the time text forced visible, so the view is not left hidden
        // mid-blink.
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Skipped while the manager reports a save in progress, so two saves are not queued.
        if (playlistExpandable && !Radio76008_PlaylistManager.isSaving(this)) {
            // Save the playlist unless the playlist manager reports it as saved.
            savePlaylist();
        }

        // Cancelling the sync stops its loop between items and discards its result, so no list
        // refresh runs after the activity stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // Views and the animation are released; seekBar and trackTitleView are looked up again
        // when next needed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    protected void onDestroy() {
        // A fetch still running is cancelled, and the service reference is dropped so late
        // callbacks find no service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Reconciles every playlist item with the cache in the background and returns whether any
     * entry changed. A saved entry whose file is gone is marked unsaved. A DOWNLOADED entry is
     * marked saved if its file exists and reset to NONE if not. With a service bound it also
     * resumes queued downloads, marks stale PLAYING or STREAMING entries STOPPED and gives the
     * current item its live state.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio76008 activity;

        protected Object doInBackground(Object[] params) {
            boolean changeMade = false;

            Playlist current = activity.playlist;
            if (current != null && activity.cacheService != null) {
                // Storage availability is checked once before the loop. While storage is
                // unavailable no file counts as existing, so saved entries are marked unsaved.
                boolean externalStorageIsAvailable = NetworkState.isStorageAvailable();
                boolean downloadingIsAllowed = NetworkState.isAutoDownloadEnabled();

                // Synchronize the items with the cache.
                if (activity.audioService == null) {
                    // No service, we only have the playlist.
                    int n = current.size();

                    // Checking isCancelled on each pass lets onStop end the loop early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = current.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean itemIsCached = activity.cacheService.isDownloaded(uri);

                        if (itemIsCached == false) {
                            continue;
                        }

                        CacheItem cacheItem = activity.cacheService.getItemInfo(uri);

                        if (cacheItem.saved) {
                            // Item is on external storage, is it still available?
                            boolean fileExists = false;

                            if (externalStorageIsAvailable) {
                                if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    File file = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                    fileExists = file.exists();
                                }
                            }

                            if (fileExists == false) {
                                // Reset the item, the file is gone.
                                activity.cacheService.setItemSaved(uri, false);
                                changeMade = true;
                            }
                        }
                        else {
                            // Item is not on external storage, has it been downloaded?
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;

                                if (externalStorageIsAvailable) {
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                }

                                if (fileExists) {
                                    // The downloaded file is still there, mark it as saved.
                                    activity.cacheService.setItemSaved(uri, true);
                                }
                                else {
                                    // The file is gone, so the item is no longer downloaded.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changeMade = true;
                            }
                        }
                    }
                }
                else {
                    // There is service.
                    Playlist audioServicePlaylist = activity.audioService.getPlaylist();
                    boolean playlistsMatch = current.matches(audioServicePlaylist);
                    // When the service plays another playlist an empty item stands in for the
                    // current one, so no row counts as current.
                    AudioItem currentItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = current.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = current.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean itemIsCurrent = item.isSameAs(currentItem);
                        boolean itemIsCached = activity.cacheService.isDownloaded(uri);

                        if (itemIsCached) {
                            CacheItem cacheItem = activity.cacheService.getItemInfo(uri);

                            if (cacheItem.saved) {
                                // Item is on external storage, is it still available?
                                boolean fileExists = false;

                                if (externalStorageIsAvailable) {
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                        fileExists = file.exists();
                                    }
                                }

                                if (fileExists == false) {
                                    // Reset the item, the file is gone.
                                    activity.cacheService.setItemSaved(uri, false);
                                    changeMade = true;
                                }
                            }
                            else {
                                // Item is not on external storage, has it been downloaded?
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (externalStorageIsAvailable) {
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getItemPath(cacheItem.fileName));
                                            fileExists = file.exists();
                                        }
                                    }

                                    if (fileExists) {
                                        // The downloaded file is still there, mark it as saved.
                                        activity.cacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        // The file is gone, so the item is no longer downloaded.
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changeMade = true;
                                }
                            }

                            CacheItem.CacheState cachState = cacheItem.state;

                            // Queued downloads resume only while automatic downloading is allowed,
                            // and only for downloadable, non-stream items.
                            if (downloadingIsAllowed && cachState == CacheItem.CacheState.QUEUED) {
                                // Resume downloading the queued item.
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                            }
                            else if ((cachState == CacheItem.CacheState.PLAYING || cachState == CacheItem.CacheState.STREAMING) && (!playlistsMatch || !itemIsCurrent)) {
                                // The item is no longer being played, change the status to STOPPED.
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changeMade = true;
                            }
                        }

                        // The service's current item gets STREAMING or PLAYING while playing and
                        // PAUSED while paused. In any other state the loop continues without
                        // writing a status.
                        if (playlistsMatch && itemIsCurrent) {
                            // This is the playlist the audio service is using, and this is the current item.
                            CacheItem.CacheState cachState;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cachState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    cachState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                cachState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            activity.cacheService.setItemStatus(uri, cachState);
                            changeMade = true;
                        }
                    }
                }
            }

            return new Boolean(changeMade);
        }

        /**
         * A changed result redraws the whole list. A cancelled task skips the redraw.
         */
        protected void onPostExecute(Object result) {
            Boolean changedObj = (Boolean)result;

            if (isCancelled() == false) {
                if (changedObj.booleanValue()) {
                    // Refresh the screen.
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        protected void onCancelled() {
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts, but takes no action on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, gets the current modes, is synced with the service and is shown. A missing file
     * triggers an expansion. Saves are ignored, and an expand error only stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist is replaced: the service counts as
                // following this screen if it had no playlist or matched the old one.
                boolean serviceControlsCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in a static slot, and the broadcast only signals
                // that it is ready.
                Playlist newPlaylist = Radio76008_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist == null) {
                    return;
                }

                playlist = newPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                syncWithServicePlaylist(playlist);
                refreshPlaylistView();
                // A freshly loaded playlist is written back at once, together with its repeat and
                // shuffle modes.
                savePlaylist();

                if (serviceControlsCurrentPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }

                updateNowPlaying();

                if (audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored file exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceControlsCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio76008_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (serviceControlsCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else {
                if ("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                else if ("com.pelsazo.Dubstep.Radio.Radio76008.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");

                    if (errorMessage == null) {
                        return;
                    }

                    // The status extra must be a PlaylistStatus name, because valueOf
                    // throws IllegalArgumentException for any other string. Only an expand error
                    // needs handling, to stop the animation that expandPlaylist started.
                    PlaylistStatus error = PlaylistStatus.valueOf(errorMessage);

                    if (error == PlaylistStatus.ERROR_LOADING) {
                    }
                    else if (error == PlaylistStatus.ERROR_SAVING) {
                    }
                    else if (error == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist. STATE_CHANGED updates the
     * title, buttons, blinker and seek bar for each state and then redraws the list.
     * POSITION_CHANGED moves the bar and time text. Text changes and errors go to the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts from playlists we aren't playing.

            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
                int playerType = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
                // The state name must be a PlaybackState constant, because valueOf throws for any
                // other string and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }

                        updateControls(true);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Sliding seek bar.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updateControls(true);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    case Paused:
                        updateControls(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    case Stopped:
                        // Sliding seek bar.
                        if (seekBar == null) {
                            // The seek bar is first looked up here, when playback stops, and is
                            // then updated by position broadcasts.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updateControls(false);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // On stop, any title other than the no_track text is blanked.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                // There was a previous status, get rid of it.
                                setTrackTitle("");
                            }
                        }

                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Receiver for sliding seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    // Show position in timeCurrent.
                    int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track string. A real text is blanked when the service
                // is stopped and the title already shows something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // Only change the title if we are NOT stopped!
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action)) {
                // Show error in the title line.
                String errorMovement = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");

                // Only display the error message if we have one.
                if (errorMovement != null) {
                    setTrackTitle(errorMovement);
                }
            }
        }
    }

    /**
     * Registered for the cache status broadcast in onStart, but its handler takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }
}
