/*
 * Shows one station's playlist in a RecyclerView and turns taps, buttons and context-menu choices
 * into start intents for a bound AudioService (playback) and AudioCacheService (downloads). The
 * playlist is either built at once from resource arrays or loaded, expanded and saved through the
 * playlist manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver keeps the title, elapsed time, seek bar and
 * play/pause buttons in step with the player. AudioCacheServiceReceiver starts a PlaylistCacheTask
 * that checks cache records against files on disk and the player's current track. onStart binds
 * both services and registers the four receivers, and onStop unbinds and unregisters them, so
 * broadcasts only reach this screen between those two calls. Track info dialogs, sharing and
 * setting a track as ringtone, notification or alarm sound run from the per-item context menu, and
 * permission steps are carried through pendingRequestCode and pendingRequestType.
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
 * Activity that lists, plays and caches the tracks of a radio playlist.
 */
public class Radio76021 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Checks whether the parent activity can be reached.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Used as the index passed to AppResources.getAppName when a share has no track text; -1 means
     * unset, and onCreate then fills it from AppResources.getThemeId.
     */
    int stationIndex = -1;
    /**
     * Request code 1, 2 or 3 picks ringtone, notification or alarm sound, carried across the
     * WRITE_SETTINGS screen and the storage permission prompt; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the item to set as a sound, passed on to setItemAsSound once
     * the permissions are granted; -1 when nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already
     * showing instead of queueing behind it.
     */
    private Toast toast = null;
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * True once audioConnection has connected. Together with audioBinding it stops onStart from
     * binding a second time, and onStop only unbinds when it is set.
     */
    private boolean audioBound = false;
    /**
     * Set just before bindService is called and cleared in onStop, so a bind that has been asked
     * for but not yet connected is not asked for again.
     */
    private boolean audioBinding = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Together with the next three flags, decides which context-menu entries onCreateContextMenu
     * adds and which choices onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * playlist manager; then the playlist is loaded, reloaded in onRestart and saved in onStop
     * through that service.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu or is removed.
     */
    private boolean needRefreshAction;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Flipped by each progressBlinker tick, so the elapsed time alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created as the activity is built, on the main thread, and used to post dialog work from
     * callbacks back onto that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService for the cache service, so onStop unbinds only a bind that
     * succeeded.
     */
    private boolean cacheConnected;
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; it is played by
     * refreshPlaylistView or audioConnection, whichever runs with both a playlist and a service,
     * and then reset to -1.
     */
    private int pendingAutoPlayIndex = -1;
    /**
     * Asks for track 0 to start once a playlist and service are both present; onCreate clears it,
     * and it is cleared again after use.
     */
    private boolean playFirstOnLoad;
    private PlaylistLoader timeUpdateTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when a non-configuration instance is retained and cleared in the next onPause.
     */
    private boolean configChanging;
    private int toolbarColor;

    /**
     * These six strings are the content of the track info dialog (id 2). onPrepareDialog reads
     * them, and they are saved and restored with the instance state so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). It is saved as a
     * parcelable, and onCreate uses it to see that a lookup was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when a result or error comes back.
     */
    TrackInfoTask trackInfoTask;

    private SeekBar seekBar;
    private TextView timeCurrentView;

    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved only while that dialog is showing and applied
     * to its ScrollView after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle. onCreate restores it, and the Stopped and now-playing
     * handlers compare it with the no_track string.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Latest cache reconcile task; a new cache broadcast cancels it before starting another, and
     * onStop cancels it.
     */
    private PlaylistCacheTask cacheSyncTask;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress was asked for before the menu existed, so
     * onCreateOptionsMenu can expand the refresh action once it does.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the track info dialog (id 2) is meant to be shown; its OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * Stream URI whose info lookup last failed with code -3 or -1, so isNewHtml can skip asking
     * for it again. Being volatile, a write from the lookup's callback is seen on the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for one item: the title, then the album, artist and year that are
     * present, in brackets and separated by commas, then the URI when it can be shared. For
     * example, title "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". The
     * result is always passed through the listening_to format string, so a null item still yields
     * that string around an empty value.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Album comes first when present, so album "A", artist "B" and no year give
                    // "Title (A, B)".
                    trackInfo = title + " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackInfo += artist;
                            if (hasYear) {
                                trackInfo += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackInfo += year;
                            }
                        }
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }

                // A shareable URI follows the title part after one space.
                if (item.hasShareableUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                // An item with no title uses its URI alone, and its album, artist and year are not
                // shown.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * From API 23, WRITE_SETTINGS is a special permission that can only be checked with
     * Settings.System.canWrite; on older releases it is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean hasWritePermission = false;
        if (Build.VERSION.SDK_INT >= 23) {
            hasWritePermission = Settings.System.canWrite(this);
        } else {
            hasWritePermission = true;
        }
        return hasWritePermission;
    }

    /**
     * Stores the request, then asks the user to confirm. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes the chain with
     * requestAudioPermission if the permission was granted. The negative button or cancelling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen show the toggle for
                                // this app.
                                intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                                // Request code 50 is the one onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                }, new Dialog.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * The device counts as having phone service unless TelephonyManager reports PHONE_TYPE_NONE,
     * so a null manager still counts as a phone. The result hides the ringtone menu entry and
     * refuses ringtone requests.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * False for null or for the URI that last failed, so a failed stream lookup is not repeated.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Runs in the background over every item of the shown playlist, bringing the cache service's
     * records into line with the files on disk and the player's current track. It returns whether
     * any record changed, and onPostExecute then redraws the list. The radio field must be set
     * before execute, because doInBackground reads the activity's fields through it.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Radio76021 radio;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;

            // These activity fields are read from the background thread; the checks below guard
            // against a service that has not connected.
            Playlist shown = radio.playlist;
            if (shown != null && radio.audioCacheService != null) {
                boolean allowCache = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // current is true when the shown playlist is the one the service plays. In
                    // that case item is the service's current track; otherwise it is
                    // AudioItem.empty(), which the sameItem check compares against.
                    boolean current = shown.matches(radio.audioService.getPlaylist());
                    AudioItem item = (current ? radio.audioService.getCurrentItem() : AudioItem.empty());
                    int size = shown.size();

                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = shown.getItem(index);
                        if (audioItem != null) {
                            String trackURI = audioItem.uri;
                            boolean sameItem = audioItem.isSameAs(item);
                            if (radio.audioCacheService.isDownloaded(trackURI)) {
                                CacheItem cacheItem = radio.audioCacheService.getItemInfo(trackURI);
                                // A saved record stays saved only while storage is available and
                                // its cache file exists. Otherwise the saved flag is cleared and
                                // the change is reported.
                                if (cacheItem.saved) {
                                    // A saved item whose cached file is gone is no longer saved
                                    boolean cached = allowCache &&
                                            radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        radio.audioCacheService.setItemSaved(trackURI, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record that is downloaded but not saved becomes saved when
                                    // its file exists, and goes back to NONE when it does not.
                                    // Either way the list needs redrawing.
                                    boolean cached = allowCache &&
                                            radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        radio.audioCacheService.setItemSaved(trackURI, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(trackURI, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED records start downloading, but
                                // only for downloadable items that are not live streams, which
                                // have no end to download.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record left on an item that is no
                                    // longer the current one, or on another playlist, is marked
                                    // STOPPED.
                                    if (!current || !sameItem) {
                                        radio.audioCacheService.setItemStatus(trackURI, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused. This marks a change on every run
                            // while that track plays, so each cache broadcast then redraws the
                            // list.
                            if (current && sameItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(trackURI, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(trackURI, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(trackURI, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the file checks are made; no playing
                    // state is written.
                    int size = shown.size();

                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = shown.getItem(index);
                        if (audioItem != null) {
                            String trackURI = audioItem.uri;
                            if (radio.audioCacheService.isDownloaded(trackURI)) {
                                CacheItem cacheItem = radio.audioCacheService.getItemInfo(trackURI);
                                if (cacheItem.saved) {
                                    // A saved item whose cached file is gone is no longer saved
                                    boolean cached = allowCache &&
                                            radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        radio.audioCacheService.setItemSaved(trackURI, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = allowCache &&
                                            radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        radio.audioCacheService.setItemSaved(trackURI, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(trackURI, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (shown != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task's result is dropped, since a newer task has replaced it.
            if (!isCancelled() && result.booleanValue()) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded playlists replace the shown
     * one and are handed to the player when it is idle or already on this playlist. A load that
     * fails starts an expansion from resources, and an expanding error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is worked out against the playlist still shown, before it is replaced,
                // so the service only takes the new playlist when it has none or is already
                // playing the old one.
                boolean autoPlay = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist))) {
                    autoPlay = true;
                }
                // Loaded playlists always start with repeat off and the shuffle mode from
                // getShuffleMode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Radio76021_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Carries the player's current track and state into the new playlist before
                    // the list is redrawn, so the highlighted row matches what is playing.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is handed back to the manager to be saved.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this playlist, the elapsed time starts blinking.
                    if (audioService != null && isPlaybackActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt from the track resources; its
                // result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoPlay = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist))) {
                    autoPlay = true;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Radio76021_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the refresh progress that expandPlaylist started. No save is sent from
                // here, because the expand request already asks the manager to save afterwards.
                hideRefreshAction();
            } else if ("com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; valueOf throws IllegalArgumentException for a
                // name that is not a PlaylistStatus.
                String errorStatus = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or hands it the new playlist, scrolls to the "listIndex"
     * saved by savePlaybackState, then uses up any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio76021);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int scrollIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A pending auto-play only starts when the player is stopped, or paused on another
            // playlist, so it does not interrupt playback of this one. The request is dropped in
            // either case.
            if (pendingAutoPlayIndex >= 0) {
                boolean matchingPlaylists = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matchingPlaylists)) {
                    playTrack(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex = -1;
                playFirstOnLoad = false;
            } else {
                if (playFirstOnLoad) {
                    boolean matchingPlaylists = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !matchingPlaylists)) {
                        playTrack(0);
                    }
                    playFirstOnLoad = false;
                }
            }
        }
    }

    // Carries the current track and state of the service's playlist over to a newly loaded one
    private void mergeServicePlaylist(Playlist loaded) {
        // Does nothing without a service or a loaded playlist. If the service has no playlist, the
        // loaded one is simply handed over. If it plays a playlist that does not match, the method
        // returns before any hand-over.
        if (audioService != null && loaded != null) {
            Playlist top = audioService.getPlaylist();
            if (top != null) {
                Playlist.prepare();
                // When the service already holds the shown playlist object, no index search is
                // needed and only the player state is copied.
                if (top != playlist) {
                    if (!top.matches(loaded)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the service's
                    // current item. Otherwise the item is looked up in the loaded playlist, first
                    // as an item and then by URI. For example, if the current item sits at index 6
                    // of the loaded playlist, index 6 is set, and -1 leaves the index unchanged.
                    int trackIndex = top.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(top.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = loaded.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = loaded.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(trackIndex)) {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the player state lets the list show the right playing or paused marker
                // for the current row.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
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
        // Names of the classes allowed as this screen's parent, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Code 50 returns from the write-settings screen. The result code is ignored and the
        // permission is checked again, because the user can return without changing it.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            } else {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestAudioPermission(pendingRequestCode, pendingRequestType);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index. Pause
     * and stop are sent to the service as is. Previous and next go to the service only while it
     * plays this playlist; otherwise they only move the local current index and redraw the list.
     * The repeat and shuffle indicators cycle their modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewID = v.getId();
            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent expandIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    expandIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    expandIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                    startService(expandIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent expandIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(expandIntent);
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent expandIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(expandIntent);
                }
            } else if (viewID == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent expandIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(expandIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.next) {
                if (isPlaybackActive()) {
                    Intent expandintent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(expandintent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
                // "REPEAT_MODE" preference, which defaults to OFF. For example, a stored ONE_TRACK
                // turns into ALL_TRACKS and shows the repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the controls and list first, because restoring state, setTrackTitle and
     * refreshPlaylistView look up those views. It then restores the saved fields, reads the
     * auto-play extra, and either starts a manager load or builds the playlist at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio76021_activity_title);
        // The ViewStub is replaced by the radio_controls layout. With View.NO_ID, the inflated
        // root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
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
        // The list gets a vertical LinearLayoutManager; setHasFixedSize tells RecyclerView that
        // item changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            stationIndex = AppResources.getThemeId(this);
        }
        boolean detectionNeeded = false;
        // detectionNeeded is true when the track info dialog was showing or a lookup was under
        // way; the playlist load below then passes a maximum age of 0 instead of 24 hours.
        if (savedInstanceState != null) {
            detectionNeeded = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = detectionNeeded;
            // These keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                detectionNeeded = true;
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
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // When the manager is not already loading, an expandable playlist is loaded through it,
        // and any other playlist is built straight from the resource arrays. While a load is
        // running, its result comes back through PlaylistManagerReceiver, so on a fresh start only
        // the flags are set here, and the refresh progress is shown if an expansion is running.
        if (!Radio76021_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(Radio76021.this,
                    R.array.Radio76021_track_types, R.array.Radio76021_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 milliseconds, the maximum age passed to the
                // manager when no track info needs restoring.
                loadPlaylist(showingTrackInfo || detectionNeeded ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // The builder gathers the track files, titles, descriptions and types from
                // parallel resource arrays, together with the path, modes and owning class name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio76021/radio_playlist_403328_432666_76021";
                expander = expander.addTracks(Radio76021.this,
                        R.array.Radio76021_track_files,
                        R.array.Radio76021_track_titles,
                        R.array.Radio76021_track_descriptions,
                        R.array.Radio76021_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // One chained assignment sets both flags from the same check.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Radio76021.this,
                        R.array.Radio76021_track_types, R.array.Radio76021_track_files);
            }

            if (Radio76021_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog; its view is kept in trackInfoView so onPrepareDialog can fill
     * it each time it is shown. Id 3 is the indeterminate progress dialog shown while info is
     * fetched. Cancelling it cancels the lookup and removes the dialog, so the next showDialog(3)
     * builds a fresh one and starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog, rather than dismiss, drops the managed dialog, so it
                            // is not restored after a configuration change.
                            removeDialog(3);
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
     * Share is always shown as an action with its own icon, or removed when sharing is off. The
     * refresh item is kept only when needRefreshAction is set, and it is expanded here if the
     * progress was asked for before the menu existed.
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same container once the base class signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    /**
     * Cancels any info lookup and drops the service reference, so late callbacks find no service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true, and the rest fall through to the base class. Share prefers
     * the service's now-playing text plus a shareable URI, then the shown playlist's current item,
     * then a message built from the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemID = item.getItemId();
        switch (itemID) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position and current track are saved first, then the playlist is
                // rebuilt from resources and the refresh progress is shown.
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.share: {
                String trackInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    // The no_track placeholder is not shared, so an idle player does not produce
                    // "listening to" a missing track.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackTitle);
                    }
                    // The shareable URI is appended even when the title was empty, so the text can
                    // be the URI alone.
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUrl()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no playing service, the shown playlist's current item gives the text,
                    // built the same way as for the context-menu share.
                    trackInfo = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty text falls back to the app name for stationIndex.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppResources.getAppName(Radio76021.this, stationIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(sendIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent expandIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(expandIntent);
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll position and current track each time the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Fills the dialogs each time they are shown. For id 2, each field's heading, line and text
     * are shown only when the field has text, and the title falls back to track_has_no_title. For
     * id 3, the lookup for pendingTrackInfoItem is started; the Activity also calls this when it
     * rebuilds managed dialogs after recreation, which restarts a lookup that was under way.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title string instead of a
                        // blank line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; before that, the ScrollView has no content to
                                // scroll to.
                                scrollView.post(new Runnable() {
                                    public void run() {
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
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams ask the stream for its status with StreamInfoTask; a stream
                    // whose URI last failed skips the request and shows the dialog with empty info
                    // at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.LoadCallback callback =
                                    new StreamInfoTask.LoadCallback() {
                                        @Override
                                        public void onLoaded(TrackInfo2 info) {
                                            showTrackInfo(item, info);
                                        }

                                        @Override
                                        public void onError(String html, int code) {
                                            // Only codes -3 and -1 keep the page in lastBadHtml,
                                            // so it is not asked again.
                                            if (code == -3 || code == -1) {
                                                // Only these two codes are kept, so for other errors
                                                // the same stream is asked again next time.
                                                lastBadHtml = html;
                                            }
                                        }
                                    };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // For files, the artist, album and year tags are read; the title and
                        // description come from the item itself. A null result closes the progress
                        // dialog with an error toast.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                                // Found tags are shown with the item's own title and description.
                                // Tags that could not be read give the error toast.
                                if (info == null) {
                                    Toast.makeText(Radio76021.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                trackInfoTitle = item.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Assets are opened by file descriptor under the playlist's folder. For
                        // example, folder "tracks" and URI "a.mp3" give "tracks/a.mp3", while a
                        // null or empty folder leaves the URI as it is. Other items are read
                        // remotely by URI.
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(callback);
                            try {
                                String path = item.uri;
                                String subFolder = playlist != null ? playlist.folder : null;
                                if (subFolder != null && !"".equals(subFolder)) {
                                    path = subFolder + "/" + path;
                                }
                                ((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the dialog is removed through the handler, after this
                                // preparation of that same dialog has finished.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item, for example after a restore with no lookup saved,
                    // the progress dialog is removed once preparation ends.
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
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, and the stored
     * pendingRequestType supplies the playlist position. The pending request is cleared whatever
     * the answer, so a denied permission leaves nothing behind.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * For expandable playlists, the ads are reset and the playlist is brought back from the
     * manager: re-expanded when its status is EXPANDED, and reloaded with a maximum age of 24
     * hours when SAVED. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio76021_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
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
     * Marks that the activity is being rebuilt for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads. The dialog's scroll offset is taken from the live
     * ScrollView only while the info dialog is showing; otherwise the last stored offset is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        // The player type is read from preferences on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates the
        // service if it is not running, and audioConnection fills audioService when the connection
        // arrives.
        if (!audioBound && !audioBinding) {
            audioBinding = true;

            Intent expandIntent = new Intent(
                    "com.pelsazo.Dubstep.Radio.audio.action.START", null,
                    this, AudioService.class);
            expandIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
            bindService(expandIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns whether the bind was accepted; onStop uses that to decide whether to
        // unbind.
        if (!cacheConnected) {
            cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so each receiver is registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                    "com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, receiverFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
            receiverFilter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
            receiverFilter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, receiverFilter);
        }
        // Brings the controls up to date at once; this does nothing until the audio service has
        // connected and plays this playlist.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the blink and leaves the elapsed time visible, so it is not left hidden when the
        // screen returns.
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // An expandable playlist is saved on each stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Radio76021_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both binding flags are cleared so the next onStart binds again; audioService itself is
        // left as it is.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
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

        // The cached title and seek bar views are dropped, so the next setTrackTitle or state
        // change looks them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch of opaque white (0xFFFFFFFF) does not replace the control bar's background, but the
     * swatch's body text color is always applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor) {
        if (swatchColor != 0xFFFFFFFF) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist position, so
     * onContextItemSelected reads the position from getItemId. For example, a long press on row 5
     * with sharing on adds an entry with group 4 and id 5. Nothing is added for a missing playlist
     * or an invalid position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs phone service, since a device without a phone has
                // no ringtone to set.
                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(1, position, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
                // Cache entries for files that can be downloaded; live streams have no end.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset);
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Groups 1 to 3 set a sound, 6 shows track info, 4 shares, and 11 to 19 cover download, play,
     * pause, stop, reset and delete. An item id of -1 carries no position and goes to the base
     * class, and so do unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    // WRITE_SETTINGS comes first; when it is missing, the chain goes to the
                    // settings screen and continues in onActivityResult with
                    // requestAudioPermission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestAudioPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestAudioPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestAudioPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (item.type.isLiveStream()) {
                                pendingTrackInfoItem = item;
                                showDialog(3);
                            } else {
                                pendingTrackInfoItem = item;
                                showDialog(3);
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        // The share text is built as in the options-menu share, falling back to
                        // the app name; a missing item or playlist gives an error toast instead of
                        // a share.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String shareString = buildNowPlayingText(item);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to,
                                            AppResources.getAppName(Radio76021.this, stationIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(Radio76021.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio76021.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                default: {
                    switch (menuItem.getGroupId()) {
                        // Download and play: a PendingIntent for the service's PLAY action at this
                        // position is handed to the cache service, to be sent when the download
                        // finishes. It carries the playlist id, the manager's action prefix, the
                        // title when there is one, and a PendingIntent that reloads the saved
                        // playlist file.
                        case 11: {
                            if (playlist != null) {
                                final AudioItem item = playlist.getItem(position);
                                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                    // Each PendingIntent gets a new request code from IdGenerator,
                                    // so it is not matched to an earlier one with an equal intent
                                    // and reused in its place.
                                    int pendingIntentID = IdGenerator.next();
                                    final Playlist currentPlaylist = playlist;
                                    final String title = item.title;
                                    Intent serviceIntent = new Intent(
                                            "com.pelsazo.Dubstep.Radio.audio.action.PLAY",
                                            null, Radio76021.this, AudioService.class)
                                            .putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", position)
                                            .putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                                    }
                                    serviceIntent.putExtra(
                                            "com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio76021_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Radio76021_PlaylistManager.createLoadIntent(
                                            Radio76021.this,
                                            "Radio76021_playlist.json");
                                    serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(Radio76021.this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent pending = PendingIntent.getService(Radio76021.this,
                                            pendingIntentID, serviceIntent, 0);
                                    if (pending != null) {
                                        // When bound, the cache service is called directly;
                                        // otherwise a DOWNLOAD start intent carries the URI,
                                        // autoplay true and the PendingIntent to send afterwards.
                                        if (audioCacheService != null) {
                                            audioCacheService.queueDownload(item.uri, false, true, pending);
                                        } else {
                                            Intent downloadIntent = new Intent(
                                                    "com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class)
                                                    .putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item.uri)
                                                    .putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", pending);
                                            startService(downloadIntent);
                                        }
                                        getEventPrefix();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(Radio76021.this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        }
                        // Download only: the same bound-or-intent split as above, with autoplay
                        // false and no PendingIntent.
                        case 12: {
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.uri);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class)
                                                .putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item.uri)
                                                .putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                            break;
                        }
                        // Cancelling a download needs the bound cache service; without it nothing
                        // happens.
                        case 13: {
                            if (playlist != null) {
                                if (audioCacheService != null) {
                                    AudioItem item = playlist.getItem(position);
                                    if (item != null) {
                                        audioCacheService.cancelDownload(item.uri);
                                    }
                                }
                            }
                            break;
                        }
                        case 14:
                        case 15: {
                            playTrack(position);
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        // Pause and stop from the menu act only when this row is the current track
                        // of the playlist the service plays. They turn auto-play off before
                        // sending the action.
                        case 16: {
                            if (audioService != null) {
                                if (playlist != null) {
                                    if (playlist.matches(audioService.getPlaylist())) {
                                        if (playlist.isCurrentIndex(position)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoPlay(false);
                                            Intent startIntent =
                                                    new Intent(audioService.getPauseAction(), null,
                                                            this, audioService.getClass());
                                            startService(startIntent);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 17: {
                            if (audioService != null) {
                                if (playlist != null) {
                                    if (playlist.matches(audioService.getPlaylist())) {
                                        if (playlist.isCurrentIndex(position)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoPlay(false);
                                            Intent intent = new Intent(audioService.getStopAction(), null,
                                                    this, audioService.getClass());
                                            startService(intent);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Reset sets the item's saved progress back to 0. If the row is the track
                        // playing now, playback is stopped first. The list is redrawn when either
                        // path ran, so the row shows its reset progress.
                        case 18: {
                            if (audioService != null) {
                                if (playlist != null) {
                                    boolean trackItem = false;
                                    if (playlist.matches(audioService.getPlaylist())) {
                                        if (playlist.isCurrentIndex(position)) {
                                            trackItem = true;
                                        }
                                    }
                                    if (trackItem) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();

                                        if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                        }

                                        trackItem = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getUri(position), 0);

                                        trackItem = true;
                                    }

                                    if (trackItem) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Delete removes the cached file through the bound service, or through a
                        // DELETE start intent when not bound.
                        case 19: {
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(position);
                                if (item != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteItem(item.uri);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class)
                                                .putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item.uri);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                            break;
                        }
                        default: {
                            handled = super.onContextItemSelected(menuItem);
                            break;
                        }
                    }
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int mode) {
        String name = null;
        switch (mode) {
            case (RingtoneManager.TYPE_RINGTONE): {
                name = getString(R.string.ringtone);
                break;
            }
            case (RingtoneManager.TYPE_NOTIFICATION): {
                name = getString(R.string.notification_sound);
                break;
            }
            case (RingtoneManager.TYPE_ALARM): {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + mode);
            }
        }
        return name;
    }

    /**
     * Setting a sound writes to shared storage, so WRITE_EXTERNAL_STORAGE is needed. If it is
     * already granted, the sound is set at once and the request cleared. Otherwise a rationale
     * dialog is shown first when the platform asks for one, and the answer arrives in
     * onRequestPermissionsResult with the same request code.
     */
    private void requestAudioPermission(final int requestCode, final int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        int permissionCheck = ContextCompat
                .checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The listener runs later, so it reads the request code
                                        // stored in the field rather than the parameter.
                                        ActivityCompat.requestPermissions(Radio76021.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode
                                        );
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                    }
                                }
                            }
                        }, new Dialog.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode
                );
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setItemAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setItemAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setItemAsSound(requestType, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the flag asks
     * onCreateOptionsMenu to do it once the menu is built.
     */
    private void showRefreshAction() {
        boolean startRefresh = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startRefresh = false;
        }
        startProgressWhenReady = startRefresh;
    }

    /**
     * Collapses the refresh action and drops any request to show it later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Can be called from a lookup callback, so the dialog work is posted to the main thread. For
     * streams with real info, the title becomes the item title, a blank line and the stream's song
     * title, and a status block lists online state, listeners, peak, maximum and bitrate. Artist,
     * album and year are always blank here.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String trackTitle = "";
                    String trackArtist = "";
                    String trackYear = "";
                    String trackAlbum = "";
                    String trackDescription = "";
                    String trackShoutcast = "";
                    int trackScrollY = 0;

                    // TrackInfo2.empty() is compared by reference, so only that exact instance
                    // counts as no info.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // An empty song title leaves just the item title.
                        trackTitle = info.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                                item.title;

                        // Status 0 shows the offline string; any other value shows online.
                        trackShoutcast = getString(info.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackTitle = item.title;
                    }

                    trackDescription = item.description;

                    Radio76021.this.trackInfoTitle = trackTitle;
                    Radio76021.this.trackInfoShoutcast = trackShoutcast;
                    Radio76021.this.trackInfoArtist = trackArtist;
                    Radio76021.this.trackInfoAlbum = trackAlbum;
                    Radio76021.this.trackInfoYear = trackYear;
                    Radio76021.this.trackInfoDescription = trackDescription;
                    Radio76021.this.trackInfoScrollY = trackScrollY;
                    showingTrackInfo = true;
                    showDialog(2);
                    boolean newHTML = isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Asks the manager to load the saved playlist file; its answer comes back as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.action.LOAD", null, this, Radio76021_PlaylistManager.class);
        loadIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76021_playlist.json");
        loadIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.action.SAVE", null, this, Radio76021_PlaylistManager.class);
        saveIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76021_playlist.json");
        // The playlist itself goes through the manager's static setter before the intent is sent,
        // because the intent carries only the file name.
        Radio76021_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void showConfirmDialog(String confirmText, DialogInterface.OnClickListener confirmAction,
                                   DialogInterface.OnCancelListener cancelAction) {
        // The same listener serves OK and Cancel, and callers tell them apart by the button value
        // they receive.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(confirmText).setPositiveButton(android.R.string.ok, confirmAction).setNegativeButton(android.R.string.cancel, confirmAction)
                .setOnCancelListener(cancelAction).create().show();
    }

    /**
     * Applies the repeat mode to the service and the shown playlist and stores it as
     * "REPEAT_MODE", which the repeat indicator reads back. The menu passes a null message, so no
     * toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to the shown playlist and the service's playlist and stores it as
     * "PLAYLIST_MODE", which getShuffleMode reads first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audiuoServicePlaylist = null;
        if (audioService != null) {
            audiuoServicePlaylist = audioService.getPlaylist();
        }
        if (audiuoServicePlaylist != null) {
            audiuoServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayerControls(boolean showStop) {
        // The pause button only replaces play while the service plays this playlist; for example,
        // when another playlist is playing, play stays visible.
        showStop = showStop && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showStop) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showStop) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A named preferences file for the repeat and shuffle modes, kept apart from getPreferences,
     * which holds this screen's scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row as "listIndex", where -1 (no row fully visible) becomes 0.
     * It also saves the playlist's player state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int lastVisibleIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisibleIndex == -1) {
                lastVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    // The title is only set when the title view has not been looked up, for
                    // example after playTrack or onStop cleared it, so text from receivers is not
                    // overwritten.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 shows "0:00"; otherwise it is formatted by TimeFormatter.
                String time = position != -1 ?
                        TimeFormatter.format(position) : "0:00";
                setTimeText(time);
                // While playing, progressRunnable is scheduled one second later and keeps
                // rescheduling itself.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null)
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            boolean playerControlsPlaying = audioService.isPlaying();
            updatePlayerControls(playerControlsPlaying);
        }
    }

    /**
     * When the service connects, this screen and the service agree on one playlist. An empty or
     * missing service playlist gets the shown one; a matching one replaces the shown object, so
     * both share the same index and state. Any pending auto-play then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The service is taken from the binder's serviceRef.
            ServiceBinder binder = ((ServiceBinder) iBinder);
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist top = audioService.getPlaylist();
                // The service gets the shown playlist with auto-play off, so connecting does not
                // start playback by itself.
                if (top == null || top.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(top)) {
                        playlist = top;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(top);
                        }
                    }
                }
                // Here the pending index plays without the stopped-or-paused check that
                // refreshPlaylistView applies.
                if (pendingAutoPlayIndex >= 0) {
                    playTrack(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    playFirstOnLoad = false;
                } else {
                    if (playFirstOnLoad) {
                        playTrack(0);
                        playFirstOnLoad = false;
                    }
                }
            }
        }

        // Only audioBound is cleared; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder exposes the service through serviceRef.get(). The two cache file names set
            // here select the shared cache record and this station's own cache record.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheConnected = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio76021_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            timeUpdateTask = null;
        }
    };

    /**
     * themeColor tints the play, pause and stop buttons and colors the title and elapsed time.
     * accentColor is taken from the toolbar theme, with themeColor passed as its fallback.
     */
    private void applyThemeColors(int defaultColor) {
        // -1 means the color is taken from the toolbar theme
        if (defaultColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            themeColor = defaultColor;
        }
        accentColor = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(themeColor);
        }
        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(themeColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void setItemAsSound(int position, int type) {
        String extState = Environment.getExternalStorageState();
        // Needs mounted external storage. Live streams are refused, and so is a ringtone on a
        // device without phone service. Otherwise SetRingtoneService gets the item, its folder and
        // the type. For example, position 3 with TYPE_ALARM sends item 3 and the alarm type.
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio76021.this, getString(
                                        R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Radio76021.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio76021.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio76021.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio76021.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The time view is looked up on first use and kept, so callers work before and after onStop
     * clears other views.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The playlist's current index is set first, so the list highlights the new row. The item is
     * read through the adapter, so nothing plays before the adapter exists or when the index is
     * out of range.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playbackIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playbackIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", trackIndex);
            startService(playbackIntent);
            // Clearing the title view makes the next updatePlaybackUi refresh the title for the
            // new track.
            trackTitleView = null;
            // When not bound, the play intent is also used to bind; the connection then refreshes
            // the controls.
            if (!audioBound) {
                audioBinding = true;
                bindService(playbackIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.pelsazo.Dubstep.Radio.Radio76021.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76021_PlaylistManager.class);
        // The manager is handed an empty playlist with the path, modes and owning class, and the
        // intent carries the resource ids of the track arrays to expand into it.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio76021/radio_playlist_403328_432666_76021";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio76021_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio76021_track_files);
        expandIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio76021_track_titles);
        expandIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio76021_track_descriptions);
        expandIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio76021_track_types);
        expandIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76021_playlist.json");
        // Asks the manager to save the expanded playlist, so the PLAYLIST_EXPANDED handler does
        // not save it again.
        expandIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The text is kept in statusText even when the view is missing, so it can be saved and shown
     * after recreation.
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

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored "PLAYLIST_MODE" comes first, then the shown playlist's mode, then the
        // service's, then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
        Playlist.ShuffleMode shuffleMode = getAudioPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", "")) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
        }
        if (shuffleMode == null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * True only when the service plays a playlist matching the shown one; controls and receivers
     * act on the player only in that case.
     */
    private boolean isPlaybackActive() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Each tick reads the player's position into the seek bar and time text and schedules the next
     * tick one second later only while playing, so the updates stop by themselves on pause or
     * stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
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
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    // Without a seek bar, the next tick is posted on the time view instead.
                    if (playing) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED drives the
     * buttons, blink, title and progress. POSITION_CHANGED moves the seek bar and time.
     * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
                int playerType = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
                // The state extra is an enum name parsed with valueOf, so a missing or unknown
                // value throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Paused keeps the time shown and starts the blink; Playing and Preparing stop
                    // it and leave the time visible.
                    case Paused: {
                        updatePlayerControls(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayerControls(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayerControls(true);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets the seek bar and time and clears the title unless it already
                    // shows the no_track string.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayerControls(false);
                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change, so row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up inside the condition when it is not cached; without
                // one, only the time text moves.
                if (seekBar != null || (seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
                    int timeIndex = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeIndex);
                    setTimeText(TimeFormatter.format(timeIndex));
                } else {
                    int timeIndex = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(timeIndex));
                }
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String description = intent
                        .getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, new text is blanked when the title
                // shows anything other than no_track.
                if (description == null || description.length() == 0) {
                    description = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    description = "";
                }
                setTrackTitle(description);
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Blinks the elapsed time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time and flips blinkVisible; callers that stop the
            // blink set the time visible again.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Empty or null messages are dropped; the single toast is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache records changed, so they are checked again against the files and the player.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new PlaylistCacheTask();
            cacheSyncTask.radio = Radio76021.this;
            cacheSyncTask.execute();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76021_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Activity type reported with the title for analytics.
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
