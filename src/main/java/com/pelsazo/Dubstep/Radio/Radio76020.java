/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback mostly by sending intents to AudioService while bound to it
 * for state queries. onStart binds AudioService and AudioCacheService and registers four local
 * broadcast receivers, and onStop unbinds and unregisters them again. Playlists come either
 * straight from resource arrays in onCreate or from Radio76020_PlaylistManager, which answers
 * LOAD, EXPAND and SAVE intents with broadcasts that replace the playlist field and push it into
 * the service. Long-press menu actions set ringtones through a permission chain, share text,
 * manage cached downloads, or open a track info dialog filled by background tasks. A background
 * AsyncTask reconciles cache records with the files and the player whenever the cache service
 * broadcasts.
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
 * Serves as click listener for the play, pause and stop buttons wired in onCreate, and as the
 * PlaylistAdapter's item click and context menu listener; setupTrackList constructs the adapter
 * with this activity.
 */
public class Radio76020 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One helper shared by all instances; isParentReachable delegates to it with the string
     * "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The in-process broadcast manager through which all four receivers are registered in onStart
     * and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the single running cache reconciliation task; AudioCacheServiceReceiver cancels the
     * previous one before starting a new one, and onStop cancels it.
     */
    private Radio76020.PlaylistCacheTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These trackInfo strings are the contents of dialog 2; onPrepareDialog hides any section
     * whose string is null or empty, and all of them survive recreation through the saved-state
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3, saved as a Parcelable so a recreated activity
     * can show the progress dialog again; showTrackInfo and the cancel paths reset it to null.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * call cancel(true) on it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a live stream URI by isNewHtml, which decides whether stream info is
     * fetched; saved and restored under the key LastBad7Html. Being volatile, reads see the latest
     * write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by Radio76020_PlaylistManager rather than built directly
     * in onCreate; onRestart and onStop only reload or save when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are ready, and the flag
     * is cleared afterwards.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only when refreshNeeded made onCreateOptionsMenu leave it in
     * the menu; while it is null, progress requests are deferred through progressPending.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the refresh item existed; onCreateOptionsMenu applies
     * it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be on screen; cleared by its OK button or by
     * cancelling, and read in onCreate to load the playlist with a max age of zero.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list; it can be the very object the service holds, since
     * onServiceConnected adopts the service's list when the two match.
     */
    private Playlist playlist;
    private PlaylistLoader loader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it from AppResources.getThemeId; used to look up the app name for
     * share text.
     */
    int stationId;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone action
     * waiting on a permission; both return to -1 once the action completes or is dismissed.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode;
    private Toast toast;
    /**
     * Tint for the play, pause and stop icons and the title and time texts; starts at a fixed
     * constant, and applyToolbarColor replaces it whenever it has a color to use.
     */
    private int colorOverride;
    /**
     * Accent color derived from colorOverride and the toolbar theme in applyToolbarColor.
     */
    private int toolbarTextColor;
    /**
     * serviceBound is true between onServiceConnected and either onServiceDisconnected or the
     * unbind in onStop; serviceStarting marks a bind request still pending so onStart does not
     * issue a second bind meanwhile.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;
    /**
     * Phase of the pause blink: the next tick shows the time view when true and hides it when
     * false, then flips the flag.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor with no looper argument, so it posts to the thread that built the
     * activity, the main thread for activities; info results are routed through it before views
     * are touched.
     */
    private final Handler uiHandler;
    /**
     * Screen rotation captured once in onCreate.
     */
    private int displayRotation;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; consumed once by
     * onServiceConnected or setupTrackList, whichever first sees both the service and the
     * playlist.
     */
    private int autoPlayTrack;
    /**
     * Connection to AudioService; connecting restores the playback views and settles which
     * playlist object the service and the activity share.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; a null result leaves audioService
            // null, which the later checks in this callback guard.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio76020.this.serviceBound = true;
            Radio76020.this.refreshPlaybackUi();
            // A service paused on this playlist resumes the blinking elapsed time that onStop
            // turned off.
            if (Radio76020.this.audioService != null && Radio76020.this.isPlaylistPlaying() && Radio76020.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio76020.this.startBlinking();
            }

            if (Radio76020.this.playlist != null && Radio76020.this.audioService != null) {
                Playlist audioPlaylist = Radio76020.this.audioService.getPlaylist();
                // A non-empty service playlist that matches this one replaces the activity's
                // object, so index and state changes made by the service show in the list; a null
                // or empty one is given the activity's playlist instead.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (Radio76020.this.playlist.matches(audioPlaylist)) {
                        Radio76020.this.playlist = audioPlaylist;
                        // The player type 3 and the cleared auto-play flag are set each time the
                        // activity hands a playlist over, as in playTrack.
                        Radio76020.this.audioService.playerType = 3;
                        Radio76020.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio76020.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    Radio76020.this.audioService.setPlaylist(Radio76020.this.playlist);
                    Radio76020.this.audioService.playerType = 3;
                    Radio76020.this.audioService.setAutoPlay(false);
                }

                // A pending auto-play track takes priority; the return skips the autoPlayPending
                // check, and resetting both fields keeps a later reconnect from starting playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy nulls it.
            Radio76020.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect the service is given the shared cache file and
     * told to fold in this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio76020.this.cacheBound = true;
            // Runs on every connection, and the service is bound anew in each onStart, so the
            // merge is requested each time the activity becomes visible.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Radio76020_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // A dropped cache connection also discards the loader.
            Radio76020.this.cacheBound = false;
            Radio76020.this.loader = null;
        }
    };
    private BlinkTimer blinker;
    private Runnable progressUpdater;

    /**
     * Sets the -1 sentinels and defaults; the blinker and progressUpdater runnables are built here
     * so they capture this instance.
     */
    public Radio76020() {
        this.stationId = -1;
        this.pendingPermissionRequest = this.pendingTrackIndex = -1;
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        this.colorOverride = -536870913;
        this.toolbarTextColor = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareVisible = true;
        this.blinkOn = false;
        this.uiHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Toggles the elapsed time view while playback is paused.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio76020.this.currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    // Flipping after the update makes consecutive ticks alternate between visible
                    // and invisible.
                    blinkOn = !blinkOn;
                }

            }
        });
        // Self-rescheduling tick: refreshPlaybackUi posts it, and each run reposts itself after
        // 1000 ms only while the service reports playing, so the chain ends on pause or stop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    int playPosition;
                    if (seekBar != null) {
                        // A position of -1 means the service has none; the seek bar receives it
                        // unchanged and the time shows 0:00.
                        playPosition = audioService.getPosition();
                        if (playPosition != -1) {
                            seekBar.setProgress(playPosition);
                            setCurrentTimeText(TimeFormatter.format(playPosition));
                        } else {
                            seekBar.setProgress(playPosition);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        playPosition = audioService.getPosition();
                        if (playPosition != -1) {
                            setCurrentTimeText(TimeFormatter.format(playPosition));
                        } else {
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Returns the listening_to string around a label built from the item: the title, then album,
     * artist and year in parentheses, then the URI when the item has a shareable URL. For title
     * "Intro", album "Live", artist "Crew" and a shareable URI u, the label is "Intro (Live, Crew)
     * u". With no title the URI alone is used, and a null item gives an empty label.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        String trackTitle;
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Each present field after the first gets ", " before it; a title with only a year
                // becomes "Title (year)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = trackTitle + " (";
                    String separator;
                    if (hasAlbum) {
                        trackTitle = trackTitle + trackAlbum;
                        separator = ", ";
                        if (hasArtist) {
                            trackTitle = trackTitle + separator + trackArtist;
                        }

                        if (hasYear) {
                            trackTitle = trackTitle + separator + trackYear;
                        }
                    } else if (hasArtist) {
                        trackTitle = trackTitle + trackArtist;
                        separator = ", ";
                        if (hasYear) {
                            trackTitle = trackTitle + separator + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + trackYear;
                    }

                    trackTitle = trackTitle + ")";
                }

                // The space is added only for a non-empty label, and in this branch the title is
                // non-empty.
                if (item.hasShareableUrl()) {
                    text = trackTitle;
                    if (trackTitle.length() > 0) {
                        text = trackTitle + " ";
                    }

                    text = text + item.uri;
                } else {
                    text = trackTitle;
                }
            } else {
                trackTitle = item.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    text = item.uri;
                }
            }
        }

        trackTitle = this.getString(R.string.listening_to, text);
        return trackTitle;
    }

    /**
     * Storage-permission step of the ringtone chain: stores the request and track, then either
     * acts at once when writing storage is granted or asks for the permission and continues in
     * onRequestPermissionsResult. Request codes 1, 2 and 3 become ringtone types 1, 2 and 4, which
     * getRingtoneTypeName names ringtone, notification sound and alarm sound.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED.
        int checkSelfPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (checkSelfPermission != 0) {
            // When the system advises an explanation, the request is made only after the user
            // confirms this dialog; declining or cancelling clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is -1 for the positive (OK) button and -2 for the negative
                        // (cancel) button, as DialogInterface defines.
                        switch (which) {
                            case -2:
                                Radio76020.this.pendingPermissionRequest = Radio76020.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // Uses the stored pending code, equal to the requestCode of the
                                // enclosing call unless another request replaced it meanwhile.
                                ActivityCompat.requestPermissions(Radio76020.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio76020.this.pendingPermissionRequest);
                                break;
                            default:
                                Radio76020.this.pendingPermissionRequest = Radio76020.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio76020.this.pendingPermissionRequest = Radio76020.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // Without a rationale the system prompt appears directly, and the pending fields stay
            // set for the result callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        } else {
            int pendingRingtoneType;
            switch (requestCode) {
                case 1:
                    pendingRingtoneType = 1;
                    this.setAsRingtone(trackIndex, pendingRingtoneType);
                    break;
                case 2:
                    pendingRingtoneType = 2;
                    this.setAsRingtone(trackIndex, pendingRingtoneType);
                    break;
                case 3:
                    pendingRingtoneType = 4;
                    this.setAsRingtone(trackIndex, pendingRingtoneType);
            }

            // Already granted: the action ran synchronously above, so the pending fields are
            // cleared; an unknown code does nothing but still clears them.
            this.pendingPermissionRequest = this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED answer, the latter starting expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76020.PlaylistManager.action.LOAD", null, this, Radio76020_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76020_playlist.json");
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Delivers fetched info to the screen: clears the pending task and item at once, then on the
     * UI handler removes progress dialog 3, fills the trackInfo fields and shows dialog 2, whose
     * contents onPrepareDialog applies.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 stats) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String statsStr;
                    // Stats lines are built only for non-null stats that are not the
                    // TrackInfo2.empty() reference. Otherwise the stats section stays empty and
                    // onPrepareDialog hides it.
                    if (stats != null && stats != TrackInfo2.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // With stats, the title is the item title, a blank line, then the song
                        // title; item title "Station" and song "Track" give "Station", two line
                        // separators, "Track".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status other than 0 reads as online; the lines give current and unique
                        // listeners, peak, maximum and bitrate, joined by the platform line
                        // separator.
                        statsStr = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSep + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        statsStr = "";
                    }

                    trackInfoShoutcast = statsStr;
                    // Artist, album and year are blanked so those sections stay hidden for this
                    // dialog.
                    trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; only a saved-state restore brings back an
                    // earlier offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies the mode to both the activity's playlist and the service's, which may be the same
     * object, then persists its enum name as PLAYLIST_MODE, which getPlaylistMode prefers over any
     * in-memory value. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist and persists it as
     * REPEAT_MODE, the value the repeat indicator in onClick reads to pick the next mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which argument;
     * back-press or outside-touch dismissal goes to cancelListener instead.
     */
    private void showConfirmDialog(String messageStr, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(messageStr).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause while playing and play otherwise; the start flag only counts when this
     * activity's playlist matches the service's, so playback of another list leaves the play
     * button showing. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean start) {
        boolean playing = start && this.isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * A file counts as cached only when the cache service is bound, the name is non-empty and a
     * file exists at the path the service reports for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null every
     * non-null value counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Write-settings step of the ringtone chain: after OK it opens the system screen for this
     * package with request code 50, and onActivityResult resumes with the stored request and
     * track.
     */
    private void requestWriteSettingsThen(int requestCode, int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio76020.this.pendingPermissionRequest = Radio76020.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                        Radio76020.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio76020.this.pendingPermissionRequest = Radio76020.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio76020.this.pendingPermissionRequest = Radio76020.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping what is playing. When the
     * service holds a different but matching object, the new list's index is moved to the playing
     * item; a non-matching service list is left as it is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist is not the activity's list object, the
                // playing track's position is carried into the new list. The service's own index
                // is used if it still points at the playing item. Otherwise the item is looked up
                // by identity and then by URI. An index of -1 or one out of range leaves the new
                // list's index untouched.
                if (current != this.playlist) {
                    if (!current.matches(newPlaylist)) {
                        // A service playing some other list keeps it; this return also skips the
                        // setPlaylist below.
                        return;
                    }

                    int index = current.getCurrentIndex();
                    // Example: the service index is 2 but the item at 2 is no longer the service's
                    // current item; that item is searched in newPlaylist by identity, then by URI,
                    // and if found at 5, index 5 is set.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's state is copied into the new list so savePlaylistPosition can
                // write it; this step is skipped when the service has no playlist.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Reached for a matching list, for the same object, or when the service had no
            // playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one shown instead of queuing
     * another; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * swatchColor -1 asks for the toolbar theme's text color; with no toolbar_theme attribute
     * colorOverride keeps its previous value. toolbarTextColor then comes from getAccentColor,
     * while the control icons and texts are tinted with colorOverride.
     */
    private void applyToolbarColor(int swatchColor) {
        int themeId;
        if (swatchColor == -1) {
            themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.colorOverride = swatchColor;
            }
        } else {
            this.colorOverride = swatchColor;
        }

        this.toolbarTextColor = this.colorOverride;
        themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.colorOverride);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the tint.
            playView.setColorFilter(this.colorOverride, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.colorOverride, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.colorOverride);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.colorOverride);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.colorOverride, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks before delegating to SetRingtoneService: external storage must be mounted, a playlist
     * and a valid index must yield an item, live streams are refused, and type 1 also needs
     * telephony. The service gets the item, the playlist folder and the type; each failure shows a
     * long toast instead.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(state)) {
            AudioItem selectedItem;
            if (this.playlist != null) {
                selectedItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedItem = this.playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Lazily finds the time view; with no such view in the layout the text is dropped.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }

    }

    /**
     * Selects the track on the activity's playlist, hands that playlist to the service and starts
     * it with the play action and the index. A started service keeps running after unbinding; the
     * bind that follows happens only when not yet bound, otherwise the views refresh at once.
     * Nothing happens when the adapter has no item at the index or the service is not known.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (playItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi write the title again, since
            // it only sets the title while this field is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.audioConnection, 1);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    /**
     * statusText keeps the text for saved state and for the Stopped comparisons in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }

    }

    /**
     * Maps the type values 1, 2 and 4 to names for messages; any other value throws
     * IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(resId);
    }

    /**
     * Plays the tapped row; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            this.playTrack(trackIndex);
            Radio76020.getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Builds the long-press menu with the track index as each entry's item id and the action as
     * its group id, the pair onContextItemSelected decodes. The info entry needs a non-null item,
     * the ringtone entry also needs telephony, and the five cache entries only appear for
     * downloadable non-live items.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem menuItem = this.playlist.getItem(trackIndex);
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);
                // Group 6 opens the track info flow.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on a device with telephony, matching the check
            // setAsRingtone makes for type 1.
            if (this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

            // Cache entries for files that can be downloaded; live streams have no end.
            if (menuItem != null && menuItem.isDownloadable() && !menuItem.type.isLiveStream()) {
                menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset);
                menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
            }
        }

    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio76020_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service and saves the
     * result to the same JSON file that startPlaylistLoad reads. The key and id must match those
     * used in onCreate, or matches checks against the service would fail.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76020.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio76020_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio76020/radio_playlist_403328_432666_76020";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        // Set before startService, so the static playlist is already in place when the EXPAND
        // intent is sent.
        Radio76020_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76020_track_files);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76020_track_titles);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76020_track_descriptions);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76020_track_types);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76020_playlist.json");
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stops when PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status, or in onStop.
        this.startRefreshProgress();
    }

    /**
     * Attaches or updates the adapter, restores the scroll position saved as listIndex, then runs
     * any pending auto-play. Auto-play starts only when the service is stopped, or paused on a
     * different playlist; once both service and playlist exist the pending request is consumed
     * whether or not it played.
     */
    private void setupTrackList() {
        PlaylistAdapter adapter;
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // Created once per activity; later calls swap the playlist into the same adapter.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio76020));
            } else {
                adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean thisIsPlaylist;
                if (this.autoPlayTrack >= 0) {
                    thisIsPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    // && binds tighter than ||: stopped, or paused while the service holds another
                    // list. A service playing, or paused on this list, is left alone.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !thisIsPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if (this.autoPlayPending) {
                    thisIsPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !thisIsPlaylist) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }
            }

        }
    }

    /**
     * Named preferences file, mode 0 being MODE_PRIVATE, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", 0);
    }

    /**
     * The stored PLAYLIST_MODE wins; otherwise the activity's playlist, then the service, then
     * SEQUENTIAL supply the mode. valueOf throws IllegalArgumentException if the stored name is
     * not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", "")) : null;
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
     * case is stored as 0. The playlist's playerState must be non-null here because its name is
     * written.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int idx = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1) {
                idx = 0;
            }

            // getPreferences(0) is this activity's own private file, separate from the audio
            // preferences; setupTrackList reads listIndex back from it.
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when the service's playlist matches this one, whatever the playback state, so paused
     * and stopped count too.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private void stopBlinking() {
        // Restores the time view to visible so a stop during the hidden phase does not leave it
        // blank.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean okay = true;
        if (Build.VERSION.SDK_INT >= 23) {
            okay = Settings.System.canWrite(this);
        }

        return okay;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only phone type 0,
     * TelephonyManager.PHONE_TYPE_NONE, counts as none.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            hasService = false;
        }

        return hasService;
    }

    // Shows the refresh progress now, or once the refresh menu item exists.
    private void startRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Zeroes the seek bar, looked up lazily, and the time text.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh item's action view and drops any deferred progress request.
     */
    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressPending = false;
    }

    /**
     * Re-syncs title, time and buttons from the service when it holds this playlist; otherwise
     * nothing changes. With a track and active playback it starts the progressUpdater chain one
     * second later.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlaylistPlaying()) {
            int playPosition;
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                playPosition = this.audioService.getPosition();
                if (playPosition != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(playPosition));
                } else {
                    this.setCurrentTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Hands the current playlist to the manager through the static setter, then requests a SAVE to
     * the same JSON file startPlaylistLoad reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76020.PlaylistManager.action.SAVE", null, this, Radio76020_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76020_playlist.json");
        Radio76020_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The callers start it only for a service paused on this playlist.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen: if writing is now allowed and a
     * ringtone request is pending, the chain continues with the storage permission step; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control buttons: play, pause and stop send actions to the service; prev and next
     * go to the service only when it holds this playlist and otherwise move this list's index; the
     * shuffle and repeat indicators cycle persisted modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {

                Intent intent;
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays the playlist's current index, or 0 with no playlist.
                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio76020.getEventName();
                    this.getActivityTitleForAnalytics();
                }

            } else {
                Intent intent;
                if (id == R.id.pause) {
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if (id == R.id.stop) {
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                } else if (id == R.id.prev) {
                    if (this.isPlaylistPlaying()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        // Local moves only change this list's index and redraw the rows.
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (this.isPlaylistPlaying()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Any mode other than SEQUENTIAL counts as shuffled, so this toggles between
                    // the two.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF from the stored value,
                    // defaulting to OFF; an unknown stored name makes valueOf throw.
                    switch (Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"))) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }

            }
        }
    }

    /**
     * The item id carries the track index set in onCreateContextMenu, and -1 marks items that did
     * not come from it. Cases that break, whether or not they acted, reach the final return true,
     * so the event is treated as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Groups 1-4 and 6 come from the track context menu, 11-19 are cache and playback actions.
        int groupId = menuItem.getGroupId();
        AudioItem selectedItem;
        Intent serviceIntent;
        switch (groupId) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        // Goes straight to the storage step when settings may be written, else
                        // through the write-settings prompt first; groups 2 and 3 do the same with
                        // their own codes.
                        this.setRingtoneWithPermission(1, trackIndex);
                    } else {
                        this.requestWriteSettingsThen(1, trackIndex);
                    }

                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, trackIndex);
                    } else {
                        this.requestWriteSettingsThen(2, trackIndex);
                    }

                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, trackIndex);
                    } else {
                        this.requestWriteSettingsThen(3, trackIndex);
                    }

                    return true;
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String shareText = this.buildListeningText(shareItem);
                            // An empty label falls back to listening to the app name.
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppResources.getAppName(this, this.stationId));
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 6:
                // Shows progress dialog 3; onPrepareDialog then starts the fetch for pendingItem.
                if (this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(trackIndex);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        this.pendingItem = infoItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Download and play: a play intent for AudioService, carrying index, player type,
            // playlist id, manager prefix, title and a PendingIntent that reloads the playlist, is
            // wrapped in a PendingIntent handed to the cache service with the download request.
            case 11:
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from IdGenerator; PendingIntent
                        // matching ignores extras, so equal codes with flags 0 would return an
                        // existing intent with its old extras.
                        int requestId = IdGenerator.next();
                        Playlist queuePlaylist = this.playlist;
                        String queueTitle = selectedItem.title;
                        Intent playIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                        if (queuePlaylist != null) {
                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", queuePlaylist.id);
                        }

                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76020_PlaylistManager.getPackagePrefix());
                        if (queueTitle != null && !queueTitle.isEmpty()) {
                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", queueTitle);
                        }

                        Intent loadIntent = Radio76020_PlaylistManager.createLoadIntent(this, "Radio76020_playlist.json");
                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (this.cacheService != null) {
                                this.cacheService.queueDownload(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                serviceIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(serviceIntent);
                            }

                            Radio76020.getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }

                        // A null PendingIntent reports that the audio service could not be
                        // started, and the event still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Same bound-or-intent choice as above, without auto-play.
                        if (this.cacheService != null) {
                            this.cacheService.download(selectedItem.uri);
                            return true;
                        }

                        serviceIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", selectedItem.uri);
                        serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                        this.startService(serviceIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service; there is no intent form here.
                if (this.playlist != null && this.cacheService != null) {
                    selectedItem = this.playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        this.cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the track.
            case 15:
                this.playTrack(trackIndex);
                Radio76020.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause (16) and stop (17) act only on the current track of the playlist the
                // service holds.
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                    return true;
                }
                break;
            case 18:
                // Reset: the track's stored progress goes to 0, and when it is the playing track
                // of this list playback stops first. The list redraws only after a change.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        }

                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Delete uses the bound service when present, else a DELETE intent.
                if (this.playlist != null) {
                    selectedItem = this.playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(selectedItem.uri);
                            return true;
                        }

                        serviceIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", selectedItem.uri);
                        this.startService(serviceIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio76020_activity_title);
        // The controls stub is inflated with radio_controls; setInflatedId(-1), View.NO_ID, keeps
        // the inflated layout's own id.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        View innerView;
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            innerView = stub.inflate();
            if (innerView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The recycler view must exist in the layout, as it is used without a null check;
        // setHasFixedSize tells it that its size does not depend on adapter contents.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = AppResources.getThemeId(this);
        }

        boolean isTrackRestored = false;
        // Restores track info dialog state and status; a pending info item also counts as a
        // restored track, so the playlist load below uses max age 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isTrackRestored = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                isTrackRestored = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Refresh progress, refresh visibility and expandability come back from the bundle,
            // and the load branch below may override them.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Auto-play index from the launching intent, -1 when absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is already loading or expanding, no second request is started.
        if (!Radio76020_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio76020_track_types, R.array.Radio76020_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours; a showing or restored info dialog passes 0 instead.
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo || isTrackRestored) {
                    maxAgeMillis = 0L;
                }

                this.startPlaylistLoad(maxAgeMillis);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the same path and id used in expandPlaylist, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio76020/radio_playlist_403328_432666_76020";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio76020_track_files, R.array.Radio76020_track_titles, R.array.Radio76020_track_descriptions, R.array.Radio76020_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                this.setupTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state the flags are recomputed; with it, the restored values
                // stand.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio76020_track_types, R.array.Radio76020_track_files);
            }

            // An expansion already running shows the refresh progress, deferred until the menu
            // exists if needed.
            if (Radio76020_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 selects the theme's toolbar text color for the controls.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate fetch progress; other ids go
     * to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its sections and scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a task runs stops it and removes the dialog so its next
                        // showing is built anew through onCreateDialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item is forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) when shareVisible,
     * else removed; the refresh item stays only when refreshNeeded, and a progress request made
     * before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if (this.shareVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info task and drops the service reference before super runs.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items leave consumed false, so super also sees them after the mode changes; the
     * other handled items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // Position is saved before expanding so the rebuilt list can restore it through
                // setupTrackList.
                this.savePlaylistPosition();
                this.expandPlaylist();
                Radio76020.getEventName();
                this.getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the current item's URI when shareable; without a service track
                // it uses this playlist's current item, and with neither it names the app.
                String currentTrack = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        currentTrack = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem liveItem = this.audioService.getCurrentItem();
                    if (liveItem != null && liveItem.hasShareableUrl()) {
                        if (currentTrack.length() > 0) {
                            currentTrack = currentTrack + " ";
                        }

                        currentTrack = currentTrack + liveItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    currentTrack = this.buildListeningText(this.playlist.getCurrentItem());
                }

                String shareText = currentTrack.length() != 0 ? currentTrack : this.getString(R.string.listening_to, AppResources.getAppName(this, this.stationId));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }

                consumed = true;
        }

        if (!consumed) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, each optional section made visible only with a
     * non-empty value; dialog 3 starts the fetch for pendingItem with a stream, asset or remote
     * task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView details = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (details != null) {
                        details.setText(this.trackInfoArtist);
                        details.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (details != null) {
                        details.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                details = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (details != null) {
                        details.setText(this.trackInfoAlbum);
                        details.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (details != null) {
                        details.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                details = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (details != null) {
                        details.setText(this.trackInfoYear);
                        details.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (details != null) {
                        details.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                details = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (details != null) {
                        details.setText(this.trackInfoShoutcast);
                        details.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (details != null) {
                        details.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                details = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (details != null) {
                        details.setText(this.trackInfoDescription);
                        details.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the text is laid out; scrollTo
                        // clamps to the current content height, which an immediate call would
                        // still see as the old one.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (details != null) {
                        details.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem infoItem = this.pendingItem;
            if (infoItem != null) {
                // Live streams fetch stream info unless their URI equals lastBadHtml, in which
                // case the dialog opens with empty stats and no stats section.
                if (infoItem.type.isLiveStream()) {
                    String streamUrl = infoItem.uri;
                    if (this.isNewHtml(streamUrl)) {
                        this.pendingItem = infoItem;
                        StreamInfoLoadListener callback = new StreamInfoLoadListener(this, infoItem);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.pendingTask = task;
                        task.execute(new String[]{streamUrl});
                    } else {
                        this.showTrackInfo(infoItem, TrackInfo2.empty());
                    }
                } else {
                    this.pendingItem = infoItem;
                    TrackInfoCallback callbackFile = new Radio76020TrackInfoLoadListener(this, infoItem);
                    // Items marked as assets are read from the app's assets through an
                    // AssetFileDescriptor; any other URI goes to RemoteInfoTask.
                    if (infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbackFile);
                        this.pendingTask = assetTask;
                        try {
                            String fileName = infoItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new DefaultTrackInfoRunnable(this, infoItem));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callbackFile);
                        this.pendingTask = task;
                        task.execute(new String[]{infoItem.uri});
                    }
                }
            } else if (this.uiHandler != null) {
                // With no pending item, UnableToGetInfoRunnable is posted.
                this.uiHandler.post(new UnableToGetInfoRunnable(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Last step of the ringtone chain; 0 is PERMISSION_GRANTED, and codes 1, 2 and 3 map to types
     * 1, 2 and 4 as in setRingtoneWithPermission. A denial or empty result does nothing, and the
     * pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionRequest = this.pendingTrackIndex = -1;
    }

    /**
     * Returning from the background reloads managed playlists: an EXPANDED status re-expands, a
     * SAVED one loads the file with the 24-hour limit, and other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio76020_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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
     * Marks that a configuration change retains an instance; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match the reads in onCreate; the scroll offset is written only while the info dialog
     * shows, otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Each start re-reads the player type, binds AudioService with the START action unless a bind
     * exists or is pending, binds the cache service, registers the four local receivers, and
     * redraws playback state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if it is not
            // running.
            this.bindService(intent, this.audioConnection, 1);
        }

        if (!this.cacheBound) {
            // The flag holds bindService's result, true when the system accepted the bind, so
            // onStop only unbinds an accepted binding.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }

        IntentFilter filter;
        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // start registers one of each.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.pelsazo.Dubstep.Radio.Radio76020.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76020.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76020.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }

        this.refreshPlaybackUi();
    }

    /**
     * Mirrors onStart: stops blinking, saves a managed playlist unless the manager is busy,
     * cancels the cache task, unbinds both services and unregisters all four receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopBlinking();
        if (this.playlistExpandable && !Radio76020_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Cached views are dropped and found again lazily after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls background as it is; vibrantColor tints the controls, and
     * -1 there falls back to the theme text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int vibrantColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
     * Turns manager broadcasts into playlist changes: LOADED and EXPANDED install the manager's
     * current playlist with repeat OFF and the stored shuffle mode, push it to the service and
     * rebuild the list; NOT_LOADED starts an expansion; SAVED changes nothing; ERROR stops the
     * refresh spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean shouldStart;
            Playlist.ShuffleMode mode;
            Playlist loadedPlayList;
            if ("com.pelsazo.Dubstep.Radio.Radio76020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous one; it is also true when the service has none.
                shouldStart = Radio76020.this.audioService != null && (Radio76020.this.audioService.getPlaylist() == null || Radio76020.this.audioService.getPlaylist().matches(Radio76020.this.playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                mode = Radio76020.this.getPlaylistMode();
                loadedPlayList = Radio76020_PlaylistManager.getCurrentPlaylist();
                if (loadedPlayList != null) {
                    Radio76020.this.playlist = loadedPlayList;
                    Radio76020.this.playlist.repeatMode = newRepeatMode;
                    Radio76020.this.playlist.shuffleMode = mode;
                    Radio76020.this.syncServicePlaylist(Radio76020.this.playlist);
                    Radio76020.this.setupTrackList();
                    // Only the LOADED branch saves here; the EXPAND intent carries
                    // SAVE_AFTER_EXPANDING instead.
                    Radio76020.this.savePlaylist();
                    if (shouldStart) {
                        Radio76020.this.audioService.setPlaylist(Radio76020.this.playlist);
                        Radio76020.this.audioService.playerType = 3;
                    }

                    Radio76020.this.refreshPlaybackUi();
                    if (Radio76020.this.audioService != null && Radio76020.this.isPlaylistPlaying() && Radio76020.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio76020.this.startBlinking();
                    }
                }
            } else if ("com.pelsazo.Dubstep.Radio.Radio76020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio76020.this.expandPlaylist();
            } else if ("com.pelsazo.Dubstep.Radio.Radio76020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                shouldStart = Radio76020.this.audioService != null && (Radio76020.this.audioService.getPlaylist() == null || Radio76020.this.audioService.getPlaylist().matches(Radio76020.this.playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                mode = Radio76020.this.getPlaylistMode();
                loadedPlayList = Radio76020_PlaylistManager.getCurrentPlaylist();
                if (loadedPlayList != null) {
                    Radio76020.this.playlist = loadedPlayList;
                    Radio76020.this.playlist.repeatMode = newRepeatMode;
                    Radio76020.this.playlist.shuffleMode = mode;
                    Radio76020.this.syncServicePlaylist(Radio76020.this.playlist);
                    Radio76020.this.setupTrackList();
                    if (shouldStart) {
                        Radio76020.this.audioService.setPlaylist(Radio76020.this.playlist);
                        Radio76020.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist came back.
                Radio76020.this.stopRefreshProgress();
            } else if (!"com.pelsazo.Dubstep.Radio.Radio76020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pelsazo.Dubstep.Radio.Radio76020.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch, since SAVED and ERROR are different
                // strings.
                String statusStr = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name PlaylistStatus
                    // does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio76020.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Registered for the LOADED, DOWNLOADED, DELETED and ERROR cache broadcasts; each of them
     * triggers the same rescan, whatever the action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache records changed, so they are checked again against the files and the player.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            // A new task each time, since an AsyncTask can execute only once; activity is set
            // before execute because doInBackground reads through it.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Radio76020.this;
            cacheTask.execute();
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service holds this
     * playlist; broadcasts about another list are dropped before any view changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio76020.this.isPlaylistPlaying()) {
                return;
            }
            String text;
            if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
                intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(text)) {
                    // Preparing shows the new now-playing text and resets time and seek bar to
                    // zero.
                    case Preparing:
                        if (Radio76020.this.audioService != null) {
                            Radio76020.this.setTrackTitle(Radio76020.this.audioService.getNowPlayingText());
                        }

                        Radio76020.this.updatePlayPauseButtons(true);
                        Radio76020.this.stopBlinking();
                        if (Radio76020.this.seekBar != null) {
                            Radio76020.this.seekBar.setProgress(0);
                        }

                        Radio76020.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio76020.this.resetProgress();
                        Radio76020.this.updatePlayPauseButtons(false);
                        Radio76020.this.stopBlinking();
                        // Stopping clears the title unless there is no title text or it already
                        // shows no_track.
                        if (Radio76020.this.statusText != null && !Radio76020.this.statusText.equals(Radio76020.this.getString(R.string.no_track))) {
                            Radio76020.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio76020.this.refreshPlaybackUi();
                        Radio76020.this.updatePlayPauseButtons(true);
                        Radio76020.this.stopBlinking();
                        break;
                    // Paused keeps the position and blinks the time.
                    case Paused:
                        Radio76020.this.updatePlayPauseButtons(false);
                        Radio76020.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change.
                RecyclerView.Adapter adapter = Radio76020.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int seekPosition;
                if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                    // Looks up the seek bar lazily inside the condition; either way the time text
                    // follows the SEEK_POSITION extra, defaulting to 0.
                    if (Radio76020.this.seekBar != null || (Radio76020.this.seekBar = (SeekBar) Radio76020.this.findViewById(R.id.seekbar)) != null) {
                        seekPosition = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                        Radio76020.this.seekBar.setProgress(seekPosition);
                        Radio76020.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekPosition = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                        Radio76020.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        // A non-empty text arriving while the service is stopped is blanked unless
                        // the title is null or shows no_track; an empty or missing text shows the
                        // no_track placeholder.
                        if (Radio76020.this.audioService != null && Radio76020.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio76020.this.statusText != null && !Radio76020.this.statusText.equals(Radio76020.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Radio76020.this.getString(R.string.no_track);
                    }

                    Radio76020.this.setTrackTitle(text);
                } else if (!"com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action) && "com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action)) {
                    // ERROR shows its message as the title; TRACK_CHANGED passes the filter but
                    // changes nothing here.
                    text = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
                    if (text != null) {
                        Radio76020.this.setTrackTitle(text);
                    }
                }
            }

        }
    }

    // Brings the cache state of every playlist item in line with the files and the player.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by AudioCacheServiceReceiver before execute; doInBackground reads the activity's
         * playlist and services through it.
         */
        Radio76020 activity;

        /**
         * Runs off the UI thread and returns whether any cache record changed; items are checked
         * in list order and the loop stops early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            Playlist currentPlaylist = current;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // keepFiles and downloadQueued come from NetworkState: storage availability and
                // the auto-download setting.
                boolean keepFiles = NetworkState.isStorageAvailable();
                boolean downloadQueued = NetworkState.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean thisIsPlaylist = current.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is the item each row
                    // is compared with.
                    AudioItem currentItem = thisIsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = current.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem listItem = current.getItem(i);
                        if (listItem != null) {
                            String mediaId = listItem.uri;
                            boolean isCurrentItem = listItem.isSameAs(currentItem);
                            // Downloaded records are reconciled: a saved record whose file is gone
                            // or whose storage is unavailable is unsaved, and an unsaved
                            // DOWNLOADED record is saved if its file exists or reset to NONE
                            // otherwise.
                            if (activity.cacheService.isDownloaded(mediaId)) {
                                CacheItem cacheItem = activity.cacheService.getItemInfo(mediaId);
                                if (cacheItem.saved) {
                                    if (!(keepFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemSaved(mediaId, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(mediaId, true);
                                    } else {
                                        activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // status comes from the record fetched before the updates above.
                                CacheItem.CacheState status = cacheItem.state;
                                // With the service bound, queued items start downloading when
                                // auto-download is on and the item is downloadable and not live;
                                // PLAYING or STREAMING marks on items that are not the service's
                                // current track become STOPPED.
                                if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.cacheService.download(listItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!thisIsPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing, or PAUSED when paused; a stopped service leaves its record
                            // as it is.
                            if (thisIsPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file reconciliation runs; continue skips
                    // records needing no change, so changed is set only after an update.
                    int trackCount = current.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem listItem = current.getItem(i);
                        if (listItem != null) {
                            String mediaId = listItem.uri;
                            if (activity.cacheService.isDownloaded(mediaId)) {
                                CacheItem cacheItem = activity.cacheService.getItemInfo(mediaId);
                                if (cacheItem.saved) {
                                    if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemSaved(mediaId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(mediaId, true);
                                    } else {
                                        activity.cacheService.setItemStatus(mediaId, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (current != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed because the raw AsyncTask passes its result as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list redraws only for a change reported by a task that was
         * not cancelled, and only when the list exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
