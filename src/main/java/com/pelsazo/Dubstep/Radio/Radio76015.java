/*
 * Runs a radio screen that shows a playlist built from resource arrays, binds to an audio playback
 * service and an audio cache service, and turns button taps, menu choices and row long-presses
 * into intents or direct calls on those services. An expandable list is not built here: a playlist
 * manager service loads, expands or saves it as Radio76015_playlist.json and broadcasts the
 * result, and the activity then adopts the list the manager holds. Binding and the four local
 * broadcast receivers are set up in onStart and torn down in onStop, so audioService and
 * audioCacheService stay null until the connection callbacks run and most actions check them
 * first. Track details are fetched by background tasks behind a progress dialog, and setting a
 * track as a ringtone, notification or alarm sound first passes the write-settings and storage
 * permission requests.
 */
package com.pelsazo.Dubstep.Radio;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.graphics.Color;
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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the control buttons and receives the playlist
 * adapter's row taps and context-menu requests, so every user action on the list comes back to
 * onItemClick, onCreateContextMenu and onContextItemSelected.
 */
public class Radio76015 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Starts at -1 and is filled from AppResources.getThemeId in onCreate; it is later passed to
     * AppResources.getAppName to build the share text when no track text is available.
     */
    int appId = -1;
    /**
     * Request code of the sound-assignment request in progress, kept while the user is in a
     * rationale dialog or the write-settings screen; -1 means nothing is pending, and every result
     * path resets it to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting to become a ringtone, notification or alarm sound once
     * permission arrives; paired with permissionRequestCode and cleared with it.
     */
    private int pendingPermissionArg = -1;
    /**
     * Background color last reported by onToolbarSwatchReady, applied to the control bar.
     */
    private int toolbarColor;
    private static boolean initialized = true;

    /**
     * Looked up in onCreate without a null check, so the layout must contain R.id.recycler; the
     * adapter set on it is the one every notifyDataSetChanged call here refreshes.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaybackState to read the first fully visible row and by
     * refreshPlaylistAdapter to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one helper serves every instance; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper andromoHelper
            = new AndromoActivity.ActivityHelper();

    // -------------------------------------------------------------------------
    // Event reporting

    private static String getAnalyticsEventName()
    {
        // Lowercases the type name and appends a suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * The list shown in the recycler; null until onCreate builds it or the manager broadcasts a
     * loaded or expanded one, and replaced by the service's own instance when the bound service
     * already holds a matching list.
     */
    private Playlist playlist;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; consumed once, by
     * refreshPlaylistAdapter or by onServiceConnected, whichever first sees both a playlist and a
     * bound service.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played under the same conditions as autoPlayTrack; onCreate clears
     * it.
     */
    private boolean autoPlayPending;

    /**
     * Each of these flags gates one context-menu entry and the action behind it, so clearing one
     * hides the entry and also makes its handler do nothing.
     */
    private boolean notificationAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareMenuShown = true;

    /**
     * Set when the system asks for a retained instance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track arrays describe a list the manager must expand; it picks the
     * load-and-save path in onCreate, onRestart and onStop and is kept in the saved bundle so a
     * recreated activity keeps the same choice.
     */
    private boolean playlistExpandable;

    /**
     * Held only while the refresh action is in the menu; null means the spinner cannot be shown
     * yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable lists and
     * restored from the bundle.
     */
    private boolean needRefreshAction;

    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it once the refresh item is available.
     */
    private boolean startProgressWhenReady;

    /**
     * Only cleared, in the cache service's disconnect callback.
     */
    private PlaylistLoader cacheObserver;

    // -------------------------------------------------------------------------
    // Configuration change

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Sets the flag before the superclass builds the retained object; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // -------------------------------------------------------------------------
    // Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and the list, restores saved dialog and spinner state, and then
        // either starts a playlist load or builds the list directly; service binding waits until
        // onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76015_activity_title);

        // When the layout has the music_controls stub, it is filled with radio_controls; an
        // inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own layout
        // instead of renaming it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only once, and a layout without it simply leaves that control
        // without a listener.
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

        // Fixed size lets the recycler skip relayout of itself when only row contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Computed once per instance; a value already set is kept.
        if (appId == -1) {
            appId = AppResources.getThemeId(this);
        }

        // Restore instance
        boolean firstTimeRestored = false;
        // On recreation the track-info text, spinner flags and status line are restored; a pending
        // track item means a details fetch was running when the activity was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_BAD_HTML);

            pendingTrackItem = savedInstanceState.getParcelable(BUNDLE_PENDING_TRACK_INFO);
            if (pendingTrackItem != null) {
                firstTimeRestored = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            // The restored status line is shown at once so the title does not flash empty before
            // the service reports.
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_EXPANDABLE_PLAYLIST);
        }

        // Only the autoplay index is taken from the launching intent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 starts switched off; only autoPlayTrack can trigger playback from
        // the intent.
        autoPlayPending = false;

        // When the manager is idle the list is either loaded from the saved JSON or built straight
        // from resources; when it is busy the activity waits for its broadcast instead of starting
        // a second operation.
        if (!Radio76015_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio76015_track_types,
                    R.array.Radio76015_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Force a refresh when track info was being shown or fetched.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || firstTimeRestored) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is assembled directly from the four resource
                // arrays, with shuffle taken from the stored preference and repeat always starting
                // OFF; it is shown at once without any service round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio76015/radio_playlist_403328_432666_76015";
                builder = builder.addTracks(this,
                        R.array.Radio76015_track_files,
                        R.array.Radio76015_track_titles,
                        R.array.Radio76015_track_descriptions,
                        R.array.Radio76015_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flag is worked out from
            // the arrays; on recreation the values restored from the bundle stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio76015_track_types,
                        R.array.Radio76015_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running gets the refresh spinner; its result arrives later as a
            // PLAYLIST_EXPANDED broadcast.
            if (Radio76015_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);

        // The display rotation is stored in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Color.WHITE tells updateColors to take the text color from the toolbar theme instead of
        // using the value passed.
        updateColors(Color.WHITE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so a preference change made elsewhere takes effect when the screen
        // returns.
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first connection is still pending; the
        // intent carries the START action and player type 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound the same way; its connection callback starts the cache sync
        // task.
        if (!cacheBound) {
            bindService(new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so every start registers exactly one of each on the in-process
        // LocalBroadcastManager.
        if (audioReceiver == null) {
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

        // Listens for the manager's load, not-loaded, saved, expanded and error broadcasts;
        // PLAYLIST_SAVED is registered but PlaylistManagerReceiver has no branch for it.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelsazo.Dubstep.Radio.Radio76015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio76015.PlaylistManager.broadcast.ERROR");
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

        // Does nothing until the playback connection has set audioService, after which
        // onServiceConnected calls it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the blink while the time view is hidden would leave it invisible, so it is made
        // visible again.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding, which would overwrite the result.
        if (playlistExpandable && !Radio76015_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled here because the task reads this activity's fields from its background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again; audioService keeps its reference
        // until onDestroy.
        if (serviceBound) {
            unbindService(playbackConnection);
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

        // Dropping these references makes setTrackTitle and the Stopped handler look the views up
        // again, and until then the seek bar is not moved by position updates.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a restart does not replay an old spinner request.
        hideRefreshSpinner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the list scroll position and the current track to the activity's preferences
        // before the screen can be killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes everything onCreate reads back, so a recreated activity can reopen the track-info
        // dialog with the same text and scroll position.
        super.onSaveInstanceState(outState);

        // The pending item is written only while a details fetch is running; its presence on
        // restore is what forces the zero max age in onCreate.
        if (pendingTrackItem != null) {
            outState.putParcelable(BUNDLE_PENDING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(BUNDLE_BAD_HTML, lastBadHtml);

        outState.putBoolean(BUNDLE_TRACK_INFO, showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing, so otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_EXPANDABLE_PLAYLIST, playlistExpandable);

        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the details task here stops its callback from posting dialogs into a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the screen returns, an expandable list is refreshed according to the manager's last
        // status: EXPANDED re-expands from the arrays, SAVED reloads the JSON under the one-day
        // limit, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio76015_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    // -------------------------------------------------------------------------
    // OnClickListener implementation

    @Override
    public void onClick(View view) {
        // Routes the control buttons; play, pause and stop are sent as service intents so the
        // service runs them even if the binding is lost, while shuffle and repeat only change
        // modes and preferences.
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the local list to the service and starts it at the list's current index, or
        // at index 0 when no list exists yet.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int playlistIndex = 0;
                if (playlist != null) {
                    playlistIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", playlistIndex);
                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        }

        else if (id == R.id.prev) {
            // When the service is playing this list, it moves the track itself; otherwise only the
            // local cursor moves and the adapter is redrawn so the highlighted row follows, and
            // with no list at all a toast reports it.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes based on getPlaylistMode, which reads the
            // stored preference first, and toasts the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat) {
            // The button steps on from the mode setRepeatMode stored last.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; a stored ONE_TRACK, for
            // example, moves to ALL_TRACKS and shows the repeating-all toast.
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
            }
        }
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main, the layout in which onCreate looks up the controls stub, the
        // buttons and the recycler.
        setContentView(R.layout.audio_main);
    }

    // -------------------------------------------------------------------------
    // AndromoActivity implementation

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" argument to the shared static helper.
        return andromoHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are named in the activity_000_classes string array rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76015_activity_title);
    }

    // -------------------------------------------------------------------------
    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with the share icon when sharing is enabled and
        // removed otherwise.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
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

        // The refresh item is kept only for expandable lists; holding it lets showRefreshSpinner
        // expand its action view, and a spinner requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass overload that takes the inflater and the flag false, after this
        // menu has been filled.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        // Stop goes through the service intent like the control button; with no service bound it
        // still counts as handled.
        if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
        }

        else if (id == R.id.share) {
            // Share text comes from the service first: its now-playing text unless empty or equal
            // to no_track, then a space and the item's URI when shareable, e.g. "Song A" and URI U
            // give listening_to("Song A") followed by " U".
            String trackText = "";
            if (audioService != null && audioService.hasTrack()) {
                String status = audioService.getNowPlayingText();
                if (status != null && status.length() > 0
                        && !status.equals(getString(R.string.no_track))) {
                    trackText = getString(R.string.listening_to, status);
                }

                AudioItem playlistItem = audioService.getCurrentItem();
                if (playlistItem != null) {
                    if (playlistItem.hasShareableUrl()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += playlistItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackText = buildNowPlayingText(playlist.getCurrentItem());
            }

            // An empty result, which happens when the service's track has neither text nor a
            // shareable URI, falls back to listening_to with the app name.
            if (trackText.length() == 0) {
                trackText = getString(R.string.listening_to, AppResources.getAppName(this, appId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackText);
            startActivity(intent);

            handled = true;
        }

        else if (id == R.id.refresh) {
            // Saves the scroll state first because expansion replaces the list and redraws the
            // adapter.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }

        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        else if (id == R.id.shuffle_mode_off) {
            // Neither shuffle item sets handled, so after changing the mode the item is also
            // passed to the superclass.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }

        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }

        else if (id == R.id.repeat_mode_off) {
            // The repeat items count as handled only when a list exists; without one the mode is
            // not changed and the superclass gets the item.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }

        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }

        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        // Any item not handled here goes to the superclass and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * The empty override replaces the superclass behavior, so nothing runs when the user leaves
     * the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means the swatch gave no background color, in which case the control bar keeps its
        // color but the text color is still applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controlGroup = (LinearLayout) findViewById(R.id.music_controls);
            if (controlGroup != null) {
                controlGroup.setBackgroundColor(toolbarColor);
            }
        }

        updateColors(textColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: the app's current permission is checked
        // directly rather than the result code, and when it is now granted the stored request
        // moves on to the storage permission step.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingPermissionArg != -1) {
                    requestStoragePermission(permissionRequestCode, pendingPermissionArg);
                }
            } else {
                permissionRequestCode = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        boolean handled = false;
        // Each of the three sound codes sets the stored track as that sound type when the first
        // result is granted; a denial does nothing but still counts as handled, so only other
        // codes reach the superclass.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted. Proceed with the operation.
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            }

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted. Proceed with the operation.
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            }

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
            }
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending state is cleared on every result, granted or not.
        permissionRequestCode = -1;
        pendingPermissionArg = -1;
    }

    // -------------------------------------------------------------------------
    // ContextMenuListener implementation

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track index and its group id picks the action, which is how
        // onContextItemSelected knows both; an invalid index adds nothing, and a null item still
        // gets a header but no info entry.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, since setAsRingtone refuses
            // ringtones without telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Downloadable tracks get the cache entries that onContextItemSelected handles.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                menu.add(MENU_GROUP_ENQUEUE, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_GROUP_CACHE, index, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(MENU_GROUP_REMOVE_FROM_CACHE, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(MENU_GROUP_RESET, index, Menu.NONE, R.string.audio_context_menu_reset);
                menu.add(MENU_GROUP_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
            }
        }
    }

    // -------------------------------------------------------------------------
    // ItemClickListener implementation

    @Override
    public void onItemClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateContextMenu;
        // AdapterView.INVALID_POSITION, which is -1, marks an item that did not come from this
        // menu and is passed to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;
        switch (item.getGroupId()) {
            // Stores the chosen item and opens the progress dialog; onPrepareDialog reads
            // pendingTrackItem and starts the fetch for it.
            case MENU_GROUP_INFO: {
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        pendingTrackItem = playlistItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }

            // On Android M and later the write-settings right is needed first; the request code
            // carries the sound type through every permission step and the track index travels as
            // the pending argument.
            case MENU_GROUP_RINGTONE: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                    }
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                    }
                }
                break;
            }

            case MENU_GROUP_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
                    }
                }
                break;
            }

            // Shares the chosen row rather than the playing track, with the same app-name fallback
            // as the toolbar share.
            case MENU_GROUP_SHARE: {
                if (shareAllowed) {
                    Intent sendIntent = null;

                    Playlist playlist = this.playlist;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String trackText = buildNowPlayingText(playlistItem);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to,
                                        AppResources.getAppName(this, appId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // Downloads the track and then plays it: the play intent, naming the track index,
            // player type 3, playlist id, manager prefix and title, is wrapped in a PendingIntent
            // that the cache service fires after the download.
            case MENU_GROUP_ENQUEUE: {
                boolean doDownload = false;

                if (this.playlist != null) {
                    AudioItem playlistItem = this.playlist.getItem(trackIndex);
                    if (playlistItem != null && playlistItem.isDownloadable()) {
                        boolean isLiveStream = playlistItem.type.isLiveStream();
                        if (!isLiveStream) {
                            doDownload = true;
                        }
                    }

                    if (doDownload) {
                        // Each PendingIntent gets its own code from IdGenerator because
                        // PendingIntents that differ only in extras are treated as the same one,
                        // which would let one overwrite another.
                        int requestCode = IdGenerator.next();

                        Playlist playlist = this.playlist;
                        String errorMessage = playlistItem.title;

                        Intent playIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio76015_PlaylistManager.getActionPrefix());

                        if (errorMessage != null && !errorMessage.isEmpty()) {
                            playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", errorMessage);
                        }

                        // The nested load intent lets the service reload Radio76015_playlist.json
                        // through the manager before playing.
                        Intent loadIntent = Radio76015_PlaylistManager.createLoadIntent(this, "Radio76015_playlist.json");
                        playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent afterDownloadIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);

                        // A bound cache service queues the download directly; otherwise the
                        // DOWNLOAD action is sent with the autoplay PendingIntent so the service
                        // performs the same work on start.
                        if (afterDownloadIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(playlistItem.uri, false, true, afterDownloadIntent);
                            } else {
                                Intent intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", afterDownloadIntent);
                                startService(intent);
                            }
                        } else {
                            // Without a PendingIntent the toast reports the failure and break
                            // leaves the case, skipping the analytics calls.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Plain download with autoplay off; live streams and non-downloadable items are
            // skipped, and the item is fetched again by index when the request is built.
            case MENU_GROUP_CACHE: {
                boolean doDownload = false;

                if (this.playlist != null) {
                    AudioItem playlistItem = this.playlist.getItem(trackIndex);
                    if (playlistItem != null && playlistItem.isDownloadable()) {
                        boolean isLiveStream = playlistItem.type.isLiveStream();
                        if (!isLiveStream) {
                            doDownload = true;
                        }
                    }
                }

                if (doDownload) {
                    if (audioCacheService != null) {
                        audioCacheService.download(this.playlist.getItem(trackIndex).uri);
                    } else {
                        String sourcePath = this.playlist.getItem(trackIndex).uri;
                        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", sourcePath);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }

            // Cancelling needs a bound cache service; there is no intent fallback as for download
            // and delete.
            case MENU_GROUP_REMOVE_FROM_CACHE: {
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = this.playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            }

            // Deletes the cached copy directly when bound, otherwise through the DELETE action of
            // the cache service.
            case MENU_GROUP_DELETE: {
                if (this.playlist != null) {
                    AudioItem playlistItem = this.playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(playlistItem.uri);
                        } else {
                            String sourcePath = playlistItem.uri;
                            Intent intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", sourcePath);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // If this row is the service's current track in this list, playback stops with
            // autoplay off and its saved progress is zeroed; any other row only has its progress
            // zeroed, which needs the cache service. The adapter is then redrawn.
            case MENU_GROUP_RESET: {
                if (audioService != null && playlist != null) {
                    boolean resetHere = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        resetHere = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        resetHere = true;
                    }

                    if (resetHere) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Both play groups behave like a row tap.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_UNPREPARED: {
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause and stop act only on the track the service is currently playing from this
            // list; any other row breaks out with handled still true, so the superclass never sees
            // it.
            case MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case MENU_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            // Unknown groups go to the superclass.
            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    // -------------------------------------------------------------------------
    // AudioService notifications

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles playback broadcasts only while the service plays this activity's list, so events
         * from another screen's list never touch these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();

            boolean isCurrentList = isPlayingCurrentPlaylist();
            if (!isCurrentList) {
                return;
            }

            if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(event)) {
                String stateMessage = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
                intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, since
                // valueOf rejects any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateMessage);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the seek bar
                    // and time to zero before the first position update.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Playing refreshes the title and time and starts the one-second progress
                    // updates when the service is playing.
                    case Playing: {
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    // Stopped is the only state that looks the seek bar up again after onStop
                    // dropped it; it also clears a title that shows anything other than no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Every state change redraws the rows so each row's playing indicator matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(event)) {
                // The same SEEK_POSITION value drives the seek bar and the time text; without a
                // seek bar only the text changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                // An empty text becomes no_track; while the service is stopped, new text is
                // blanked if the title already shows something other than no_track, e.g. a late
                // "Song A" after stop gives "".
                String status = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                status = "";
                            }
                        }
                    }
                }
                setTrackTitle(status);
            }

            else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(event)) {
                // A null error message leaves the title unchanged.
                String status = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Ringtone manager notifications

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both outcomes of SetRingtoneService are received and ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET".equals(event)) {
                // No action is taken when the ringtone has been set
            }
            else if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(event)) {
                // No action is taken on errors
            }
        }
    }

    // -------------------------------------------------------------------------
    // Playlist manager notifications

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's results; for load and expand the manager's current list replaces
         * the local one, with repeat reset to OFF and shuffle taken from getPlaylistMode.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();

            if ("com.pelsazo.Dubstep.Radio.Radio76015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                // Worked out before the list is replaced, so it compares against the old local
                // list: true when the service has no list or its list matches.
                boolean isCurrentList = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist savedList = Radio76015_PlaylistManager.getCurrentPlaylist();
                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first lets the new list inherit the service's current track index
                    // and player state before the adapter draws it.
                    syncPlaylistWithAudioService(playlist);
                    refreshPlaylistAdapter();
                    // Saving right after a load writes the list back with its updated modes and
                    // index.
                    savePlaylist();

                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null
                            && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }

            else if ("com.pelsazo.Dubstep.Radio.Radio76015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                // With no usable saved list, the list is rebuilt from the resource arrays.
                expandPlaylist();
            }

            else if ("com.pelsazo.Dubstep.Radio.Radio76015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
                // Same adoption as a load but without saving, since expandPlaylist asked the
                // manager to save after expanding; the spinner is hidden even when the manager had
                // no list.
                boolean isCurrentList = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist savedList = Radio76015_PlaylistManager.getCurrentPlaylist();
                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithAudioService(playlist);
                    refreshPlaylistAdapter();

                    if (isCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            }

            else if ("com.pelsazo.Dubstep.Radio.Radio76015.PlaylistManager.broadcast.ERROR".equals(event)) {
                // Load and save errors are ignored; only an expansion error ends the refresh
                // spinner.
                String playlistStatus = intent.getStringExtra(
                        "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Dialogs

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_TRACK_INFO shows the fetched details and DIALOG_GET_TRACK_INFO is the indeterminate
     * progress dialog shown while a task fetches them.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Kept so onPrepareDialog and onSaveInstanceState can reach the rows and scroll view of the
     * details dialog.
     */
    private View trackInfoView;
    /**
     * The track-info fields hold the text the details dialog shows; they are saved and restored
     * with the instance so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment details are posted until the dialog is confirmed or cancelled.
     */
    boolean showingTrackInfo;

    /**
     * Dialogs are the managed kind, created once and refilled in onPrepareDialog before each
     * showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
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
                break;
            }

            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the task and removes the dialog, so the
                // next showDialog builds a fresh one; without a task nothing is removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For the details dialog, each of the artist, album, year, stream-metadata and description
     * rows, with its heading and divider, is shown only when its string is non-empty; the title
     * falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                                    : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View headingView;
                View lineView;
                TextView itemView;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                itemView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (itemView != null) {
                        itemView.setText(trackInfoArtist);
                        itemView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                itemView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (itemView != null) {
                        itemView.setText(trackInfoAlbum);
                        itemView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                itemView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (itemView != null) {
                        itemView.setText(trackInfoYear);
                        itemView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                itemView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (itemView != null) {
                        itemView.setText(trackInfoShoutcast);
                        itemView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                itemView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (itemView != null) {
                        itemView.setText(trackInfoDescription);
                        itemView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted Runnable so it runs after
                        // the dialog is laid out, and only when a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (itemView != null) {
                        itemView.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == DIALOG_GET_TRACK_INFO) {
            // Starts the fetch for the pending item: live streams use StreamInfoTask, assets are
            // read through a file descriptor, and other tracks use RemoteInfoTask.
            final AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A stream is queried only when its non-null URI differs from lastBadHtml;
                    // otherwise the dialog opens straight away with empty info.
                    if (isDifferentFromLastBadHtml(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;

                        StreamInfoTask.LoadCallback callback = new StreamInfoTask.LoadCallback() {
                            @Override
                            public void onLoaded(TrackInfo2 trackInfo) {
                                showTrackInfo(pendingItem, trackInfo);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Only codes -3 and -1 keep the response text.
                                if (code == -3 || code == -1) {
                                    // The stored text is kept in the saved bundle and checked by
                                    // isDifferentFromLastBadHtml before later requests.
                                    lastBadHtml = html;
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingItem.uri });
                    } else {
                        showTrackInfo(pendingItem, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = pendingItem;

                    // The callback may run off the main thread, so the dialog swap is posted
                    // through handler; a null TrackInfo leaves album, artist and year empty.
                    TrackInfoCallback callback2 = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // The tags fill the rows that showTrackInfo leaves empty for streams.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        trackInfoTitle = pendingItem.title;
                                        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                        trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pendingItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are joined with the list's folder when it is non-empty, e.g.
                    // folder "radio" and file "a.mp3" give "radio/a.mp3".
                    boolean isAsset = pendingItem.isAsset();
                    if (isAsset) {
                        AssetInfoTask infoTask = new AssetInfoTask(callback2);
                        trackInfoTask = infoTask;
                        try {
                            String itemFile = pendingItem.uri;
                            String itemFolder = playlist != null ? playlist.folder : null;
                            String assetFilePath = itemFile;
                            if (!(itemFolder == null || "".equals(itemFolder))) {
                                assetFilePath = itemFolder + "/" + itemFile;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetFilePath);
                            infoTask.execute(new AssetFileDescriptor[] { assetFd });
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(pendingItem, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback2);
                        trackInfoTask = task;
                        task.execute(new String[] { pendingItem.uri });
                    }
                }
            }

            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Clears the task and pending item at once, then on the main thread swaps the progress dialog
     * for the details dialog.
     */
    private void showTrackInfo(final AudioItem pendingItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String titleText = "";
                    String shoutcastText = "";

                    // The empty marker is compared by reference with TrackInfo2.empty(); null or
                    // that marker shows only the item title and leaves the stream-metadata row
                    // empty.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                        titleText = pendingItem.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        // A known song title goes under the item title after two line separators,
                        // e.g. "Station", a blank line, then "Song A".
                        if (trackInfo.getSongTitle().length() > 0) {
                            titleText = pendingItem.title + lineSeparator + lineSeparator
                                    + trackInfo.getSongTitle();
                        } else {
                            titleText = pendingItem.title;
                        }

                        // A non-zero status picks the online text; current and unique listeners,
                        // peak, maximum and bitrate follow on their own lines.
                        shoutcastText = getString(
                                (trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline))
                                + lineSeparator;

                        shoutcastText += getString(
                                R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners)
                                + lineSeparator;

                        shoutcastText += getString(
                                R.string.metadata_peak_listeners,
                                trackInfo.peakListeners)
                                + lineSeparator;

                        shoutcastText += getString(
                                R.string.metadata_max_listeners,
                                trackInfo.maxListeners)
                                + lineSeparator;

                        shoutcastText += getString(
                                R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }

                    trackInfoTitle = titleText;
                    // Album, artist and year are cleared so onPrepareDialog hides those rows for
                    // streams.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = pendingItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBadHtml(pendingItem.uri);
                }
            });
        }
    }

    // -------------------------------------------------------------------------
    // Utility methods

    private final Handler handler = new Handler();

    /**
     * Last text put in the title view, kept even when the view is missing; it is compared with
     * no_track and saved in the bundle.
     */
    private String statusText;

    private void setTrackTitle(String title)
    {
        // The text is stored before the view lookup so it survives a missing view.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds the share line for one item and always wraps it in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Append the non-empty details in parentheses, separated by commas
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }

                if (audioItem.hasShareableUrl()) {
                    // The title is non-empty here, so the URI is always preceded by a space.
                    trackText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    trackText = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The stored PLAYLIST_MODE preference wins; otherwise the mode comes from the local list,
        // then the service, then SEQUENTIAL.
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }

            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }

            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        boolean canShowProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            canShowProgress = false;
        }

        // Without the menu item the spinner starts once the menu is created
        startProgressWhenReady = canShowProgress;
    }

    /**
     * Collapses the action view if there is one and drops any remembered request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls only while the service plays this list: the title is set only when
     * the view was dropped, a position of -1 shows 0:00, and the one-second updater is scheduled
     * while playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // The play/pause swap runs even when the service has no track.
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing this list; e.g. the service playing another screen's list
        // still shows play here.
        boolean shouldShowPause = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON; the result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76015.PlaylistManager.action.LOAD",
                null, this, Radio76015_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME",
                "Radio76015_playlist.json");
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Gives the manager a list with only path, source, modes and owner set, then passes the
     * resource array ids so the service fills in the tracks and saves the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76015.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio76015_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio76015/radio_playlist_403328_432666_76015";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio76015_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio76015_track_files);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio76015_track_titles);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio76015_track_descriptions);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio76015_track_types);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76015_playlist.json");
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until a PLAYLIST_EXPANDED or expansion-error broadcast hides it.
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later only swaps its list, then scrolls to the row
     * saved by savePlaybackState.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio76015);
            recyclerView.setAdapter(playlistAdapter);
        }

        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {

            // An autoplay request plays only when the service is stopped, or paused on another
            // list, so a list already playing is not restarted; autoPlayTrack is cleared either
            // way.
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
            } else {
                // With neither request pending nothing more happens.
                return;
            }

            autoPlayPending = false;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76015.PlaylistManager.action.SAVE",
                null, this, Radio76015_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76015_playlist.json");
        // The manager saves whatever list it holds as current, so the local list is handed over
        // before SAVE is sent.
        Radio76015_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Keeps the track position of the service when it plays the same list
    private void syncPlaylistWithAudioService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a different object, the lists must match or the method
                // returns without handing the list over.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is used when it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by URI, and -1 is left when not found.
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // Copying the service state keeps the rows' playing indicator right.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always ends up holding the new list, even when it had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Holds PLAYLIST_MODE and REPEAT_MODE, read back by getPlaylistMode and the repeat button.
        return getSharedPreferences(
                "com.pelsazo.Dubstep.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the list's player state and
     * current index, into this activity's private preferences; commit writes synchronously.
     */
    private void savePlaybackState() {
        int listIndex = RecyclerView.NO_POSITION;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                @SuppressLint("CommitPrefEdits")
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Sets the local index and, when the adapter has an item there and the service is bound, hands
     * the list to the service with autoplay off and starts playback at that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null
                ? playlistAdapter.getItem(index)
                : null;
        if (audioItem == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Radio76015.this, audioService.getClass());
            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is looked up again on the next update
            trackTitleView = null;

            // An unbound service is bound with the same intent; a bound one gets an immediate
            // control refresh.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True only when both objects exist and the service's list matches the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android M no write-settings right is needed, so it is reported as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Asks the cache service where the file would be and checks that it exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null
                && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Stores the request, then either asks for the storage permission, after a rationale dialog
     * when the platform suggests one, or acts at once when it is already granted.
     */
    private void requestStoragePermission(int requestCode, int pendingArg) {
        permissionRequestCode = requestCode;
        pendingPermissionArg = pendingArg;

        // Check for the external storage permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog reads the stored code, which still equals requestCode
                                // unless another request replaced it meanwhile.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Radio76015.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);

                                        break;

                                    // Listing default before the negative case makes any button
                                    // other than positive clear the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Canceled so don't do anything
                                        permissionRequestCode = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Canceled so don't do anything
                                permissionRequestCode = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                // Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }

        } else {
            // Already granted: the request code picks the sound type and the stored track is set
            // right away.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                    setAsRingtone(pendingArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                    setAsRingtone(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                    setAsRingtone(pendingArg, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestCode = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package;
     * onActivityResult continues the request under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingArg) {
        permissionRequestCode = requestCode;
        pendingPermissionArg = pendingArg;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Canceled so don't do anything
                                permissionRequestCode = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceled so don't do anything
                        permissionRequestCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The mode is applied to the local list, to the service's list when it has one, and to the
     * stored preference that getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            @SuppressLint("CommitPrefEdits")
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

    /**
     * Repeat goes to the service through its setter, to the local list and to the REPEAT_MODE
     * preference read by the repeat button.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean hasTelephony() {
        // Assumed present when no TelephonyManager is available; only a phone type of
        // PHONE_TYPE_NONE counts as absent.
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, and callers here pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resourceId);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, its text replaced on each call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // -------------------------------------------------------------------------
    // Constants

    private static final int MENU_GROUP_INFO = 6;
    /**
     * Context-menu group ids; each must be unique because onContextItemSelected switches on the
     * group while the item id carries the track index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_ENQUEUE = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_UNPREPARED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate.
     */
    private static final String BUNDLE_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_PENDING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Permission request codes; each also names the sound type that setAsRingtone will use.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    // -------------------------------------------------------------------------
    // Player information

    private Toast toast = null;

    /**
     * Buttons and text views are found lazily and may be null when the layout lacks them, so every
     * use checks first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Both colors are replaced by updateColors, which onCreate calls.
     */
    private int textColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    // -------------------------------------------------------------------------
    // Service implementation

    private boolean serviceBound = false;
    /**
     * serviceBinding is true from bindService until onStop, serviceBound from connection until
     * unbinding or disconnect.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * On connection the service instance is taken from the binder's serviceRef, the controls are
     * refreshed, and the blink starts when this list is paused.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            BlinkTimer timer = blinkTimer;
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timer != null) {
                        timer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty matching list in the service replaces the local one, so both share
                // one object and its current index; otherwise the local list is handed to the
                // service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean sameList = playlist.matches(servicePlaylist);
                    if (sameList) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay request is served here when the list was ready before the
                // service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    // -------------------------------------------------------------------------
    // Audio cache service implementation

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is pointed at audio_cache.dat and merges this screen's
            // Radio76015_cache.dat before the sync task checks each track.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio76015_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio76015.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Registered for cache status broadcasts but takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each track's cache record with the files on disk and with the player on a
     * background thread, returning whether anything changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio76015 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean dataChanged = false;
            Playlist current = activity.playlist;
            if (current != null
                && activity.audioCacheService != null) {
                // When NetworkState.isStorageAvailable reports false, every saved or downloaded
                // record is treated as having no file.
                boolean allowCellularData = NetworkState.isStorageAvailable();
                boolean autoDownloadEnabled = NetworkState.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist
                            = current.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    // When the service plays another list, AudioItem.empty() is the track compared
                    // against.
                    if (isCurrentPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    int trackCount = current.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem audioItem = current.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String filePath = audioItem.uri;
                        boolean isTrackSelected = audioItem.isSameAs(currentTrack);

                        // Only records the cache service reports as downloaded are checked against
                        // disk.
                        if (activity.audioCacheService.isDownloaded(filePath)) {
                            CacheItem cacheItem = activity.audioCacheService.getItemInfo(filePath);
                            // A saved record whose file is gone is marked not saved.
                            if (cacheItem.saved) {
                                if (!(allowCellularData && activity.cachedFileExists(cacheItem.fileName))) {
                                    // The copy in the cache is missing. Mark file as not saved.
                                    activity.audioCacheService.setItemSaved(filePath, false);
                                    dataChanged = true;
                                }
                            }

                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded record becomes saved when its file exists and goes
                                // back to NONE when it does not.
                                if (allowCellularData && activity.cachedFileExists(cacheItem.fileName)) {
                                    // Cache has a copy of the file. Mark file as cached.
                                    activity.audioCacheService.setItemSaved(filePath, true);
                                } else {
                                    // The copy in the cache is missing. Mark file as needing to be downloaded.
                                    activity.audioCacheService.setItemStatus(
                                            filePath,
                                            CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are downloaded here only when automatic downloads are
                            // on, and never for live streams.
                            if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            }

                            else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isTrackSelected)) {
                                // Not the selected media in the current playlist
                                activity.audioCacheService.setItemStatus(filePath, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }

                        // The selected track gets STREAMING, PLAYING or PAUSED from the service;
                        // in any other state it is left alone.
                        if (isCurrentPlaylist && isTrackSelected) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                // Playing the current media in the current playlist
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.audioCacheService.setItemStatus(filePath, newState);
                            dataChanged = true;
                        }
                    }
                } else {
                    // Without a playback service only the disk check runs, with no player-state
                    // updates.
                    int trackCount = current.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem audioItem = current.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String filePath = audioItem.uri;
                        if (activity.audioCacheService.isDownloaded(filePath)) {
                            CacheItem cacheItem = activity.audioCacheService.getItemInfo(filePath);
                            if (cacheItem.saved) {
                                if (allowCellularData && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                // The copy in the cache is missing. Mark file as not saved.
                                activity.audioCacheService.setItemSaved(filePath, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowCellularData && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemSaved(filePath, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            filePath,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }
                }
            } else if (current != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            // Redraws the rows only when the task was not cancelled and something changed.
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Ringtone manager implementation

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Checks in order that storage is mounted, a list exists, the index is valid, the item is not
     * a live stream and, for ringtones, that the device has a phone; then SetRingtoneService gets
     * the item, folder and type.
     */
    private void setAsRingtone(int menuId, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        final String statusMounted = Environment.MEDIA_MOUNTED;
        if (statusMounted.equals(externalStorageState)) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(menuId)) {
                    audioItem = currentPlaylist.getItem(menuId);
                }

                if (audioItem != null) {
                    boolean isLiveStream = audioItem.type.isLiveStream();
                    if (!isLiveStream) {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // -------------------------------------------------------------------------
    // Playlist manager implementation

    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // -------------------------------------------------------------------------
    // Shared broadcast manager implementation

    private LocalBroadcastManager broadcastManager;

    // -------------------------------------------------------------------------
    // AudioService media player implementation

    private AudioServiceReceiver audioReceiver;

    // -------------------------------------------------------------------------
    // Ads

    @Override
    public void onDelayedAdLoad()
    {
        // Each delayed ad load refills the same banner layout used in onCreate.
        super.onDelayedAdLoad();

        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);
    }

    // -------------------------------------------------------------------------
    // Player indicator implementation

    private boolean blinkVisible = false;

    /**
     * Each tick toggles the time view between visible and invisible, so it blinks while paused;
     * every caller that stops the timer also makes the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Updates the seek bar and time once a second and reposts itself only while the service is
     * playing; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // A progress of -1 is clamped by ProgressBar to its minimum, so the bar
                        // returns to the start.
                        seekBar.setProgress(currentPosition);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the time view once and ignores the call when the layout has none.
     */
    @SuppressLint("SetTextI18n")
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    // -------------------------------------------------------------------------
    // Colors

    private void updateColors(int textColor) {
        // Color.WHITE means use the toolbar theme's text color when the theme attribute exists;
        // any other color, such as one from the swatch, is used as given.
        if (textColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getThemeResId(
                    this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarTextColor =
                        ThemeUtils.getTextColor(
                                ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = toolbarTextColor;
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        // The secondary color starts as the text color and takes the theme's accent when a toolbar
        // theme is set.
        secondaryColor = this.textColor;
        int toolbarThemeId =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), this.textColor);
        }
        // The play, pause and stop icons are tinted with the text color through SRC_IN, keeping
        // their shapes.
        ImageView playArrow = (ImageView) findViewById(R.id.play);
        if (playArrow != null) {
            playArrow.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseArrow = (ImageView) findViewById(R.id.pause);
        if (pauseArrow != null) {
            pauseArrow.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.textColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.textColor);
        }
        ImageView stopArrow = (ImageView) findViewById(R.id.stop);
        if (stopArrow != null) {
            stopArrow.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Volatile, so a write made on any thread is seen by later reads; kept across recreation in
     * the bundle.
     */
    volatile String lastBadHtml;
    /**
     * The item whose details are being fetched; set before the progress dialog opens and cleared
     * when the result, cancellation or destruction ends the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Cancelled on dialog cancel and in onDestroy; null when no fetch is running.
     */
    TrackInfoTask trackInfoTask;

    /**
     * False for a null value or one equal to lastBadHtml, true otherwise.
     */
    private boolean isDifferentFromLastBadHtml(final String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

}
