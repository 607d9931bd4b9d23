/*
 * Runs a radio screen that lists the station's tracks, hands them to a bound audio service for
 * playback, and mirrors the service's state in play, pause and stop buttons, a title line, a time
 * readout and an optional seek bar. The playlist comes either straight from resource arrays or,
 * when it is expandable, from a separate playlist manager service that loads, expands and saves it
 * and reports back through local broadcasts. A second bound cache service handles downloads, and a
 * background task brings each track's cache record in line with files on storage and with what the
 * player is doing. Long-pressing a track offers ringtone, notification and alarm setting, sharing,
 * downloads and a track info dialog; these first walk through the storage and system-settings
 * permission flows or fetch tags or stream data. Binding, receiver registration and saving are
 * paired across onStart and onStop, and dialog and loading state is kept in the instance bundle
 * across restarts.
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

/**
 * Acts as its own button click, row click and row context-menu listener, so the adapter and the
 * control buttons call back into the methods below. State is changed on the main thread by
 * lifecycle calls, service connections and local broadcasts, while CacheSyncTask reads it from a
 * worker thread.
 */
public class Radio163464 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    private static boolean debug = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached, passing the string "material".
     */
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();

    /**
     * Last toolbar swatch color, stored by onToolbarSwatchReady and painted behind the music
     * controls.
     */
    private int toolbarColor;
    // If we don't have any music to play, display message provided by the Playlist
    private String statusText;
    // Audio service
    private AudioService audioService;
    // Broadcast Receivers
    private AudioServiceReceiver audioServiceReceiver;
    // Manage the audio cache
    private boolean cacheBound;
    /**
     * Set when cacheConnection binds. Cache actions check it for null; download, download-and-play
     * and delete then fall back to sending an intent to the cache service.
     */
    private AudioCacheService audioCacheService;
    /**
     * The local broadcast receivers are created and registered in onStart and unregistered and
     * nulled in onStop, so a null field means that receiver is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Broadcast Receiver Manager
    private LocalBroadcastManager broadcastManager;
    /**
     * Only one sync runs at a time: AudioCacheServiceReceiver cancels the previous task before
     * starting a new one, and onStop cancels it.
     */
    private Radio163464.CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the dialog's description, saved in onSaveInstanceState and reapplied by
     * onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    // Playlist track info
    String trackInfoTitle;
    /**
     * These fields, with trackInfoTitle, hold the text of the track info dialog. They are filled
     * by showTrackInfo or RemoteInfoCallback, saved across restarts, and drawn by onPrepareDialog,
     * where an empty value hides its section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info tasks
    AudioItem pendingItem;
    /**
     * Running info fetch for pendingItem; cancelled from the progress dialog's cancel listener or
     * onDestroy, and cleared when results arrive.
     */
    TrackInfoTask pendingTask;

    // Error URL
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it enables the
     * refresh action, loading from the cache file, reloads in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;  // On a fresh playlist, whether to automatically play the first track.
    private boolean retainingInstance;

    // Recyclerview
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until the options menu is created or when refreshing isn't offered;
     * its expanded action view serves as the progress indicator.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady; // Start the refresh animation once the action item is available.
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved across
     * restarts.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen; cleared by its OK and cancel handlers,
     * saved across restarts, and read by onCreate to drop the cache max age to 0.
     */
    boolean showingTrackInfo;

    /* The playlist. */
    private Playlist playlist;
    private PlaylistLoader cacheHelper;
    private SeekBar seekBar;                    // Track seek bar
    private TextView currentTimeView;           // Current time
    private TextView trackTitleView;            // Title text, shows status messages in the event of a service error
    private ImageButton playButton;             // Play button
    private ImageButton pauseButton;            // Pause button
    private ImageButton stopButton;             // Stop button

    /**
     * -1 until onCreate fills it from AppResources.getThemeId; passed to AppResources.getAppName
     * for the fallback share text.
     */
    int stationIndex = -1;
    // If we need to ask permission for a feature, this is the request code. -1 means we are not currently requesting
    // permission.
    private int permissionRequestCode = -1;
    // Track index waiting for a permission request to finish
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the visible one instead of queueing behind it.
     */
    private Toast toast = null;
    // Cached colors
    private int primaryColor = 0xDFFFFFFF;     // Default highlight color (primary)
    /**
     * Both colors are recomputed by applyToolbarTheme; primaryColor is the one that tints the
     * controls.
     */
    private int accentColor = 0xDFFFFFFF;      // Default complement color (accent)
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceConnected = false;
    /**
     * Set when bindService is called for the player and cleared in onStop; it keeps onStart from
     * binding again while a connection is still pending.
     */
    private boolean bindRequested = false;

    // Audio controls
    private boolean ringtoneMenuEnabled = true;
    /**
     * Along with ringtoneMenuEnabled, these flags gate both adding a context menu entry and acting
     * on it in onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    // Indicators
    private boolean showShareAction = true;
    // Time blinker state
    private boolean blinkVisible = false;
    /**
     * Created during construction on the activity's thread, so runnables posted to it, such as
     * showTrackInfo's, run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    // Auto-start track number, taken from the launching intent.
    private int autoPlayTrack = -1;

    /**
     * Player connection: on connect it shares or hands over the playlist and processes any pending
     * auto-play; on disconnect it only clears the connected flag.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Called when the connection is made.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceConnected = true;
            // Now that we have a service connection, check to see what song is playing and update the UI.
            updatePlaybackUi();
            // If the service is paused, start blinking time.
            if (audioService != null && isPlaylistPlaying()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            // Three cases: the service has no tracks, so it takes ours without auto-playing; it
            // holds an equivalent list, so we adopt its object; or it holds another list, which is
            // left playing untouched.
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else
                {
                    if (playlist.isSameAs(serviceList))
                    {
                        // From here the activity and the service point at the same Playlist
                        // instance, so index changes and isSameAs checks agree on both sides.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Process a track requested by the launching intent.
                if (autoPlayTrack >= 0)
                {
                    // Auto-play runs here or in updatePlaylistView, whichever first sees both a
                    // playlist and a service, and each clears its flag so the track starts once.
                    // Unlike updatePlaylistView, this path does not check whether the service is
                    // stopped first.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst)
                {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceConnected = false;
        }
    };
    /**
     * Cache connection: once bound, points the service at its current cache file and merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio163464_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Clearing cacheBound lets the next onStart bind again and makes onStop skip the
            // unbind.
            cacheBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Each tick flips the time readout between visible and invisible; blinkVisible holds the state
     * to apply on the next tick, so paused time flashes until stopBlinking restores it.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Just invert the current state of the progress text view.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Update the progress widget periodically when playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Polls the service position once a second while it reports playing, posting itself
            // again through whichever view exists. A position of -1 shows "0:00", and the -1
            // passed to setProgress is clamped by the bar to its minimum.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else
                    {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    // If still playing, come back in 1sec.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        setTimeText(TimeFormatter.format(progress));
                    } else
                    {
                        setTimeText("0:00");
                    }

                    // If still playing, come back in 1sec.
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Keys for the launching intent (AUTO_PLAY_TRACK, FROM_NOTIFICATION) and for the
     * instance-state bundle written in onSaveInstanceState and read back in onCreate.
     */
    static class IntentKey
    {
        static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
        static final String GETTING_SONG_INFO = "GettingTrackInfo";
        static final String LAST_BAD7_HTML = "LastBad7Html";
        static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
        static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
        static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
        static final String STATUS_TEXT = "StatusText";
        static final String FROM_NOTIFICATION = "fromNotification";
        static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
        static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        static final String TRACK_INFO_TITLE = "TrackInfoTitle";
        static final String TRACK_INFO_YEAR = "TrackInfoYear";
    }

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    final class DialogId
    {
        static final int TRACK_INFO = 2;
        static final int TRACK_INFO_GETTER = 3;
    }

    /**
     * Builds the share text for a track: the title, then a parenthesised list of whichever of
     * album, artist and year are non-empty in that order, then the URI when the item says it is
     * shareable. For title "Song", album "Live", no artist and year "1999" the argument is "Song
     * (Live, 1999)". With no title the URI alone is used. The single return passes the text
     * through the listening_to string, even when the argument is empty.
     */
    private String describeNowPlaying(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                nowPlaying = item.title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying += " (";
                    if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasArtist)
                        {
                            nowPlaying += ", " + artist;
                            if (hasYear)
                            {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear)
                    {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // The URI is appended only when a title was found; without a title the URI is the
                // whole text instead.
                if (item.hasShareableUrl())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0)
            {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Starts setting a track as ringtone (code 1), notification sound (2) or alarm (3) once
     * external storage writes are allowed. The code and track index are stored first because the
     * answer arrives later, in onRequestPermissionsResult or the rationale dialog, which read them
     * back. If the permission is already granted the service starts at once and the pending state
     * goes back to -1.
     */
    private void requestSetAudioPermission(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog shares one listener for both buttons: OK asks the system
                // again with the stored code, and anything else drops the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                    // After the user sees the explanation, try again to request the permission.
                                    ActivityCompat.requestPermissions(Radio163464.this, new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                    // Just reset our tracking variables.
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else
        {
            // Codes other than 1, 2 and 3 start nothing but still clear the pending state.
            switch (requestCode)
            {
                case 1:
                {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge under the
     * MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistFromCache(long maxAge)
    {
        Intent loadIntent = new Intent("com.pelsazo.Dubstep.Radio.Radio163464.PlaylistManager.action.LOAD", null, this,
            Radio163464_PlaylistManager.class);
        loadIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio163464_playlist.json");
        loadIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Turns fetched stream data into dialog text and shows the track info dialog. The pending
     * fetch is forgotten at once, and the dialog work is posted to the handler so it runs on the
     * main thread after the caller returns.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DialogId.TRACK_INFO_GETTER);

                    String separator = System.getProperty("line.separator");

                    // Only a TrackInfo2 other than the object returned by TrackInfo2.empty() counts
                    // as fetched stream data. The comparison is by reference.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        // Example: item title "Station" and stream song "Track" give "Station",
                        // two line breaks, then "Track"; an empty stream song title leaves the
                        // item title alone.
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + separator + separator + info.getSongTitle()
                                : item.title;

                        // A nonzero status picks the online string; the listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        trackInfoShoutcast = getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + separator + getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners)
                                + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator + getString(R.string.metadata_bitrate, info.bitrate);

                    } else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream data has no artist, album or year, so these are cleared and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId.TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's list, which may be a different
     * object, then saves its enum name under PLAYLIST_MODE so getShuffleMode reads it back later.
     * A null or empty message skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode: the service is told through setRepeatMode, our list's field is
     * set, and the name goes under REPEAT_MODE, which the repeat indicator reads to pick the next
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument; back
     * or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Keeps play and pause opposite: pause shows only when isPlaying is true and the service holds
     * our playlist, play otherwise. Buttons are looked up lazily when the fields are still null.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        boolean isThisPlaylist = false;
        if (isPlaying && isPlaylistPlaying())
        {
            isThisPlaylist = true;
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isThisPlaylist)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isThisPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the cached file for the given path exists.
    private boolean isFileCached(String path)
    {
        // The path is mapped through the cache service's getItemPath before the file check; a null
        // service or an empty path counts as not cached.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    // Returns true if the url differs from the last one that failed.
    private boolean isDifferentFromLastBad(String TrackInfo)
    {
        // A null url yields false; any other url counts as different unless it equals lastBadHtml,
        // which StreamInfoCallback sets after a failed stream query.
        return (TrackInfo != null && !TrackInfo.equals(lastBadHtml));
    }

    /**
     * Used when WRITE_SETTINGS isn't granted: explains the need, then opens the system settings
     * page for this package with request code 50. onActivityResult matches that code and continues
     * into requestSetAudioPermission with the stored code and track index.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                // After the user sees the explanation, send them to the settings activity.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                            // Just reset our tracking variables.
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newList)
    {
        // Does nothing without a service or a list. When the service holds another object, newList
        // must match it or nothing is handed over; the service's current track is then located in
        // newList so playback carries across. The player state is copied last, then the service
        // receives the list.
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                // The reference check skips index matching when the service already holds the
                // activity's own list object.
                if (serviceList != playlist)
                {
                    if (!serviceList.matches(newList))
                    {
                        return;
                    }
                    // The service's index is trusted only when the item there is the service's
                    // current item; otherwise that item is searched in newList by item, then by
                    // URI. Example: index 3 in the old list but the current item sits at 5 in
                    // newList, so indexOf yields 5. A result of -1 fails isValidIndex and leaves
                    // newList's index unchanged.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newList.indexOf(current);
                            if (index == -1)
                            {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service had a list, so newList reports the service's actual
                // playback state.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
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

    /**
     * Colors the controls for the toolbar. -1 means no color was supplied, so the toolbar theme's
     * text color is used; if that theme attribute is missing, primaryColor keeps its previous
     * value. The accent is derived from the themed context with primary as fallback, and play,
     * pause, stop, title and time are tinted with primaryColor.
     */
    private void applyToolbarTheme(int toolbarTextColor)
    {
        if (toolbarTextColor == -1)
        {
            int themeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResource != 0)
            {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResource));
                primaryColor = toolbarTextColor;
            }
        } else
        {
            primaryColor = toolbarTextColor;
        }
        accentColor = primaryColor;

        int themeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResource != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResource), primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track isn't a live stream, and that a ringtone request runs on a device with a phone; the
     * first failure shows a toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the ringtone type.
     */
    private void startSetRingtoneService(int trackNum, int ringtoneTypes)
    {
        /* Check the storage state. */
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackNum))
                {
                    item = playlist.getItem(trackNum);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String message;
                        message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(ringtoneTypes));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else
                    {
                        if (!isGsmPhone() && ringtoneTypes == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneTypes);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            String message;
            message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneTypes));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String curText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(curText);
        }
    }

    /**
     * Plays the track at trackIdx through the service: our playlist's index moves first, then,
     * when the adapter has an item there and the service is bound, the service gets our playlist
     * and a play intent carrying the index. recyclerView must already exist, which onCreate
     * assigns.
     */
    private void playTrackAt(int trackIdx)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIdx);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem futureTrack = adapter != null ? adapter.getItem(trackIdx) : null;

        // Instruct the audio service to play this item.
        if (futureTrack != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", trackIdx);
            startService(intent);

            // Nulling the cached title view makes updatePlaybackUi call setTrackTitle again, since
            // it only fetches the title while this field is null.
            trackTitleView = null;

            if (!serviceConnected)
            {
                // Without a connection the same intent is used to bind; onServiceConnected then
                // refreshes the UI.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Also records the text in statusText, which is saved across restarts and compared with the
     * no_track string when playback stops.
     */
    private void setTrackTitle(String titleText)
    {
        this.statusText = titleText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws, so callers pass
     * just those constants.
     */
    private String getRingtoneTypeLabel(int ringtoneTypes)
    {
        String label;
        switch (ringtoneTypes)
        {
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneTypes);
        }
        return label;
    }

    /**
     * Builds "radio_event" from its parts.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + '_' + "event";
    }

    /**
     * Asks the playlist manager to expand the playlist from resource arrays. A descriptor with the
     * path, the shuffle mode from preferences, repeat off and this class name is stored as the
     * manager's current playlist, and the intent carries the ids of the files, titles,
     * descriptions and types arrays plus a request to save afterwards. PLAYLIST_EXPANDED, or ERROR
     * with ERROR_EXPANDING, stops the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio163464.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio163464_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio163464/radio_playlist_403328_432666_163464";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio163464_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio163464_track_files);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio163464_track_titles);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio163464_track_descriptions);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio163464_track_types);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio163464_playlist.json");
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh progress while expanding.
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position and handles any pending
     * auto-play. The adapter is created once and afterwards only given the new playlist, so its
     * callbacks stay wired to this activity.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio163464));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll the list to the saved position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePlaybackState; 0 is used when nothing was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play needs both the playlist and the service; if either is missing, the flags stay
        // set for onServiceConnected. A track starts only when the service is stopped, or paused
        // on a different playlist, so audio already playing, or paused on this list, is left
        // alone. autoPlayTrack is cleared even when nothing starts.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                if (!autoPlayFirst)
                {
                    return;
                }
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !same))
                {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * A named preferences file rather than getPreferences, so shuffle and repeat modes live under
     * a name not tied to this activity class; getPreferences holds only this screen's list
     * position and playback state.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode: a saved PLAYLIST_MODE wins, then our playlist's mode, then the
     * service's, then SEQUENTIAL. The stored value is an enum name written by setShuffleMode;
     * valueOf throws on anything else.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", "")) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // Saves the list position and the playlist state.
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Saves the first fully visible row, or 0 when the layout manager returns -1 because
            // no row is fully visible.
            int curpos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (curpos == -1)
            {
                curpos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putInt("listIndex", curpos);
                    if (playlist != null)
                    {
                        // The player state name and current index are stored only when a playlist
                        // exists.
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that isSameAs ours, whether or not it is making sound;
     * broadcast handling and UI updates below are gated on it.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops the timer and forces the time visible, since the last tick may have left it hidden;
     * does nothing before the time view has been looked up.
     */
    private void stopBlinking()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 there is no runtime grant for this, so it reports true.
     */
    private boolean canWriteSettings()
    {
        // API 23+ requires the user to grant WRITE_SETTINGS in the system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true when there is no TelephonyManager or the device reports any phone type other
     * than none; ringtone setting and its menu entry depend on it.
     */
    private boolean isGsmPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a progress indicator; if the menu isn't built yet,
     * startProgressWhenReady makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation()
    {
        boolean startLater;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else
        {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Collapses the refresh item and drops any deferred start, so a menu created later won't start
     * the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs title, time and play controls with the service, but only when it holds our playlist.
     * The title is set only while trackTitleView is null, which playTrackAt and onStop arrange.
     * While playing, progressUpdater is scheduled one second out and then keeps itself going.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlaylistPlaying())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, set before the
     * SAVE intent is sent; PLAYLIST_SAVED and ERROR with ERROR_SAVING change nothing here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio163464.PlaylistManager.action.SAVE", null, this,
            Radio163464_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio163464_playlist.json");
        Radio163464_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    /**
     * Row tap from the adapter; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row position, which onContextItemSelected decodes. The ringtone entry also needs
     * isGsmPhone, and the download, cancel, reset and delete entries appear only for downloadable
     * items that aren't live streams.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info; it is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isGsmPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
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
        return getString(R.string.Radio163464_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings page opened by requestWriteSettingsPermission. If
     * access is now granted and a request is still pending, the flow goes on to the storage
     * permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestSetAudioPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();
            if (viewId == R.id.play)
            {
                // Play hands our playlist to the service and resumes at its current index, or 0
                // without a playlist; nothing happens until the service is bound.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev)
            {
                // When the service holds our list it changes tracks; otherwise only our playlist's
                // cursor moves and the rows are redrawn, without starting playback.
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between sequential and shuffle based on the resolved mode, saving the
                // change and showing a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the current mode from
                // preferences with OFF when none is saved.
                switch (Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF")))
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Carries out a context menu choice. The item id is the track position and the group id the
     * action, as set in onCreateContextMenu. Group 6 queues a track info fetch; groups 1 to 4 and
     * 11 to 19 run their action. Every handled path returns true, including breaks out of either
     * switch, while an unknown group or an item id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != 6)
            {
                Intent shareIntent = null;
                outer:
                switch (groupId)
                {
                    // Ringtone, notification and alarm share a flow: with write-settings access,
                    // go straight to the storage permission check; without it, ask for that first
                    // and let onActivityResult continue.
                    case 1:
                        if (ringtoneMenuEnabled)
                        {
                            if (canWriteSettings())
                            {
                                requestSetAudioPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled)
                        {
                            if (canWriteSettings())
                            {
                                requestSetAudioPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled)
                        {
                            if (canWriteSettings())
                            {
                                requestSetAudioPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    // Shares the long-pressed track's description as plain text.
                    case 4:
                        if (shareMenuEnabled)
                        {
                            if (playlist != null)
                            {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null)
                                {
                                    String nowPlaying = describeNowPlaying(selected);
                                    String text = nowPlaying.length() == 0
                                            ? getString(R.string.listening_to,
                                            AppResources.getAppName(this, stationIndex)) : nowPlaying;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null)
                            {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId)
                        {
                            // Download and play: builds a PendingIntent that plays this track from
                            // our playlist and carries a second PendingIntent that reloads the
                            // saved playlist, then queues the download with it as the autoplay
                            // action. Each PendingIntent gets a fresh request code from
                            // IdGenerator, so it isn't matched to an earlier one with an equal
                            // intent.
                            case 11:
                                if (playlist != null)
                                {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                                    {
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null)
                                        {
                                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio163464_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty())
                                        {
                                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio163464_PlaylistManager.createLoadIntent(this,
                                                "Radio163464_playlist.json");
                                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
                                        if (autoplayIntent != null)
                                        {
                                            // With the cache service bound the download is queued
                                            // directly; otherwise the service is started with a
                                            // DOWNLOAD intent carrying the same autoplay intent.
                                            // Either way, break leaves the inner switch and the
                                            // method returns true.
                                            if (audioCacheService != null)
                                            {
                                                audioCacheService.queueDownload(selected.uri, false, true,
                                                        autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI",
                                                    selected.uri);
                                            downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break outer;
                            // Download only, through the bound service or a DOWNLOAD intent with
                            // autoplay off.
                            case 12:
                                if (playlist != null)
                                {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                                    {
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.download(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent(
                                                "com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI",
                                                selected.uri);
                                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            // Cancelling needs the bound cache service; otherwise nothing happens.
                            case 13:
                                if (playlist != null && audioCacheService != null)
                                {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null)
                                    {
                                        audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            // Pause and stop act only on the track that is current in our playlist
                            // while the service holds it.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSameAs(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            // Reset: a current track of ours is stopped first, then its saved
                            // progress is set to 0; other tracks just have their progress reset.
                            // Rows are redrawn when something changed.
                            case 18:
                                if (audioService != null && playlist != null)
                                {
                                    boolean changed = false;
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                                    {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null)
                                    {
                                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed)
                                    {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null)
                                        {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            // Deletes the cached copy through the bound service or a DELETE
                            // intent.
                            case 19:
                                if (playlist != null)
                                {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null)
                                    {
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.deleteItem(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(
                                                "com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI",
                                                selected.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null)
            {
                // Track info: the item goes into pendingItem and the progress dialog is shown;
                // onPrepareDialog for that dialog starts the actual fetch.
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null)
                {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(DialogId.TRACK_INFO_GETTER);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up controls, list and playlist. The controls stub is inflated and the buttons get this
     * activity as listener. Saved state restores dialog and refresh flags, and the launching
     * intent may name a track to auto-play. The playlist is then either awaited from a busy
     * manager, loaded from its cache file, or built directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        /* Set up the title. */
        setToolbarTitle(R.string.Radio163464_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id given in its own layout rather than taking
            // a new one.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        /* Button handlers. */
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        /* Set up the playlist. */
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes don't alter its own dimensions.
        recyclerView.setHasFixedSize(true);

        // Set the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) { stationIndex = AppResources.getThemeId(this); }

        // Whether track info was being shown or fetched before the restart.
        boolean trackInfoPending;

        /* Check if there are saved instance variables. */
        if (savedInstanceState != null)
        {
            // Track info counts as pending if its dialog was open or a fetch was in progress;
            // either drops the cache max age to 0 below.
            trackInfoPending = savedInstanceState.getBoolean(IntentKey.SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(IntentKey.LAST_BAD7_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(IntentKey.GETTING_SONG_INFO);
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(IntentKey.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(IntentKey.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(IntentKey.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(IntentKey.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(IntentKey.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(IntentKey.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(IntentKey.TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(IntentKey.STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(IntentKey.START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(IntentKey.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IntentKey.PLAYLIST_IS_EXPANDABLE);
        } else
        {
            trackInfoPending = false;
        }

        /*
         * See if we have to start on a certain track right away or not.
         */
        Intent intent = getIntent();
        if (intent != null)
        {
            // AUTO_PLAY_TRACK, when present, is the row to start once both the playlist and the
            // service are available.
            autoPlayTrack = intent.getIntExtra(IntentKey.AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(IntentKey.FROM_NOTIFICATION, false);
        }

        /*
         * Load the playlist. If the playlist manager is already busy with it, wait for its broadcast. Otherwise load
         * an expandable playlist from disk, or build it from the playlist resources.
         */
        autoPlayFirst = false;
        // If the manager is mid-load or mid-expand, its broadcast will deliver the playlist, so no
        // load is started here.
        if (!Radio163464_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist
                    .isExpandable(this, R.array.Radio163464_track_types, R.array.Radio163464_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, normally, and 0 when
                // track info was open or being fetched.
                loadPlaylistFromCache(!showingTrackInfo && !trackInfoPending ? 1000L * 60 * 60 * 24
                        : 0L);
            } else
            {
                // Not expandable: the playlist is built synchronously from the four resource
                // arrays, with shuffle from preferences and repeat off, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio163464/radio_playlist_403328_432666_163464";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Radio163464_track_files, R.array.Radio163464_track_titles,
                        R.array.Radio163464_track_descriptions, R.array.Radio163464_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else
        {
            // On a fresh start the expandable flag is computed here; after a restart the saved
            // values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array.Radio163464_track_types, R.array.Radio163464_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio163464_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text color from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Builds each managed dialog once; its content is filled before each show in onPrepareDialog.
     * removeDialog discards a built dialog, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DialogId.TRACK_INFO:
        {
            // The inflated view is kept so onPrepareDialog can fill it each time it is shown and
            // onSaveInstanceState can read its scroll.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();
        }
        case DialogId.TRACK_INFO_GETTER:
        {
            ProgressDialog progDialog = new ProgressDialog(this);
            progDialog.setMessage(getString(R.string.getting_track_info));
            progDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the fetch and forgets the item; with no task
            // running, the dialog just closes.
            progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DialogId.TRACK_INFO_GETTER);
                    }
                }
            });

            return progDialog;
        }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. Share is pinned to the toolbar with its icon when enabled,
     * otherwise removed. The refresh item is kept only when needRefreshAction is set, and a
     * deferred refresh animation is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        /* Only show SHARE if specified. */
        if (showShareAction)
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
        } else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // If it's supposed to be playing the animation, start it.
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service and item references before the base teardown.
     */
    @Override
    protected void onDestroy()
    {
        // Kill any pending tasks.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar and overflow items; anything left unhandled goes to the base class, whose
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
            {
                // Refresh saves list position and playback state, then re-expands the playlist
                // from resources.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else
                {
                    handled = false;
                }
                break;
            }
            // Share text prefers the service's now-playing text, skipped when it equals the
            // no_track string, plus the current item's URI when shareable; without a service track
            // it describes our playlist's current item; as a last resort it names the app.
            case R.id.share:
            {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle
                            .equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasShareableUrl())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(shareIntent);
                break;
            }
            // After the mode is set, handled stays false, so the item is also passed to the base
            // class.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
            {
                handled = false;
            }
        }
        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Save the current list position.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog before each show: TRACK_INFO copies the stored track info fields into
     * its view, and TRACK_INFO_GETTER starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DialogId.TRACK_INFO:
        {
            // Content is filled only while showingTrackInfo holds and the view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleView != null)
                {
                    String titleValue = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);

                    titleView.setText(titleValue);
                }

                // Each section has a heading, a divider line and text; all three are shown only
                // when the value is non-empty and hidden otherwise. The same pattern repeats for
                // album, year, stream data and description.
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeader != null)
                    {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeader != null)
                    {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeader != null)
                    {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeader != null)
                    {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeader != null)
                    {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeader != null)
                    {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeader != null)
                    {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeader != null)
                    {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The saved scroll is posted so it runs after the new text has been laid
                        // out; only the description section restores it.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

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
                } else
                {
                    if (descriptionHeader != null)
                    {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
        // Picks the fetch by track type: live streams use StreamInfoTask unless the URI last
        // failed, assets open a file descriptor from the app's assets for AssetInfoTask, and
        // anything else goes to RemoteInfoTask. Each task is stored in pendingTask so it can be
        // cancelled.
        case DialogId.TRACK_INFO_GETTER:
        {
            /* Start a task to get the info for the pending item. */
            final AudioItem translatedItem = pendingItem;
            if (translatedItem != null)
            {
                if (translatedItem.type.isLiveStream())
                {
                    boolean needsRegen = isDifferentFromLastBad(translatedItem.uri);
                    if (needsRegen)
                    {
                        pendingItem = translatedItem;

                        StreamInfoCallback callback = new StreamInfoCallback(this, translatedItem);
                        StreamInfoTask infoTask = new StreamInfoTask(callback);
                        pendingTask = infoTask;
                        infoTask.execute(new String[] {translatedItem.uri});
                    } else
                    {
                        // Show the track info without an update
                        showTrackInfo(translatedItem, TrackInfo2.empty());
                    }
                } else
                {
                    pendingItem = translatedItem;
                    RemoteInfoCallback callback = new RemoteInfoCallback(this, translatedItem);
                    if (translatedItem.isAsset())
                    {
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        pendingTask = infoTask;
                        try
                        {
                            // Asset paths are prefixed with the playlist folder; folder "music"
                            // and uri "a.mp3" give "music/a.mp3".
                            String url = translatedItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                url = folder + '/' + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            infoTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e)
                        {
                            // If the asset can't be opened, the fetch is abandoned and the dialog
                            // shows only the item's own text; the callback is posted so it runs
                            // after onPrepareDialog returns.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new AssetErrorCallback(this, translatedItem));
                            }
                        }
                    } else
                    {
                        RemoteInfoTask infoTask = new RemoteInfoTask(callback);
                        pendingTask = infoTask;
                        infoTask.execute(new String[] {translatedItem.uri});
                    }
                }
            } else
            {
                // With no item to look up, the progress dialog is removed on a later pass of the
                // message loop.
                if (handler != null)
                {
                    handler.post(new NoPendingCallback(this));
                }
            }
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request. Codes 1 to 3 start the matching ringtone type for
     * pendingTrackIndex when granted; an empty result array means the request was cancelled.
     * Pending state is reset afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the background, an expandable playlist is refreshed by the manager's saved
     * status: EXPANDED re-expands, SAVED reloads the file with a one-day max age of 86,400,000 ms.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus playlistStatus = Radio163464_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistFromCache(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate restores. The dialog's scroll offset is read from the live
     * view only while track info is showing; otherwise the key is left out and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only while a fetch is outstanding; its presence in onCreate marks
        // track info as pending.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable(IntentKey.GETTING_SONG_INFO, pendingItem);
        }
        savedInstanceState.putString(IntentKey.LAST_BAD7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(IntentKey.SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(IntentKey.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(IntentKey.TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(IntentKey.TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(IntentKey.TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(IntentKey.TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(IntentKey.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(IntentKey.TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(IntentKey.START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(IntentKey.NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(IntentKey.PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(IntentKey.STATUS_TEXT, statusText);
    }

    /**
     * Sets up what onStop releases: binds the player service with a START intent unless a bind is
     * connected or pending, binds the cache service, registers the four local receivers, then
     * refreshes the playback UI.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Connect to the running service if necessary.
        if (!serviceConnected && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // bindService returns whether binding started, so cacheBound tells onStop to unbind
            // even before onServiceConnected has run.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, so two onStart
        // calls without an onStop don't register twice.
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
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.pelsazo.Dubstep.Radio.Radio163464.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio163464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio163464.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio163464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio163464.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        updatePlaybackUi();
    }

    /**
     * Releases what onStart set up: stops the blink, saves an expandable playlist unless the
     * manager is already saving or expanding, cancels the cache sync, unbinds both services,
     * unregisters and nulls the receivers, and drops cached views so later lookups fetch fresh
     * ones.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        stopBlinking();
        // Save the playlist if we're not saving or expanding it.
        if (playlistExpandable && !Radio163464_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Kill any pending caching tasks.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceConnected)
        {
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Kill references.
        trackTitleView = null;
        seekBar = null;

        // Update the action bar.
        stopRefreshAnimation();
    }

    /**
     * Swatch colors arrive from the base class; -1 means no background swatch, so the controls
     * keep their color, while the text color is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(swatchTextColor);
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

    // Set RingTone Receiver
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Playlist manager Receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's results. LOADED and EXPANDED replace our playlist with
         * the manager's current one, reset repeat to OFF, take shuffle from preferences, sync it
         * into the service and redraw; LOADED also saves it back. NOT_LOADED triggers an
         * expansion, and an ERROR stops the refresh animation only when expansion failed.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Called when the playlist manager sends a broadcast.
            String action = intent.getAction();
            if ("com.pelsazo.Dubstep.Radio.Radio163464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean needsUpdate = false;

                // Decided before playlist is replaced: the service gets the new list outright when
                // it has none or holds our old one.
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    needsUpdate = true;
                }

                Playlist.RepeatMode newRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffle = getShuffleMode();

                Playlist newList = Radio163464_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    savePlaylist();

                    if (needsUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService
                            .getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            } else if ("com.pelsazo.Dubstep.Radio.Radio163464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Try to expand the playlist.
                expandPlaylist();
            } else if ("com.pelsazo.Dubstep.Radio.Radio163464.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean needsUpdate = false;

                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    needsUpdate = true;
                }

                Playlist.RepeatMode newRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffle = getShuffleMode();

                Playlist newList = Radio163464_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();

                    if (needsUpdate)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.pelsazo.Dubstep.Radio.Radio163464.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            } else if ("com.pelsazo.Dubstep.Radio.Radio163464.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The status extra is a PlaylistStatus name.
                    PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
                    switch (statusEnum)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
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

    /**
     * Any cache broadcast, whether loaded, downloaded, deleted or error, restarts the sync task,
     * cancelling one already running, so rows show the newest cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache records changed, so they are checked again against the files and the player.
            if (cacheTask != null)
            {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio163464.this;
            cacheTask.execute();
        }
    }

    /**
     * Mirrors audio service broadcasts in the controls, but only while the service holds our
     * playlist, so playback started elsewhere doesn't change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            /* Only process events if the audio service has our playlist. */
            String action = intent.getAction();
            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
                intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show pause and stop the blink; Stopped resets the time and
                // shows play; Paused shows play and blinks the time. Rows are redrawn afterwards
                // for any state.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else
                {
                    int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, new text is blanked unless the title
                // already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService
                        .getState() == AudioService.PlaybackState.Stopped && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);

            } else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title with the message.
                String errormsg = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
                if (errormsg != null)
                {
                    setTrackTitle(errormsg);
                }
            }
        }
    }

    // Posted when there is no pending item to get info for.
    static class NoPendingCallback implements Runnable
    {
        /**
         * Static nested callbacks keep the activity in an explicit field rather than an implicit
         * outer reference.
         */
        private Radio163464 activity;

        NoPendingCallback(Radio163464 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(DialogId.TRACK_INFO_GETTER);
        }
    }

    // Posted when an asset could not be opened.
    static class AssetErrorCallback implements Runnable
    {
        /**
         * Used by AssetErrorCallback to remove the progress dialog and show the item with
         * TrackInfo2.empty(), which showTrackInfo treats as no stream data.
         */
        private AudioItem item;
        private Radio163464 activity;

        AssetErrorCallback(Radio163464 activity, AudioItem item)
        {
            this.item = item;
            this.activity = activity;
        }

        @Override
        public void run()
        {
            activity.removeDialog(DialogId.TRACK_INFO_GETTER);
            activity.showTrackInfo(item, TrackInfo2.empty());
        }
    }

    // Receives the info for asset and remote tracks.
    static class RemoteInfoCallback implements TrackInfoCallback
    {
        private AudioItem item;
        private Radio163464 activity;

        RemoteInfoCallback(Radio163464 activity, AudioItem item)
        {
            this.item = item;
            this.activity = activity;
        }

        /**
         * A null info clears artist, album and year, so the dialog then shows only the title and
         * description.
         */
        @Override
        public void onTrackInfo(final TrackInfo info)
        {
            // The tags are shown with the item's own title and description.
            activity.pendingTask = null;
            activity.pendingItem = null;
            activity.removeDialog(DialogId.TRACK_INFO_GETTER);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = info != null ? info.artist : "";
            activity.trackInfoAlbum = info != null ? info.album : "";
            activity.trackInfoYear = info != null ? info.year : "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(DialogId.TRACK_INFO);
        }
    }

    // Receives the info for live streams.
    static class StreamInfoCallback implements StreamInfoTask.LoadCallback
    {
        private AudioItem item;
        private Radio163464 activity;

        StreamInfoCallback(Radio163464 activity, AudioItem item)
        {
            this.item = item;
            this.activity = activity;
        }

        @Override
        public void onLoaded(final TrackInfo2 info)
        {
            // showTrackInfo clears the pending fetch and handles a null info as well.
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(final String html, final int code)
        {
            // Remember the failed url so it isn't queried again. onLoaded(null) follows and shows
            // the dialog.
            activity.lastBadHtml = item.uri;
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the receiver before execute; doInBackground reads the activity's playlist,
         * services and helpers from the worker thread.
         */
        Radio163464 activity;

        /**
         * Walks every track, checking isCancelled before each. For downloaded items, a saved flag
         * is dropped when storage is unavailable or the file is gone, and a DOWNLOADED item is
         * marked saved if its file exists or reset to NONE if not. With the player service bound,
         * queued items start downloading when auto-download is on, other tracks still marked
         * playing or streaming become STOPPED, and the current track of an active playlist gets
         * STREAMING, PLAYING or PAUSED from the player. Returns whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist current = activity.playlist;
            Playlist currentPlaylist = current;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playlistActive = current.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, currentItem is AudioItem.empty(), and
                    // isCurrent is only acted on together with playlistActive.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = current.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = current.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);
                                if (cacheItem.saved)
                                {
                                    if (!(storageAvailable && activity.isFileCached(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isFileCached(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when auto-download is enabled
                                // and the item is downloadable and not a live stream.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playlistActive || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playlistActive && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    // When the player is neither playing nor paused, the current
                                    // track's record is left as is.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without the player service only saved flags and downloaded status are
                    // reconciled; tracks whose records already agree with storage are skipped by
                    // continue.
                    int count = current.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = current.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);
                                if (cacheItem.saved)
                                {
                                    if (storageAvailable && activity.isFileCached(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isFileCached(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (current != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; rows are redrawn only when the walk changed something and
         * wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
