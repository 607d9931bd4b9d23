/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls that drive a bound
 * AudioService, and keeps the screen in step with it through local broadcasts. The playlist is
 * built straight from resource arrays or, when those arrays are expandable, fetched from the
 * playlist manager service, whose broadcasts replace the playlist field, pass it to the audio
 * service and redraw the list. onStart binds the audio and cache services and registers the
 * receivers, and onStop undoes both. Cache broadcasts start a background task that reconciles
 * cache records with files and playback. Context menu entries carry their action as group id and
 * their row as item id.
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener. Playback commands mostly reach the service as startService intents built
 * from the action names the service reports, while playlist, auto-play and mode changes are set
 * directly on the bound instance.
 */
public class Radio202874 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared across instances; here it only answers isParentReachable, called with the "material"
	 * argument.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 marks the value as not resolved yet; onCreate replaces it with the theme id from
	 * AppResources, and the share paths later pass it to getAppName for the fallback text.
	 */
	int accentColor = -1;

	/**
	 * Text shown by the track info dialog: fillTrackInfo writes these fields, onPrepareDialog
	 * reads them, and they survive recreation through the instance-state bundle under the
	 * TrackInfo keys.
	 */
	String trackArtist;
	String trackTitle;
	String trackAlbum;
	String trackYear;
	String trackDescription;
	String trackShoutcast;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog. It is captured only while the dialog is showing,
	 * reapplied after the description is laid out, and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private PlaylistLoader cacheObserver;
	/**
	 * True from showDialog(2) until the dialog's OK or cancel. While it is true, onCreate loads
	 * the playlist cache with a max age of 0, and onSaveInstanceState records the dialog's scroll
	 * offset.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. Non-null means a fetch is under way; it is saved in
	 * the bundle so onCreate can tell a fetch was interrupted, and it is cleared when
	 * showTrackInfo runs, when the progress dialog is cancelled, or when an asset cannot be
	 * opened.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTaskRef;
	/**
	 * A URI that isNewTrack compares against: a live stream whose URI equals it is shown with
	 * empty info instead of being queried again. It is carried across recreation in the bundle.
	 */
	volatile String lastBadHtml;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Pending set-as request. The code is 1, 2 or 3 for ringtone, notification or alarm, and the
	 * type field holds the playlist index of the chosen item. Both are -1 when nothing is pending;
	 * the dialogs' cancel paths, the permission result and a refused settings grant reset them.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;
	private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private CacheSyncTask infoTask;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	/**
	 * Tint for the control icons and texts; applyThemeColors overwrites this starting value when a
	 * toolbar theme resolves or when an explicit colour arrives from onToolbarSwatchReady.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarTextColorAlt = -536870913;
	private int toolbarColor;

	/**
	 * serviceBound is set by the connection callback, while bindingInProgress covers the gap
	 * between bindService and that callback so onStart does not bind twice. onStop clears both
	 * when it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private String statusText;
	/**
	 * Feature switches for the context menu entries and the share action; they start true and
	 * nothing in this class changes them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	/**
	 * True when the resource arrays need the playlist manager to expand them. Then onStop saves
	 * the playlist, onRestart reloads or re-expands it, and the refresh menu item is kept.
	 */
	private boolean playlistExpandable;
	private boolean shareAllowed = true;
	private boolean shareAlways = true;
	/**
	 * Requests playing row 0 once both a service and a playlist are present. onCreate sets it
	 * false, and each path that acts on it clears it afterwards.
	 */
	private boolean autoPlayFirst;
	private boolean retainingConfig;
	private MenuItem refreshItem;
	/**
	 * Set when refresh progress is wanted before the options menu exists; onCreateOptionsMenu then
	 * shows it. It is saved across recreation so a running expansion keeps its indicator.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the refresh menu item is kept; on a fresh start it follows playlistExpandable.
	 */
	private boolean needRefresh;
	/**
	 * Created on the thread that builds the activity, so runnables posted to it from track-info
	 * callbacks run where dialogs can be shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row to play once service and playlist are ready, taken from the AutoPlayTrack intent extra,
	 * with -1 meaning none. It is cleared after its first use so a later bind or list refresh does
	 * not replay it.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The service instance comes from the binder's serviceRef; the steps below still check
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Runs first so the title, time and buttons reflect playback that was already going on
			// before this activity bound.
			refreshControls();

			// Paused playback on this screen's list makes the elapsed time blink, the same as the
			// Paused broadcast does.
			if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkRunner != null)
				{
					blinkRunner.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist bsl = audioService.getPlaylist();

				// A service with no playlist, or an empty one, is given this list with auto-play
				// off, so just opening the screen starts nothing.
				if (bsl == null || bsl.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When the service already plays an equal list, its instance is adopted both
					// here and in the adapter, so current index and player state are shared
					// instead of tracked twice. A service playing a different list is left
					// untouched.
					if (playlist.matches(bsl))
					{
						playlist = bsl;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(bsl);
						}
					}
				}

				// An explicit track from the launch intent wins over autoPlayFirst; both are
				// cleared so the start happens only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// drops it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Points the cache service at the shared cache file and then merges this screen's own
			// cache file into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Radio202874_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// The observer belongs to the connection, so it is dropped with it.
			cacheObserver = null;
		}
	};

	private boolean blinkState = false;
	/**
	 * Each tick toggles the elapsed-time view between visible and invisible; blinkState flips
	 * every tick, so two ticks bring the view back. Every stop site sets the view VISIBLE again
	 * because the blink can stop on an invisible phase.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkState)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Polls the service position and reposts itself one second later only while the service is
	 * playing, so the polling ends by itself when playback stops or pauses. A position of -1 shows
	 * "0:00". It posts on the seek bar when one exists, otherwise on the time view.
	 */
	private Runnable progressRunner = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{

				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunner, 1000);
					}
				}
				else
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						setTimeText(TimeFormatter.format(progress));
					}
					else
					{
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressRunner, 1000);
					}
				}
			}
		}
	};

	/**
	 * Lowercases "Radio_event", giving "radio_event".
	 */
	static private String buildEventName()
	{
		String s = "Radio" + "_event";
		return s.toLowerCase();
	}

	/**
	 * Asks the playlist manager service to expand the resource arrays into a full playlist. A
	 * skeleton playlist with this screen's path, the effective shuffle mode and repeat OFF goes to
	 * the manager through its static setter, while the intent carries the four array ids, the JSON
	 * file name and a save-after-expanding flag. The answer comes back as a PLAYLIST_EXPANDED or
	 * ERROR broadcast; until then the refresh item shows progress.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio202874.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio202874_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio202874/radio_playlist_403328_432666_202874";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist imported = expander.build();
		Radio202874_PlaylistManager.setCurrentPlaylist(imported);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio202874_track_files);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio202874_track_titles);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio202874_track_descriptions);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio202874_track_types);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio202874_playlist.json");
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Binds the current playlist to the RecyclerView, creating the adapter once and afterwards
	 * only swapping its playlist. It then scrolls to the row savePlaybackState stored as
	 * listIndex, 0 if none was stored.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
		{
			return;
		}

		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio202874));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}

		// Auto-play only starts when it will not cut into other playback: the service must be
		// stopped, or paused on a different list. Example: service paused on this same list and
		// autoPlayTrack 2 means nothing plays, yet autoPlayTrack is still reset to -1. With
		// neither request pending the method returns early.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist bsl = audioService.getPlaylist();
				boolean sameList = playlist.matches(bsl);
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				Playlist bsl = audioService.getPlaylist();
				boolean sameList = playlist.matches(bsl);
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
	 * getPreferences, which keeps this activity's list position and player state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A stored choice wins; otherwise the mode comes from the loaded playlist, then from the
	 * service, then defaults to SEQUENTIAL. A stored string that is not a ShuffleMode name makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", "")) : null;

		if (mode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Gate for most UI updates: true only when the service is present and its playlist matches
	 * this screen's, so broadcasts about another screen's playback are ignored.
	 */
	private boolean isPlayingCurrent()
	{
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Expanding the refresh item's action view shows the progress; with no menu yet the request is
	 * remembered and onCreateOptionsMenu replays it.
	 */
	private void updateRefreshItem()
	{

		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}

	/**
	 * Collapses the progress view if there is one and forgets any remembered request either way.
	 */
	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	/**
	 * Updates the control bar from the service, but only while it plays this screen's list. The
	 * title is rewritten only when trackTitleView is null, which playTrack forces so the new
	 * track's text appears. While playing, the position poll is scheduled one second out.
	 */
	private void refreshControls()
	{
		if (audioService != null && isPlayingCurrent())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTitleText(audioService.getNowPlayingText());
				}

				int progress = audioService.getPosition();
				if (progress != -1)
				{
					setTimeText(TimeFormatter.format(progress));
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.postDelayed(progressRunner, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * statusText is kept even when the view is missing, so it is saved with the instance state and
	 * restored in onCreate. The view is looked up lazily and cached until onStop or playTrack
	 * clears it.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Play and pause are shown as a pair: pause only while playing this screen's list, play
	 * otherwise. Passing true is not enough when the service is on another list. Each button is
	 * looked up once and cached.
	 */
	private void updateControls(boolean playing)
	{
		final boolean playingCurrent = playing && isPlayingCurrent();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playingCurrent)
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playingCurrent)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isParentReachable(this, "material");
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
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio202874_activity_title);

		// The controls layout is inflated into the stub; an inflated id of -1, View.NO_ID, leaves
		// the inflated root with the id from its own layout. If inflation yields nothing the stub
		// is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// The layout must contain the recycler view, since it is used without a null check here
		// and later in playTrack and the menu handlers. Fixed size lets it skip re-measuring
		// itself when row contents change.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppResources.getThemeId(this);
		}

		boolean trackInfoTaskRunning = false;

		// Restores the fields that onSaveInstanceState wrote under the same keys; a saved
		// pendingItem means a track info fetch was interrupted by recreation, which later forces a
		// fresh cache load.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				trackInfoTaskRunning = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Set at once so the control bar shows the last status before the service
				// reconnects.
				setTitleText(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Nothing else in onCreate sets this again, so only an explicit AutoPlayTrack extra can
		// start playback when the screen opens.
		autoPlayFirst = false;
		// The manager is still loading or expanding. On a fresh start only expandability is worked out,
		// and the refresh progress is shown if an expansion is still running.
		if (Radio202874_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio202874_track_types, R.array.Radio202874_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio202874_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}
		else
		{
			// With the manager idle, expandable arrays start a cache load. The max age is 0 while
			// the info dialog is shown or its fetch was interrupted, otherwise 24 * 3600 * 1000 =
			// 86,400,000 ms, one day. The PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
			// continues the flow.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio202874_track_types, R.array.Radio202874_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				loadPlaylistCache((showingTrackInfo || trackInfoTaskRunning) ? 0 : (24 * 3600 * 1000));
			}
			else
			{
				// Non-expandable arrays become the playlist directly, with no manager round trip,
				// and the list is shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.path = "Radio202874/radio_playlist_403328_432666_202874";
				expander = expander.addTracks(this, R.array.Radio202874_track_files, R.array.Radio202874_track_titles, R.array.Radio202874_track_descriptions, R.array.Radio202874_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();

				playlist = expander.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null)
		{
			displayRotation = d.getRotation();
		}

		// -1 asks applyThemeColors to take the text colour from the toolbar theme;
		// onToolbarSwatchReady may repaint later with a real colour.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Builds share text from an item: the title followed by whichever of artist, album and year
	 * are non-empty, comma separated in parentheses, then the URI when it is shareable. Example:
	 * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With no title the
	 * URI alone is used. Every path wraps the text in the listening_to string, even an empty text.
	 */
	private String describeTrack(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String description = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					description = description + " (";

					if (hasArtist)
					{
						description = description + artist;
						if (hasAlbum)
						{
							description = description + ", " + album;
						}
						if (hasYear)
						{
							description = description + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						description = description + album;
						if (hasYear)
						{
							description = description + ", " + year;
						}
					}
					else if (hasYear)
					{
						description = description + year;
					}

					description = description + ")";
				}

				if (item.hasShareableUrl())
				{
					if (description.length() > 0)
					{
						description = description + " ";
					}
					description = description + item.uri;
				}

				text = description;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				text = item.uri;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Negative positions are ignored; any other row is played through playTrack.
	 */
	@Override
	public final void onItemClick(int pos)
	{
		if (pos < 0)
		{
			return;
		}

		playTrack(pos);

		String eventName = buildEventName();
		String act = this.getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Play hands this screen's list to the service and asks it to play the list's
				// current index, or 0 with no list, with the same player type 3 used throughout
				// this class.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					i.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
					i.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
					startService(i);

					String eventName = buildEventName();
					String act = this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list the service moves the track; otherwise only the
				// local index moves and the list redraws so the highlighted row follows, without
				// starting playback.
				if (isPlayingCurrent())
				{
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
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
				if (isPlayingCurrent())
				{
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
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
				// Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode
				// getPlaylistMode reports, not just the stored one.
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
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the stored
				// value with "OFF" as the default when nothing is stored.
				Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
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
				}
			}
		}
	}

	/**
	 * Applies the mode to both the local playlist and the service's, which may be the same object,
	 * then stores it with commit so it is written before returning. A toast appears only for
	 * non-empty info; the options menu passes null to change silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String info)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist bsl = null;
		if (audioService != null)
		{
			bsl = audioService.getPlaylist();
		}

		if (bsl != null)
		{
			bsl.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (info != null && info.length() > 0)
		{
			showToast(info);
		}
	}

	/**
	 * Same order as the shuffle setter, except the service is told through its own setRepeatMode
	 * instead of a direct field write on its playlist; the stored REPEAT_MODE is what the repeat
	 * button reads next time.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String info)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (info != null && info.length() > 0)
		{
			showToast(info);
		}
	}

	/**
	 * Plays one row. The index is set on the local list first, then the item is read back from the
	 * adapter; with no adapter or no item at that index nothing is sent. The service gets this
	 * list with auto-play off and a play intent for the index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(index) : null;

		if (track != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
				startService(i);

				// Nulling the cached title view makes refreshControls write the new track's title.
				trackTitleView = null;

				// When not yet bound, the play intent itself is used to bind, and the connection
				// callback refreshes the controls; when bound, they refresh now.
				if (!serviceBound)
				{
					bindingInProgress = true;
					bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshControls();
				}
			}
		}
	}


	/**
	 * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds as the
	 * allowed age; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistCache(long maxAge)
	{
		Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio202874.PlaylistManager.action.LOAD", null, this, Radio202874_PlaylistManager.class);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio202874_playlist.json");
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	// Brings the playlist's cache states in line with the files on disk and the service's playback.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the cache receiver before execute; every read in doInBackground goes through it.
		 */
		Radio202874 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			Playlist current = activity.playlist;
			if (current != null && activity.audioCacheService != null)
			{
				boolean autoLoad = NetworkState.isStorageAvailable();
				boolean autoDownload = NetworkState.isAutoDownloadEnabled();
				int count;
				// Without a bound audio service only the file check runs; the other branch also
				// starts queued downloads and mirrors playback state.
				if (activity.audioService == null)
				{
					count = current.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = current.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							CacheItem cacheItem;
							if (activity.audioCacheService.isDownloaded(uri))
							{
								cacheItem = activity.audioCacheService.getItemInfo(uri);
								boolean stillPresent = cacheItem.saved;
								if (stillPresent)
								{
									if (!autoLoad || activity.audioCacheService == null || !(cacheItem.fileName != null && cacheItem.fileName.length() > 0) ||
											!new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
									{
										activity.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (autoLoad && activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
											new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
									{
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// When the service plays another list, the empty placeholder item matches no
					// row, so no row counts as current.
					boolean playingCurrent = current.matches(activity.audioService.getPlaylist());
					AudioItem playingItem = playingCurrent ? activity.audioService.getCurrentItem() :
							AudioItem.empty();
					count = current.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = current.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean currentItem = item.isSameAs(playingItem);

							CacheItem cacheItem;
							if (activity.audioCacheService.isDownloaded(uri))
							{
								cacheItem = activity.audioCacheService.getItemInfo(uri);
								boolean stillPresent = cacheItem.saved;
								if (stillPresent)
								{
									if (!autoLoad || activity.audioCacheService == null || !(cacheItem.fileName != null && cacheItem.fileName.length() > 0) ||
											!new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
									{
										activity.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (autoLoad && activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
											new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
									{
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// With auto-download on, a QUEUED record starts downloading when
								// the item is downloadable and not a live stream. A record still
								// marked PLAYING or STREAMING that is not the service's current
								// item is set to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !(item.type.isLiveStream()))
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!playingCurrent || !currentItem))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state the loop
							// moves on without counting a change. This step runs whether or not
							// the item is downloaded.
							if (playingCurrent && currentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}
								else
								{
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (current != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// No redraw after cancel or when no record changed.
			final Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Codes 1, 2 and 3 select ringtone, notification or alarm, and pendingRequestType carries the
	 * item index. Only the first grant result is read, and the pending pair is cleared after every
	 * code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = -1;
		this.pendingRequestType = -1;
	}

	/**
	 * Second step of a set-as request, after write-settings access. If storage write permission is
	 * missing, the system is asked, first through a rationale dialog when one is advised, and the
	 * request ends in onRequestPermissionsResult. If the permission is already held, the sound is
	 * set at once.
	 */
	private void requestSetAs(int requestCode, int itemIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingRequestType = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The stored code is passed so the result lands in the matching
								// case of onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio202874.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio202874.this.pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio202874.this.pendingRequestCode = -1;
								Radio202874.this.pendingRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						Radio202874.this.pendingRequestCode = -1;
						Radio202874.this.pendingRequestType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Permission already held: the sound is set now and the pending pair cleared, since no
			// result callback will come.
			switch (requestCode)
			{
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.pendingRequestCode = -1;
			this.pendingRequestType = -1;
		}
	}

	/**
	 * First step of a set-as request when the system write-settings permission is missing: after
	 * confirmation the settings screen for this package opens with request code 50, and
	 * onActivityResult continues with requestSetAs if access was granted.
	 */
	private void requestWriteSettings(int requestCode, int itemIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingRequestType = itemIndex;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Radio202874.this.pendingRequestCode = -1;
						Radio202874.this.pendingRequestType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				Radio202874.this.pendingRequestCode = -1;
				Radio202874.this.pendingRequestType = -1;
			}
		});
	}

	/**
	 * Before API 23 writing settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		boolean ok = true;

		if (android.os.Build.VERSION.SDK_INT >= 23)
		{
			ok = Settings.System.canWrite(this);
		}

		return ok;
	}

	/**
	 * Only a reported PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as
	 * having one.
	 */
	private boolean hasPhone()
	{
		boolean hasPhone = true;

		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasPhone = false;
			}
		}

		return hasPhone;
	}

	/**
	 * Checks run in order, each failure ending in a toast: external storage mounted, a playlist
	 * present, a valid index, not a live stream, and phone hardware for a ringtone. The work
	 * itself is done by SetRingtoneService, given the item, the playlist folder and the sound
	 * type.
	 */
	private void setAsSound(int itemIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			String type_title = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, type_title);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		else
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) :
						null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String type_title = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, type_title);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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
	}

	/**
	 * Only the three RingtoneManager types are mapped and any other throws; the callers here pass
	 * only those three.
	 */
	private String getSoundTypeName(int type)
	{
		String type_title = null;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				type_title = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				type_title = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				type_title = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return type_title;
	}

	/**
	 * Request 50 is the write-settings screen. If access is now granted and a request is pending,
	 * the storage-permission step runs; if not, the pending request is dropped. The base class
	 * sees every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestType != -1)
				{
					requestSetAs(pendingRequestCode, pendingRequestType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio202874_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Handles service broadcasts only while the service plays this screen's list. State changes
	 * update buttons, time, blinking and title, and then the whole list is redrawn so row
	 * indicators follow the state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingCurrent())
			{
				if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action))
				{
					String stateStr = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
					int playerType = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);

					// The state extra is parsed with valueOf, so it must be an exact PlaybackState
					// name.
					switch (AudioService.PlaybackState.valueOf(stateStr))
					{
						// Preparing already shows pause, stops blinking and zeroes the time, so
						// the bar looks active before sound starts.
						case Preparing:
							if (audioService != null)
							{
								setTitleText(audioService.getNowPlayingText());
							}
							updateControls(true);
							if (blinkRunner != null && timeCurrentView != null)
							{
								blinkRunner.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;

						// Playing goes through refreshControls, which restarts the one-second
						// position poll.
						case Playing:
							refreshControls();
							updateControls(true);
							if (blinkRunner != null && timeCurrentView != null)
							{
								blinkRunner.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;

						// Paused shows play and starts the time blink; the poll ends by itself
						// once the service stops playing.
						case Paused:
							updateControls(false);
							if (blinkRunner != null)
							{
								blinkRunner.start();
							}
							break;

						// Stopped resets the bar to zero and clears the title, unless the title
						// already shows the no-track text.
						case Stopped:
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updateControls(false);
							if (blinkRunner != null && timeCurrentView != null)
							{
								blinkRunner.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{

								setTitleText("");
							}
							break;

						default:
							break;
					}

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action))
				{
					// The position extra defaults to 0 when missing.
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// Empty text becomes the no-track string. While stopped, new text is replaced
					// by an empty title unless the current title is the no-track string, matching
					// the Stopped case above.
					String text = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
					if (text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}
					setTitleText(text);
				}
				else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action))
				{
					// A service error replaces the title with its message; a missing message
					// leaves the title as is.
					String message = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");

					if (message != null)
					{
						setTitleText(message);
					}
				}
			}
		}
	}

	/**
	 * Reacts to playlist manager results. LOADED and EXPANDED both replace the playlist with the
	 * manager's current one, force repeat OFF and the effective shuffle mode, sync it into the
	 * service and redraw; LOADED also saves it back and refreshes controls, while EXPANDED hides
	 * the refresh progress. NOT_LOADED falls back to expanding, and only an expansion error is
	 * acted on.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pelsazo.Dubstep.Radio.Radio202874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field changes: true when the service has no list or
				// holds one matching the old list. It can only be true with a non-null
				// audioService, which the setPlaylist call below relies on.
				boolean sameList = false;
				if (audioService != null)
				{
					sameList = (audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist));
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio202874_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();

					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshControls();

					if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkRunner != null)
						{
							blinkRunner.start();
						}
					}
				}
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio202874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable cached file, so the resource arrays are expanded instead.
				expandPlaylist();
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio202874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean sameList = false;
				if (audioService != null)
				{
					sameList = (audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist));
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio202874_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// No save request here, since the expand intent already asked the manager to
					// save after expanding.
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (sameList)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshItem();
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio202874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio202874.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra is parsed with valueOf, so it must be an exact
					// PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Cache records changed, so they are checked again against the files and the player.
			if (infoTask != null)
			{
				// A running sync is cancelled first so only the newest one can redraw.
				infoTask.cancel(true);
			}
			infoTask = new CacheSyncTask();
			infoTask.activity = Radio202874.this;
			infoTask.execute();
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
			}
			else if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			// When the service already holds a list that is a different object from this screen's,
			// the new list is handed over only if it matches, with its current index aligned to
			// the service's current item. Example: service list index 4 holds the service's
			// current item, so the new list gets index 4; otherwise the item is searched in the
			// new list, first as an item and then by URI, and a -1 result leaves the new list's
			// index unchanged.
			if (current != null)
			{
				Playlist.prepare();
				if (current != playlist)
				{
					if (!current.matches(newPlaylist))
					{
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied so the list and its rows show it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A bgColor of -1 means no background colour; the control bar is repainted only for a real
	 * one, while the text colours always update.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * A textColor of -1 means take it from the toolbar theme, and the current value stays if no
	 * such theme resolves. The alternate colour is the theme's accent derived from the text
	 * colour. The play, pause and stop icons are tinted with SRC_IN, and the title and time texts
	 * are recoloured.
	 */
	private void applyThemeColors(int textColor)
	{
		if (textColor == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			toolbarTextColor = textColor;
		}

		toolbarTextColorAlt = toolbarTextColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			toolbarTextColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(toolbarTextColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(toolbarTextColor);
		}

		image = (ImageView) findViewById(R.id.stop);
		if (image != null)
		{
			image.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is read again on each start.
		streamType = PodcastPreferences.getPlayerType(this);

		// The audio service is bound once until onStop unbinds it; the START action and player
		// type 3 go with the binding intent.
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent i = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Bound on every start, paired with the unconditional unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// all four, so registrations pair up across start and stop.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pelsazo.Dubstep.Radio.Radio202874.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.pelsazo.Dubstep.Radio.Radio202874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.pelsazo.Dubstep.Radio.Radio202874.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.pelsazo.Dubstep.Radio.Radio202874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.pelsazo.Dubstep.Radio.Radio202874.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		// Brings the controls up to date in case the service was already bound from an earlier
		// start.
		refreshControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Blinking stops with the view left visible, since it may have stopped on an invisible
		// tick.
		if (blinkRunner != null && timeCurrentView != null)
		{
			blinkRunner.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable)
		{
			if (!Radio202874_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		unbindService(cacheConnection);

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, under listIndex for
	 * refreshPlaylistView, plus the list's player state and current index when there is a list.
	 * Nothing is written without a layout manager.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int firstVisibleItemId = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemId == RecyclerView.NO_POSITION)
			{
				firstVisibleItemId = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItemId);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Returning to an expandable list re-runs what the manager last finished: an EXPANDED status
	 * expands again, a SAVED status reloads the file with a one-day max age, and other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Radio202874_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistCache(24 * 3600 * 1000);
			}
		}
	}

	/**
	 * The group id names the action and the item id the row, which onContextItemSelected decodes.
	 * Info is offered only for a non-null item, ringtone only on phone hardware, and the download
	 * group 11, 12, 13, 18 and 19 only for downloadable, non-live items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int pos)
	{
		if (playlist != null && playlist.isValidIndex(pos))
		{
			AudioItem item = playlist.getItem(pos);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhone())
			{
				menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, pos, 0, R.string.audio_context_menu_share);
			}
			if (item != null && item.isDownloadable() && !item.type.isLiveStream())
			{
				menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, pos, 0, R.string.audio_context_menu_download);
				menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
				menu.add(18, pos, 0, R.string.audio_context_menu_reset);
				menu.add(19, pos, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Completion point of a track info fetch: the fetch references are cleared at once, and the
	 * dialog work is posted to the handler, which closes the progress dialog 3, fills the fields,
	 * resets the scroll and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		infoTaskRef = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewTrack(item.uri);
				}
			});
		}
	}

	/**
	 * With real stream info, the title gets the current song after a blank line and the status
	 * text lists online state, listener counts and bitrate on separate lines; otherwise only the
	 * item title is used. Artist, album and year are emptied so onPrepareDialog hides their rows.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		String statusLine;

		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			String nl = System.getProperty("line.separator");

			boolean hasDescription = trackInfo.getSongTitle().length() > 0;
			trackTitle = hasDescription ? (item.title + nl + nl + trackInfo.getSongTitle()) : item.title;

			statusLine = getString(trackInfo.status != 0 ? R.string.metadata_status_online :
					R.string.metadata_status_offline);
			statusLine = statusLine + nl + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
					trackInfo.uniqueListeners);
			statusLine = statusLine + nl + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
			statusLine = statusLine + nl + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
			statusLine = statusLine + nl + getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else
		{
			trackTitle = item.title;
			statusLine = "";
		}

		trackShoutcast = statusLine;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * True when the URL differs from lastBadHtml; a null URL never counts as new.
	 */
	boolean isNewTrack(String url)
	{
		if (url != null)
		{
			return !url.equals(lastBadHtml);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Reuses one Toast so rapid mode changes replace the message instead of queueing several.
	 */
	private void showToast(String message)
	{
		if (message != null)
		{
			if (message.length() > 0)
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
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; cancelListener
	 * covers back presses and touches outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener
			                               cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private Toast toast = null;

	/**
	 * Dialog 2 shows the track info and clears showingTrackInfo on OK or cancel. Dialog 3 is the
	 * progress shown during a fetch; cancelling it cancels the fetch and removes the dialog so its
	 * next showing is built again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

				return dlg;
			}

			case 3:
			{
				String message = getString(R.string.getting_track_info);

				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(message);
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTaskRef != null)
						{
							infoTaskRef.cancel(true);
							infoTaskRef = null;
							pendingItem = null;

							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Each section appears only when its text is non-empty, and its heading and
				// divider line follow the text's visibility.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						title.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
								: getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artist != null)
						{
							artist.setText(trackArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artist != null)
						{
							artist.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (album != null)
						{
							album.setText(trackAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (album != null)
						{
							album.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackYear != null && trackYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (year != null)
						{
							year.setText(trackYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (year != null)
						{
							year.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcast != null)
						{
							shoutcast.setText(trackShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcast != null)
						{
							shoutcast.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (description != null)
						{
							description.setText(trackDescription);

							description.setVisibility(View.VISIBLE);

							// The scroll is restored through post, after layout, since the new
							// text has not been measured when it is set.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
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
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (description != null)
						{
							description.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Dialog 3 starts the fetch for pendingItem by type: a live stream is queried
				// unless its URI matches lastBadHtml, in which case empty info is shown at once;
				// an asset is read through an asset file descriptor; other items go to
				// RemoteInfoTask. With no item the error runnable is posted.
				if (pendingItem != null)
				{
					if (pendingItem.type.isLiveStream())
					{
						AudioItem itemRef = pendingItem;
						if (isNewTrack(pendingItem.uri))
						{
							pendingItem = itemRef;

							ItemLoadCallback loadCallback = new ItemLoadCallback(this, pendingItem);
							StreamInfoTask infoTask = new StreamInfoTask(loadCallback);
							infoTaskRef = infoTask;
							infoTask.execute(new String[]{pendingItem.uri});
						}
						else
						{
							showTrackInfo(pendingItem, TrackInfo2.empty());
						}
					}
					else
					{
						AudioItem itemRef = pendingItem;

						InfoLoadCallback loadCallback = new InfoLoadCallback(this, pendingItem);
						if (pendingItem.isAsset())
						{
							AssetInfoTask infoTask = new AssetInfoTask(loadCallback);
							infoTaskRef = infoTask;
							try
							{
								// The playlist folder is prefixed to the asset path; example:
								// folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
								String url = pendingItem.uri;
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								{
									url = playlist.folder + "/" + url;
								}
								AssetFileDescriptor fd = getAssets().openFd(url);
								infoTask.execute(new AssetFileDescriptor[]{fd});
							}
							catch (IOException ex)
							{
								// An asset that cannot be opened clears the fetch state and posts
								// ItemPlayRunnable with the item instead.
								ex.printStackTrace();

								infoTaskRef = null;
								pendingItem = null;

								if (handler != null)
								{
									final AudioItem item = itemRef;
									handler.post(new ItemPlayRunnable(Radio202874.this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask infoTask = new RemoteInfoTask(loadCallback);
							infoTaskRef = infoTask;
							infoTask.execute(new String[]{pendingItem.uri});
						}
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * The fetch is cancelled and the service reference dropped before the base teardown.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTaskRef != null)
		{
			infoTaskRef.cancel(true);
			infoTaskRef = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Share is shown as an always-visible action with its icon when shareAlways is set. The
	 * refresh item is kept only when needRefresh is set; its reference is what updateRefreshItem
	 * expands, and any remembered progress request is replayed now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareAlways)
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

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
			{
				updateRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// No jump is done here; the entry only shows a toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved first so refreshPlaylistView can restore it when the
				// expanded list arrives.
				savePlaybackState();
				expandPlaylist();

				String eventName = buildEventName();
				String act = this.getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share:
			{
				// Share text prefers the service's now-playing text, unless it is the no-track
				// string, plus the current shareable URI; otherwise the described current item of
				// the local list; if still empty, listening to the app name.
				String msg = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackText = audioService.getNowPlayingText();
					if (trackText != null && trackText.length() > 0)
					{
						if (!trackText.equals(getString(R.string.no_track)))
						{
							msg = getString(R.string.listening_to, trackText);
						}
					}

					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.hasShareableUrl())
					{
						if (msg.length() > 0)
						{
							msg += " ";
						}
						msg = msg + current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					msg = describeTrack(playlist.getCurrentItem());
				}

				if (msg.length() == 0)
				{
					msg = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
				}

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
				startActivity(sharingIntent);

				handled = true;
				break;
			}

			// Shuffle entries leave handled false, so the base class also receives the item and
			// its answer is returned.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;

			default:
				break;
		}

		if (!handled)
		{
			boolean parentHandled = super.onOptionsItemSelected(item);
			if (parentHandled)
			{
				return true;
			}
			return false;
		}
		else
		{
			return true;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist row that onCreateContextMenu stored.
		int itemIndex = item.getItemId();

		if (itemIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		String eventName = null;
		String act = null;

		switch (item.getGroupId())
		{
			case 6:
				if (playlist != null)
				{
					AudioItem target = playlist.getItem(itemIndex);
					if (target != null)
					{
						final boolean getInfo = target.type.isLiveStream();
						// Storing the item and showing dialog 3 is enough: onPrepareDialog starts
						// the fetch for it.
						pendingItem = target;
						showDialog(3);
					}
				}
				return true;

			case 1:
			{
				if (ringtoneAllowed)
				{
					// Sound entries first obtain write-settings access, then storage permission,
					// then set the sound; groups 1, 2 and 3 double as request codes.
					if (!canWriteSettings())
					{
						requestWriteSettings(1, itemIndex);
					}
					else
					{
						requestSetAs(1, itemIndex);
					}
				}
				return true;
			}

			case 2:
			{
				if (notificationAllowed)
				{
					if (!canWriteSettings())
					{
						requestWriteSettings(2, itemIndex);
					}
					else
					{
						requestSetAs(2, itemIndex);
					}
				}
				return true;
			}

			case 3:
			{
				if (alarmAllowed)
				{
					if (!canWriteSettings())
					{
						requestWriteSettings(3, itemIndex);
					}
					else
					{
						requestSetAs(3, itemIndex);
					}
				}
				return true;
			}

			case 4:
			{
				if (shareAllowed)
				{
					Intent i = null;
					int errorMessage = 0;

					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(itemIndex);
						if (item2 != null)
						{
							String subject = describeTrack(item2);

							if (subject.length() == 0)
							{
								subject = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
							}

							i = new Intent(android.content.Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(android.content.Intent.EXTRA_TEXT, subject);
						}
						else
						{
							errorMessage = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						errorMessage = R.string.error_no_playlist;
					}

					if (errorMessage != 0)
					{
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}

					if (i != null)
					{
						startActivity(i);
					}
				}
				return true;
			}

			case 11:
			{
				if (playlist != null)
				{
					AudioItem target = playlist.getItem(itemIndex);
					if (target != null && target.isDownloadable() && !(target.type.isLiveStream()))
					{
						// Download-and-play builds a PendingIntent that later asks the service to
						// play this row, carrying the playlist id, the manager prefix, the title
						// and a second PendingIntent from the manager's load intent for the JSON
						// file. Each gets a fresh request code from IdGenerator, so the two
						// PendingIntents stay distinct.
						int requestCode = IdGenerator.next();
						Playlist pl = playlist;
						String title = target.title;

						Intent i = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY", null, this, AudioService.class);
						i.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", itemIndex);
						i.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
						if (pl != null)
						{
							i.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", pl.id);
						}
						i.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio202874_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							i.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", title);
						}

						Intent loadIntent = Radio202874_PlaylistManager.createLoadIntent(this, "Radio202874_playlist.json");
						i.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pi = PendingIntent.getService(this, requestCode, i, 0);
						if (pi != null)
						{
							// With the cache service bound the download is queued directly;
							// otherwise a DOWNLOAD intent with the auto-play extras starts the
							// service.
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(target.uri, false, true, pi);
							}
							else
							{
								Intent intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", target.uri);
								intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
								intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						eventName = buildEventName();
						act = this.getActivityTitleForAnalytics();

						return true;
					}
				}
				return true;
			}

			case 12:
			{
				if (playlist != null)
				{
					AudioItem target = playlist.getItem(itemIndex);
					if (target != null && target.isDownloadable() && !(target.type.isLiveStream()))
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(target.uri);
						}
						else
						{
							Intent intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", target.uri);
							intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}

			case 13:
			{
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem target = playlist.getItem(itemIndex);
					if (target != null)
					{
						audioCacheService.cancelDownload(target.uri);
					}
				}
				return true;
			}

			case 14:
			case 15:
				playTrack(itemIndex);

				eventName = buildEventName();
				act = this.getActivityTitleForAnalytics();

				return true;

			case 16:
				// Pause and stop act only when this row is the current item of the list the
				// service is playing.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				return true;

			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				return true;

			case 18:
			{
				// Reset stops playback when the row is current, then sets its stored progress to 0
				// and redraws. Without a bound cache service only the stop happens, and a
				// non-current row is left unchanged.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			case 19:
			{
				if (playlist != null)
				{
					AudioItem target = playlist.getItem(itemIndex);
					if (target != null)
					{
						// Deletion goes to the bound cache service, or as a DELETE intent when it
						// is not bound.
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(target.uri);
						}
						else
						{
							Intent intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", target.uri);
							startService(intent);
						}
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change handoff; onPause clears it again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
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
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Keys match those read in onCreate. pendingItem is written only while a fetch is under
		// way, and the scroll offset only while the info dialog is showing.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackArtist);
		savedInstanceState.putString("TrackInfoYear", trackYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * The playlist to save is passed through the manager's static setter; the intent itself
	 * carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio202874.PlaylistManager.action.SAVE", null, this, Radio202874_PlaylistManager.class);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio202874_playlist.json");
		Radio202874_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
