/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and download records through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays in onCreate or loaded and expanded by
 * Radio163462_PlaylistManager. That manager's local broadcasts reach PlaylistManagerReceiver,
 * which adopts the new list, hands it to the service and redraws the view. Playback changes come
 * back as local broadcasts to AudioServiceReceiver and through progressRunnable, which polls the
 * position once a second while playing. onStart binds both services and registers four receivers,
 * and onStop undoes these, so the two must stay paired.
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
 * The adapter is created with this activity as its click, item click and context menu listener, so
 * button taps, row taps and row context menus all end in onClick, onItemClick, onCreateContextMenu
 * and onContextItemSelected below.
 */
public class Radio163462 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Null until onServiceConnected fills it and again after onDestroy; uses below check it for
     * null first or go through isPlayingCurrentPlaylist, which does, since broadcasts and clicks
     * can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; onStop unbinds
     * only when this is set.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart does not bind a second time while the connection
     * is still pending; onStop clears it together with serviceBound, which lets the next onStart
     * bind again.
     */
    private boolean serviceBindRequested = false;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager: onStart creates and registers it only when the field is null, and onStop
     * unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set in onCreate, before onStart first registers receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Filled by cacheServiceConnection; CacheRefreshTask and the download, cancel, reset and
     * delete menu actions call it directly when it is set, and the download and delete actions
     * fall back to service intents when it is not.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart, so a failed bind leaves it false and
     * the next onStart tries again; onServiceConnected also sets it, and disconnect and onStop
     * clear it.
     */
    private boolean cacheBound;
    
    /**
     * "Radio".toLowerCase() gives "radio", so this returns "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Registered in onStart for the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
     * TRACK_CHANGED and ERROR broadcasts, and turns them into updates of the seek bar, time label,
     * title label and play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist compares the service's playlist with the one shown here;
            // while another playlist is loaded in the service, its events must not move this
            // screen's controls.
            if (!isPlayingCurrentPlaylist())
            {
                // This broadcast was not sent by the player we are connected to.
                return;
            }
            
            if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action))
            {
                String newState = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
                intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
                
                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing, so this relies on the
                // extra holding a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(newState))
                {
                case Playing:
                    // refreshPlaybackUi also posts progressRunnable while playing, which keeps the
                    // seek bar and time label moving between POSITION_CHANGED broadcasts.
                    refreshPlaybackUi();
                    
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                    
                case Paused:
                    updatePlayPauseButtons(false);
                    // Paused is the one state that makes the time label blink through blinkRunner;
                    // the other handled states stop it and leave the label visible.
                    startBlinking();
                    break;
                    
                // A new track is being loaded, so the title is taken from the service, the pause
                // button is shown, and the position is reset to 0 and "0:00" before any position
                // arrives.
                case Preparing:
                    if (audioService != null)
                    {
                        // Set the track title.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                    
                // The title is cleared, but a label that already reads the no_track text is left
                // as it is.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                    
                default:
                    break;
                }
                
                // Each STATE_CHANGED redraws all rows, so they are bound again against the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra reads as position 0 and is formatted like any other value;
                    // the time label is updated even when the layout has no seek bar.
                    int seekPosition = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Now playing text has changed.
                String title = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
                
                // An empty or missing text becomes the no_track string. A non-empty text that
                // arrives while the service is stopped blanks the label instead, unless the label
                // already shows no_track, in which case the new text is written.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                
                setTrackTitle(title);
            }
            else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action))
            {
                // Errors reuse the title label; a broadcast without a message leaves the label
                // unchanged.
                String message = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // The ringtone was successfully set.
            }
            else if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(action))
            {
                // There was an error.
            }
        }
    }
    
    /**
     * Any of the LOADED, DOWNLOADED, DELETED or ERROR cache broadcasts restarts CacheRefreshTask.
     * The earlier task is cancelled first; it stops at its next isCancelled check in the loop and,
     * being cancelled, does not reach onPostExecute, so only the newest run redraws the list.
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
            cacheTask = new CacheRefreshTask();
            // The task reads playlist, audioService, audioCacheService and recyclerView through
            // this reference, so it has to be set before execute.
            cacheTask.activity = Radio163462.this;
            cacheTask.execute();
        }
    }
    
    /**
     * Keys in the activity's own preferences from getPreferences, written by savePlaybackState;
     * refreshPlaylistView reads PREF_LIST_INDEX back to restore the scroll position.
     */
    private final static String PREF_LIST_INDEX = "listIndex";
    
    private final static String PREF_PLAYER_STATE = "playerState";
    private final static String PREF_CURRENT_TRACK = "currentTrack";
    
    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable is
     * where it is used.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    
    // Delay after which cached playlists are refreshed.
    private final static long PLAYLIST_REFRESH_DELAY = 1000 * 60 * 60 * 24;

    /**
     * -1 means not yet resolved; onCreate fills it from AppResources, and it is passed to
     * getAppName to build the fallback share text.
     */
    int themeId = -1;
    
    // Code of the action that will be performed once we have write permission.
    private int pendingRequestCode = -1;
    
    // Index of the item to be used once we have write permission.
    private int pendingItemId = -1;

    // The list we are displaying.
    protected RecyclerView recyclerView;
    
    // The layout manager of the list we are displaying.
    protected LinearLayoutManager layoutManager;
    
    // The type of player we are running.
    private PlayerType playerType = PlayerType.STREAM;
    
    // The playlist we will be using for this activity.
    private Playlist playlist;
    
    // Used to display status messages.
    private Toast toast = null;
    
    // The color of the current theme.
    private int currentColor = 0xdfffffff;
    
    // The accent color of the current theme.
    private int accentColor = 0xdfffffff;

    // The progressbar's position.
    private SeekBar seekBar;
    
    /**
     * Cached view lookups, each found by id when still null; onStop drops trackTitleView and
     * seekBar so they are looked up again after the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The track info dialog state, its visibility flag, scroll offset and texts, is saved in
     * onSaveInstanceState and restored in onCreate, so the dialog shows the same content after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, and a restored non-null value
     * counts as a pending fetch in onCreate; showTrackInfo and the info callbacks clear it once a
     * result is in.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last stream whose info query failed with code -1 or -3; volatile so a write from
     * the stream info callback is seen by the main thread whichever thread runs that callback.
     */
    volatile String lastBadHtml;
    
    // Whether the ringtone context menu item should be shown.
    private boolean ringtoneEnabled = true;
    
    // Whether the notification sound context menu item should be shown.
    private boolean notificationSoundEnabled = true;
    
    // Whether the alarm sound context menu item should be shown.
    private boolean alarmSoundEnabled = true;
    
    // Whether the Share context menu item should be shown.
    private boolean shareEnabled = true;
    
    // Whether the Share menu item should be shown as an action.
    private boolean showShareAction = true;
    
    /**
     * Toggled by blinkRunner on each tick; it holds the visibility the next tick applies.
     */
    private boolean labelVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from info task
     * callbacks run there and may touch views and show dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and the service
     * consumes it and resets it to -1; refreshPlaylistView plays it only when the service is
     * stopped, or paused on a different playlist.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    
    /**
     * Set when the activity hands over a non-configuration instance during recreation and cleared
     * in onPause.
     */
    private boolean retaining;
    
    /**
     * Mirrors the text of the title label, even when the label view is not found; it is compared
     * with the no_track string in several places and saved across recreation.
     */
    private String statusText;
    
    private TextView timeCurrentView;
    private TextView trackTitleView;
    
    /**
     * Newest CacheRefreshTask, replaced on each cache broadcast and cancelled in onStop.
     */
    private CacheRefreshTask cacheTask;
    
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
    {
        // Starting from labelVisible false, the first tick hides the label and sets the flag true,
        // and the next tick shows it again, so the label alternates for as long as BlinkTimer
        // keeps calling this.
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (labelVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });
    
    /**
     * Polls the service position and reposts itself after 1000 ms only while the service reports
     * playing, so the loop ends by itself after a pause or stop. A position of -1 shows "0:00".
     * The runnable is posted on the seek bar when there is one, otherwise on the time label.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    
    // Connection to the audio service.
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is read from the reference the binder holds; the steps below and
            // refreshPlaybackUi check the result for null.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            
            serviceBound = true;

            // Refreshing right after binding shows the current title, time and buttons without
            // waiting for the next broadcast.
            refreshPlaybackUi();
            
            // A track that is already paused sends no STATE_CHANGED on connect, so blinking is
            // started here.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            
            // Three cases: the service has no playlist or an empty one, so this list is handed
            // over with autoplay off; the service holds a list that isSameAs this one, so this
            // activity adopts the service's instance and points the adapter at it, leaving both
            // sharing one object; or it holds another list, which is left untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // Auto-play requested through the intent is carried out here when the service
                // connects after the playlist already exists.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Automatic start of playback has been requested before the service was bound.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service is read from the binder's reference, given "audio_cache.dat" as
            // its current file, and then this activity's CACHE_FILE is merged into it, in that
            // order.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache(CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            currentDialogTask = null;
        }
    };
    
    /**
     * Walks the playlist on a background thread and brings each item's cache record in line with
     * the files on storage and with the player's state. It returns whether any record changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio163462 activity;
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final Boolean doInBackground(Void... args)
        {
            boolean listNeedsNotification = false;
            
            Playlist current = activity.playlist;
            if (current != null && activity.audioCacheService != null)
            {
                Playlist playlist = current;
                // When storage is unavailable, fileExists stays false in both checks below, so
                // every saved item loses its saved flag and every DOWNLOADED item drops to NONE.
                boolean keepCachedAudio = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isAutoDownloadEnabled();
                
                AudioItem currentItem;
                if (activity.audioService != null)
                {
                    // isCurrentItem only matters together with isCurrentPlaylist at its two uses
                    // below, so whatever the AudioItem.empty() placeholder matches, an item of
                    // another playlist is never treated as current.
                    boolean isCurrentPlaylist = current.isSameAs(activity.audioService.getPlaylist());
                    
                    if (isCurrentPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }
                    
                    int count = current.size();
                    
                    // Cancellation is checked on each pass, so a cancelled task stops between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = current.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        
                        // See if this one is downloaded and if so, if the file still exists.
                        if (activity.audioCacheService.isDownloaded(url))
                        {
                            CacheItem info = activity.audioCacheService.getItemInfo(url);
                            // A record flagged saved whose file no longer exists loses the flag,
                            // and the list is marked for redrawing.
                            if (info.saved)
                            {
                                boolean fileExists = false;
                                if (keepCachedAudio && activity.audioCacheService != null &&
                                    info.fileName != null && info.fileName.length() > 0)
                                {
                                    String path = activity.audioCacheService.getItemPath(info.fileName);
                                    File file = new File(path);
                                    fileExists = file.exists();
                                }
                                
                                if (!fileExists)
                                {
                                    // We were told to save the file, but it no longer exists.
                                    activity.audioCacheService.setItemSaved(url, false);
                                    listNeedsNotification = true;
                                }
                            }
                            else if (info.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED record that is not yet flagged saved is flagged
                                // when its file exists and reset to NONE otherwise; either way the
                                // list is redrawn.
                                boolean fileExists = false;
                                if (keepCachedAudio && activity.audioCacheService != null &&
                                    info.fileName != null && info.fileName.length() > 0)
                                {
                                    String path = activity.audioCacheService.getItemPath(info.fileName);
                                    File file = new File(path);
                                    fileExists = file.exists();
                                }
                                
                                if (fileExists)
                                {
                                    activity.audioCacheService.setItemSaved(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                
                                listNeedsNotification = true;
                            }
                            
                            // If requested, start the download again.
                            CacheItem.CacheState status = info.state;
                            // A queued download is started again only when auto download is on and
                            // the item is downloadable and not a live stream.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING record for an item that is not the
                                // service's current item in this playlist is stale and becomes
                                // STOPPED.
                                if (!isCurrentPlaylist || !isCurrentItem)
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    listNeedsNotification = true;
                                }
                            }
                        }
                        
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. This runs whether or not the item is
                        // downloaded.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    listNeedsNotification = true;
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    listNeedsNotification = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                listNeedsNotification = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; statuses are not
                    // synchronised with playback.
                    int count = current.size();
                    
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = current.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        
                        String url = item.uri;
                        
                        // See if this one is downloaded and if so, if the file still exists.
                        if (activity.audioCacheService.isDownloaded(url))
                        {
                            CacheItem info = activity.audioCacheService.getItemInfo(url);
                            if (info.saved)
                            {
                                boolean fileExists = false;
                                if (keepCachedAudio && activity.audioCacheService != null &&
                                    info.fileName != null && info.fileName.length() > 0)
                                {
                                    String path = activity.audioCacheService.getItemPath(info.fileName);
                                    File file = new File(path);
                                    fileExists = file.exists();
                                }
                                
                                if (!fileExists)
                                {
                                    // We were told to save the file, but it no longer exists.
                                    activity.audioCacheService.setItemSaved(url, false);
                                    listNeedsNotification = true;
                                }
                            }
                            else if (info.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = false;
                                if (keepCachedAudio && activity.audioCacheService != null &&
                                    info.fileName != null && info.fileName.length() > 0)
                                {
                                    String path = activity.audioCacheService.getItemPath(info.fileName);
                                    File file = new File(path);
                                    fileExists = file.exists();
                                }
                                
                                if (fileExists)
                                {
                                    activity.audioCacheService.setItemSaved(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                
                                listNeedsNotification = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (current != null)
                {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            
            return Boolean.valueOf(listNeedsNotification);
        }

        /**
         * Runs on the main thread and is skipped once the task was cancelled, so a replaced task
         * does not redraw the list.
         */
        @Override
        protected final void onPostExecute(Boolean notifyDataSetChanged)
        {
            if (!isCancelled())
            {
                if (notifyDataSetChanged.booleanValue() && activity.recyclerView != null)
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

    private PlaylistLoader currentDialogTask;
    
    /**
     * Name of this activity's cache file, merged into the cache service on connection.
     */
    private static final String CACHE_FILE = "Radio163462_cache.dat";
    
    /**
     * File name the playlist manager loads from and saves to for this activity.
     */
    private static final String PLAYLIST_FILENAME = "Radio163462_playlist.json";
    
    /**
     * Builds the "listening to" text for the given item.
     */
    private String formatNowPlaying(AudioItem item)
    {
        // Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)"; with
        // a shareable URL a space and the uri follow. An item without a title falls back to its
        // uri, and a null item leaves the text empty. The result is passed to the listening_to
        // format string.
        String currentTitle = "";
        StringBuilder infoText = new StringBuilder();
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String albumTitle = item.album;
                String albumArtist = item.artist;
                String year = item.year;
                
                if (albumArtist != null && albumArtist.length() > 0)
                {
                    hasArtist = true;
                }
                if (albumTitle != null && albumTitle.length() > 0)
                {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }
                
                // Parentheses are added only when at least one of artist, album or year is set, so
                // a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear)
                {
                    infoText.append(title);
                    
                    infoText.append(" (");
                    
                    if (hasArtist)
                    {
                        infoText.append(albumArtist);
                    }
                    
                    if (hasAlbum)
                    {
                        if (hasArtist)
                        {
                            infoText.append(", ");
                        }
                        infoText.append(albumTitle);
                    }
                    
                    if (hasYear)
                    {
                        if (hasArtist || hasAlbum)
                        {
                            infoText.append(", ");
                        }
                        infoText.append(year);
                    }
                    infoText.append(')');
                    
                    title = infoText.toString();
                }
                
                if (item.hasShareableUrl())
                {
                    // The builder is cleared and reused so the title, when non-empty, comes before
                    // the URL with one space between.
                    infoText.setLength(0);
                    
                    if (title.length() > 0)
                    {
                        infoText.append(title);
                        infoText.append(' ');
                    }
                    
                    infoText.append(item.uri);
                    title = infoText.toString();
                }
                
                currentTitle = title;
            }
            else
            {
                String s = item.uri;
                if (s != null && s.length() > 0)
                {
                    currentTitle = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, currentTitle);
    }
    
    /**
     * Sets the selected item as ringtone, notification or alarm sound.
     * @param itemId
     * @param ringtoneType
     */
    private void setRingtoneFromItem(final int itemId, final int ringtoneType)
    {
        // Make sure external storage is available.
        String state = Environment.getExternalStorageState();
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and for type 1 a telephony radio. Each failure shows a toast and returns before
        // SetRingtoneService is started.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            // getRingtoneTypeName throws for types other than 1, 2 and 4, which are the only types
            // setRingtoneWithPermission and onRequestPermissionsResult pass in.
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        
        // Make sure we have a playlist to work with.
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        // Make sure the index is valid.
        AudioItem audioItem = null;
        if (playlist.isValidIndex(itemId))
        {
            audioItem = playlist.getItem(itemId);
        }
        
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (audioItem.type.isLiveStream())
        {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        
        if (!hasTelephony())
        {
            // Type 1 is the ringtone, as getRingtoneTypeName shows, and needs a phone;
            // notification and alarm sounds are allowed without one.
            if (ringtoneType == 1)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }
        
        // The service receives the item, the playlist folder and the type; SetRingtoneReceiver
        // listens for its RINGTONE_SET and ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }
    
    /**
     * Request codes map to ringtone types 1 to 1, 2 to 2 and 3 to 4; the alarm entry, for example,
     * uses request code 3 and ends in setRingtoneFromItem(item, 4). The pair is stored first
     * because, when storage permission is missing, the action resumes later in
     * onRequestPermissionsResult, which reads pendingItemId.
     */
    private void setRingtoneWithPermission(int requestCode, final int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        
        // First make sure we have permission to write external storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When a rationale should be shown, the request runs only after the user confirms;
                // cancelling or the negative button clears the pending pair.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // The same listener serves both buttons, so which tells them apart.
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored code, so onRequestPermissionsResult receives the
                            // same value that was recorded.
                            ActivityCompat.requestPermissions(Radio163462.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingRequestCode);
                            break;
    
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                            
                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
            // Returns without acting; the permission result arrives in onRequestPermissionsResult,
            // which performs the action.
            return;
        }
        
        // Permission is already granted, so the action runs at once and the pending pair is
        // cleared afterwards.
        switch (requestCode)
        {
        case 1:
            setRingtoneFromItem(itemId, 1);
            break;
            
        case 2:
            setRingtoneFromItem(itemId, 2);
            break;
            
        case 3:
            setRingtoneFromItem(itemId, 4);
            break;
            
        default:
            break;
        }
        
        pendingRequestCode = -1;
        pendingItemId = -1;
    }
    
    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with maxAge in milliseconds;
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, the
     * latter by calling expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent intent = new Intent(
            "com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.action.LOAD", null, this,
            Radio163462_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Called from info task callbacks, so the dialog work is posted to handler. infoTask and
        // trackInfoItem are cleared first, so saved state no longer counts the fetch as pending.
        infoTask = null;
        trackInfoItem = null;
        
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog, id 3, is removed rather than dismissed, so the next
                    // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    
                    String ln = System.getProperty("line.separator");
                    String shoutcast = "";
                    
                    // Make sure we have something valid before we try to do anything with the info.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        // With a stream song title, the dialog title is the item title, a blank
                        // line and the song title; otherwise it is the item title alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + ln + ln + info.getSongTitle() : item.title;
                        
                        // The online or offline status, listener counts, peak, maximum and bitrate
                        // are joined one per line with the platform line separator to form the
                        // stream section.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            ln +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            ln +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            ln +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            ln +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) makes onPrepareDialog fill the track info view from the fields
                    // set just above.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Applies the mode to this activity's playlist and to the service's, which may be the same
        // object, persists it under PLAYLIST_MODE, which getPlaylistMode reads first, and shows
        // the message when one is given.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        
        SharedPreferences preferences = getPlaybackPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Goes through the service's setter, updates this playlist, and persists REPEAT_MODE,
        // which the repeat indicator reads to pick the next mode.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        
        SharedPreferences preferences = getPlaybackPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share clickListener; leaving by back or an outside touch goes to
        // cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
    private boolean isNewBadHtml(String html)
    {
        // True for a non-null URL that differs from lastBadHtml. Example: after the stream at "u"
        // failed with code -1, a second request for "u" returns false and the dialog opens with
        // empty stream info instead of querying again.
        return html != null && !html.equals(lastBadHtml);
    }
    
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        // Writing system settings is granted on a system screen, so the user is sent there with
        // request code 50. onActivityResult checks canWriteSettings again and resumes through
        // setRingtoneWithPermission, which then checks storage permission as well.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // Opens the settings page for this app's own package.
                    intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                    break;
                    
                default:
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }
    
    /**
     * Hands the new playlist to the service, keeping the currently playing track selected.
     */
    private void normalizePlaylist(Playlist newPlaylist)
    {
        // Does nothing until the service is bound. Callers assign the new list to playlist before
        // calling, so the identity check below asks whether the service still holds an older
        // object.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (servicePlaylist != playlist)
                {
                    // A different service list that does not match the new one is left alone, and
                    // the new list is not handed over at all.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    
                    // The service list's current index is reused when it still points at the
                    // service's current item; otherwise the current item is looked up in the new
                    // list, first as an item and then by URI. Example: stale index 4 and the
                    // current item found at 7, so the new list's current index becomes 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the player's state before it replaces the service's
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new list is handed
            // over without index mapping or state copy.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    private void showToast(String message)
    {
        // One Toast is reused, so a new message updates the same toast rather than adding another;
        // empty or null messages are ignored.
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
    
    private String getRingtoneTypeName(int ringtoneType)
    {
        int id = 0;
        // Maps 1 to the ringtone name, 2 to the notification sound name and 4 to the alarm sound
        // name; any other value throws IllegalArgumentException.
        switch (ringtoneType)
        {
        case 4:
            id = R.string.alarm_sound;
            break;
            
        case 2:
            id = R.string.notification_sound;
            break;
            
        case 1:
            id = R.string.ringtone;
            break;
            
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }
    
    private boolean canWriteSettings()
    {
        // On Android 6.0 writing system settings needs a separate permission.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }
        
        return canWrite;
    }
    
    private boolean hasTelephony()
    {
        // PHONE_TYPE_NONE means no telephony; when no TelephonyManager can be obtained, the device
        // is treated as having one.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            int type = manager.getPhoneType();
            return type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }
    
    /**
     * Make sure the progress spinner in the menu is showing. If the menu item is
     * not available yet, the spinner is started once it is.
     */
    private void startRefreshSpinner()
    {
        // If the menu item does not exist yet, progressPending stays true and onCreateOptionsMenu
        // starts the spinner; the flag is also saved, so the spinner comes back after recreation.
        boolean pending = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressPending = pending;
    }
    
    /**
     * Make sure the progress spinner in the menu is no longer showing. Does no
     * harm if it already is not showing.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a menu created later does not start a spinner for
        // work that has already ended.
        progressPending = false;
    }
    
    private void stopBlinking()
    {
        // The label is made visible again, so a pause that ends mid-blink does not leave the time
        // hidden; nothing happens before the time view has been found.
        if (blinkRunner != null && timeCurrentView != null)
        {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    private void startBlinking()
    {
        if (blinkRunner != null)
        {
            blinkRunner.start();
        }
    }
    
    private void resetProgress()
    {
        // Looks up the seek bar if needed and puts both the bar and the time label back to the
        // start.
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
    
    private void refreshPlaybackUi()
    {
        // Acts only when the service is bound and holds this activity's playlist. The title is
        // written only when trackTitleView is null, which is the case after playTrack or onStop
        // dropped it; setTrackTitle then caches the view again.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    // Set the track name, if there is a current track.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                // Set the time at which playback is currently.
                int currentPosition = audioService.getPosition();
                setTimeText((currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");
                
                // Starts the once-a-second polling loop of progressRunnable while playing.
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    private void setTimeText(String text)
    {
        // The time label is found lazily; if the layout has none, the text is dropped.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }
    
    private void setTrackTitle(String text)
    {
        // statusText is set before the view lookup, so it holds the text even when no label
        // exists.
        statusText = text;
        
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);    
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }
    
    private void applyThemeColors(int backgrondColor)
    {
        // A color of -1 means no swatch color; the toolbar theme's text color is used then, and if
        // that theme cannot be resolved currentColor keeps its previous value. The accent color
        // comes from the same theme and falls back to currentColor.
        if (backgrondColor == -1)
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                backgrondColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                currentColor = backgrondColor;
            }
        }
        else
        {
            currentColor = backgrondColor;
        }
        
        accentColor = currentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), currentColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color; the title and time labels get the same color.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(currentColor);
        }
        
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(currentColor);
        }
        
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private void updatePlayPauseButtons(boolean isStarting)
    {
        // Exactly one of play and pause is made visible when both are found. Pause shows only when
        // isStarting is true and the service holds this playlist; isStarting true while the
        // service holds another playlist still shows play.
        boolean isPlaying = isStarting && isPlayingCurrentPlaylist();
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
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
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Starts playback of the specified track.
     * 
     * @param trackIndex
     */
    private void playTrack(final int trackIndex)
    {
        // The index is set on the playlist before the service is handed the list, so the service
        // sees the chosen track as current.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter at the same position, which relies on the adapter
        // showing this playlist; without an adapter or an item nothing is started.
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null)
        {
            // Without a bound service nothing is started; only the playlist's current index has
            // moved.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                
                // Autoplay is switched off on the service before the play intent, which carries
                // the track index, is sent.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                
                // Dropping the cached label makes refreshPlaybackUi write the new track's title.
                trackTitleView = null;
                // serviceBound is false here only after onServiceDisconnected while audioService
                // is still set, so the connection is requested again.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }
    
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // A stored PLAYLIST_MODE wins, and valueOf throws for a stored name that is not a
        // ShuffleMode. With nothing stored, the playlist's mode is used, then the service's, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = getPlaybackPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPlaybackPreferences().getString("PLAYLIST_MODE", "")) : null;
        
        if (mode == null)
        {
            if (playlist != null)
            {
                // Use the shuffle mode from the current playlist object we are using.
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return mode;
    }
    
    /**
     * Hands the current playlist to the playlist manager and tells it to save it.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.action.SAVE", null, this,
            Radio163462_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        
        // The playlist goes to the manager through its static setter, not the intent, and is set
        // before the SAVE action is started.
        Radio163462_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }
    
    /**
     * Get the SharedPreferences we use to store the shuffle and repeat modes.
     * @return
     */
    private SharedPreferences getPlaybackPreferences()
    {
        // A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity's own getPreferences file that keeps the scroll position.
        return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", MODE_PRIVATE);
    }
    
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list, and that is stored as 0.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    
                    // Player state and current index are stored only when a playlist exists; the
                    // list index is stored whenever the layout manager exists.
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    private boolean isPlayingCurrentPlaylist()
    {
        boolean isPlaying = false;
        // True whenever the service holds a playlist that isSameAs this one, whether it is
        // playing, paused or stopped; false while the service is unbound or there is no playlist.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist))
            {
                isPlaying = true;
            }
        }
        return isPlaying;
    }
    
     private void refreshPlaylistView()
     {
         if (recyclerView == null)
         {
             return;
         }
         
         // The first call creates the adapter with this activity as all three listeners; later
         // calls swap the playlist into the existing adapter.
         if (recyclerView.getAdapter() == null)
         {
             recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio163462));
         }
         else
         {
             PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
             if (adapter != null)
             {
                 adapter.setPlaylist(playlist);
             }
         }

         // Scrolls back to the first fully visible row stored by savePlaybackState, defaulting to
         // 0.
         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null)
         {
             // Restore the scroll offset.
             int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
             if (layoutManager != null)
             {
                 layoutManager.scrollToPosition(listIndex);
             }
         }
         
         if (playlist != null && audioService != null)
         {
             if (autoPlayTrack >= 0)
             {
                 Playlist servicePlaylist = audioService.getPlaylist();
                 boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                 
                 // Auto-play starts only when the service is stopped, or paused on a different
                 // playlist, so reopening the screen while it plays does not restart the track;
                 // the request is used up either way.
                 if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                 {
                     // Tell the audio service to start playback with the specified track.
                     playTrack(autoPlayTrack);
                 }
                 
                 autoPlayTrack = -1;
                 autoPlayPending = false;
             }
             else if (autoPlayPending)
             {
                 Playlist servicePlaylist = audioService.getPlaylist();
                 boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                 
                 if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                 {
                     // Tell the audio service to start playback with the first track.
                     playTrack(0);
                 }
                 
                 autoPlayPending = false;
             }
         }
     }

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
     * action is removed; the spinner methods check it.
     */
    private MenuItem refreshMenuItem;
    
    // True if we still need to start the refresh spinner.
    private boolean progressPending;
    
    // True if the refresh action should be shown in the menu.
    private boolean needRefreshAction;
    
    // True if the playlist is expanded by the playlist manager.
    private boolean playlistExpandable;
    
    /**
     * Context menu item handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the row position and the group id the action, both set in
        // onCreateContextMenu: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
        // share, 11 download and play, 12 download, 13 cancel download, 18 reset, 19 delete.
        int position = menuItem.getItemId();
        
        if (position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        
        int groupId = menuItem.getGroupId();
        if (groupId == 6)
        {
            // Track info.
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    item.type.isLiveStream();
                    trackInfoItem = item;
                    // showDialog(3) opens the progress dialog; its onPrepareDialog reads
                    // trackInfoItem and starts the fetch.
                    showDialog(3);
                }
            }
            return true;
        }
        
        switch (groupId)
        {
        case 1:
            // Write-settings permission is checked before storage permission, and
            // setRingtoneWithPermission handles the second step; groups 2 and 3 follow the same
            // pattern.
            if (ringtoneEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(1, position);
                    return true;
                }
                requestWriteSettingsPermission(1, position);
                return true;
            }
            break;
            
        case 2:
            if (notificationSoundEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(2, position);
                    return true;
                }
                requestWriteSettingsPermission(2, position);
                return true;
            }
            break;
            
        case 3:
            if (alarmSoundEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(3, position);
                    return true;
                }
                requestWriteSettingsPermission(3, position);
                return true;
            }
            break;
            
        case 4:
            if (shareEnabled)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        String message = formatNowPlaying(item);
                        // An empty message falls back to the listening_to text built with the app
                        // name.
                        if (message.length() == 0)
                        {
                            message = getString(R.string.listening_to, AppResources.getAppName(this, themeId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                
                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;
            
        case 11:
            // Download the item and play it afterwards.
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    // Separate request codes from IdGenerator keep the play and load
                    // PendingIntents apart, since PendingIntents whose intents differ only in
                    // extras are matched by request code.
                    int requestCode = IdGenerator.next();
                    String title = item.title;
                    // The play intent carries what the service needs to rebuild the playlist
                    // itself, its id, the manager's preferences prefix and a load PendingIntent,
                    // because it is handed to the cache service to be sent later.
                    Intent playIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY", null, this,
                        AudioService.class);
                    playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                    playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio163462_PlaylistManager.getPrefsFilename());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio163462_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingPlayIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    
                    // With a bound cache service the download is queued directly with the play
                    // intent; otherwise a DOWNLOAD intent with the autoplay flag and the play
                    // intent starts the service.
                    if (audioCacheService != null)
                    {
                        audioCacheService.queueDownload(item.uri, false, true, pendingPlayIntent);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                        startService(downloadIntent);
                    }
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            break;
            
        case 12:
            // Download the item.
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                {
                    // Downloads go straight to the bound cache service when there is one and
                    // otherwise through a DOWNLOAD intent with autoplay off.
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(item.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item.uri);
                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;
            
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    audioCacheService.cancelDownload(item.uri);
                    return true;
                }
            }
            break;
            
        // Both group 14 and group 15 play the row's track.
        case 14:
        case 15:
            playTrack(position);
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
            
        // Pause and stop apply only when the service holds this playlist and the row is its
        // current index; otherwise the switch breaks and the selection still returns true.
        case 16:
            if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;
            }
            break;
            
        case 17:
            if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;
            }
            break;
            
        case 18:
            // Reset sets the stored progress to 0; when the row is the current track of this
            // playlist in the service, playback is stopped first. Rows are redrawn only when
            // something changed and an adapter exists.
            if (audioService != null && playlist != null)
            {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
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
            break;
            
        case 19:
            // Delete the cached file.
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    // Deletion goes straight to the bound cache service when there is one and
                    // otherwise through a DELETE intent.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteItem(item.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item.uri);
                    startService(intent);
                    return true;
                }
            }
            break;
            
        default:
            return super.onContextItemSelected(menuItem);
        }
        
        // Known groups whose action is disabled or cannot run break out of the switch to here, so
        // the selection is still treated as handled.
        return true;
    }

    /**
     * Builds the screen in order: control bar, buttons, list, restored state, then the playlist,
     * which is either loaded by the manager or built in place, and finally the volume stream, ad,
     * rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio163462_activity_title);
        
        // The control bar comes from a ViewStub replaced by radio_controls; setInflatedId(-1), the
        // value of View.NO_ID, leaves the inflated root with its own layout id. The stub has to be
        // inflated before the buttons below are looked up by id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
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
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the rows do not change the size of
        // the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeId == -1)
        {
            themeId = AppResources.getThemeId(this);
        }
        
        // A dialog that was showing, or a fetch that was running, when the activity was destroyed
        // makes trackInfoPending true, which below makes loadPlaylistFile pass a max age of 0
        // instead of one day.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title text is written to the label straight away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Restores the spinner, refresh-action and expandable flags, so onCreateOptionsMenu
            // rebuilds the same menu.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        
        // While the manager is already loading, no second load is started; on a fresh start the
        // expandable flags are recomputed, and an expansion in progress gets the spinner back.
        if (!Radio163462_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio163462_track_types,
                R.array.Radio163462_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Example: with no track info pending the max age is 1000 * 60 * 60 * 24 =
                // 86,400,000 ms, one day; with a dialog showing or a fetch pending it is 0.
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? PLAYLIST_REFRESH_DELAY : 0L);
            }
            else
            {
                // A list that needs no expanding is built at once from the track resource arrays,
                // with repeat off and the saved shuffle mode, and shown without waiting for the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio163462/radio_playlist_403328_432666_163462";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio163462_track_files,
                    R.array.Radio163462_track_titles, R.array.Radio163462_track_descriptions,
                    R.array.Radio163462_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio163462_track_types, R.array.Radio163462_track_files);
            }
            if (Radio163462_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }
        
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        // -1 makes applyThemeColors use the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Dialog 2 shows track info and keeps its inflated view in trackInfoView for
        // onPrepareDialog and onSaveInstanceState; OK and cancel clear showingTrackInfo so it is
        // not reopened after recreation. Dialog 3 is the progress dialog shown while info is
        // fetched.
        switch (id)
        {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the fetch and removes the dialog, so the next request
                    // builds a fresh one; with no fetch running the dialog is only cancelled.
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressDialog;
        }
        
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        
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
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed starts now that the item is found.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
        case 2:
            // Each section, artist, album, year, stream stats and description, is shown with its
            // heading and line only when its text is non-empty, and hidden otherwise.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                	String title;
                	
                	// An empty title falls back to track_has_no_title.
                	if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                	{
                		title = trackInfoTitle;
                	}
                	else
                	{
                		title = getString(R.string.track_has_no_title);
                	}
                	
                    textView.setText(title);
                }
                
                View view = null;
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) {artistHeading.setVisibility(View.VISIBLE);}
                    if (artistLine != null) {artistLine.setVisibility(View.VISIBLE);}
                    if (artistText != null) 
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) {artistHeading.setVisibility(View.GONE);}
                    if (artistLine != null) {artistLine.setVisibility(View.GONE);}
                    if (artistText != null) {artistText.setVisibility(View.GONE);}
                }
                
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) {albumHeading.setVisibility(View.VISIBLE);}
                    if (albumLine != null) {albumLine.setVisibility(View.VISIBLE);}
                    if (albumText != null) 
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) {albumHeading.setVisibility(View.GONE);}
                    if (albumLine != null) {albumLine.setVisibility(View.GONE);}
                    if (albumText != null) {albumText.setVisibility(View.GONE);}
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) {yearHeading.setVisibility(View.VISIBLE);}
                    if (yearLine != null) {yearLine.setVisibility(View.VISIBLE);}
                    if (yearText != null) 
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) {yearHeading.setVisibility(View.GONE);}
                    if (yearLine != null) {yearLine.setVisibility(View.GONE);}
                    if (yearText != null) {yearText.setVisibility(View.GONE);}
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.VISIBLE);}
                    if (shoutcastLine != null) {shoutcastLine.setVisibility(View.VISIBLE);}
                    if (shoutcastText != null) 
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.GONE);}
                    if (shoutcastLine != null) {shoutcastLine.setVisibility(View.GONE);}
                    if (shoutcastText != null) {shoutcastText.setVisibility(View.GONE);}
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) {descriptionHeading.setVisibility(View.VISIBLE);}
                    if (descriptionLine != null) {descriptionLine.setVisibility(View.VISIBLE);}
                    if (descriptionText != null) 
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        view = trackInfoView.findViewById(R.id.scrollview);
                        if (view != null)
                        {
                        	final ScrollView scrollView = (ScrollView)view;
                        	// The scroll is posted so it runs after the dialog's layout pass, when
                        	// the content height is known and the restored offset can be reached.
                        	scrollView.post(new Runnable()
                        	{
								@Override
								public final void run()
								{
		                        	scrollView.scrollTo(0, trackInfoScrollY);
								}
                        	});
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) {descriptionHeading.setVisibility(View.GONE);}
                    if (descriptionLine != null) {descriptionLine.setVisibility(View.GONE);}
                    if (descriptionText != null) {descriptionText.setVisibility(View.GONE);}
                }
            }
            break;
            
        case 3:
        {
            // Chooses the fetch by item kind: live streams use StreamInfoTask unless their URL
            // already failed, assets use AssetInfoTask on a descriptor from the app's assets, and
            // other items use RemoteInfoTask. Successful results end in dialog 2 with dialog 3
            // removed; without an item the progress dialog is just removed.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        trackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.LoadCallback()
                        {
                            @Override
                            public void onLoaded(TrackInfo2 info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int code)
                            {
                                // Codes -1 and -3 keep the URL, so it is not queried again.
                                if (code == -1 || code == -3)
                                {
                                    lastBadHtml = html;
                                }
                            }
                        });
                        infoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            // The callback may come from the task's thread, so the dialog work is
                            // posted to handler; a null info leaves artist, album and year empty.
                            infoTask = null;
                            trackInfoItem = null;
                            
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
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
                    
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try
                        {
                            // Assets sit under the playlist's folder when it has one; for example
                            // folder "music" and uri "a.mp3" open "music/a.mp3".
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                url = folder + "/" + url;
                            }
                            task.execute(getAssets().openFd(url));
                        }
                        catch (IOException e)
                        {
                            // A file that cannot be opened shows the dialog with empty info
                            // instead of leaving the progress dialog up.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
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
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other tap plays that row.
        if (position < 0)
        {
            return;
        }
        
        playTrack(position);
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
        // 50 is the request code of the write-settings screen opened by
        // requestWriteSettingsPermission; the pending action resumes only if both pending values
        // are still set.
        case 50:           
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                {
                    // Now we can set the ringtone.
                    setRingtoneWithPermission(pendingRequestCode, pendingItemId);
                }
            }
            else
            {
                // Permission not granted.
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
            break;
            
        default:
            break;
        }
        
        // The base class is called for every request code after the handling above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();            
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service on each press and starts at its
                    // current index, or 0 without a playlist.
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
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Previous and next go to the service only while it holds this playlist; otherwise
                // they move this playlist's own current index and redraw the rows.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistMode.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the stored
                // mode with "OFF" as the default; valueOf throws for a stored name that is not a
                // RepeatMode.
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPlaybackPreferences().getString("REPEAT_MODE", "OFF"));
                switch (mode)
                {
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
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Menus are built only for valid positions; every entry uses the position as its item id
        // and the action as its group id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry needs telephony; download, cancel, reset and delete appear only
            // for downloadable items that are not live streams.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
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
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio163462_activity_title);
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
        return themeHelper.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad is loaded into the same contentAdLayout as in onCreate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled; unbinding already happened in onStop, so only the
        // service reference is dropped here.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not marked handled, including both shuffle items, fall through to the base class,
        // whose result is returned.
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        
        case R.id.share:
        {
            String message = "";
            // Share text prefers the service's now-playing text: for text "X" and a shareable URL
            // "u" it is the listening_to text for "X", a space and "u". Without a service track it
            // uses formatNowPlaying on this playlist's current item, and an empty result falls
            // back to the app name.
            if (audioService != null && audioService.hasTrack())
            {
                String currentTitle = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                {
                    message = getString(R.string.listening_to, currentTitle);
                }
                
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUrl())
                {
                    if (message.length() > 0)
                    {
                        message = message + " ";
                    }
                    message = message + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                message = formatNowPlaying(playlist.getCurrentItem());
            }
            
            if (message.length() == 0)
            {
                String activityName = AppResources.getAppName(this, themeId);
                message = getString(R.string.listening_to, activityName);
            }
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.refresh:
            // The scroll position is saved before the manager rebuilds the list, so
            // refreshPlaylistView can restore it.
            savePlaybackState();
            expandPlaylist();
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
            
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
            
        case R.id.shuffle_mode_off:
        {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            break;
        }
            
        case R.id.shuffle_mode_on:
        {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            break;
        }
            
        // Repeat items count as handled only when there is a playlist.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
            break;
            
        default:
            break;
        }
        
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        
        return true;
    }
    
    private void expandPlaylist()
    {
        // A template playlist with path, modes and owner is placed in the manager's static slot,
        // then EXPAND is started with the resource ids of the track arrays and
        // SAVE_AFTER_EXPANDING set. The spinner runs until PlaylistManagerReceiver sees
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status, or onStop stops it.
        Intent intent = new Intent(
            "com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Radio163462_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        
        // Set which playlist we are expanding.
        expander.path = "Radio163462/radio_playlist_403328_432666_163462";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        
        Radio163462_PlaylistManager.setCurrentPlaylist(expander.build());
        
        // Set the parameters used to expand the file.
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio163462_track_files);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio163462_track_titles);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio163462_track_descriptions);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio163462_track_types);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        startRefreshSpinner();
    }
    
    @Override
    protected void onPause()
    {
        // Saving on each pause keeps the scroll position that refreshPlaylistView restores.
        super.onPause();
        
        // Save the current scroll offset.
        savePlaybackState();
        
        retaining = false;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);    
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 are the ones setRingtoneWithPermission requests with, mapped to types
        // 1, 2 and 4, and they act on the stored pendingItemId; a denied grant does nothing. The
        // pending pair is cleared for every code.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromItem(pendingItemId, 1);
            }
            break;
            
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromItem(pendingItemId, 2);
            }
            break;
            
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromItem(pendingItemId, 4);
            }
            break;
            
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        pendingRequestCode = -1;
        pendingItemId = -1;
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // For an expandable playlist, a status of EXPANDED expands again and SAVED reloads the
        // file with a one-day max age; other statuses leave the list as it is.
        if (playlistExpandable)
        {
            AdManager.reset();
            
            PlaylistStatus status = Radio163462_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(PLAYLIST_REFRESH_DELAY);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {       
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The scroll offset is read from the live view only while dialog 2 shows; otherwise
        // TrackInfoScrollY is not written and onCreate restores 0.
        super.onSaveInstanceState(outState);
        
        // A non-null trackInfoItem marks a fetch in progress, which onCreate treats as pending.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
            	trackInfoScrollY = v.getScrollY();
            	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // We will need to keep checking for this because it can change.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Start up the Player service.
        if (!serviceBound && !serviceBindRequested)
        {
            // bindService uses the START action with the player type extra and BIND_AUTO_CREATE,
            // so the service is created when it is not running.
            serviceBindRequested = true;
            
            Intent intent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Receivers are created and registered only when absent, matching the unregistering in
        // onStop.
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
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // Returns early until the service is bound; onServiceConnected calls it again once the
        // binding completes.
        refreshPlaybackUi();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // Blinking stops first, so the time label is left visible.
        stopBlinking();
        
        // An expandable playlist is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Radio163462_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            // Clearing serviceBindRequested together with serviceBound lets the next onStart bind
            // again.
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
        // Dropped views are looked up again later; a null trackTitleView also makes
        // refreshPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        
        // In case stop was called in the middle of expanding the playlist.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgrondColor, int foregroundColor)
    {
        // Make sure we have a valid swatch before using the background swatch.
        if (backgrondColor != -1)
        {
            toolbarColor = backgrondColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColors(foregroundColor);
    }

    private int toolbarColor;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Reacts to the manager's broadcasts: LOADED adopts and saves the list, NOT_LOADED starts
     * expansion, EXPANDED adopts the list and stops the spinner, ERROR stops the spinner only for
     * ERROR_EXPANDING, and SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced, so it compares the service's list with the
                // old one: the service gets the new list if it had none or was on this activity's
                // list.
                boolean shouldResetService = false;
                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    shouldResetService = true;
                }
                
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                
                // playlist will be null if there was an error.
                Playlist newPlaylist = Radio163462_PlaylistManager.getCurrentPlaylist();
                // A null list from the manager leaves the current playlist and view unchanged.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Repeat is forced to OFF and shuffle taken from preferences before
                    // normalizePlaylist hands the list to the service.
                    normalizePlaylist(playlist);
                    
                    // Set up the adapter of our list view to show the current playlist.
                    refreshPlaylistView();
                    
                    // Now save the playlist.
                    savePlaylist();
                    
                    if (shouldResetService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    // After the swap the controls and blinking are brought in line with a service
                    // that may already be paused on this list.
                    refreshPlaybackUi();
                    
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Start expanding the playlist.
                expandPlaylist();
            }
            else if ("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean shouldResetService = false;
                if (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                {
                    shouldResetService = true;
                }
                
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                
                // playlist will be null if there was an error.
                Playlist newPlaylist = Radio163462_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    normalizePlaylist(playlist);
                    
                    refreshPlaylistView();
                    
                    if (shouldResetService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                // Stop the progress spinner, if it was running.
                stopRefreshSpinner();
            }
            else if ("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.pelsazo.Dubstep.Radio.Radio163462.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    if (status == PlaylistStatus.ERROR_EXPANDING)
                    {
                        // Stop the progress spinner, if it was running.
                        stopRefreshSpinner();
                    }
                }
            }
        }
    }
}
