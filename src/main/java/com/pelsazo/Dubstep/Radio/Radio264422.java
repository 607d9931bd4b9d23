/*
 * Runs the radio screen: it shows a playlist built from resource arrays (or loaded and expanded by
 * the playlist manager service) in a RecyclerView and drives playback in a bound audio service.
 * Buttons and menu items start that service with action intents, and the service reports back
 * through local broadcasts that update the title, time, seek bar and play/pause buttons. onStart()
 * binds the audio and cache services and registers four receivers; onStop() undoes all of it, so
 * UI updates arrive only while the screen is started. The activity and the service share one
 * Playlist object whenever their playlists match, so index and mode changes reach both. Track
 * details are fetched by background tasks behind a progress dialog (id 3) and shown in a managed
 * dialog (id 2) whose contents survive recreation through the saved instance state.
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
import android.content.res.AssetManager;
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

public class Radio264422 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this screen; isParentReachable() asks it with the
     * "material" style name.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Found in onCreate(); its adapter is the PlaylistAdapter that setupPlaylistAdapter() creates
     * or refills, and many handlers call notifyDataSetChanged() on it to redraw row states.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved "listIndex" scroll position and, in savePlaybackState(), to
     * read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate() fills it from AppResources.getThemeId(), and it is
     * passed to AppResources.getAppName() for the fallback share text.
     */
    int appNameId = -1;
    /**
     * The six trackInfo fields below hold the contents of the track info dialog (id 2); the info
     * callbacks or showTrackInfo() write them, onPrepareDialog() reads them, and
     * onSaveInstanceState()/onCreate() carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details the progress dialog (id 3) is fetching; set before showDialog(3), cleared
     * when a fetch finishes, fails or is cancelled, and saved as a Parcelable so a recreated
     * activity restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy() can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose metadata query gave nothing usable; hasNewHtml() compares
     * against it so that stream is not queried again. Only one URI is remembered, and it is
     * volatile because it is written from a task callback.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be shown; onPrepareDialog() skips filling it when false,
     * and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    private String statusText;
    /**
     * True when the playlist comes from the playlist manager service (loaded from file or
     * expanded) instead of being built directly in onCreate(); it gates saving in onStop() and
     * reloading in onRestart().
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as the service connects or the adapter is set up,
     * unless an explicit autoPlayTrack takes precedence; both paths clear it afterwards.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    /**
     * Records a request to show the refresh progress before the options menu exists;
     * onCreateOptionsMenu() starts the animation then and
     * startRefreshAnimation()/stopRefreshAnimation() clear it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu() keeps the refresh item; it is true for expandable
     * playlists and survives recreation via the saved state.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * Together with pendingTrackIndex, remembers a ringtone, notification or alarm request (codes
     * 1, 2, 3) while a permission dialog or settings screen is open; -1 in either means nothing is
     * pending, and every completion path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader pendingCacheRequest;
    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed; the
     * refresh animation expands and collapses its action view.
     */
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Reread from PodcastPreferences on each onStart().
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast() so quick repeated feedback replaces its text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and the title and time text; applyColorTheme()
     * replaces it from the toolbar theme or a swatch colour.
     */
    private int currentColor = -536870913;
    /**
     * Set by applyColorTheme() from the toolbar theme's accent, starting from currentColor.
     */
    private int derivedColor = -536870913;
    /**
     * The four flags below decide which sound and share entries the track context menu offers and
     * whether their handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu() removes the share item from the options menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink runnable applies next; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; used to move dialog and
     * toast work out of task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate(), -1 if no display was available.
     */
    private int rotation = -1;
    /**
     * The four receivers below are non-null only while registered, from onStart() to onStop(); the
     * null checks in onStart() keep them from being registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Local broadcasts only reach receivers in this process, which is where the audio, cache and
     * playlist manager services send their updates.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache sync runs; a new cache broadcast cancels the old task before starting
     * another, and onStop() cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; it is played once
     * the service and playlist are both ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Set only when the audio service connection completes; bindingInProgress covers the gap
     * between bindService() and onServiceConnected() so onStart() does not bind twice.
     */
    private boolean serviceBound = false;
    /**
     * Holds bindService()'s return value, so it means the bind was accepted, not that the service
     * is connected; audioCacheService itself is null until the connection arrives.
     */
    private boolean cacheServiceBound;
    private boolean bindingInProgress = false;
    /**
     * Connection to the audio service; on connect it brings the UI up to date, reconciles the
     * activity's and the service's playlists, and then starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the audio service; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // The service reference can come back null, which is why every later step tests
            // audioService before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Do whatever is needed to get the activity caught up with the service
            refreshPlaybackUi();
            // A paused service is shown by blinking the elapsed time, the same cue the Paused
            // broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Do we need to sync the playlist between the activity and the service?
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both lists match, the activity adopts the service's Playlist object, so
                    // its current index and player state show in the list and later changes are
                    // shared.
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's playlist in the activity
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Sync the service with the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit launch track wins over pendingAutoPlay; for example an intent with
                // AutoPlayTrack 2 plays index 2 once and then both are cleared.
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
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Cache service connection. onStart() binds it and onStop() unbinds it. Until it connects,
     * audioCacheService is null and callers use the intent-based fallback paths.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once connected, the cache service is pointed at the shared cache file and this screen's
        // own cache file is merged into it.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Bound to the audio cache service; get the service instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio264422_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingCacheRequest = null;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * Blinks the elapsed-time view while paused by toggling its visibility on each tick; whoever
     * stops it also forces the view visible so it is not left hidden.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service's position once a second and reposts itself only while the service is
     * playing, so it ends by itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio264422.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Radio264422.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio264422.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio264422.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio264422.this.setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(Radio264422.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private AudioService audioService;

    /**
     * Returns "radio_event"; the analytics calls below compute names without sending anything
     * here.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * PlaylistAdapter reports the header row with a negative position, which must not be played.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            // Header view
            return;
        }
        // Track view
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id chosen here selects the action in onContextItemSelected(), and the item id
     * carries the row position; the download entries appear only for downloadable items that are
     * not live streams.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Order is important: the group ids need to match the ones handled in onContextItemSelected()
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                final String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio, matching the check in
            // startSetSoundService().
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, position, 0, R.string.audio_context_menu_reset);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264422_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared theme helper.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from a "Modify system settings" intent
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    // There was a pending request, so handle it
                    handleSetSoundRequest(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // Clear any pending requests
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

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over first so the service plays this list; the start
                    // index is the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent controlIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    controlIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    controlIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                    startService(controlIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent controlIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent controlIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {

                // The toggle starts from the effective mode getPlaylistMode() reports, which may
                // come from preferences, the playlist or the service.
                Playlist.ShuffleMode newMode;
                String toastMsg;
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    toastMsg = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMsg = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(newMode, toastMsg);
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from the
                // saved REPEAT_MODE preference; Enum.valueOf throws if the stored text is not a
                // RepeatMode name.
                switch (Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF"))) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu(); -1 means the item did not
        // come from that menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and opens the progress dialog; onPrepareDialog() for id
        // 3 starts the actual fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null) {
                    item2.type.isLiveStream();
                    pendingItem = item2;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Setting a sound needs write-settings access first (asked through
            // requestSettingsPermission() and resumed in onActivityResult()) and then storage
            // permission inside handleSetSoundRequest(). The codes 1, 2 and 3 also serve as the
            // permission request codes.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Builds the share text from the selected row's item rather than from
                            // what the service is playing.
                            String text = formatListeningTo(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                break;
            case 11:
                // Download-and-play: a PLAY intent for this row is wrapped in a PendingIntent and
                // given to the cache service to fire once the download is done. It also carries a
                // pending load of the saved playlist file and the playlist manager's prefix so the
                // audio service can rebuild the playlist if needed.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code; with flags 0 a
                        // PendingIntent matching an existing one would be reused with its old
                        // extras, so distinct codes keep each request's own track index.
                        int requestId = IdGenerator.next();
                        Playlist curPlaylist = this.playlist;
                        String title = item2.title;
                        Intent playIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                        if (curPlaylist != null) {
                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", curPlaylist.id);
                        }
                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio264422_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio264422_PlaylistManager.createLoadIntent(this, "Radio264422_playlist.json");
                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item2.uri);
                                serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService() returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Plain download: same eligibility test as above, with AUTOPLAY false on the
                // intent fallback.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item2.uri);
                            serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling only works through the bound cache service; without it nothing
                // happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop are sent only when the service is playing this playlist and the
                // row is its current track, so acting on another row cannot stop unrelated
                // playback.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
                break;
            case 18:
                // Reset stops playback if the row is the service's current track and sets its
                // stored progress to 0; the list is redrawn only when one of those actions
                // happened.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete goes through the bound cache service when connected, otherwise as a
                // DELETE intent carrying the item's URI.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item2.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item2.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264422_activity_title);

        // The controls layout fills a ViewStub; NO_ID as the inflated id lets the inflated root
        // keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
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
        if (appNameId == -1) {
            appNameId = AppResources.getThemeId(this);
        }

        // Whether track info is being shown or fetched from a previous instance
        boolean isLoading;

        if (savedInstanceState != null) {
            // A dialog that was showing, or a fetch that was still pending, both count as loading
            // and force an immediate reload below.
            isLoading = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isLoading;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isLoading = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the last "now playing" text so the title shows before the service reports
            // anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            isLoading = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent names no track; the track is played once the service
            // connects.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Load the playlist and set it to the list adapter
        if (!Radio264422_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264422_track_types, R.array.Radio264422_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, so a saved playlist up to a day old is
                // reused; an age of 0 refreshes it at once.
                long maxAge = 1000l * 60l * 60l * 24l;
                if (showingTrackInfo || isLoading) {
                    // Expand the playlist immediately
                    maxAge = 0l;
                }
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built straight from the resource arrays, with the
                // stored shuffle mode and repeat off, and shown immediately.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio264422/radio_playlist_403328_432666_264422";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio264422_track_files, R.array.Radio264422_track_titles,
                        R.array.Radio264422_track_descriptions, R.array.Radio264422_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                this.playlist = tracks.build();
                setupPlaylistAdapter();
            }
        } else {
            // A fresh start (no saved state) recomputes the expandable flags; a recreated activity
            // keeps the restored ones.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264422_track_types, R.array.Radio264422_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio264422_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColorTheme() to take the tint from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog() fills it and onSaveInstanceState()
                // reads its scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new
                        DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag so a recreated
                                // activity does not reopen it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item so
                        // neither a callback nor a restore brings the info back.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The share text prefers the service's now-playing text plus the item's shareable URI;
            // for example, title T with URI U gives the listening_to text for T, then a space and
            // U. Without a service track it uses the playlist's current item, and with neither the
            // app name.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUrl()) {
                        String addr = item2.uri;
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += addr;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = formatListeningTo(playlist.getCurrentItem());
                }
                String text = listeningTo;
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // Saves the scroll position and player state, then asks the playlist manager for a
            // fresh expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle choices leave handled false, so the base class also sees the selection.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Handle the case where we're playing then the user goes to the options menu and chooses Stop
                if (audioService != null) {
                    Intent controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(controlIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Anything not handled here falls through to the base activity's menu handling.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        // For the info dialog, each field with text shows its heading, divider and value; an empty
        // field hides all three. A missing title shows the "no title" string instead.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            // Show the requested track info
            final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String title = trackInfoTitle;
                if (title == null || title.length() == 0) {
                    title = getString(R.string.track_has_no_title);
                }
                titleText.setText(title);
            }
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            String artist = trackInfoArtist;
            if (artist != null && artist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(artist);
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
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            String album = trackInfoAlbum;
            if (album != null && album.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(album);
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
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            String year = trackInfoYear;
            if (year != null && year.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(year);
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
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            String shoutcast = trackInfoShoutcast;
            if (shoutcast != null && shoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(shoutcast);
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
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            String description = trackInfoDescription;
            if (description != null && description.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(description);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Scroll restoration - this has to happen after the text is set in order for it to work
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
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
        } else if (id == 3) {
            // For the progress dialog, this starts the fetch for pendingItem: live streams get a
            // metadata query unless already remembered as bad, assets are read through an
            // AssetFileDescriptor and other files by URI.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Query the stream's metadata, unless this stream already returned unusable data
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.LoadCallback callback = new StreamInfoTask.LoadCallback() {

                            @Override
                            public void onError(String html, int code) {
                                // onLoaded(null) follows and remembers the stream.
                            }

                            @Override
                            public void onLoaded(TrackInfo2 trackInfo) {
                                // TrackInfo2.empty() is compared by identity, so only that exact
                                // object or null marks the stream as bad.
                                if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                                    // Remember this stream so it isn't queried again
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // We've already got invalid data, so don't bother querying again - instead, just show
                        // the "no" info
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        // Tag results replace artist, album and year, while title and description
                        // come from the playlist item; missing tags become empty strings and hide
                        // their sections.
                        @Override
                        public void onTrackInfo(TrackInfo tags) {
                            // The tags are shown with the item's own title and description.
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoArtist = tags != null ? tags.artist : "";
                            trackInfoAlbum = tags != null ? tags.album : "";
                            trackInfoYear = tags != null ? tags.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            AssetManager assetManager = getAssets();
                            String file = item.uri;
                            Playlist postSharedPlaylist = this.playlist;
                            // A playlist folder is prefixed to the asset path; for example folder
                            // "f" and URI "a" open "f/a".
                            String altFolder = postSharedPlaylist != null ? postSharedPlaylist.folder : null;
                            if (altFolder != null && !"".equals(altFolder)) {
                                file = altFolder + "/" + file;
                            }
                            AssetFileDescriptor afd = assetManager.openFd(file);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // When the asset cannot be opened the dialog is closed and empty info
                            // shown, both posted to the main thread.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Removal is posted so it runs after this prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio264422.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio264422_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000l * 60l * 60l * 24l;
                startPlaylistLoad(maxAge);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause() clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind/start the audio service if we haven't yet
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent controlIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this, AudioService.class);
            controlIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
            bindService(controlIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Save the playlist, but only if the playlist manager isn't already busy with it
        if (playlistExpandable && !Radio264422_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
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
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        // Null out the cached views
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int detailViewColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(detailViewColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year)" leaving out empty parts; for example title T, album A
     * and year Y give "T (A, Y)". A shareable URI is appended after a space, an item without a
     * title uses just its URI, and the result is wrapped in the listening_to string.
     */
    private String formatListeningTo(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningTo = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Can be called from a task callback, so task state is cleared at once and all dialog and text
     * work is posted to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String trackInfoShoutcast = "";
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String separator = System.getProperty("line.separator");
                        // A non-empty stream song title is placed under the item title after two
                        // line separators.
                        String shoutcastTitle = trackInfo.getSongTitle();
                        if (shoutcastTitle.length() > 0) {
                            trackInfoTitle = item.title + separator + separator + shoutcastTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream status text: online or offline, then current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R
                                .string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                 + separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    Radio264422.this.trackInfoShoutcast = trackInfoShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The playlist manager answers with PLAYLIST_LOADED or, when no usable saved file exists,
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead.
     */
    private void startPlaylistLoad(long maxAge) {
        final Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.action.LOAD", null, this, Radio264422_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio264422_playlist.json");
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Second gate for setting a sound: storage permission. The request is stored first so the
     * asynchronous permission result can complete it, and the permission request code equals the
     * set type so onRequestPermissionsResult() knows which sound to set.
     */
    private void handleSetSoundRequest(int setType, int position) {
        permissionRequestCode = setType;
        pendingTrackIndex = position;
        boolean hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // Determine if we need to show additional information about this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface d, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio264422.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Reset our pending values
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setType);
            return;
        }
        // We have all the permissions we need
        switch (setType) {
            case 1:
                startSetSoundService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetSoundService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetSoundService(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reset our pending values
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Preferences shared under one name for the repeat and shuffle modes, unlike getPreferences(),
     * which is private to this activity and holds the list position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private void startRefreshAnimation() {
        // If the menu is not built yet, the request is kept and onCreateOptionsMenu() starts the
        // animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start the progress indicator once the menu item is available
            startProgressWhenReady = true;
        }
    }

    /**
     * Updates the controls only when the service is playing this playlist. The title is taken from
     * the service only when no title view is cached yet, and the once-a-second updater starts if
     * playback is running.
     */
    private void refreshPlaybackUi() {
        // Only update if the current playlist is the one being played by the service
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String positionText = "0:00";
                if (position != -1) {
                    positionText = TimeFormatter.format(position);
                }
                setCurrentTimeText(positionText);

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The mode is written to both the activity's and the service's playlists and persisted;
     * commit() writes synchronously so getPlaylistMode() sees the new value at once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String feedbackText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedbackText != null && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

    /**
     * The service applies the repeat mode through its own method, while the activity's playlist
     * field is set directly; the result is persisted like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedbackText != null && feedbackText.length() > 0) {
            showToast(feedbackText);
        }
    }

    /**
     * Refuses when external storage is not mounted, for live streams, and for ringtones on devices
     * without telephony; otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void startSetSoundService(int position, int setType) {
        final String extStorageState = Environment.getExternalStorageState();
        boolean haveExternalStorage = Environment.MEDIA_MOUNTED.equals(extStorageState);
        if (haveExternalStorage) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(setType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        final boolean telephony = hasTelephony();
                        if (!telephony && setType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", setType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String typeName = getSoundTypeName(setType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The expander here carries only the path, modes and owner; it is handed to the playlist
     * manager through its static shared slot, and the intent names the resource arrays to expand
     * from. The manager saves after expanding and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Context context = getApplicationContext();
        final Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.action.EXPAND", null, context, Radio264422_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio264422/radio_playlist_403328_432666_264422";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio264422_PlaylistManager.setSharedPlaylist(expander.build());

        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264422_track_files);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264422_track_titles);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264422_track_descriptions);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264422_track_types);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio264422_playlist.json");
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
     * row. Auto-play starts only if the service is stopped, or paused on another playlist (&&
     * binds tighter than ||).
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264422));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start a pending auto-play, if the service is free to play this playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean usingSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !usingSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean usingSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !usingSamePlaylist) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The stored PLAYLIST_MODE wins; without one, the activity's playlist, then the service,
     * decide, and SEQUENTIAL is the last default. Enum.valueOf throws if the stored text is not a
     * mode name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = getAppPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", "")) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private boolean isPlayingCurrentPlaylist() {
        // Matching is decided by Playlist.matches(), not by object identity.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // Only a known phone type of NONE counts as no telephony; a missing manager counts as
        // having it.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }

    private void applyColorTheme(int accentColor) {
        // Apply the color theme to the player controls
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                currentColor = accentColor;
            }
        } else {
            currentColor = accentColor;
        }

        derivedColor = currentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            derivedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), currentColor);
        }

        final ImageView imagePlay = (ImageView) findViewById(R.id.play);
        if (imagePlay != null) {
            imagePlay.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imagePause = (ImageView) findViewById(R.id.pause);
        if (imagePause != null) {
            imagePause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(currentColor);
        }
        final TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(currentColor);
        }

        final ImageView imageStop = (ImageView) findViewById(R.id.stop);
        if (imageStop != null) {
            imageStop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this playlist, play otherwise; the stop
        // button is not touched.
        boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The first fully visible row is saved as "listIndex", with -1 (nothing fully visible) stored
     * as 0; the player state and current index are saved too when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Also save the player state for the current playlist
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist travels to the manager through the static shared slot, which must be set before
     * the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.action.SAVE", null, this, Radio264422_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio264422_playlist.json");
        Radio264422_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the service onto a new playlist while keeping its current track: the index is kept
     * when the service's item at that index is its current item, and otherwise looked up in the
     * new list by item and then by URI. For example a service at index 4 whose item moved to 6 in
     * the new list ends at 6.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The very same list needs no index transfer. Only the player
                // state is copied.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list (-1) leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing.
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

    private void setTrackTitle(String text) {
        // Stored even if no title view exists, so it can be saved and restored with the instance
        // state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean canWriteSettings() {
        // We need special checking for Android 6.0+
        boolean canWrite;
        // Before API 23 write-settings access needs no runtime grant; from 23
        // Settings.System.canWrite() reports whether the user allowed it.
        if (Build.VERSION.SDK_INT < 23) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private String getSoundTypeName(int type) {
        // Accepts only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        final int resId;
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
        return getString(resId);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The same listener serves OK and Cancel and tells them apart by the button value.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First gate for setting a sound: the user is sent to the system's write-settings screen for
     * this package, and the result returns to onActivityResult() as request 50. Declining or
     * dismissing clears the pending request.
     */
    private void requestSettingsPermission(int setType, int position) {
        // Save the current request parameters, to be processed when the result is returned
        permissionRequestCode = setType;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface d, int which) {
                boolean handled = true;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                        // The result goes to onActivityResult()
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        handled = false;
                        break;
                    }
                    default:
                        handled = false;
                        break;
                }
                if (!handled) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Reset our pending values
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    private boolean hasNewHtml(String fromUri) {
        // True unless this stream already returned unusable metadata
        return fromUri != null && !fromUri.equals(lastBadHtml);
    }

    /**
     * The playlist index is set first so the service starts at the chosen row; with no adapter
     * item or no service nothing is sent. If not yet bound, it binds with the same intent and lets
     * onServiceConnected() refresh the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent controlIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            controlIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", position);
            startService(controlIntent);

            // Cleared so the next refresh takes the new title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                // Bind to the service; onServiceConnected() will update the UI
                bindingInProgress = true;
                bindService(controlIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void stopRefreshAnimation() {
        // Also drops any deferred start, so a later menu build does not restart the animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void setCurrentTimeText(String text) {
        // Looks the view up lazily, so calls before the controls exist are ignored.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Registered in onStart() for the set-ringtone service's success and error broadcasts.
     */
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
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's and is synced to the service; a missing one triggers an expansion; an expansion
     * error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares the service's
                // playlist with the old one.
                boolean compatible = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Loaded playlists always get repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedPlaylist = Radio264422_PlaylistManager.getSharedPlaylist();
                if (updatedPlaylist != null) {
                    // This makes the new playlist the activity playlist
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the UI
                    setupPlaylistAdapter();

                    // Save the playlist
                    savePlaylist();

                    if (compatible) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Restores the paused blink that the regular state broadcasts would otherwise
                    // have missed.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            } else if ("com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean compatible = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedPlaylist = Radio264422_PlaylistManager.getSharedPlaylist();
                if (updatedPlaylist != null) {
                    // This makes the new playlist the activity playlist
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the UI
                    setupPlaylistAdapter();

                    if (compatible) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the shared playlist was missing, so the progress indicator never
                // stays on after an expansion.
                stopRefreshAnimation();
            } else if ("com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.pelsazo.Dubstep.Radio.Radio264422.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateStr = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
                if (stateStr != null) {
                    // The STATUS extra must be a PlaylistStatus name; only an expansion error
                    // changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Expansion failed
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every cache broadcast restarts the sync, so only the latest pass can redraw the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache records changed, so they are checked again against the files and the player.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
    }

    /**
     * Broadcasts about any playlist other than the one shown are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Ignore notifications from players that aren't playing the tracks we care about
                return;
            }
            if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
                intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title unless it already shows the "no track"
                        // text.
                        if (Radio264422.this.statusText != null && !Radio264422.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing: {
                        // refreshPlaybackUi() also restarts the once-a-second position updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Redrawn after each state change so rows show their playing, paused or stopped
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track"; a new text while stopped, with a real title
                // shown, clears the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        Radio264422.this.statusText != null && !Radio264422.this.statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action)) {
                // Change the "Now Playing" text to show the error text, if any
                String errorText = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on storage and, when the service is
     * available, with what it is playing; returns true when the list must be redrawn, which
     * onPostExecute() does on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Object[] args) {
            boolean needNotify = false;
            // Reads the playlist field once so the whole pass works on one list.
            Playlist current = playlist;
            if (current != null && audioCacheService != null) {
                final boolean cacheAvailable = NetworkState.isStorageAvailable();
                final boolean downloadAllowed = NetworkState.isAutoDownloadEnabled();
                // Sync the cache state that's displayed with the actual state of the cache
                if (audioService != null) {
                    boolean currentPlaying = current.matches(audioService.getPlaylist());
                    AudioItem currentItem;
                    if (currentPlaying) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        // Used as the current item when this playlist is not the one playing.
                        currentItem = AudioItem.empty();
                    }
                    final int trackCount = current.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = current.getItem(i);
                        if (item != null) {
                            final String trackUri = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (audioCacheService.isDownloaded(trackUri)) {
                                CacheItem cacheItem = audioCacheService.getItemInfo(trackUri);
                                // A record marked saved whose file is missing, or whose storage is
                                // unavailable, is marked unsaved.
                                if (cacheItem.saved) {
                                    boolean downloaded = cacheAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File
                                            (audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!downloaded) {
                                        // The cached file is gone
                                        audioCacheService.setItemSaved(trackUri, false);
                                        needNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean present = cacheAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File
                                            (audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (present) {
                                        audioCacheService.setItemSaved(trackUri, true);
                                    } else {
                                        audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    needNotify = true;
                                }
                                // Read from the record fetched above, before the updates of this
                                // pass.
                                final CacheItem.CacheState oldState = cacheItem.state;
                                // Queued items are downloaded here only when auto-download is
                                // allowed and the item is downloadable and not a live stream.
                                if (downloadAllowed && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            audioCacheService.download(item.uri);
                                        }
                                    }
                                } else if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming that is no longer
                                    // the service's current track is set to STOPPED.
                                    if (!currentPlaying || !isCurrentTrack) {
                                        // The track is no longer playing
                                        audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        needNotify = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves its record
                            // as it is.
                            if (currentPlaying && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    needNotify = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    needNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service is stopped; just make sure cached files haven't been deleted
                    final int trackCount = current.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = current.getItem(i);
                        if (item != null) {
                            final String trackUri = item.uri;
                            if (!audioCacheService.isDownloaded(trackUri)) {
                                continue;
                            }
                            CacheItem cacheItem = audioCacheService.getItemInfo(trackUri);
                            if (cacheItem.saved) {
                                boolean downloaded = cacheAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File
                                        (audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!downloaded) {
                                    // The cached file is gone
                                    audioCacheService.setItemSaved(trackUri, false);
                                    needNotify = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean present = cacheAvailable && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File
                                        (audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (present) {
                                    audioCacheService.setItemSaved(trackUri, true);
                                } else {
                                    audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                needNotify = true;
                            }
                        }
                    }
                }
            } else {
                // No playlist or no cache service: nothing to reconcile, so no redraw.
                return needNotify;
            }
            Boolean result = new Boolean(needNotify);
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task never redraws, leaving that to the newer sync.
            if (!isCancelled() && result) {
                // Refresh the list so each item shows its current cache state
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
