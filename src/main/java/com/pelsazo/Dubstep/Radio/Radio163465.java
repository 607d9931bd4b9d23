/*
 * Shows a list of radio and audio tracks, plays them through a bound AudioService and keeps
 * download state in step with a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or loaded and expanded by Radio163465_PlaylistManager, which answers with local
 * broadcasts; the finished playlist travels through that manager's static
 * setLoadedPlaylist/getLoadedPlaylist slot. The services are bound and four broadcast receivers
 * registered in onStart, and all of that is undone in onStop, so service fields can be stale
 * between those calls. Context-menu actions lead to sound setting, which runs a two-step
 * permission flow, and to sharing, downloads and a track-info dialog fed by background tasks. Most
 * methods share the playlist, audioService and cacheService fields.
 */
package com.pelsazo.Dubstep.Radio;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Activity that owns one fixed station's playlist; it is the click and context-menu listener for
 * its own PlaylistAdapter rows, and the listener for the player control buttons.
 */
public class Radio163465 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached under the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private static boolean flagEnabled = true;

    /**
     * The LocalBroadcastManager instance we use.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * For communication with the audio player.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and set back to null in onStop, so null doubles as the "not
     * registered" flag that stops onStart from registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Filled in onStart from PodcastPreferences.getPlayerType; the intents sent to the service
     * carry the literal player type 3.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * For communication with the cache manager.
     */
    private AudioCacheService cacheService;
    /**
     * Holds bindService's return value from onStart and is also set by the connection callbacks;
     * onStop only unbinds when it is true.
     */
    private boolean cacheBound;
    /**
     * We want to know of any changes to the ringtone/notification sound/alarm sound.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Every broadcast this receiver gets (cache loaded, downloaded, deleted or error) cancels and
     * restarts the CacheUpdateTask.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * For communication with the playlist manager.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Stays -1 until onCreate fills it from AppResources.getThemeId; share actions pass it to
     * AppResources.getAppName for the fallback text.
     */
    int stationId = -1;
    /**
     * Requested action if we get permissions.
     */
    private int requestCode = -1;
    /**
     * Playlist position that waits for a permission result, paired with requestCode; both go back
     * to -1 once the request is granted, refused or cancelled.
     */
    private int itemIndex = -1;
    /**
     * What to show as our list of audio tracks.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * Re-using a Toast and setting a new string rather than creating a new one each time avoids a backlog of toasts.
     */
    private Toast toast = null;
    /**
     * Use this color for the player control buttons, now-playing text and time, if we can't determine the colors from
     * the theme.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Set in onToolbarSwatchReady from the swatch background and used there as the background of
     * the music controls.
     */
    private int toolbarColor;
    /**
     * Worked out in applyColors from the toolbar theme's accent colour, falling back to iconColor
     * when the theme can't be resolved.
     */
    private int altColor = 0xDFFFFFFF;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceBinding is set as soon as
     * bindService is called, so onStart skips a second bind while a connection is pending. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These four switches gate both the context-menu entries and their handlers; they start true
     * and this class never reassigns them.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareAction = true;
    /**
     * True when the track arrays need expansion through the playlist manager; it is kept in the
     * instance state and gates the playlist save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection plays index 0, but only if the service is
     * stopped or paused on another playlist; onCreate resets it to false.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    /**
     * Flipped on every blinker tick so the time view alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, on the main thread, and used to post dialog work from the
     * track-info callbacks back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * Which track to start playing.
     */
    private int autoPlayTrack = -1;
    /**
     * The Refresh action, which shows progress while the playlist is expanding.
     */
    private MenuItem refreshItem;
    /**
     * If we want to start the refresh progress when the refresh menu item is available.
     */
    private boolean progressPending;
    /**
     * Whether to show the Refresh action.
     */
    private boolean needRefresh;
    /**
     * True if we should show the track info dialog.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog; onSaveInstanceState saves it and performScroll
     * reapplies it, and a freshly opened dialog resets it to 0.
     */
    int scrollY;
    /**
     * The six track* fields feed the track-info dialog; onPrepareDialog hides any section whose
     * value is null or empty, and all six are saved across recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item for which we're currently getting track info, or null if we're not currently checking one.
     */
    AudioItem pendingItem;


    /**
     * Builds the text to share for an audio item.
     *
     * @param item Audio item to share.
     * @return Information to send.
     */
    private String listeningText(AudioItem item) {
        // Builds "title (album, artist, year) url", leaving out empty parts. Example: title
        // "Song", no album, artist "A", year "1999" and a shareable URL "u" gives "Song (A, 1999)
        // u", which is then placed into the listening_to string.
        String itemText = "";
        if (item != null && item.title != null  && item.title.length() > 0) {
            itemText = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            // The brackets are only added when at least one of the three parts is non-empty; prev
            // records whether a ", " separator must come before the next part.
            if (album != null && album.length() > 0 ||
                    artist != null && artist.length() > 0 ||
                    year != null && year.length() > 0) {
                itemText += " (";
                boolean prev = false;
                if (album != null && album.length() > 0) {
                    itemText += album;
                    prev = true;
                }
                if (artist != null && artist.length() > 0) {
                    if (prev) {
                        itemText += ", " + artist;
                    } else {
                        itemText += artist;
                    }
                    prev = true;
                }
                if (year != null && year.length() > 0) {
                    if (prev) {
                        itemText += ", " + year;
                    } else {
                        itemText += year;
                    }
                }
                itemText += ")";
            }
            // The URL goes last, after a space, and only for items that report a shareable URL.
            if (item.hasShareableUrl()) {
                if (itemText.length() > 0) {
                    itemText += " ";
                }
                itemText += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            itemText += item.uri;
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Performs file operations that require permissions as needed.
     *
     * @param code Permission request type code.
     * @param arg  Index of the item in the playlist.
     */
    private void requestSound(int code, int arg) {
        // The code and index are kept in fields because the permission answer arrives later, in
        // onRequestPermissionsResult, which reads itemIndex rather than a parameter.
        requestCode = code;
        itemIndex = arg;
        // Codes 1, 2 and 3 stand for ringtone, notification and alarm; they equal the
        // MY_PERMISSIONS_REQUEST_* constants so the result callback can tell the sound type from
        // the request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog only asks the system once the user accepts; declining or
                // cancelling drops the pending request so a later callback doesn't apply a stale
                // index.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored requestCode is passed as the permission
                                        // request code, so onRequestPermissionsResult sees 1, 2 or
                                        // 3 and chooses the matching sound type.
                                        ActivityCompat.requestPermissions(Radio163465.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        requestCode = -1;
                                        itemIndex = -1;
                                        break;
                                    default:
                                        requestCode = -1;
                                        itemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                requestCode = -1;
                                itemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {
            // Permission is already granted.
            switch (code) {
                // With the permission already held, the sound is set at once and the pending pair
                // is cleared straight away, since no callback will follow.
                case 1:
                    setSound(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            requestCode = -1;
            itemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver. Callers pass 86400000 (24 hours) or 0.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent i = new Intent("com.pelsazo.Dubstep.Radio.Radio163465.PlaylistManager.action.LOAD", null, this,
                Radio163465_PlaylistManager.class);
        i.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio163465_playlist.json");
        i.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * The task currently getting track info.
     */
    TrackInfoTask infoTask;
    /**
     * The last stream page that had no usable info.
     */
    volatile String lastBadHtml;
    /**
     * Ends a track-info fetch: the request state is cleared first, then the dialog swap is posted
     * to the handler so the progress dialog is removed and the info dialog shown on the main
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 streamInfo) {
        // Cleared before posting so onSaveInstanceState no longer stores the item as pending and
        // cancelling the progress dialog finds no task to cancel.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog appears, so the two
                    // never show together.
                    removeDialog(DIALOG_PREPARING);
                    setTrackInfo(item, streamInfo);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills in the track info dialog fields from an audio item and optional stream statistics.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 streamInfo) {
        String shoutText;
        // Null and the TrackInfo2.empty() instance (compared by reference) both mean no
        // statistics, so only the item title is shown.
        if (streamInfo != null && streamInfo != TrackInfo2.empty()) {
            // Example: item title "Station" with song title "Track" gives "Station", two line
            // separators, then "Track"; an empty song title leaves only "Station".
            String newLine = System.getProperty("line.separator");
            trackTitle = streamInfo.getSongTitle().length() > 0 ? item.title + newLine + newLine +
                    streamInfo.getSongTitle() : item.title;
            // A non-zero status counts as online. The rest is one line each for current and
            // unique listeners, peak, maximum and bitrate.
            shoutText = getString(streamInfo.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                    newLine +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackTitle = item.title;
            shoutText = "";
        }
        // Artist, album and year are blanked here; the tag callback in onPrepareDialog calls this
        // first and then fills them from the fetched tags.
        trackShoutcast = shoutText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Writes the mode to three places: this activity's playlist, the playlist object the service
     * holds (which can be a different object) and the shared preferences that getPlaylistMode
     * reads first. The toast is skipped for null or empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
            }
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes the preference before returning, so a following getPlaylistMode
                // sees the new value.
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows a dialog to request user permission.
     *
     * @param text             String to display.
     * @param listener         Listens for the user choice.
     * @param dismissedHandler Listens for cancellation of the dialog.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener dismissedHandler) {
        // Both buttons share one listener, which tells them apart through the whichButton
        // argument; dismissing the dialog in other ways goes to dismissedHandler.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(dismissedHandler).
                create().show();
    }

    /**
     * Shows either play or pause, never both. Playing only counts when the service is using this
     * activity's playlist, so a service busy with another playlist shows the play button here.
     */
    private void updateControls(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Unlike setShuffleMode, the service gets the repeat mode through its own setRepeatMode call;
     * the value is also stored under REPEAT_MODE_KEY, which the repeat button reads to pick the
     * next mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, mode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Constants for storing preferences.
     */
    private static final String PLAYLIST_MODE_KEY =
            "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY =
            "REPEAT_MODE";
    /**
     * This key and the two after it live in the activity's own preferences (getPreferences), not
     * in the shared file returned by getPrefs.
     */
    private static final String LIST_INDEX_KEY =
            "listIndex";
    private static final String PLAYER_STATE_KEY =
            "playerState";
    private static final String CURRENT_TRACK_KEY =
            "currentTrack";
    /**
     * Saved-state key for the last stream page that had no usable info.
     */
    private static final String LAST_7_HTML_KEY =
            "LastBad7Html";

    /**
     * These view fields are found lazily with findViewById; onStop nulls titleView and seekBar so
     * they are looked up again after a restart.
     */
    private TextView timeView;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * For restoring scroll position.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * For controlling the list of audio items.
     */
    protected RecyclerView recycler;

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Implements method in PlaylistAdapter.ContextMenuListener; sets up our context menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the playlist position and its group id selects the action, which
        // onContextItemSelected decodes. Out-of-range positions get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasPhone, so devices that report no phone type never
            // see it.
            if (allowRingtone && hasPhone()) {
                menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                menu.add(GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The cache actions (groups 11, 12, 13, 18 and 19) are only offered for downloadable
            // items that are not live streams.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(18, position, 0, R.string.audio_context_menu_reset);
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    private void expandPlaylist() {
        // Sends EXPAND with the resource ids of the four track arrays; the answer is a
        // PLAYLIST_EXPANDED broadcast or a manager ERROR broadcast. SAVE_AFTER_EXPANDING asks the
        // manager to write the JSON file itself.
        Intent i = new Intent("com.pelsazo.Dubstep.Radio.Radio163465.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio163465_PlaylistManager.class);
        // A playlist with the path, source, modes and owner, but no tracks added here, is built
        // and placed in the manager's static slot before the service is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio163465/radio_playlist_403328_432666_163465";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio163465_PlaylistManager.setLoadedPlaylist(expander.build());
        i.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio163465_track_files);
        i.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio163465_track_titles);
        i.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio163465_track_descriptions);
        i.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio163465_track_types);
        i.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio163465_playlist.json");
        i.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // Starts the refresh progress; the EXPANDED or ERROR_EXPANDING broadcast stops it again.
        startRefresh();
    }

    /**
     * A single Toast is created on first use and reused with new text; null or empty text shows
     * nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio163465.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its label for error toasts; any other type throws
     * IllegalArgumentException, and setSound only passes the three handled types.
     */
    private String ringtoneLabel(int type) {
        int resId;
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
                throw new IllegalArgumentException("Invalid type: " +
                        type);
        }
        return getString(resId);
    }

    /**
     * Shows the current playlist in the list and starts any requested playback.
     */
    private void refreshList() {
        // Returns early until onCreate has set the recycler.
        if (recycler == null) {
            return;
        }
        // The first call creates the adapter with this activity as item-click and context-menu
        // listener; later calls only swap the playlist in the existing adapter.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio163465));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the index saved by savePosition, or to 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastScrollPosition = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastScrollPosition);
            }
        }

        // Pending auto-play requests are only acted on once both the playlist and the service
        // exist; otherwise they wait for a later call or for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // If a specific track has been requested, play it unless the service is busy with another playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                // The track is only started when the service is stopped, or paused on a different
                // playlist. Example: autoPlayTrack 2 while the service is paused on this same
                // playlist plays nothing, yet the request is still cleared.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Preferences file that holds the shuffle and repeat modes under PLAYLIST_MODE_KEY and
     * REPEAT_MODE_KEY.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored name is turned back with valueOf, which throws for a name that is not a
        // ShuffleMode constant; the "" default is never used because contains is checked first.
        Playlist.ShuffleMode mode = getPrefs().contains(PLAYLIST_MODE_KEY) ? Playlist.ShuffleMode.valueOf(getPrefs().getString(PLAYLIST_MODE_KEY, "")) : null;
        // Without a stored mode, the activity's playlist wins, then the service's mode, then
        // SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Checks whether a stream page differs from the last one that had no usable info.
     *
     * @param icyUrl The page to check.
     */
    private boolean isNewHtml(String icyUrl) {
        // True only for a non-null URL that differs from lastBadHtml, the value kept by the
        // stream-info error callback; a null URL counts as not new.
        return icyUrl != null && !icyUrl.equals(lastBadHtml);
    }

    /**
     * Saves the current list position and playback information.
     */
    private void savePosition() {
        // Nothing is saved until the layout manager exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0 so refreshList scrolls to the top.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(LIST_INDEX_KEY, index);

                    // The player state name and the current index go into the same commit as the
                    // scroll position.
                    if (playlist != null) {
                        prefsEditor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        prefsEditor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * @return true if the audio service is using this activity's playlist.
     */
    private boolean isCurrentPlaylist() {
        // False whenever either reference is missing, so callers can use it as a guard before
        // touching audioService.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From M onwards, permission to write system settings must be granted before setting a sound.
     *
     * @return true if system settings can be written
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Before Android M there is no separate write-settings grant, so the method returns true
        // there without asking Settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Determines whether this device is a phone.
     *
     * @return true unless the device reports no phone type.
     */
    private boolean hasPhone() {
        // A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE returns
        // false.
        TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the options menu hasn't been built yet, the request is remembered in progressPending and
     * onCreateOptionsMenu starts the progress once refreshItem exists.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a menu built later doesn't start a finished refresh.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void updatePlayback() {
        // Does nothing unless the service is using this activity's playlist, so another playlist's
        // playback never shows here.
        if (audioService != null && isCurrentPlaylist()) {
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                // The title is only written when titleView is still unresolved; playTrack and
                // onStop null it so the next call shows the now-playing text.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                // Display the current time.
                int currentTime = audioService.getPosition();
                // A position of -1 means the service has none, and is shown as 0:00.
                if (currentTime != -1) {
                    setTimeText(TimeFormatter.format(currentTime));
                } else {
                    setTimeText("0:00");
                }
                // Keep updating while it plays.
                if (audioService.isPlaying() && timeView != null) {
                    // Starts the once-a-second progressUpdater, which reposts itself for as long
                    // as the service reports playing.
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void savePlaylistFile() {
        // Asks the manager service to write the current playlist to the JSON file; the playlist is
        // placed in the manager's static slot first, and the result arrives as PLAYLIST_SAVED or
        // ERROR.
        Intent i = new Intent("com.pelsazo.Dubstep.Radio.Radio163465.PlaylistManager.action.SAVE", null, this,
                Radio163465_PlaylistManager.class);
        i.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
                "Radio163465_playlist.json");
        Radio163465_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    /**
     * If this is the detail activity for a two-pane layout.
     *
     * @return True if this is the detail activity for a two-pane layout.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Additional tag for Analytics.
     *
     * @return String describing this type of activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * @return The class names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return True if the parent is reachable as an activity in this app.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * How to identify this activity in Analytics.
     *
     * @return The title of this activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio163465_activity_title);
    }

    /**
     * Context menu groups.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * The group ids here, together with the literal groups 11 to 19 in the context menu, carry the
     * action; 5 is not used by this class.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SHOW_TRACK_INFO = 6;
    /**
     * Request code for the system write-settings screen; it differs from the permission codes 1 to
     * 3 so onActivityResult can recognise it.
     */
    private static final int REQUEST_WRITE_SETTINGS =
            50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen with the grant re-enters requestSound with the
        // stored code and index, which then checks the storage permission.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The result code isn't reliable here, so check the permission itself.
                if (canWriteSettings()) {
                    if (this.requestCode != -1 && itemIndex != -1) {
                        requestSound(this.requestCode, itemIndex);
                    }
                } else {
                    // Without the grant the pending sound request is dropped.
                    this.requestCode = -1;
                    itemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dialog IDs.
     */
    static final int DIALOG_TRACK_INFO =
            2;
    /**
     * Evaluates to 3; the two ids keep the track-info and progress dialogs apart in onCreateDialog
     * and onPrepareDialog.
     */
    static final int DIALOG_PREPARING =
            DIALOG_TRACK_INFO + 1;

    /**
     * Checks the saved/downloaded state of the playlist's items against the cache and the player.
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it; AudioCacheServiceReceiver assigns it.
         */
        Radio163465 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks every playlist item and brings its cache record in line with the files on
            // storage and with the player, returning whether anything changed so onPostExecute
            // knows whether to redraw.
            boolean updated = false;
            Playlist current = activity.playlist;
            if (current != null && activity.cacheService != null) {
                // When storage isn't available, every saved-file check fails, so all saved flags
                // are cleared and downloaded records reset to NONE.
                boolean add = NetworkState.isStorageAvailable();
                // When auto-download is enabled, records still QUEUED are requested again.
                boolean removeUnqueued = NetworkState.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSame = current.isSameAs(activity.audioService.getPlaylist());
                    // With the service on another playlist, the comparison item is the
                    // AudioItem.empty() placeholder, and isSame stays false so no row takes on a
                    // playing state.
                    AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = current.size();
                    // The loop checks isCancelled on each pass so a newer task can stop this one
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = current.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUrl = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.cacheService.isDownloaded(itemUrl)) {
                            CacheItem cacheInfo = activity.cacheService.getItemInfo(itemUrl);
                            if (cacheInfo.saved) {
                                // Fix up any item that's marked as saved but shouldn't be.
                                boolean itemExists = add && activity.cachedFileExists(cacheInfo.fileName);
                                if (!itemExists) {
                                    activity.cacheService.setItemSaved(itemUrl, false);
                                    updated = true;
                                }
                            } else {
                                // A DOWNLOADED record that isn't marked saved is marked saved if
                                // its file exists, otherwise it is reset to NONE; either way the
                                // row changed.
                                if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Save any item that should be saved but isn't.
                                    boolean itemExists = add && activity.cachedFileExists(cacheInfo.fileName);
                                    if (itemExists) {
                                        activity.cacheService.setItemSaved(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheInfo.state;
                            if (removeUnqueued && cacheState == CacheItem.CacheState.QUEUED) {
                                // Request the download again for any item still waiting in the queue.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // Mark as stopped any item that's shown as playing without being current.
                                if (!isSame || !isCurrent) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // For any item that's playing or paused, update status.
                        if (isSame && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the saved and downloaded records are checked; play
                    // states are left as they are.
                    int size = current.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = current.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;
                        if (activity.cacheService.isDownloaded(path)) {
                            CacheItem cacheStatus = activity.cacheService.getItemInfo(path);
                            if (cacheStatus.saved) {
                                boolean itemValid = add && activity.cachedFileExists(cacheStatus.fileName);
                                if (!itemValid) {
                                    activity.cacheService.setItemSaved(path, false);
                                    updated = true;
                                }
                            } else if (cacheStatus.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean saved = add && activity.cachedFileExists(cacheStatus.fileName);
                                if (saved) {
                                    activity.cacheService.setItemSaved(path, true);
                                } else {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result is what onPostExecute casts back.
            return updated ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only when this task wasn't cancelled and something changed.
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the seek bar and time display every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Does nothing once the service reference is null. With a seek bar both bar and text
            // are updated; without one only the time text is.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    // Keep updating while it plays.
                    if (audioService.isPlaying()) {
                        // Reposts itself after 1000 ms on whichever view exists, and stops once
                        // the service no longer reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setTimeText("0:00");
                    }
                    // Keep updating while it plays.
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts while the service is playing a different playlist.
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState constant; Enum.valueOf
                // throws for any other value, including null.
                String stateName = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
                intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: the title shows the service's now-playing text, the
                    // pause button appears, blinking stops and the position resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);

                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlayback restarts the per-second progress updates for the playing
                        // track.
                        updatePlayback();
                        updateControls(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // The play button comes back and the time display starts blinking.
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up here if needed, then reset with the time and
                        // controls.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the status text unless it's the no-track message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play-state indicators match; this
                // relies on onCreate having set the recycler.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekbar.
                if (seekBar != null) {
                    // The seek position is shown both on the bar, when there is one, and as
                    // formatted time text.
                    int seekPosition = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    // If we don't have a seekbar, show it as text instead.
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track message; a non-empty text while stopped
                // becomes "" unless the current status is already no_track, in which case that
                // text is shown.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }
                setTitleText(titleText);
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action)) {
                // Errors without a message leave the title as it is.
                String errorMessage = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache records changed, so they are checked again against the files and the player.
            if (cacheTask != null) {
                // cancel(true) stops the earlier task at its next isCancelled check, so only the
                // newest task redraws the list.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheUpdateTask();
            // The activity must be set before execute, since the background work reads it.
            cacheTask.activity = Radio163465.this;
            cacheTask.execute();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelsazo.Dubstep.Radio.Radio163465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: the service takes the loaded
                // list only when it has no playlist or still holds this activity's old one.
                boolean mustOverride = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist always starts with repeat OFF and with the stored or derived
                // shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio163465_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist carries over the service's current track and state
                    // first; refreshList then shows the list and handles auto-play, and the
                    // playlist is saved back to the JSON file.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylistFile();
                    if (mustOverride) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayback();
                    // If the service is paused on this playlist, the time display starts blinking
                    // again.
                    if (audioService != null && isCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.pelsazo.Dubstep.Radio.Radio163465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays through the
                // manager.
                expandPlaylist();
            } else if ("com.pelsazo.Dubstep.Radio.Radio163465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, but there is no separate save here
                // (SAVE_AFTER_EXPANDING asks the manager for it) and no playback refresh.
                boolean mustOverride = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio163465_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (mustOverride) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress stops even when no playlist came back.
                stopRefresh();
            } else if ("com.pelsazo.Dubstep.Radio.Radio163465.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelsazo.Dubstep.Radio.Radio163465.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // triggers a reaction, which ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    private void setTitleText(String statusText) {
        // The text is kept in statusText even when no view is found, so it survives in the
        // instance state and the Stopped and now-playing handlers can compare against it.
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Blinks the time display while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Starting from blinkOn false, the first tick hides the time and the next shows it
            // again; onStop and the Preparing, Playing and Stopped states stop the blinker and
            // force the view visible.
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Now-playing text.
     */
    private String statusText;

    /**
     * The time view is found once and cached; calls before the layout has it are ignored.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Sets up the controls and the list, restores saved state and loads or builds the playlist.
     *
     * @param savedInstanceState Saved instance for persistence support.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio163465_activity_title);

        // NO_ID leaves the inflated root with the id from the radio_controls layout, since
        // ViewStub only overrides it for other values; the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop all report to onClick; the cached buttons are also reused by
        // updateControls.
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

        // Set up and manage the list of audio items.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip a layout pass when only the adapter content
        // changes.
        recycler.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppResources.getThemeId(this);
        }

        boolean gettingTrackInfo = false;
        // A saved pendingItem means a track-info fetch was in progress; gettingTrackInfo records
        // it so the playlist load below uses a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(LAST_7_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If we're started with a specific track, start playing that when we have a playlist.
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack of -1, the default, means no track was requested; otherwise the track
            // is played once a playlist and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Load the saved playlist (on a background thread), or build a fixed one now.
        if (!Radio163465_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is fetched asynchronously and reported through
            // PlaylistManagerReceiver; it is loaded with max age 0 while the track-info dialog is
            // shown or pending, otherwise with 86400000 (24 hours).
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio163465_track_types, R.array.Radio163465_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ?
                        0L : 86400000L);
            } else {
                // A fixed playlist is built right away from the four resource arrays, with the
                // same path, modes and owner that expandPlaylist uses, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio163465/radio_playlist_403328_432666_163465";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio163465_track_files,
                        R.array.Radio163465_track_titles,
                        R.array.Radio163465_track_descriptions,
                        R.array.Radio163465_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // With a running manager the broadcast will deliver the playlist; the flags are only
            // worked out again on a fresh start, because restored state already carries them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio163465_track_types, R.array.Radio163465_track_files);
                needRefresh = playlistExpandable;
            }
            // If we're reopening the activity while the playlist is expanding, start the progress animation again.
            if (Radio163465_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no swatch colour yet, so applyColors takes the icon colour from the toolbar
        // theme.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset; OK and cancel both end the
            // showingTrackInfo state.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // The progress dialog only shows the wait; the fetch itself is started in
            // onPrepareDialog. Cancelling it stops the running info task and forgets the pending
            // item.
            case DIALOG_PREPARING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PREPARING);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Cancels any track info request in progress.
     */
    @Override
    protected void onDestroy() {
        // A running info task is cancelled so its callback doesn't touch a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position, player state and current index are saved each time the activity
        // leaves the foreground.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Saves the track info and UI state.
     *
     * @param outState Outgoing Bundle for persistence support.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is running, so onCreate can tell whether to
        // restart it.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString(LAST_7_HTML_KEY, lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds to the audio service once, sending the START action with player type 3;
        // playerConnection finishes the hand-over.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i;
            i = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value becomes cacheBound, so a refused bind isn't unbound
            // later.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // Audio service broadcasts: state, now-playing text, position, track change and error.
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
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // One filter receives every result the playlist manager can send for this station.
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.Radio163465.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio163465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio163465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio163465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio163465.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            // Any change to the cache triggers a new reconciliation task through
            // AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Updates the controls from whatever service reference is held right now;
        // onServiceConnected calls it again once the binding completes.
        updatePlayback();
    }

    /**
     * Saves the playlist if needed, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The blinker is stopped and the time left visible so a return doesn't start in the hidden
        // phase.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
        // Save the playlist if needed.
        if (playlistExpandable) {
            // Skipped while the manager is already saving or expanding, since it would write the
            // file then.
            if (!Radio163465_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        // The cache task is cancelled before its service is unbound below.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding clears both flags so the next onStart binds again; audioService itself stays
        // set until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cleared so the views are looked up again after restart; stopRefresh also clears any
        // pending refresh progress.
        titleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void requestSettingsPermission(int code, int arg) {
        // The code and index are stored so onActivityResult can resume the sound request after the
        // settings screen returns.
        requestCode = code;
        itemIndex = arg;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system screen for this app's write-settings grant is opened
                                // for a result, which arrives in onActivityResult as
                                // REQUEST_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                requestCode = -1;
                                itemIndex = -1;
                                break;
                            default:
                                requestCode = -1;
                                itemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        requestCode = -1;
                        itemIndex = -1;
                    }
                });
    }

    /**
     * Handles the player control buttons.
     *
     * @param viewIn The clicked view.
     */
    @Override
    public void onClick(View viewIn) {
        if (viewIn != null) {
            int id = viewIn.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands the playlist to the service, so pressing play always
                    // switches the service to this station's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", currentIndex);
                    i.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service is using this playlist the service moves; otherwise only the
                // local cursor moves and the rows are redrawn.
                if (isCurrentPlaylist()) {
                    final Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    final Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective current mode and
                // announces the new state.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the stored mode with
                // "OFF" as the default when nothing is stored.
                switch (Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_KEY, "OFF"))) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Implements method in PlaylistAdapter.ItemClickListener; plays the track at position.
     *
     * @param position Position in the adapter list.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Track info view; saved for screen rotation and language change.
     */
    private View trackInfoView;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean changes = false;
        switch (item.getItemId()) {
            // This entry only shows a toast and is counted as handled.
            case R.id.goto_current_track:
                changes = true;
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is expanded again with refresh
                // progress.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                changes = true;
                break;
            case R.id.share:
                String shareText = "";
                // Without a track in the service, the local current item is shared, if there is
                // one.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = listeningText(playlist.getCurrentItem());
                    }
                } else {
                    // With a track, the service's now-playing text is shared unless it is empty or
                    // the no_track message, followed by the item's shareable URL.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentAudioItem.uri;
                    }
                }
                // When both routes yield nothing, the text names the app instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppResources.getAppName(this, stationId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                changes = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                changes = true;
                break;
            // The shuffle entries leave changes false, so the superclass also receives them and
            // its result is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries only count as handled when a playlist exists.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    changes = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    changes = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    changes = true;
                }
                break;
            default:
                break;
        }
        // If we didn't handle it, pass the call to the superclass.
        if (!changes) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Only an expandable playlist is reloaded on restart: EXPANDED status expands it again
            // and SAVED status reloads the file with the 24-hour limit; other states do nothing.
            AdManager.reset();
            PlaylistStatus status = Radio163465_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles user taps on context menu items.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        // An item id of -1 carries no playlist position and goes straight to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != GROUP_SHOW_TRACK_INFO) {
                intent = null;
                groups:
                switch (groupId) {
                    // Sound actions need the write-settings grant first and then the storage
                    // permission; for example on Android M or later without the grant,
                    // requestSettingsPermission opens settings, onActivityResult calls
                    // requestSound(1, position), and requestSound asks for storage before setSound
                    // runs.
                    case GROUP_SET_RINGTONE:
                        if (allowRingtone) {
                            if (canWriteSettings()) {
                                requestSound(1, itemId);
                                return true;
                            }
                            requestSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case GROUP_SET_NOTIFICATION_SOUND:
                        if (allowNotification) {
                            if (canWriteSettings()) {
                                requestSound(2, itemId);
                                return true;
                            }
                            requestSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case GROUP_SET_ALARM_SOUND:
                        if (allowAlarm) {
                            if (canWriteSettings()) {
                                requestSound(3, itemId);
                                return true;
                            }
                            requestSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    // The share intent is only sent once built; a missing item or playlist shows
                    // an error toast instead and ends at the common return.
                    case GROUP_SHARE:
                        if (allowShare) {
                            if (playlist != null) {
                                AudioItem item2 = playlist.getItem(itemId);
                                if (item2 != null) {
                                    String shareText = listeningText(item2);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to,
                                                AppResources.getAppName(this, stationId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        // Groups 11 to 19 are cache and playback actions. An unlabeled break
                        // leaves only this inner switch and reaches the final return true; break
                        // groups leaves the outer switch and also returns true.
                        switch (groupId) {
                            case 11:
                                // Download the item and play it when it's ready.
                                if (playlist != null) {
                                    AudioItem cacheItem = playlist.getItem(itemId);
                                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                                        // Separate IdGenerator values keep the two PendingIntents
                                        // from matching each other or older ones, since
                                        // PendingIntent reuses an existing one with an equal
                                        // intent and the same request code.
                                        int playRequestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = cacheItem.title;
                                        // The play intent names the track, playlist id, manager
                                        // prefix, title and a PendingIntent that reloads the
                                        // playlist file, so the download can start playback later
                                        // without this activity.
                                        Intent playIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio163465_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio163465_PlaylistManager.createLoadIntent(this,
                                                "Radio163465_playlist.json");
                                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                        if (service != null) {
                                            // A bound cache service queues the download with the
                                            // play PendingIntent; without it the same request is
                                            // sent as a DOWNLOAD intent with AUTOPLAY.
                                            if (cacheService != null) {
                                                cacheService.queueDownload(cacheItem.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", cacheItem.uri);
                                            downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                // Download the item.
                                if (playlist != null) {
                                    AudioItem cacheItem = playlist.getItem(itemId);
                                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            // Downloads without auto-play, directly or through a
                                            // DOWNLOAD intent when the cache service isn't bound.
                                            cacheService.download(cacheItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", cacheItem.uri);
                                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Cancelling needs the bound cache service; there is no intent
                                // route.
                                if (playlist != null && cacheService != null) {
                                    AudioItem cacheItem = playlist.getItem(itemId);
                                    if (cacheItem != null) {
                                        cacheService.cancelDownload(cacheItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop only act when the item is the service's current
                                // track on this playlist.
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Reset sets the item's saved progress to 0; if it is the playing
                                // item, playback stops first. The rows are redrawn when anything
                                // changed.
                                if (audioService != null && playlist != null) {
                                    boolean changed = false;
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();
                                        if (cacheService != null) {
                                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recycler.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                // Delete the item from the cache.
                                if (playlist != null) {
                                    // Deletes the cached file, directly or through a DELETE intent
                                    // when the cache service isn't bound.
                                    AudioItem cacheItem = playlist.getItem(itemId);
                                    if (cacheItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteItem(cacheItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", cacheItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // Track info: the item becomes pendingItem and the progress dialog is shown;
                // onPrepareDialog then starts the fetch for that item.
                AudioItem originator = playlist.getItem(itemId);
                if (originator != null) {
                    originator.type.isLiveStream();
                    pendingItem = originator;
                    showDialog(DIALOG_PREPARING);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * These must equal the codes 1, 2 and 3 that requestSound passes as permission request codes.
     */
    private static final int MY_PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_ALARM = 3;

    /**
     * Handle whatever happens after the user resolves the permissions dialog.
     *
     * @param code    Permission requested.
     * @param perms   Permissions array.
     * @param results Results array.
     */
    @Override
    public void onRequestPermissionsResult(int code,
                                           String perms[], int[] results) {
        // If request is cancelled, the result arrays are empty.
        switch (code) {
            // A cancelled request yields empty result arrays, so nothing is set; the index comes
            // from the itemIndex field stored by requestSound.
            case MY_PERMISSIONS_REQUEST_RINGTONE: {
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_NOTIFICATION: {
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_ALARM: {
                if (results.length > 0
                        && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(itemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(code, perms, results);
                break;
        }
        // The pending pair is cleared after every result, granted or not.
        requestCode = -1;
        itemIndex = -1;
    }

    /**
     * Makes the selected item current and asks the audio service to play it.
     *
     * @param index Index of the selected item.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index moves before anything is checked, so the local cursor moves even when
            // there is no service to play with.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // Without an adapter row or a service nothing is sent to play.
        if (item == null || audioService == null) {
            return;
        }
        // Auto-play is turned off and the service gets this playlist before the play intent names
        // the index.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        final Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                this,
                audioService.getClass());

        serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
        startService(serviceIntent);
        // Nulling titleView makes the next updatePlayback write the now-playing title.
        titleView = null;
        // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes the
        // display; otherwise it is refreshed at once.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayback();
        }
    }

    private void setSound(int index, int type) {
        // Checks in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones a phone; each failure shows its own toast.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneLabel(type)),
                    Toast.LENGTH_LONG).show();
        } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // SetRingtoneService receives the item, the playlist folder and the sound type.
            Intent i = new Intent(this, SetRingtoneService.class);
            i.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
            i.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            i.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", type);
            startService(i);
        }
    }

    /**
     * Connects to the service that manages audio playback and hands it this activity's playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder audioBinder) {
            // The service comes from the binder's serviceRef; the following steps check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) audioBinder).serviceRef.get();
            serviceBound = true;
            updatePlayback();
            if (audioService != null && isCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty copy of this playlist, that object is
                // adopted so the list and the service share one current index and state; a
                // different non-empty playlist in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of our playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or its playlist is empty; send it ours without playing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A requested track takes priority over autoPlayFirst, and both requests are used
                // up here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder cacheBinder) {
            // The cache service is pointed at the shared cache file and then merges this station's
            // own cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) cacheBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Radio163465_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    private CacheUpdateTask cacheTask;

    /**
     * Points a newly-loaded playlist at the track the audio service is currently on, then hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's very playlist object, the
                // index search is skipped and only the playback state is copied. Otherwise the new
                // list must be the same list as the service's, or the method returns without
                // handing anything to the service.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when its item is the service's current item;
                    // otherwise the new list is searched for that item, then for its URI. Example:
                    // service index 4 whose row is the current item keeps 4; a current item not in
                    // the new list by either test leaves -1 and no index is set.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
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
                // The service's playback state is copied whenever the service has a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * @return true if the cached file with the given name exists.
     */
    private boolean cachedFileExists(String fileName) {
        // False for a missing cache service or an empty name; otherwise checks the path the cache
        // service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int iconColor) {
        // -1 means the swatch had no background colour, so the controls keep their background.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(iconColor);
    }

    private void applyColors(int iconColor_) {
        // -1 takes the text colour of the toolbar theme; if that theme can't be resolved,
        // iconColor keeps its earlier value.
        if (iconColor_ == -1) {
            // Without a swatch color, take the icon color from the toolbar theme.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            iconColor = iconColor_;
        }
        altColor = iconColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            altColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }
        // Play, pause and stop get the colour as an SRC_IN tint, and the title and time texts use
        // it as text colour.
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        iconView = (ImageView) findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Top level Toolbar menu.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is either pinned to the toolbar with its icon or removed.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is only kept for expandable playlists; a progress request made before
        // the menu existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefresh();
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
        // Loads the content ad into the same layout that onCreate used.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Runs every time the progress dialog is shown, so each showDialog(DIALOG_PREPARING)
            // starts a new fetch for pendingItem.
            case DIALOG_PREPARING:
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        // For a stream, fetch its statistics unless its page is known to have none.
                        if (isNewHtml(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            StreamInfoTask.LoadCallback callback = new StreamInfoTask.LoadCallback() {
                                @Override
                                public void onLoaded(TrackInfo2 streamStats) {
                                    showTrackInfo(requestedItem, streamStats);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Codes -1 and -3 keep the URL, so it is not queried again.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(requestedItem.uri);
                        } else {
                            // A stream whose URL matches lastBadHtml shows the dialog right away
                            // with empty statistics.
                            showTrackInfo(requestedItem, TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = requestedItem;
                        // The callback shows the returned tags without stream statistics. Title
                        // and description come from the item.
                        TrackInfoCallback downloadCallback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PREPARING);
                                setTrackInfo(requestedItem, null);
                                if (tags != null) {
                                    trackArtist = tags.artist;
                                    trackAlbum = tags.album;
                                    trackYear = tags.year;
                                }
                                scrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Assets are opened from the playlist folder when one is set. Example:
                        // folder "tracks" and URI "a.mp3" opens "tracks/a.mp3"; an empty folder
                        // opens "a.mp3".
                        if (requestedItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(downloadCallback);
                            infoTask = assetTask;
                            try {
                                String url = requestedItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String assetName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetTask.execute(getAssets().openFd(assetName));
                            } catch (IOException e) {
                                // If the asset can't be opened, the request is cleared and the
                                // dialog is shown from the item alone, posted to the main thread.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_PREPARING);
                                            setTrackInfo(requestedItem, null);
                                            scrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are read remotely by URI, with the same callback.
                            RemoteInfoTask downloadTask = new RemoteInfoTask(downloadCallback);
                            infoTask = downloadTask;
                            downloadTask.execute(requestedItem.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next main-thread pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_PREPARING);
                            }
                        });
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Only filled while showingTrackInfo is true; each section's heading, rule and
                // text are shown or hidden together depending on whether its value is empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            // An empty title falls back to the track_has_no_title text.
                            titleTextView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle :
                                    getString(R.string.track_has_no_title));
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View rule = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        rule = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        rule = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        rule = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        rule = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackDescription);
                                textView.setVisibility(View.VISIBLE);
                                ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroller != null) {
                                    // The saved scroll offset is only restored when the
                                    // description section is shown.
                                    performScroll(scroller);
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (rule != null) {
                                rule.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Restores the saved scroll position of the track info view.
     */
    private void performScroll(final ScrollView scroller) {
        // Posted so the scroll runs after the dialog has been laid out; scrollY is read when it
        // runs, not when it is posted.
        scroller.post(new Runnable() {
            @Override
            public final void run() {
                scroller.scrollTo(0, scrollY);
            }
        });
    }
}
