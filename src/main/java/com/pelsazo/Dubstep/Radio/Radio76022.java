/*
 * Drives a radio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * and forwards play, pause, stop and track choices to a bound AudioService as intents, while
 * mirroring the service's state in the controls. onStart binds the playback and cache services and
 * registers four local broadcast receivers, and onStop unbinds and unregisters them, so UI updates
 * arrive only between those two calls. Expandable playlists are loaded, expanded and saved by
 * Radio76022_PlaylistManager, whose broadcasts replace the playlist field and resync the adapter
 * and the service. Context-menu actions set sounds through write-settings and storage-permission
 * checks, manage cached downloads through AudioCacheService, and fetch track or stream details
 * into a dialog whose state survives rotation through the saved bundle.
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
 * Registers itself in onCreate as the click listener of the play, pause and stop buttons, and in
 * setupPlaylistView as the adapter's item-click and context-menu listener. The inner receivers,
 * connections and tasks read and write its fields directly.
 */
public class Radio76022 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// constants

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids: 2 shows the collected track details and 3 is an indeterminate spinner.
	 * Showing 3 is what starts the fetch, because onPrepareDialog launches the task for
	 * pendingItem.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Request codes for the storage permission. The same values are kept in pendingPermissionMode,
	 * so onRequestPermissionsResult can map a grant back to ringtone, notification or alarm.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it and, if
	 * writing is now allowed, replays the pending sound request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Playlist file the manager loads from, expands into and saves to. loadPlaylist,
	 * expandPlaylist and savePlaylist pass it under EXTRA_FILENAME, and the reload intent of the
	 * download-and-play action also carries it.
	 */
	private static final String FILENAME = "Radio76022_playlist.json";
	/**
	 * Path given to each PlaylistExpander built here, both for the fixed playlist in onCreate and
	 * for the playlist handed to the manager in expandPlaylist.
	 */
	private static final String PLAYLIST_PATH = "Radio76022/radio_playlist_403328_432666_76022";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate. A key changed on only
	 * one side silently loses that value after rotation.
	 */
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
	private static final String BUNDLE_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_YEAR = "TrackInfoYear";
	private static final String BUNDLE_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_SCROLLY = "TrackInfoScrollY";
	private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	/**
	 * Intent extra keys read by AudioService, AudioCacheService and the playlist manager, so these
	 * strings must match what those services expect.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX";
	private static final String EXTRA_FROM_URI = "com.pelsazo.Dubstep.Radio.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.pelsazo.Dubstep.Radio.extra.AUTOPLAY";
	private static final String EXTRA_FILENAME = "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME";
	private static final String ACTION_CACHE_DOWNLOAD = "com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD";
	/**
	 * Local broadcast actions. The first five feed AudioServiceReceiver, the two ringtone actions
	 * feed SetRingtoneReceiver, and the five playlist actions feed PlaylistManagerReceiver;
	 * onStart registers all of these receivers.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.pelsazo.Dubstep.Radio.broadcast.ERROR";
	private static final String BROADCAST_RINGTONE_SET = "com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.pelsazo.Dubstep.Radio.Radio76022.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelsazo.Dubstep.Radio.Radio76022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.pelsazo.Dubstep.Radio.Radio76022.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelsazo.Dubstep.Radio.Radio76022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.pelsazo.Dubstep.Radio.Radio76022.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so one helper is shared by every instance of this activity; isParentReachable
	 * delegates to it.
	 */
	private static AndromoActivity.ActivityHelper sHelper = new AndromoActivity.ActivityHelper();

	// AudioService stuff
	
	int appId = -1;
	/**
	 * Keys in the preferences from getAudioPrefs. The stored values are enum names read back with
	 * valueOf, so they must stay valid ShuffleMode and RepeatMode names.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Extra key for the player type. Where this activity puts it on an intent, the value is 3.
	 */
	private static final String PLAYER_TYPE = "com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE";
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
    /**
     * Sound request mode and playlist index that wait on a permission or write-settings answer; -1
     * in both means nothing is pending. The completing and declining paths of the request flow
     * reset them.
     */
    private int pendingPermissionMode = -1;
    private int pendingTrackIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private Toast toast = null;
	private int baseColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * serviceBound is set by onServiceConnected. serviceStartRequested marks a bind that has
	 * already been sent, so onStart does not bind again before the connection arrives. onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Set from bindService's return value in onStart and again in onServiceConnected; onStop
	 * unbinds only when it is true.
	 */
	private boolean cacheServiceBound;
	/**
	 * Cleared in onCreate. When true, setupPlaylistView or onServiceConnected starts track 0 once
	 * and then clears it.
	 */
	private boolean shouldAutoPlay;
	/**
	 * True when the track resources describe a playlist the manager must expand; it decides
	 * whether onRestart and onStop talk to the manager. needRefreshAction keeps the refresh item
	 * in the options menu, and refreshSpinning records that the spinner should run once that menu
	 * item exists.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	
	// UI elements
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
	 * be saved and restored on rotation.
	 */
	private String statusText;
	private TextView titleView;
	/**
	 * Bound to the thread that creates the activity. Task callbacks post their dialog changes
	 * through it so those changes run on that thread.
	 */
	private final Handler handler = new Handler();
    private PlaylistLoader progressTask;

	// dialogs and menu

	private int swatchColor;
	/**
	 * Track-info dialog state. The strings are filled by setStreamTrackInfo or by the tag callback
	 * and shown by onPrepareDialog. They are saved with the scroll offset, so a recreated dialog
	 * shows the same text.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoYear;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	View trackInfoView;
	/**
	 * Item whose details are being fetched, and the task fetching them. pendingItem is saved as a
	 * parcelable, and onCreate treats a restored one like a showing dialog when it picks the load
	 * age. Both are cleared when the result is shown or the spinner is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * hasNewBadHtml compares a stream's URL with it to decide whether to query the stream. It is
	 * set from the error callback's html for codes -3 and -1 and is kept across rotation in the
	 * bundle.
	 */
	volatile String lastBadHtml;

	// handle rotations
	
	private int rotation = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. setupPlaylistView
	 * or onServiceConnected plays it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return sHelper.isParentReachable(this, "material");
	}

	@Override
	public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// set to false if we don't want SystemColors to change the window color
		return false;
	}

	/**
	 * A swatch of -1 leaves the controls bar background alone. applyColors still runs, and it
	 * treats a divider color of -1 as a request for the toolbar theme's text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int dividerColor)
	{
		if (swatch != -1)
		{
			swatchColor = swatch;
			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			if (view != null)
			{
				view.setBackgroundColor(swatchColor);
			}
		}
		applyColors(dividerColor);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio76022_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Builds the controls and restores dialog and spinner state. It then either asks the playlist
	 * manager for the expandable playlist or builds a fixed one from the track resource arrays.
	 * audioService is still null here because onStart does the binding, so any auto-play waits for
	 * the service connection.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		// Fetched here because onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Becomes true when a track-info dialog was showing or its fetch was in progress, so the
		// playlist then loads with a max age of 0 instead of 86400000.
		boolean showingTrackInfoRestore = false;

		// set Toolbar title

		setToolbarTitle(R.string.Radio76022_activity_title);

		// create UI elements
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The radio controls layout replaces the stub. With an inflated id of -1, the new root
			// keeps whatever id its own layout gives it.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1); // don't inflate with the same ID
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already set, and wired only if found, so a layout
		// without one of them still works.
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
		// The layout must provide R.id.recycler, because it is used here and in playTrack without
		// a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Theme id is resolved once; the share actions pass it to AppResources.getAppName for the
		// fallback text.
		if (appId == -1)
		{
			appId = AppResources.getThemeId(this);
		}
        // Restores what onSaveInstanceState wrote; a missing key reads as false, null or 0.
        if (savedInstanceState != null)
        {
			// restore transient state here
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			showingTrackInfoRestore = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            // A saved pendingItem means the info spinner was up. That counts as a showing dialog
            // when the load age is chosen below.
            pendingItem = (AudioItem)savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null)
			{
				showingTrackInfoRestore = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_SCROLLY, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			// Puts the saved status line back into the title view before any service update
			// arrives.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			// A spinner that was running is recorded, so onCreateOptionsMenu restarts it once the
			// refresh item exists.
			refreshSpinning = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

		// see if we were called from the app's notification
		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			// AutoPlayTrack names a track to start once the playlist and the service are both
			// ready; it is -1 when absent.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		shouldAutoPlay = false;
		// When the manager is idle, the expandable flag is computed fresh here. When it is busy,
		// its result will arrive by broadcast, so only the flags are set up.
		if (!Radio76022_PlaylistManager.isLoading(this))
		{
			// only get playlist expanded state if service isn't already loading it
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76022_track_types, R.array.Radio76022_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// For an expandable playlist, this asks the manager to load the saved file with a
				// max age of 86400000 ms (one day), or 0 while a track-info dialog is involved.
				// PlaylistManagerReceiver takes over when the manager answers.
				loadPlaylist(!showingTrackInfo && !showingTrackInfoRestore ? 86400000L : 0L);
			}
			else
			{
				// Fixed playlist built straight from the resource arrays. Files, titles,
				// descriptions and types are paired by index, and the shuffle mode comes from the
				// stored preference.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_PATH;
				Playlist.PlaylistExpander resources = expander.addTracks(this,
					R.array.Radio76022_track_files,
					R.array.Radio76022_track_titles,
					R.array.Radio76022_track_descriptions,
					R.array.Radio76022_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.ownerClassName = getClass().getName();
				playlist = resources.build();
				setupPlaylistView();
			}
		}
		else
		{
			// On a recreation the saved bundle already supplied these flags, so they are computed
			// only on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio76022_track_types, R.array.Radio76022_track_files);
				needRefreshAction = playlistExpandable;
			}
			// PlaylistManager is running, but which step is it doing?
			if (Radio76022_PlaylistManager.isExpanding(this))
			{
				// The manager is expanding, so the refresh spinner runs until PLAYLIST_EXPANDED or
				// an expanding error arrives.
				startRefreshSpinner();
			}
		}
		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// create View

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// rotation stays -1 if no display is returned.
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// apply initial colors
		applyColors(-1);
	}

	/**
	 * Mirror of onCreate's restore. The dialog's scroll offset is read from the live view only
	 * while the dialog is showing; otherwise the key is left out and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
        // Written only while a fetch is pending. Its presence on restore is what marks the spinner
        // state.
        if (pendingItem != null)
        {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null)
				{
					trackInfoScrollY = v.getScrollY();
					outState.putInt(BUNDLE_SCROLLY, trackInfoScrollY);
				}
			}
		}
		outState.putString(BUNDLE_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_YEAR, trackInfoYear);
		outState.putString(BUNDLE_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState )
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    protected void onResume()
	{
        super.onResume();
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Binds the playback and cache services and registers the four local receivers. Each step is
	 * skipped when it is already done, so a second onStart without an onStop neither binds nor
	 * registers twice. updatePlayback then refreshes the controls if a service reference is
	 * already held.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStartRequested)
		{
			serviceStartRequested = true;
			// Bound with the START action and player type 3. BIND_AUTO_CREATE creates the service
			// if needed, and onServiceConnected receives it.
			Intent intent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra(PLAYER_TYPE, 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			// bindService returns false when the service cannot be bound; the flag then stays
			// false, so onStop does not unbind.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			// CATEGORY_DEFAULT is added to each filter, so a broadcast must carry either no
			// category or only that one to match.
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (cacheReceiver == null)
		{
			// Any of these four cache broadcasts triggers a CacheSyncTask pass through
			// AudioCacheServiceReceiver.
			IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
			filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
			filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// Has no effect until audioService is set and is playing this playlist.
		updatePlayback();
	}

	/**
	 * Only expandable playlists are refreshed on return. An EXPANDED status starts a new expansion
	 * and returns; SAVED reloads the file with the 86400000 max age. Any other status leaves the
	 * list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			// refresh playlist if necessary
			AdManager.reset();
			PlaylistStatus status = Radio76022_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the list scroll position and the player state each time the screen loses focus, so
	 * setupPlaylistView can scroll back after recreation.
	 */
	@Override
	protected void onPause()
	{
        super.onPause();

		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
	 * the cache pass. It then unbinds both services and unregisters the receivers, so no broadcast
	 * reaches this screen until the next onStart. Cached views are dropped so that later lookups
	 * find them again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		stopBlinking();

		if (playlistExpandable && !Radio76022_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Clearing serviceStartRequested lets the next onStart bind again. audioService keeps its
		// reference after unbinding; only onDestroy sets it to null.
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		// unregister broadcast receivers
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
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// With titleView null, the next updatePlayback also rewrites the title from the service.
		titleView = null;
		seekBar = null;
        // Also clears refreshSpinning, so a spinner stopped here is not restored by
        // onCreateOptionsMenu.
        stopRefreshSpinner();
	}

	/**
	 * Cancels a track-info fetch that is still running, and drops the item and service references
	 * before the activity goes away.
	 */
	@Override
	protected void onDestroy()
	{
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
	 * Records the first fully visible row, falling back to row 0 when no row is fully visible,
	 * together with the playlist's player state and current index. commit writes synchronously, so
	 * the values are stored before the method returns.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int currIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currIndex == RecyclerView.NO_POSITION)
			{
				currIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", currIndex);
					if (playlist != null)
					{
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Negative positions are ignored; any other row starts that track through playTrack.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

    /**
     * Each entry carries the row position as its item id and the action as its group id, which
     * onContextItemSelected switches on. The ringtone entry appears only on phones, and a null
     * item gets a generic header and no info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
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
                if (ringtoneAllowed && isPhoneDevice())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
				if (shareAllowed)
				{
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
				// Cache entries for files that can be downloaded; live streams have no end.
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
    }

    /**
     * Reads the row position back from the item id. Every handled group ends in return true, even
     * when a break leaves the switch because the action was not allowed. Other groups and an id of
     * -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Ringtone, notification and alarm share one shape. If the app may write system
                // settings, the request goes on to the storage-permission step. Otherwise the
                // write-settings screen opens first, and its result resumes the request in
                // onActivityResult.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSetSound(REQUEST_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_RINGTONE, position);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSetSound(REQUEST_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestSetSound(REQUEST_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettings(REQUEST_ALARM, position);
                        }
                        return true;
                    }
                    break;

                case 4:
                    if (shareAllowed)
                    {
                        // Shares one text line for the chosen item. buildNowPlayingText wraps it
                        // in the listening_to string, and the app name is the fallback when that
                        // text is empty.
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null)
                            {
                                String title = buildNowPlayingText(item2);
                                if (title.length() == 0)
                                {
                                    title = getString(R.string.listening_to, AppResources.getAppName(this, appId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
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

				// The item is parked in pendingItem before the spinner is shown, because
				// onPrepareDialog reads it there to start the fetch.
				case 6:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null)
						{
							item2.type.isLiveStream();
							pendingItem = item2;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;

				// 11 = player items

				case 11:
					// Download and play: a PendingIntent for the PLAY action, carrying this track,
					// the playlist id, the manager prefix and the title, is handed to the cache
					// service together with the download request.
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
						{
							// Distinct request codes from IdGenerator keep each PendingIntent from
							// matching an existing one with the same action and target. With flags
							// 0, a match would return the old PendingIntent with its old extras.
							final int requestId = IdGenerator.next();
							Playlist p = playlist;
							final String name = item2.title;
							Intent playIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra(EXTRA_TRACK_INDEX, position);
							playIntent.putExtra(PLAYER_TYPE, 3);
							if (p != null)
							{
								playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", p.id);
							}
							playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76022_PlaylistManager.getActionPrefix());
							if (name != null && !name.isEmpty())
							{
								playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", name);
							}
							// A PendingIntent for the manager's load of FILENAME is attached as
							// the PLAYLIST_LOAD_INTENT extra.
							Intent loadIntent = Radio76022_PlaylistManager.createLoadIntent(this, FILENAME);
							playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if (playPendingIntent == null)
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							// With the cache service bound, the call is direct. Otherwise the same
							// request goes out as a DOWNLOAD intent to AudioCacheService, carrying
							// the URI, the autoplay flag and the play intent.
							if (cacheService != null)
							{
								cacheService.queueDownload(item2.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
									getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(EXTRA_FROM_URI, item2.uri);
								cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
								cacheIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					return true;

				// Download only: the same two routes as above, but with autoplay false and no play
				// intent.
				case 12:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(item2.uri);
							}
							else
							{
								Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
									getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(EXTRA_FROM_URI, item2.uri);
								cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
								startService(cacheIntent);
							}
							return true;
						}
					}
					break;

				// Cancelling needs the bound service. Without it nothing happens, and the event
				// still counts as handled.
				case 13:
					if (playlist != null && cacheService != null)
					{
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null)
						{
							cacheService.cancelDownload(item2.uri);
							return true;
						}
					}
					break;

				// Groups 14 and 15 both play the chosen row, just as a tap would.
				case 14:
				case 15:
					playTrack(position);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					return true;

				// Pause and stop (groups 16 and 17) act only when the service's playlist is this
				// one and the chosen row is its current track.
				case 16:
					if (audioService != null && playlist != null)
					{
						boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean isThisTrack = isThisPlaylist && playlist.isCurrentIndex(position);
						if (isThisTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null)
					{
						boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean isThisTrack = isThisPlaylist && playlist.isCurrentIndex(position);
						if (isThisTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
					break;

				// Reset sets the cached progress back to 0, and stops playback first if the row is
				// the playing track. The list refreshes only when something was reset and the
				// adapter exists.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean isThisTrack = isThisPlaylist && playlist.isCurrentIndex(position);
						boolean found = false;
						if (isThisTrack)
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(position), 0);
							}
							found = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(position), 0);
								found = true;
							}
						}
						if (found)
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

				// Delete goes direct when the cache service is bound, and otherwise through a
				// DELETE intent carrying the URI.
				case 19:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteItem(item2.uri);
								return true;
							}
							else
							{
								Intent cacheIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(EXTRA_FROM_URI, item2.uri);
								startService(cacheIntent);
								return true;
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Play hands this playlist to the service and starts at its current index, or at 0 without a
	 * playlist. Prev and next go to the service when it is playing this playlist; otherwise they
	 * only move the local cursor and redraw the rows. The shuffle and repeat indicators cycle the
	 * stored modes.
	 */
	@Override
    public void onClick(View v)
	{
        if (v != null)
        {
    		int id = v.getId();
    		if (id == R.id.play)
    		{
    			if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					playIntent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra(PLAYER_TYPE, 3);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
    		}
    		else if (id == R.id.pause)
    		{
    			if (audioService != null)
    			{
    				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    				startService(pauseIntent);
    			}
    		}
    		else if (id == R.id.stop)
    		{
    			if (audioService != null)
    			{
    				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(stopIntent);
    			}
    		}
    		else if (id == R.id.prev)
    		{
    			if (isPlayingPlaylist())
    			{
    				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
    				startService(prevIntent);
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
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
    				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    				startService(nextIntent);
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
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
				// getPlaylistMode returns.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
				// stored name with OFF as the default. valueOf throws IllegalArgumentException if
				// the stored text is not a RepeatMode name.
				Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString(REPEAT_MODE, "OFF"));
				switch (mode)
				{
					case OFF:		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
					case ONE_TRACK:	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
					case ALL_TRACKS:setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
					default: break;
				}
			}
		}
	}

	/**
	 * Tints the play, pause and stop icons and the title and time text with one base color. With
	 * -1, the color is the toolbar theme's text color; if no toolbar theme is found, the previous
	 * baseColor field is kept. accentColor is derived from that base through the same theme.
	 */
	private void applyColors(int baseColor)
	{
		if (baseColor == -1)
		{
			// use Toolbar color
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				this.baseColor = baseColor;
			}
		}
		else
		{
			this.baseColor = baseColor;
		}
		accentColor = this.baseColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.baseColor);
		}
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(this.baseColor);
		}
		TextView currentTitle = (TextView)findViewById(R.id.time_current);
		if (currentTitle != null)
		{
			currentTitle.setTextColor(this.baseColor);
		}
		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null)
		{
			stopImage.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks the manager to load FILENAME, passing maxAge as MAX_AGE_MILLISECS. The answer comes
	 * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.pelsazo.Dubstep.Radio.Radio76022.PlaylistManager.action.LOAD", null, this, Radio76022_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, FILENAME);
		loadIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Starts a fresh expansion. A playlist built without adding tracks, but carrying the path,
	 * source, shuffle mode and owner, is first stored in the manager. The intent then names the
	 * resource arrays to fill it from and asks for a save afterwards. PLAYLIST_EXPANDED or an
	 * expanding error stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.pelsazo.Dubstep.Radio.Radio76022.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio76022_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_PATH;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio76022_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76022_track_files);
		expandIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76022_track_titles);
		expandIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76022_track_descriptions);
		expandIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76022_track_types);
		expandIntent.putExtra(EXTRA_FILENAME, FILENAME);
		expandIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * This method makes sure the RecyclerView has the correct adapter and syncs to the current Playlist
	 */
	private void setupPlaylistView()
	{
		// Nothing can be done before onCreate has found the list view.
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once, with this activity as its click and menu listener; later
		// calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76022);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// restore last scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls back to the row stored by savePlaybackPosition, or to row 0 if none was
			// stored.
			int currIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(currIndex);
			}
		}

		// start a requested track if the service is idle
		if (playlist != null && audioService != null)
		{
			// A requested track wins over plain auto-play. It starts only if the service is
			// stopped, or paused on another playlist, so a paused track of this playlist is left
			// alone; the request is dropped either way. Example: AutoPlayTrack 3 with the service
			// stopped plays row 3 and sets autoPlayTrack back to -1.
			if (autoPlayTrack >= 0)
			{
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!shouldAutoPlay)
				{
					return;
				}
				boolean isThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))
				{
					playTrack(0);
				}
			}
			shouldAutoPlay = false;
		}
	}
	
	// Implementation
	
	private void playTrack(int trackIndex)
	{
		// The cursor moves even when nothing gets played, so the next tap on play starts from
		// here. The item comes from the adapter, and the method stops if there is no item or no
		// service.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = ((PlaylistAdapter)adapter).getItem(trackIndex);
        }
        if (item == null || audioService == null)
		{
			return;
		}

		// The service gets this playlist before the PLAY intent is sent, so the index refers to
		// it.
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		
		playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);

		// start service and bind to it
		startService(playIntent);
		// Cleared so that updatePlayback looks the title view up again and writes the service's
		// now-playing text.
		titleView = null;
		// If the service is not yet bound, it is bound with the same intent and onServiceConnected
		// then updates the UI; otherwise the UI is updated at once.
		if (!serviceBound)
		{
			serviceStartRequested = true;
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updatePlayback();
		}
	}
		/**
		 * Connection to AudioService. On connect it takes the service from the binder, refreshes
		 * the controls, and blinks the time if this playlist is paused. It then reconciles
		 * playlists: a non-empty service playlist that isSameAs this one replaces it, so both
		 * share one cursor. An empty or missing service playlist receives this one, and a
		 * different one is left alone. A pending auto-play request runs last.
		 */
		private ServiceConnection playbackConnection = new ServiceConnection()
    	{
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service)
			{
				// The checks below allow for a null result here.
				audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				serviceBound = true;
				updatePlayback();
				if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
				// if UI is up, first copy the UI Playlist changes to the service's playlist
				if (playlist != null && audioService != null)
				{
					Playlist p = audioService.getPlaylist();
					if (p != null && p.size() != 0)
					{
						if (playlist.isSameAs(p))
						{
							// use the service's playlist
							playlist = p;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// update Adapter
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(p);
							}
						}
					}
					else
					{
						// service doesn't have a playlist - send current one to it
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					// A requested track is played first and clears both auto-play flags; otherwise
					// plain auto-play starts row 0.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						shouldAutoPlay = false;
						return;
					}
					if (shouldAutoPlay)
					{
						playTrack(0);
						shouldAutoPlay = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(final ComponentName name)
			{
				serviceBound = false;
			}
    	};
	
	/**
	 * Connection to AudioCacheService. On connect it selects the shared cache file and merges this
	 * screen's own cache file into it. Disconnect clears the bound flag but keeps the cacheService
	 * reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;

			// set online file cache
			cacheService.setCurrentFile("audio_cache.dat");

			// merge old cache file if present
			cacheService.mergeCache("Radio76022_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			cacheServiceBound = false;
			progressTask = null;
		}
	};

	/**
	 * Holds at most one pass. A new cache broadcast cancels the old pass, and onStop cancels it as
	 * well.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * Each tick flips the time view. blinkVisible starts false, so the first tick hides the view
	 * and the second shows it again; stopBlinking makes the view visible at the end.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				// blink time view
				if (timeCurrentView != null)
				{
					if (blinkVisible)
					{
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					else
					{
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
	
	private boolean blinkVisible = false;
	
	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int id;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}
	
	/**
	 * Produces the string radio_event.
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	
    /**
     * Collapses the refresh item's action view if the menu item exists, and clears refreshSpinning
     * either way, so a recreated menu does not restart the spinner.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }
    
    /**
     * Expands the action view now when the refresh item exists. Otherwise it only sets
     * refreshSpinning, which onCreateOptionsMenu checks after it finds the item.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            // start the spinner once the menu item exists
            refreshSpinning = true;
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Needs the time view. It leaves the view visible, so stopping in the hidden phase does not
     * leave the time blank.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the seek bar and the time display to the start, looking the seek bar up again if
     * onStop dropped it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * True when the bound service's playlist isSameAs this screen's. Most UI updates depend on
     * this test.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

	/**
	 * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean isPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * False for a missing service or an empty path; otherwise it checks for the file at the path
	 * the cache service maps the name to.
	 */
	private boolean cacheFileExists(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * The playlist is handed over through a static setter before the SAVE intent starts, so the
	 * manager saves this object.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.pelsazo.Dubstep.Radio.Radio76022.PlaylistManager.action.SAVE", null, this, Radio76022_PlaylistManager.class);
		saveIntent.putExtra(EXTRA_FILENAME, FILENAME);
		Radio76022_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	
	/**
	 * Refreshes the title, time and buttons from the service, but only while the service is
	 * playing this playlist.
	 */
	private void updatePlayback()
	{
		// switch UI to current playlist and track
        if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (titleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				// A position of -1 shows 0:00; otherwise TimeFormatter turns the position into
				// text.
				int position = audioService.getPosition();
				String totalTime = (position != -1) ? TimeFormatter.format(position) : "0:00";
				setCurrentTime(totalTime);

				// While playing, progressUpdater is posted one second later, and from then on it
				// keeps posting itself.
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// keep the time display updated
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}

			updateControls(audioService.isPlaying());
		}
    }

	private void setCurrentTime(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text survives rotation through
	 * the bundle.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Runs about once a second while the service plays. It updates the seek bar when present,
	 * otherwise only the time text, and reposts itself on whichever view it used. It stops
	 * reposting as soon as the service is no longer playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						String totalTime = TimeFormatter.format(pos);
						setCurrentTime(totalTime);
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						String totalTime = TimeFormatter.format(pos);
						setCurrentTime(totalTime);
					}
					else
					{
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Pause is shown and play hidden only while the service is playing this playlist; in every
	 * other case play is shown.
	 */
	private void updateControls(boolean isPlaying)
	{
		boolean isThisPlaylist = (isPlaying && isPlayingPlaylist());
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isThisPlaylist)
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
			if (isThisPlaylist)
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
	 * Entry point for setting a sound once writing settings is allowed; the mode doubles as the
	 * permission request code. With storage permission granted, the sound is set at once.
	 * Otherwise a rationale is shown when the platform asks for one, or the permission is
	 * requested directly, and the answer arrives in onRequestPermissionsResult.
	 */
	private void requestSetSound(int mode, int itemId)
    {
        pendingPermissionMode = mode;
        pendingTrackIndex = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio76022.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionMode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionMode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionMode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request), l, cl);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
            }
        }
        else
        {
            switch (mode)
            {
                case REQUEST_RINGTONE: setSound(itemId, RingtoneManager.TYPE_RINGTONE); break;
                case REQUEST_NOTIFICATION: setSound(itemId, RingtoneManager.TYPE_NOTIFICATION); break;
                case REQUEST_ALARM: setSound(itemId, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            pendingPermissionMode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps the request code to a sound type, and sets that sound for the stored track only if the
     * first result is granted. The pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionMode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need first, then on OK opens the system write-settings screen for this package.
     * The answer comes back through onActivityResult with REQUEST_CODE_WRITE_SETTINGS. Cancel or
     * back clears the pending pair.
     */
    private void requestWriteSettings(int mode, int itemId)
    {
        pendingPermissionMode = mode;
        pendingTrackIndex = itemId;
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionMode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionMode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request), l, cl);
    }

	/**
	 * Below API level M there is no separate grant to check, so this returns true.
	 */
	private boolean canWriteSettings()
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
	}

	/**
	 * Back from the write-settings screen. If writing is now allowed and a request is pending, it
	 * resumes through requestSetSound, which still checks the storage permission; otherwise the
	 * pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check which request we're responding to
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionMode != -1 && pendingTrackIndex != -1)
				{
					requestSetSound(pendingPermissionMode, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionMode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showStreamInfo(final AudioItem item, final TrackInfo2 stats)
	{
		// The pending fetch is cleared at once; the dialog swap is posted to the handler so it
		// runs on the handler's thread.
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);
					setStreamTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	private void setStreamTrackInfo(AudioItem item, TrackInfo2 stats)
	{
		String shoutcastInfo;
		// A stats object identical to TrackInfo2.empty() counts as no stats. The title is then
		// just the item title, and the stream section stays empty, which hides it in the dialog.
		if (stats != null && stats != TrackInfo2.empty())
		{
			String newLine = System.getProperty("line.separator");
			// A non-empty song title is appended after a blank line. For example, item "Station"
			// and song "Tune" give "Station\n\nTune", using the platform line separator. The
			// status text picks the online or offline string depending on whether stats.status is
			// non-zero.
			trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + newLine + newLine + stats.getSongTitle() : item.title;
			shoutcastInfo = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ newLine
				+ getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))
				+ newLine
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))
				+ newLine
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))
				+ newLine
				+ getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are emptied, so their rows are hidden for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * For the info dialog, each of five sections shows its heading, rule and text only when its
	 * string is non-empty. For the spinner, preparing it is what starts the fetch. Because managed
	 * dialogs are recreated after a restart, this also restarts a fetch from the restored
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (artist != null)
						{
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (artist != null)
						{
							artist.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (album != null)
						{
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (album != null)
						{
							album.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (year != null)
						{
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (year != null)
						{
							year.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null)
						{
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (shoutcast != null)
						{
							shoutcast.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView desc = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (desc != null)
						{
							desc.setText(trackInfoDescription);
							desc.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied after layout by posting to the
							// scroll view.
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
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (desc != null)
						{
							desc.setVisibility(View.GONE);
						}
					}
				}
				break;
            case DIALOG_GET_TRACK_INFO:
			{
				// Copied into a final local, so the callbacks keep using this item even if
				// pendingItem changes later.
				final AudioItem p = pendingItem;
				if (p != null)
				{
					if (p.type.isLiveStream())
					{
						// A live stream is queried only when its URL is non-null and differs from
						// lastBadHtml. Otherwise the dialog opens at once with
						// TrackInfo2.empty(), so only the item title and description appear.
						if (hasNewBadHtml(p.uri))
						{
							pendingItem = p;
							StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.LoadCallback()
							{
								@Override
								public void onLoaded(TrackInfo2 stats)
								{
									showStreamInfo(p, stats);
								}

								@Override
								public void onError(String html, int code)
								{
									// Only codes -3 and -1 keep the page in lastBadHtml, so it is
									// not asked again.
									if (code == -3 || code == -1)
									{
										lastBadHtml = html;
									}
								}
							});
							// Kept in pendingTask, so cancelling the spinner or destroying the
							// activity can cancel the task.
							pendingTask = streamTask;
							streamTask.execute(new String[] { p.uri });
							return;
						}
						showStreamInfo(p, TrackInfo2.empty());
						return;
					}
					// Files get their tags through a TrackInfoCallback. The result resets all five
					// strings, keeps only a non-empty artist, album and year, and then swaps the
					// spinner for the info dialog.
					pendingItem = p;
					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo tags)
						{
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										pendingTask = null;
										pendingItem = null;
										removeDialog(DIALOG_GET_TRACK_INFO);
										trackInfoTitle = p.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										if (tags != null)
										{
											String artist = tags.artist;
											if (artist != null && artist.length() > 0)
											{
												trackInfoArtist = artist;
											}
											String album = tags.album;
											if (album != null && album.length() > 0)
											{
												trackInfoAlbum = album;
											}
											String year = tags.year;
											if (year != null && year.length() > 0)
											{
												trackInfoYear = year;
											}
										}
										trackInfoDescription = p.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};

					if (p.isAsset())
					{
						AssetInfoTask newTask = new AssetInfoTask(listener);
						pendingTask = newTask;
						try
						{
							String streamURL = p.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is the playlist folder plus a slash when the folder
							// is non-empty, otherwise the URI alone. Example: folder music and URI
							// a.mp3 give music/a.mp3.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + streamURL : streamURL;
							newTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// If the asset cannot be opened, the dialog still appears, showing
							// only the item title and description.
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GET_TRACK_INFO);
										trackInfoTitle = p.title;
										trackInfoDescription = p.description;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
						return;
					}
					// Any other item is fetched by URI in a RemoteInfoTask that feeds the same
					// callback.
					RemoteInfoTask downloadTask = new RemoteInfoTask(listener);
					pendingTask = downloadTask;
					downloadTask.execute(new String[] { p.uri });
					return;
				}
				// With no pending item there is nothing to fetch, so the spinner removes itself.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadHtml; a null URL is never queried.
	 */
	private boolean hasNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * The share item is pinned to the action bar with its icon, or removed. The refresh item is
	 * kept only when needRefreshAction is set, and a deferred spinner request is honored now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				// restore refresh spinner
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onDelayedAdLoad()
    {
		// Reloads the content ad into the same container onCreate used.
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
	
	/**
	 * For the info dialog, the view is kept in trackInfoView, and OK or cancel clears
	 * showingTrackInfo so the dialog is not saved as open. For the spinner, cancelling it while a
	 * task runs cancels that task and removes the dialog, so the next request builds a fresh
	 * spinner and restarts the fetch in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton
						(
							android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int item)
								{
									showingTrackInfo = false;
								}
							}
						)
					.setOnCancelListener
						(
							new DialogInterface.OnCancelListener()
							{
								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							}
						)
					.create();
				break;
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				dlg = progressDialog;
				break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * tracked marks an item handled here. Untracked items, including the shuffle choices and any
	 * repeat choice made without a playlist, go to the superclass, whose answer decides the return
	 * value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		boolean tracked = false;
		switch (id)
		{
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
                tracked = true;
				break;
			case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                tracked = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				tracked = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				tracked = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				tracked = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					tracked = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					tracked = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					tracked = true;
				}
				break;
			// Share text prefers the service's now-playing text, unless it is empty or equals the
			// no_track string, and adds the current item's URI when it is shareable. Without a
			// service track it uses the playlist's current item, and the app name is the last
			// fallback.
			case R.id.share:
			{
				String title = "";
				if (audioService != null && audioService.hasTrack())
				{
					// use title provided by MediaPlayer
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						// show track / station specific title
						title = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUrl())
					{
						if (title.length() > 0)
						{
							title += " ";
						}
						title += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					title = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (title.length() == 0)
				{
					title = getString(R.string.listening_to, AppResources.getAppName(this, appId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");

				intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
				startActivity(intent);

				tracked = true;
				break;
			}
			default:
				break;
		}
		
		if (!tracked)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}
		
		return true;
	}

    /**
     * Formats one item as listening_to text. A non-empty album, artist and item.year follow the
     * title in parentheses, separated by commas, and a shareable URI is appended. Example: title
     * Song, album A, artist B and an empty year give Song (A, B). With no title only the URI is
     * used, and a null item gives listening_to with an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String albumTitle = item.album;
                String artistName = item.artist;
                String albumArtist = item.year;
                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbumArtist = (albumArtist != null && albumArtist.length() > 0);

                title = itemTitle;
                if (hasAlbum || hasArtist || hasAlbumArtist)
                {
                    title = itemTitle + " (";
                    if (hasAlbum)
                    {
                        title += albumTitle;
                        if (hasArtist)
                        {
                            title += ", " + artistName;
                        }
                        if (hasAlbumArtist)
                        {
                            title += ", " + albumArtist;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artistName;
                        if (hasAlbumArtist)
                        {
                            title += ", " + albumArtist;
                        }
                    }
                    else if (hasAlbumArtist)
                    {
                        title += albumArtist;
                    }
                    title += ")";
                }

                if (item.hasShareableUrl())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

	/**
	 * Applies the mode to this playlist and to the service's playlist, stores it under
	 * PLAYLIST_MODE, and shows a toast only when text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;
		}
        Playlist p = null;
        if (audioService != null)
        {
			p = audioService.getPlaylist();
        }
        if (p != null)
		{
			p.shuffleMode = newMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PLAYLIST_MODE, newMode.name());
				ed.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Works like setShuffleMode, except that the service gets the mode through setRepeatMode
	 * rather than a field write.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(REPEAT_MODE, newMode.name());
				ed.commit();
			}
		}
		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * One preferences file holds the shuffle and repeat choices that onClick and getPlaylistMode
	 * read.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference comes first. Without one, the mode comes from this playlist, then from
	 * the service, and finally defaults to SEQUENTIAL. contains is checked first because valueOf
	 * of the empty default would throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = getAudioPrefs().contains(PLAYLIST_MODE) ? Playlist.ShuffleMode.valueOf(getAudioPrefs().getString(PLAYLIST_MODE, "")) : null;
		if (mode == null)
		{
			if (playlist != null)
			{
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
	 * Reuses one Toast, so quick mode changes replace the visible text rather than queueing new
	 * toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionRationale(String messageStr, DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(messageStr)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and not a ringtone on a device without a phone. Each failure shows its own toast. On
     * success, SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setSound(int itemId, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(itemId))
				{
					item = playlist.getItem(itemId);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String typeName = getSoundTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent setIntent = new Intent(this, SetRingtoneService.class);
							setIntent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
							setIntent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setIntent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setIntent);
						}
					}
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
		}
		else
		{
			String soundTypeName = getSoundTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves a new playlist into the service while keeping the playing track selected. A playlist
	 * that does not match the service's is not handed over at all. Otherwise the position is the
	 * service's current index if it still holds the playing item, or else found by item and then
	 * by URI in the new list. Example: the old index is -1 while the service plays X, row 5 of the
	 * new list, so the cursor moves to 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist svcP = audioService.getPlaylist();
			if (svcP != null)
			{
				Playlist.prepare();
				if (svcP != newPlaylist)
				{
					if (!svcP.matches(newPlaylist))
					{
						return;
					}
					int position = svcP.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(svcP.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem track = audioService.getCurrentItem();
						if (track != null)
						{
							position = newPlaylist.indexOf(track);
							if (position == -1)
							{
								position = newPlaylist.indexOfUri(track.uri);
							}
						}
						else
						{
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
    
    // BroadcastReceiver implementations
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED maps
		 * each state onto the controls and then redraws the rows; the state extra must be a
		 * PlaybackState name, or valueOf throws.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist())
			{
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action))
			{
				String stateString = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE, 0);
				
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// set pause enabled
						updateControls(true);
						stopBlinking();
						
						// reset SeekBar position
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Stopped clears the title unless it already shows no_track.
					case Stopped:
						resetSeekBar();
						// set play enabled
						updateControls(false);
						stopBlinking();
			
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
						
					case Playing:
					{
						updatePlayback();

						// set pause enabled
						updateControls(true);
						stopBlinking();
						break;
					}
					// Paused shows play and starts the time blink, which the Preparing, Stopped
					// and Playing states stop.
					case Paused:
						// set play enabled
						updateControls(false);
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
			}
			else if (BROADCAST_POSITION_CHANGED.equals(action))
			{
				// The seek bar is looked up again if it is missing; the position extra defaults to
				// 0.
				if (seekBar != null || (seekBar = (SeekBar) findViewById(R.id.seekbar)) != null)
				{
					// update SeekBar and time display
					int pos = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String totalTime = TimeFormatter.format(pos);
					setCurrentTime(totalTime);
				}
				else
				{
					int pos = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
					String totalTime = TimeFormatter.format(pos);
					setCurrentTime(totalTime);
				}
			}
			else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				// Empty text becomes the no_track string. Non-empty text that arrives while the
				// service is stopped is blanked, unless the title already shows no_track.
				String nowPlayingText = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if (BROADCAST_TRACK_CHANGED.equals(action))
			{
    	    }
			else if (BROADCAST_ERROR.equals(action))
			{
				// An error message replaces the title line; a missing message leaves the title
				// unchanged.
				String errorMessage = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Each broadcast it receives replaces the running pass, so only the newest CacheSyncTask can
	 * refresh the list.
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
			cacheTask.activity = Radio76022.this;
			cacheTask.execute();
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!BROADCAST_RINGTONE_SET.equals(action))
			{
				BROADCAST_RINGTONE_ERROR.equals(action);
			}
		}
	}
	
    /**
     * Reacts to the manager's broadcasts. LOADED and EXPANDED adopt the manager's playlist with
     * repeat OFF and the stored shuffle mode, sync it into the service and rebind the list; LOADED
     * also saves it and refreshes playback. NOT_LOADED starts an expansion, and an expanding error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                // Decided before the field is replaced: the service takes the new list only if it
                // has no playlist or is on the previous version of this one.
                boolean startPlayback = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist p = Radio76022_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					syncServicePlaylist(playlist);
                    setupPlaylistView();
                    // Saved right away. The EXPANDED branch skips this step because expandPlaylist
                    // already asks the manager to save after expanding.
                    savePlaylist();
                    if (startPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
					updatePlayback();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
				boolean startPlayback = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist p = Radio76022_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					syncServicePlaylist(playlist);
                    setupPlaylistView();
                    if (startPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
				}
				stopRefreshSpinner();
			}
			else if (BROADCAST_PLAYLIST_SAVED.equals(action))
			{
			}
			else if (BROADCAST_PLAYLIST_ERROR.equals(action))
			{
				// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING changes the
				// UI.
				String statusStr = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
                    		stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache records with the files on disk and with the player,
	 * reading the activity's fields from the worker thread. activity must be set before execute.
	 * The pass returns whether any record changed, and onPostExecute redraws the list only for a
	 * finished pass that changed something.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio76022 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist current = activity.playlist;
			Playlist playlist = current;
			boolean changed = false;
			if (current != null && activity.cacheService != null)
			{
				// Read once per pass, so a change in storage or settings during the loop is seen
				// only by the next pass.
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean autoDownload = NetworkState.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isThisPlaylist = current.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, items are compared against
					// AudioItem.empty() rather than a real current item.
					AudioItem currentItem = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = current.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = current.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItemInfo(uri);
								// A saved record whose file is gone, or whose storage is
								// unavailable, loses its saved flag. A DOWNLOADED record that is
								// not yet saved becomes saved if its file exists, and falls back
								// to NONE if not.
								if (cacheItem.saved)
								{
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setItemSaved(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto-download is on. Items
								// still marked PLAYING or STREAMING that are no longer the
								// service's current track become STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !isCurrent))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. When the service is neither, the
							// record is left untouched and the loop moves to the next item.
							if (isThisPlaylist && isCurrent)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service only the file checks run; a record that needs no change
					// continues without setting changed.
					int count = current.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = current.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItemInfo(uri);
								if (cacheItem.saved)
								{
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setItemSaved(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.cacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (current != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled pass does not redraw the list.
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
