/*
 * Runs a radio screen that loads or builds a playlist, lists it in a RecyclerView, and sends play,
 * pause, stop, skip and per-track commands to a bound AudioService, while a bound
 * AudioCacheService tracks downloads. Loading, expanding and saving the playlist happen in
 * Radio76012_PlaylistManager, which replies with local broadcasts; PlaylistManagerReceiver then
 * swaps in the new playlist and hands it to the audio service through applyPlaylistToService.
 * onStart binds both services and registers four receivers, and onStop unbinds and unregisters
 * them, so service callbacks and broadcasts arrive only between those two calls. The Playlist
 * object is shared with the service: when the service already holds an equal playlist, the
 * activity adopts the service's copy so both move the same current index. Shuffle and repeat modes
 * are kept in a private preferences file, and the list scroll position and current track in the
 * activity's own preferences.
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

import com.pelsazo.Dubstep.Radio.AudioService.PlaybackState;
import com.pelsazo.Dubstep.Radio.Playlist.AdvanceReason;
import com.pelsazo.Dubstep.Radio.Playlist.PlaylistSource;
import com.pelsazo.Dubstep.Radio.Playlist.PlaylistExpander;
import com.pelsazo.Dubstep.Radio.Playlist.ShuffleMode;
import com.pelsazo.Dubstep.Radio.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is also the adapter's click and context-menu listener, so PlaylistAdapter reports a
 * playlist index to onItemClick and onCreateContextMenu, and that index travels through the menu
 * as the item id.
 */
public class Radio76012 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	
	/**
	 * Static, so one helper serves every instance; isParentReachable passes it this activity and
	 * the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Both names are handed to other components: playlistName to every LOAD, EXPAND and SAVE
	 * request sent to the playlist manager, and cacheFilename to the cache service, which merges
	 * it when the service connects.
	 */
	private static final String playlistName = "Radio76012_playlist.json";
	private static final String cacheFilename    = "Radio76012_cache.dat";

	// Context menu groups; the ringtone, notification and alarm groups are
	// also used as permission request codes.
	private static final int GroupId_Ringtone = 1;
	private static final int GroupId_NotificationSound = 2;
	private static final int GroupId_AlarmSound = 3;
	private static final int GroupId_Share = 4;
	/**
	 * Menu items carry the playlist index as their item id and the action as their group id;
	 * onContextItemSelected reads both back, so a new action needs a group id that differs from
	 * every other group id here.
	 */
	private static final int GroupId_TrackInfo = 6;
	private static final int GroupId_AddToCache = 11;
	private static final int GroupId_Download = 12;
	private static final int GroupId_CancelDownload = 13;
	private static final int GroupId_PlayTrack = 14;
	private static final int GroupId_PlayCurrentItem = 15;
	private static final int GroupId_Pause = 16;
	private static final int GroupId_Stop = 17;
	private static final int GroupId_Cache = 18;
	private static final int GroupId_Delete = 19;

	/**
	 * Ids for the showDialog mechanism: DownloadingInfoDialogId shows a spinner while
	 * onPrepareDialog starts a lookup task, and TrackInfoDialogId then shows what the task found.
	 */
	private static final int TrackInfoDialogId = 2;
	private static final int DownloadingInfoDialogId = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * set-as-sound request that was waiting on that permission.
	 */
	private static final int ChangeWriteSettingsRequestCode = 50;

	/**
	 * Inflated in onCreateDialog and then read by onPrepareDialog to fill the fields and by
	 * onSaveInstanceState to capture the scroll offset.
	 */
	private View trackInfoView;
	// used when toggling orientation or activities
	int trackInfoScrollY;
	/**
	 * These track info strings are filled by showTrackInfo or by the tag lookup callback and
	 * written to the saved instance state, so the dialog can be rebuilt with the same text after
	 * rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a lookup is in progress, and it is saved as
	 * a parcelable so onCreate can tell that the progress dialog belongs on screen.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
	 * each completion path sets it back to null.
	 */
	TrackInfoTask currentTask;
	/**
	 * Holds either the HTML from a failed stream query or the URI of a stream whose stats came
	 * back null; differsFromLastBad compares an item URI with it, so a stream whose URI is stored
	 * here is shown with empty info instead of being queried again.
	 */
	volatile String lastBadHtml; // used from non-UI threads
	private boolean playlistExpandable; // false=playlist is complete, true=playlist needs to be expanded
	
	/**
	 * -1 means not yet read; onCreate fills it from AppResources.getThemeId, and it is passed
	 * along when the app name is fetched for share text.
	 */
	int themeColor = -1;
	
	/**
	 * When set, the first track is started as soon as both the playlist and the service are
	 * available; onServiceConnected and refreshTrackList clear it after acting on it.
	 */
	private boolean refreshPending;

	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * is expandable, because only an expandable playlist can be refreshed.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady; // if true, start progress when refresh is ready
	/**
	 * True while the track info dialog is up; its OK button and its cancel listener clear it, and
	 * onCreate reads the saved value to choose a max age of 0 when reloading.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader stateListener;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView titleView;
	private ImageButton playButton; // hidden while playing
	private ImageButton pauseButton; // shown while playing
	private ImageButton stopButton;
	private AudioService audioService;
	private boolean serviceBound; // connected to a service
	/**
	 * Set when bindService is called and cleared in onStop, so a second onStart before the
	 * connection arrives does not bind again.
	 */
	private boolean serviceBinding;
	private AudioCacheService audioCacheService;
	private boolean cacheBound; // connected to the audio cache service
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlayerType playerMode = PlayerType.STREAM; // default to streaming
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so a sync never
	 * outlives the binding it reads from.
	 */
	private CacheSyncTask cacheTask;
	private String statusText; // current status (Paused, Station loading...)
	private int toolbarColor;

	/**
	 * -1 means none; onCreate reads it from the AutoPlayTrack extra, and whichever of
	 * onServiceConnected or refreshTrackList first has both a playlist and a service starts that
	 * track and resets this to -1.
	 */
	private int autoPlayTrack = -1; // will be the track to start playing

	/**
	 * A pending set-as-sound request: the code is the menu group (ringtone, notification or alarm)
	 * and the type holds the playlist index. Both are -1 when nothing is pending, and every
	 * outcome path resets them.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;

	/**
	 * Defaults until applyThemeColors replaces them with the swatch text color or the toolbar
	 * theme colors.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor   = 0xDFFFFFFF;
	/**
	 * Each flag gates both the matching context menu entry and its handler in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	
	/**
	 * One Toast is reused by showToast, so quick mode changes replace the message on screen
	 * instead of queueing a new toast for each.
	 */
	private Toast toast = null;

	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; task callbacks post to it so that dialog and
	 * field updates run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;
	
//------------------------------------------------------------------------------
//                               PLAYER SERVICE
//------------------------------------------------------------------------------
	
	private ServiceConnection playerConnection = new ServiceConnection()
		{
            @Override
			public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service comes from binder.serviceRef.get(), and the code below allows for it
			// being null.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// The controls are synced first; if the paused track belongs to this playlist, the
			// time label also starts blinking.
			syncPlaybackUi();
			if (audioService != null && isPlaybackActive() &&
				(audioService.getState() == PlaybackState.Paused))
			{
				if (blinkTimer != null)
					blinkTimer.start();
			}
			
			// Three cases: the service has no tracks, so it takes this playlist without starting
			// playback; it holds the same playlist, so this activity adopts the service's copy and
			// points the adapter at it; or it holds another playlist, which is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Give the service the playlist, replacing the one read from
					// disk, but don't start playing.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Use the service's copy of the playlist to avoid problems.
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				
				// A track requested by the launching intent wins over a pending refresh; both
				// flags are cleared so refreshTrackList does not start playback a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					// We had to wait until we had access to the service to get
					// the current track
					playTrack(0);
					refreshPending = false;
				}
			}
		}

            @Override
			public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	
//------------------------------------------------------------------------------
//                              CACHE SERVICE
//------------------------------------------------------------------------------
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
        @Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The cache file for this screen is merged in before CacheSyncTask runs, so the sync
			// sees this screen's entries when it reconciles download states.
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache(cacheFilename);
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio76012.this;
			cacheTask.execute();
		}

        @Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			stateListener = null;
		}
	};

	/**
	 * Each tick flips the time label's visibility. It is started while paused, and every place
	 * that stops it also forces the label visible, so the label is not left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(blinkVisible?
						View.VISIBLE: View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

//------------------------------------------------------------------------------

	private Runnable progressUpdater = new Runnable()
		{
            // Polls the service once a second and reposts itself only while isPlaying is true, so
            // the loop ends by itself once playback stops. A position of -1 means no position yet
            // and is shown as 0:00.
            @Override
			public final void run()
		{
			if (audioService != null)
			{
				// The repost goes through the seek bar when one exists, otherwise through the time
				// label.
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);					
				}
			}
		}
	};

//******************************************************************************
//                                    PUBLIC
//******************************************************************************

    @Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

    @Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		// An index that is not in the playlist gets no menu at all.
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		AudioItem item = playlist.getItem(index);
		
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(GroupId_TrackInfo, index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry appears only on devices that report a phone type, since setAsSound
		// refuses ringtones without one.
		if (ringtoneAllowed && hasCellularService())
		{
			menu.add(GroupId_Ringtone,         index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed)
		{
			menu.add(GroupId_NotificationSound, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed)
		{
			menu.add(GroupId_AlarmSound,       index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
		{
			menu.add(GroupId_Share,            index, 0, R.string.audio_context_menu_share);
		}
		// Downloadable tracks get the cache entries that onContextItemSelected handles.
		if (item != null && item.isDownloadable() && !item.type.isLiveStream())
		{
			menu.add(GroupId_AddToCache,       index, 0, R.string.audio_context_menu_download_and_play);
			menu.add(GroupId_Download,         index, 0, R.string.audio_context_menu_download);
			menu.add(GroupId_CancelDownload,   index, 0, R.string.audio_context_menu_cancel_download);
			menu.add(GroupId_Cache,            index, 0, R.string.audio_context_menu_reset);
			menu.add(GroupId_Delete,           index, 0, R.string.audio_context_menu_delete);
		}
	}

//******************************************************************************
//                           OVERRIDES AndromoActivity
//******************************************************************************

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The analytics title and type strings are also called for their side effects after play
		// actions in this class, with the returned values not used.
		return getString(R.string.Radio76012_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Resource array of parent class names that the base activity uses for navigation.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; };

	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the "material" key.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Runs when the user returns from the write-settings screen. If the permission is still
		// missing the pending request is dropped; otherwise requestSetAsSound resumes it with the
		// stored group and index, which may in turn ask for storage permission.
		if (requestCode == ChangeWriteSettingsRequestCode)
		{
			if (!canWriteSettings())
			{
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
			else if (permissionRequestCode != -1 &&
					permissionRequestType != -1)
			{
				requestSetAsSound(permissionRequestCode, permissionRequestType);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    @Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		
		int viewId = view.getId();
		// The service gets the current playlist before every play, so edits made in this screen
		// reach it; the track index is the playlist's current index, or 0 when there is no
		// playlist.
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// Always give the playlist to the audio service in case it has
				// changed.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				int index = playlist != null? playlist.getCurrentIndex(): 0;
				playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent =
					new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// When this playlist is not the one the service is playing, previous and next only
			// move the local current index and redraw the list; no playback starts.
			if (isPlaybackActive())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			
		}
		else if (viewId == R.id.next)
		{
			if (isPlaybackActive())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes; setPlaylistMode stores the choice and shows
			// the toast.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
				setPlaylistMode(ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// The button steps on from the mode setRepeatMode stored last.
			RepeatMode repeatMode = RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", getDefaultRepeatMode().name()));
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With nothing saved the
			// default is OFF, so the first tap selects ONE_TRACK.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist index put there by onCreateContextMenu; -1 marks items from
		// elsewhere, which go to the base class.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Only the item is stored and the progress dialog shown here; onPrepareDialog for that
			// dialog picks and starts the lookup task.
			case GroupId_TrackInfo:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DownloadingInfoDialogId);
					}
				}
				break;
			case GroupId_Ringtone:
				if (ringtoneAllowed)
				{
					// From Android M on, changing system sounds needs the write-settings
					// permission, so without it the user is sent to that screen first and
					// onActivityResult resumes the request.
					if (canWriteSettings())
						requestSetAsSound(GroupId_Ringtone, index);
					else
						requestWriteSettingsPermission(GroupId_Ringtone, index);
				}
				break;
			case GroupId_NotificationSound:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						requestSetAsSound(GroupId_NotificationSound, index);
					else
						requestWriteSettingsPermission(GroupId_NotificationSound, index);
				}
				break;
			case GroupId_AlarmSound:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						requestSetAsSound(GroupId_AlarmSound, index);
					else
						requestWriteSettingsPermission(GroupId_AlarmSound, index);
				}
				break;
			case GroupId_Share:
				if (!shareAllowed)
					break;
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						String info = describeTrack(audioItem);
						// The share text is the track description, or the listening-to string
						// built around the app name when that description is empty.
						String text = (info.length() != 0)?
							info:
							getString(R.string.listening_to,
								AppResources.getAppName(
									this, themeColor));
						shareIntent = new Intent("android.intent.action.SEND");
						shareIntent.setType("text/plain");
						shareIntent.putExtra("android.intent.extra.TEXT", text);
					}
					else
						Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
				break;
			case GroupId_AddToCache:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator, since
						// PendingIntents that differ only in extras would otherwise match and
						// replace one another.
						int onFinishedId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						// Construct the intent to start playback after the
						// download.
						Intent playIntent = new Intent(
							"com.pelsazo.Dubstep.Radio.audio.action.PLAY",
							null,
							this,
							AudioService.class);
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID",
								currentPlaylist.id);
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio76012_PlaylistManager.getActionPrefix());

						// Prevent NPE in status bar notifications
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", title);
						Intent loadIntent = Radio76012_PlaylistManager.buildLoadIntent(this, playlistName);
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent onFinished = PendingIntent.getService(this, onFinishedId, playIntent, 0);

						if (onFinished != null)
						{
							// A bound cache service queues the download directly; otherwise the
							// service is started with a DOWNLOAD action whose extras ask it to
							// autoplay through the same PendingIntent.
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(audioItem.uri,
									false, true, onFinished); // auto start
							}
							else
							{
								// Start the service so it can download in the
								// background, then autostart.
								Intent intent = new Intent(
									"com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI",
									audioItem.uri);
								intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY",
									true);
								intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT",
									onFinished);
								startService(intent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case GroupId_Download:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
						}
						else
						{
							// Start the service so it can download in the
							// background.
							Intent intent = new Intent(
								"com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI",
								audioItem.uri);
							intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY",
								false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			case GroupId_CancelDownload:
				// Cancelling needs a bound cache service, since there is no intent fallback for
				// it.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case GroupId_PlayTrack:
			case GroupId_PlayCurrentItem:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case GroupId_Pause:
				// Pause and stop act only when this playlist is the service's and the chosen row
				// is its current track; other rows fall through and change nothing.
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent =
						new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			case GroupId_Stop:
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent =
						new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			case GroupId_Cache:
				// Resetting a track sets its cached progress to 0. If it is the track now playing,
				// playback is stopped first so the service does not go on from the old position.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getUri(index),
								0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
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
			case GroupId_Delete:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							// Start the service so it can delete the file.
							Intent intent = new Intent(
								"com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI",
								audioItem.uri);
							startService(intent);
						}
						
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		
		// Handled groups end here with true even when nothing could be done, so the menu event is
		// not passed on.
		return true;
	}

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio76012_activity_title);

		// Swaps the controls layout into the stub; with NO_ID as the inflated id, the inflated
		// root keeps its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

		// Buttons are looked up only when the fields are still null; updatePlayButtons reuses the
		// same lazy lookup later.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = AppResources.getThemeId(this);

		// The keys read here match the ones written in onSaveInstanceState; a pending lookup or a
		// visible info dialog means a progress spinner is expected.
		boolean restore = savedInstanceState != null;
		boolean showProgress = false;
		if (restore)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showProgress = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showProgress = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;

		// When the manager is idle an expandable playlist is loaded; the max age is one day
		// (24*60*60*1000 = 86,400,000 ms) unless a dialog is being restored, in which case 0 asks
		// for the latest version. A playlist that is not expandable is built at once from the
		// resource arrays.
		if (!Radio76012_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio76012_track_types,
				R.array.Radio76012_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = (!showingTrackInfo && !showProgress)?
					24 * 60 * 60 * 1000: 0; // 1 day
				loadPlaylist(maxAge);
			}
			else
			{
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Radio76012/radio_playlist_403328_432666_76012";
				expander = expander.addTracks(this,
					R.array.Radio76012_track_files,
					R.array.Radio76012_track_titles,
					R.array.Radio76012_track_descriptions,
					R.array.Radio76012_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshTrackList();
			}
		}
		else
		{
			// While the manager is busy, a fresh start recomputes the flags and a restore keeps
			// the saved ones; an expansion in progress shows the refresh spinner.
			if (!restore)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio76012_track_types,
					R.array.Radio76012_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio76012_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 means no swatch color yet, so the controls take the toolbar theme's text color until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DownloadingInfoDialogId:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the spinner cancels the running task and clears the pending item, so
				// a late result does not reopen the dialog.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
                        @Override
						public void onCancel(DialogInterface dialog)
						{
							if (currentTask != null)
							{
								currentTask.cancel(true);
								currentTask = null;
								pendingItem = null;
								removeDialog(DownloadingInfoDialogId);
							}
						}
					});
				dialog = progress;
			}
				break;
				
			case TrackInfoDialogId:
			{
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

				// The view is kept in trackInfoView so onPrepareDialog can refill it each time; OK
				// and cancel both clear showingTrackInfo so the dialog is not reshown after
				// rotation.
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
                        @Override
						public void onClick(DialogInterface dialog, int button)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
                        @Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// A visible share item is pinned to the toolbar with a fixed icon; otherwise it is removed
		// from the inflated menu.
		if (shareMenuVisible)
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
			menu.removeItem(R.id.share);
		
		// The refresh item is kept only for expandable playlists. If an expansion started before
		// the menu existed, progressWhenReady is set and the spinner is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshAction();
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
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The lookup task is cancelled and references are dropped so callbacks arriving later find
		// nothing to update.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        int id = item.getItemId();
        switch (id)
        {
			case R.id.share:
				AudioItem audioItem;
				String info = "";
				// While the service has a track, the share text is its now-playing text, plus the
				// track URI when that can be shared; otherwise the playlist's current item is
				// described. An empty result falls back to the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying =  audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						info = getString(R.string.listening_to, nowPlaying);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUrl())
					{
						if (info.length() > 0)
							info += " ";
						info += audioItem.uri;
					}
				}
				else if (playlist != null &&
					playlist.getCurrentIndex() != -1)
				{
					info = describeTrack(playlist.getCurrentItem());
				}

				String text = (info.length() != 0)?
					info:
					getString(R.string.listening_to,
						AppResources.getAppName(
							this, themeColor));
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", text);
				startActivity(shareIntent);
				
				result = true;
				break;
			////////////////////////////// AUDIO ACTIONS /////////////////////////////
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent =
						new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			case R.id.refresh:
				// The scroll position and current track are saved before the expansion replaces
				// the list.
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				
				result = true;
				break;
			default:
				break;
        }
        
        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving in onPause means the scroll position survives the activity being stopped or
		// killed afterwards.
		savePlaybackState();

		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == TrackInfoDialogId)
		{
			// Each optional section (artist, album, year, stream stats, description) is shown with
			// its heading and divider only when its text is non-empty, and hidden with GONE
			// otherwise; an empty title shows a no-title string.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					text.setText((trackInfoTitle != null &&
						trackInfoTitle.length() > 0)?
						trackInfoTitle: getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the description has been laid
							// out; scrolling earlier would be limited by the old content height.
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
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DownloadingInfoDialogId)
		{
			// Picks a lookup for the pending item: a live stream queries its server unless its URI
			// is in lastBadHtml, an asset reads tags from the APK's assets, and anything else
			// reads tags from its URL. Without a pending item the spinner is dismissed.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// A live stream reports its stats from the server.
				if (item.type.isLiveStream())
				{
					if (differsFromLastBad(item.uri))
					{
						pendingItem = item;
						StreamInfoTask.LoadCallback statsListener =
							new StreamInfoTask.LoadCallback()
							{
                                @Override
								public void onError(String html, int responseCode)
								{
									// Only response codes -3 and -1 keep the HTML.
									if (responseCode == -3 || responseCode == -1)
										lastBadHtml = html;
								}

                                @Override
								public void onLoaded(TrackInfo2 stats)
								{
									// A null result records the stream's URI, so the next info
									// request for it skips the query and shows empty info.
									if (stats == null)
										lastBadHtml = item.uri;
									showTrackInfo(item, stats);
								}
							};
						StreamInfoTask streamTask = new StreamInfoTask(statsListener);
						currentTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
					else
						showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingItem = item;
				TrackInfoCallback infoListener =
					new TrackInfoCallback()
				{
                    @Override
					public void onTrackInfo(final TrackInfo info)
					{
						// Tags carry no title, and a null result leaves album, artist and year empty.
						final String title = null, album = (info != null)? info.album: "",
							artist = (info != null)? info.artist: "", year = (info != null)? info.year: "";
						// Work on the fields and dialogs is posted to the UI thread, since this
						// callback may arrive from the task's thread.
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
								{
                                    @Override
									public void run()
									{
										currentTask = null;
										pendingItem = null;
										removeDialog(DownloadingInfoDialogId);
										trackInfoTitle = (title != null && title.length() > 0)?
											title: item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TrackInfoDialogId);
									}
								});
						}
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					currentTask = assetTask;
					try
					{
						// Asset paths are relative to playlist.folder when it is set. For
						// example, folder "audio" and url "a.mp3" open "audio/a.mp3".
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String relative = (folder != null && !"".equals(folder))?
							folder + "/" + url: url;
						AssetFileDescriptor[] assets =
							new AssetFileDescriptor[] { getAssets().openFd(relative) };
						assetTask.execute(assets);
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						currentTask = null;
						pendingItem = null;
						if (uiHandler != null)
						{
							uiHandler.post(new Runnable()
								{
                                    @Override
									public void run()
									{
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
						}
						return;
					}
				}

				RemoteInfoTask urlTask = new RemoteInfoTask(infoListener);
				currentTask = urlTask;
				urlTask.execute(new String[] { item.uri });
			}
			else if (uiHandler != null)
			{
					uiHandler.post(new Runnable()
						{
                            @Override
							public void run()
							{
								removeDialog(DownloadingInfoDialogId);
							}
						});
			}
		}
	}
	
    @Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions, int[] grantResults)
	{
		// The request code is the menu group id passed by requestSetAsSound; only the first grant
		// result is checked, and the pending request is cleared whatever the outcome.
		switch (requestCode)
		{
			case GroupId_Ringtone:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case GroupId_NotificationSound:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case GroupId_AlarmSound:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
				break;
		}
		
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Returning to the screen checks the manager's saved status: EXPANDED triggers a new
		// expansion and SAVED a reload with a one-day max age; any other status changes nothing.
		if (playlistExpandable)
		{
			AdManager.reset();
			
			// Keep an eye on the expansion status.
			PlaylistStatus status = Radio76012_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000); // 1 day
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
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance(); 
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The scroll offset is captured only while the dialog is showing; onCreate reads 0 when
		// the key is absent.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the playback service if it isn't already so we can get the
		// playback state.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent startIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null,
				this, AudioService.class);
			startIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// them, so every start registers exactly one of each.
		if (audioReceiver == null)
		{
			IntentFilter audioFilter =
				new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter =
				new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.pelsazo.Dubstep.Radio.Radio76012.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelsazo.Dubstep.Radio.Radio76012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelsazo.Dubstep.Radio.Radio76012.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelsazo.Dubstep.Radio.Radio76012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelsazo.Dubstep.Radio.Radio76012.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter =
				new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}
		// Updates the controls from a service that is still bound; on a fresh bind,
		// onServiceConnected syncs again.
		syncPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The blink is stopped and the label made visible so the screen is not left with a hidden
		// time when it returns.
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Save the playlist unless a save or an expansion is in progress.
		if (playlistExpandable && !Radio76012_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// The sync task reads the cache service, so it is cancelled before that service is
		// unbound.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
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

		// Set these to null so they will be reacquired when next needed.
		titleView = null;
		seekBar = null;
		
		// The refresh spinner is collapsed and progressWhenReady cleared; onStart does not re-show
		// it.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor)
	{
		// -1 means the swatch had no background color, so only the text colors are refreshed.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls =
				(LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(titleTextColor);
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

	//******************************************************************************
	//                         PRIVATE AND PROTECTED
	//******************************************************************************
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
        @Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
        @Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pelsazo.Dubstep.Radio.Radio76012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service should take the new playlist is decided before the field is
				// replaced, because afterwards the comparison would be made against the new
				// playlist.
				boolean resetService = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
					
				RepeatMode repeatMode = getDefaultRepeatMode();
				ShuffleMode playlistMode = getPlaylistMode();

				Playlist newPlaylist = Radio76012_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// A loaded playlist gets the default repeat mode and the stored shuffle mode,
					// then is saved right away so the file matches what is on screen.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					applyPlaylistToService(playlist);
					
					refreshTrackList();

					savePlaylist();

					if (resetService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					syncPlaybackUi();
					if (audioService != null && isPlaybackActive() &&
						(audioService.getState() == PlaybackState.Paused))
					{
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio76012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was usable, so an expansion builds one from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio76012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as for a load, but without a save, because expandPlaylist asked the
				// manager to save after expanding; the refresh spinner ends here.
				boolean resetService = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getDefaultRepeatMode();
				ShuffleMode playlistMode = getPlaylistMode();

				Playlist newPlaylist = Radio76012_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					applyPlaylistToService(playlist);
					
					refreshTrackList();

					if (resetService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				hideRefreshAction();
			}
			else if (!"com.pelsazo.Dubstep.Radio.Radio76012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
				"com.pelsazo.Dubstep.Radio.Radio76012.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String sstatus = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
				if (sstatus != null)
				{
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(sstatus);
					switch (errorStatus)
					{
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	} // PlaylistManagerReceiver
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
        @Override
		public void onReceive(Context context, Intent intent)
		{
		}
	} // end of AudioCacheServiceReceiver
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
        @Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Do nothing unless the current playlist is the one that is playing.
			if (!isPlaybackActive())
				return;
			
			if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action))
			{
				String state =
					intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
				intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant, since valueOf throws for any
				// other string, null included.
				switch (PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// On stop the title is cleared unless it already shows the no-track text.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						syncPlaybackUi();
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null)
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}
				// Every state change redraws the rows so the per-track play indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra(
						"com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra(
						"com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text =
					intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string; while the service is stopped and the title
				// is something else, the new text is replaced by an empty title.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if (!"com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action) &&
				"com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action))
			{
				// Error messages from the service take the title's place.
				String message = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	} // end of AudioServiceReceiver
	
	/**
	 * Reconciles the cache service's per-track records with the files on disk and with the audio
	 * service's state, off the UI thread; it returns whether any record changed so onPostExecute
	 * redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio76012 activity;

        @Override
		protected final Object doInBackground(Object[] params)
		{
			boolean dirty = false;
			
			Playlist current = playlist;
			if (current != null && audioCacheService != null)
			{
				// cacheAny is false when storage is unavailable; then every saved item below fails
				// its file check and is marked unsaved.
				boolean cacheAny = NetworkState.isStorageAvailable();
				boolean streamAny = NetworkState.isAutoDownloadEnabled();

				if (audioService != null)
				{
					// For playlists other than the current one, do not consider
					// the audio service's current item. 
					boolean isCurrentPlaylist = current.isSameAs(audioService.getPlaylist());
					// For another playlist an empty item is used, so isSameAs matches no track in
					// the loop and no row is marked as playing.
					AudioItem serviceCurrentItem = (isCurrentPlaylist)? audioService.getCurrentItem(): AudioItem.empty();

					int size = current.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item =  current.getItem(i);
						if (item == null)
							continue;
						String url = item.uri;
						boolean playable = item.isSameAs(serviceCurrentItem); 
						
						if (audioCacheService.isDownloaded(url))
						{
							CacheItem cacheItem = audioCacheService.getItemInfo(url);
							boolean saved = cacheItem.saved;
							// A saved entry whose file is missing is marked unsaved. A DOWNLOADED
							// entry that is not yet saved becomes saved if its file exists, and
							// drops to NONE otherwise.
							if (saved)
							{
								if (!(cacheAny && audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(audioCacheService.getItemPath(cacheItem.fileName)).exists()))
								{
									// the saved file is missing, so mark the item unsaved
									audioCacheService.setItemSaved(url, false);
									dirty = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheAny && audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(audioCacheService.getItemPath(cacheItem.fileName)).exists())
								{
									audioCacheService.setItemSaved(url, true);
								}
								else
								{
									audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								dirty = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued items start downloading only when auto-download is enabled;
							// PLAYING or STREAMING on any track other than the service's current
							// one is corrected to STOPPED.
							if (streamAny && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									audioCacheService.download(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
									 state == CacheItem.CacheState.STREAMING) &&
									 (!isCurrentPlaylist || !playable))
							{
								// The item is not the audio service's current
								// item, so it is not playing.
								audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								dirty = true;
							}
						}
						
						// The service's current item gets STREAMING, PLAYING or PAUSED from the
						// service; when it is neither playing nor paused, its record is left as it
						// is.
						if (isCurrentPlaylist && playable)
						{
							CacheItem.CacheState playState;
							if (audioService.isPlaying())
							{
								playState = audioService.isStreaming()?
									CacheItem.CacheState.STREAMING: CacheItem.CacheState.PLAYING;
							}
							else if (audioService.isPaused())
							{
								playState = CacheItem.CacheState.PAUSED;
							}
							else
								continue;
							audioCacheService.setItemStatus(url, playState);
							dirty = true;
						}
					} // end of for
				}
				else
				{
					// Without an audio service only the saved and downloaded file states are
					// reconciled; the continue statements skip items that need no change so they
					// do not mark the result dirty.
					int size = current.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item =  current.getItem(i);
						if (item == null)
							continue;
						String url = item.uri;
						if (audioCacheService.isDownloaded(url))
						{
							CacheItem cacheItem = audioCacheService.getItemInfo(url);
							boolean saved = cacheItem.saved;
							if (saved)
							{
								if (cacheAny && audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(audioCacheService.getItemPath(cacheItem.fileName)).exists())
								{
									continue;
								}
								audioCacheService.setItemSaved(url, false);
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheAny && audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									new File(audioCacheService.getItemPath(cacheItem.fileName)).exists())
								{
									audioCacheService.setItemSaved(url, true);
								}
								else
								{
									audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							else
								continue;

							dirty = true;
						}
					}
				}
			}
			
			return new Boolean(dirty);
		}

        @Override
		protected final void onPostExecute(Object result)
		{
			Boolean dirty = (Boolean)result;
			// A cancelled task or a run with no changes leaves the list as it is.
			if (!isCancelled() && dirty)
			{
				if (recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

        @Override
		protected final void onCancelled()
		{
		}
	} // end of CacheSyncTask
	
	private SharedPreferences getAppPreferences()
	{
		// Holds PLAYLIST_MODE and REPEAT_MODE; it is a named file, separate from getPreferences,
		// which holds the list position and current track.
		SharedPreferences sharedPreferences =
			getSharedPreferences(
				"com.pelsazo.Dubstep.Radio.AudioActivity",
					Context.MODE_PRIVATE);
		return sharedPreferences;
	}

	private void applyThemeColors(int swatchTextColor)
	{
		// The accent is the swatch text color when one is given, otherwise the toolbar theme's
		// text color; the tint is the theme's accent, falling back to that same color.
		if (swatchTextColor == -1)
		{
			int attrToolbarTheme = ThemeUtils.getThemeResId(this,
				R.attr.toolbar_theme);
			if (attrToolbarTheme != 0)
			{
				Context toolbarTheme = ThemeUtils.getThemedContext(this,
					attrToolbarTheme);
				accentColor = ThemeUtils.getTextColor(toolbarTheme);
			}
		}
		else
		{
			accentColor = swatchTextColor;
		}
		tintColor = accentColor;
		
		int attrToolbarTheme = ThemeUtils.getThemeResId(this,
			R.attr.toolbar_theme);
		if (attrToolbarTheme != 0)
		{
			Context toolbarTheme = ThemeUtils.getThemedContext(this,
				attrToolbarTheme);
			tintColor = ThemeUtils.getAccentColor(toolbarTheme, accentColor);
		}

		// Only the play, pause and stop icons and the title and time text are tinted, all with
		// accentColor.
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
			titleText.setTextColor(accentColor);
		TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setTextColor(accentColor);
		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null)
			stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

	// Gives the service the new playlist, keeping the service's current
	// track selected in it.
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// When the service holds a different object with matching content, the service's
				// current index is kept if it still points at the service's current item;
				// otherwise the item is found in the new list, first by item and then by URI.
				// Example: service index -1 and the playing item at position 6 in the new list
				// gives current index 6.
				Playlist.prepare();
				if (servicePlaylist != playlist)
				{
					// A playlist that does not match the service's is not applied at all, so the
					// service keeps playing its own list.
					if (!servicePlaylist.matches(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied in, so rows drawn from the new playlist
				// show the right play state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	private boolean canWriteSettings()
	{
		// Before Android M apps could change system settings without this check, so it returns
		// true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		
		return true;
	}

	private boolean differsFromLastBad(String url)
	{
		// A null URL never counts as different, so a lookup without a URL uses the empty-info
		// path.
		return url != null && !url.equals(lastBadHtml);
	}
	
	private String describeTrack(AudioItem audioItem)
	{
		String info = "";
		if (audioItem != null)
		{
	    	String title = audioItem.title;
	    	// With no title the URI alone is used; with neither, the listening-to string wraps an
	    	// empty string.
	    	if (title == null || title.length() <= 0)
	    	{
	    		// No title is available, so switch to the URL if available.
	    		String url = audioItem.uri;
	    		if (url != null && url.length() > 0)
	    			info = audioItem.uri;
	    	}
	    	else
	    	{
		    	String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
		    	String trackInfo = title;
				// Present fields are joined with commas in the order album, artist, year inside
				// parentheses. Example: title "Song", album "A", artist "B" gives "Song (A, B)";
				// title "Song" with only artist "B" gives "Song (B)".
				if (hasAlbum || hasArtist || hasYear)
				{
					trackInfo += " (";
					if (hasAlbum)
					{
						trackInfo += album;
						if (hasArtist)
							trackInfo += ", " + artist;
						if (hasYear)
							trackInfo += ", " + year;
					}
					else if (hasArtist)
					{
						trackInfo += artist;
						if (hasYear)
							trackInfo += ", " + year;
					}
					else if (hasYear)
					{
						trackInfo += year;
					}
					trackInfo += ")";
				}
				if (audioItem.hasShareableUrl())
				{
					if (trackInfo.length() > 0)
						trackInfo += " ";
					trackInfo += audioItem.uri;
				}
				
				info = trackInfo;
			}
		}
		
		return getString(R.string.listening_to, info);
	}
	
	private void expandPlaylist()
	{
		// The activity will receive a broadcast when the playlist is expanded.
		Intent intent = new Intent(
			"com.pelsazo.Dubstep.Radio.Radio76012.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio76012_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Radio76012/radio_playlist_403328_432666_76012";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist currentPlaylist = expander.build();
		Radio76012_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio76012_track_files);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio76012_track_titles);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio76012_track_descriptions);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio76012_track_types);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", playlistName);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}
	
	private ShuffleMode getPlaylistMode()
	{
		// A stored mode wins, then the current playlist's, then the service's, then SEQUENTIAL;
		// stored values come from mode.name(), so valueOf receives a constant name.
		String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		ShuffleMode mode = (savedMode != null)? ShuffleMode.valueOf(savedMode): null;
		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	private void hideRefreshAction()
	{
		// Also clears progressWhenReady so a menu created later does not show the spinner again.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	private boolean hasCellularService()
	{
		TelephonyManager tm =
			(TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		// A device that gives no TelephonyManager is treated as having cellular service; only
		// PHONE_TYPE_NONE counts as without.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
	}
	
	private boolean isPlaybackActive()
	{
		// True only when the service is known and is playing from a playlist equal to this one;
		// the receivers and button updates use this test to ignore other playlists.
		return audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}
	
	private void loadPlaylist(long maxAge)
	{
		// Get the latest version if it is older than the specified age.
		Intent intent = new Intent(
			"com.pelsazo.Dubstep.Radio.Radio76012.PlaylistManager.action.LOAD", null,
			this, Radio76012_PlaylistManager.class);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", playlistName);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private void playTrack(int index)
	{
		// The current index moves even without a service, but playback starts only when the
		// adapter has an item at that index and the service is known.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null)? adapter.getItem(index): null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				// Always give the playlist to the audio service in case it has
				// changed.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
				startService(intent);

				// The title view is reacquired when the service reports status.
				titleView = null;

				// If the service object is still known but not bound, the play intent is reused to
				// bind again.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else
				{
					syncPlaybackUi();
				}
			}
		}
	}
	
	private void requestSetAsSound(int groupId, int position)
	{
		// The group and index are stored first, so the rationale dialog, the permission result and
		// the settings return can all finish the same request.
		permissionRequestCode = groupId;
		permissionRequestType = position;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Without storage permission a rationale dialog or a direct request follows, and
			// onRequestPermissionsResult completes it; with permission the sound is set at once
			// and the pending pair cleared.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener()
					{
                        @Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionRequestType = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Radio76012.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;
								default:
									permissionRequestCode = -1;
									permissionRequestType = -1;
									break;
							}
						}
					};

				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
                        @Override
						public final void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionRequestType = -1;
						}
					};

				String text = getString(R.string.file_save_permission_request);
				showChoiceDialog(text, listener, cancelListener);
			}
			else
			{
// NOTE: The result of this request is handled by onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					groupId);
			}
			return;
		}

		switch (groupId)
		{
			case Radio76012.GroupId_Ringtone:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case Radio76012.GroupId_NotificationSound:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case Radio76012.GroupId_AlarmSound:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}
	
	private void requestWriteSettingsPermission(int groupId, int position)
	{
		permissionRequestCode = groupId;
		permissionRequestType = position;

		String text = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener()
			{
                @Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionRequestType = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// OK opens the system write-settings page for this package; the
							// pending pair stays set until onActivityResult handles the return.
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
							startActivityForResult(intent,
								ChangeWriteSettingsRequestCode);
							break;
						default:
							permissionRequestCode = -1;
							permissionRequestType = -1;
							break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
			{
                @Override
				public final void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionRequestType = -1;
				}
			};
		
		showChoiceDialog(text, listener, cancelListener);
	}
	
	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;
		
		// The first fully visible row is stored, or 0 when no row is fully visible;
		// refreshTrackList scrolls back to it.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;
		SharedPreferences pfs = getPreferences(Context.MODE_PRIVATE);
		if (pfs != null)
		{
			SharedPreferences.Editor editor = pfs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before the activity goes
				// on pausing.
				editor.commit();
			}
		}
	}
	
	private void savePlaylist()
	{
		// Save the playlist state to JSON.
		Intent intent = new Intent(
			"com.pelsazo.Dubstep.Radio.Radio76012.PlaylistManager.action.SAVE", null,
			this, Radio76012_PlaylistManager.class);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", playlistName);
		// The manager reads the playlist from its static field, so it is set before the SAVE
		// intent is sent.
		Radio76012_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void setAsSound(int index, int soundType)
	{
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and cellular service for ringtones; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem audioItem;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);
				else
					audioItem = null;
				if (audioItem != null)
				{
					boolean isLive = audioItem.type.isLiveStream();
					if (isLive)
					{
						String text = getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType));
						Toast.makeText(Radio76012.this, text,
							Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasCellularService() &&
						soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}

					// set as ringtone, notification, or alarm
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
				else
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}
	
	private String getSoundTypeName(int soundType)
	{
		int id;
		// Only the three RingtoneManager types used by this class are accepted; anything else
		// throws.
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);

		}
		return getString(id);
	}
	
	private void setPlaylistMode(ShuffleMode mode, String toastMessage)
	{
		// The mode goes to both this playlist and the service's, which may be separate objects,
		// and is stored so getPlaylistMode and later loads use it.
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist(): null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		// The service is told through setRepeatMode, while this playlist's field is set directly;
		// the mode is also stored for the repeat button cycle.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	private void setTimeText(String timeText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}
	
	private void setTrackTitle(String text)
	{
		// statusText is updated even when no view is found, so onSaveInstanceState keeps the
		// latest title.
		statusText = text;

		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}
	
	private void showChoiceDialog(String text,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons; callers tell them apart by the which argument.
		new AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	private void showRefreshAction()
	{
		boolean startWhenReady;
		// Before the options menu exists there is no item to expand, so the request is remembered
		// and onCreateOptionsMenu shows the spinner later.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		else
			startWhenReady = true;
		progressWhenReady = startWhenReady;
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Clears the task state at once, then builds the dialog text on the UI thread. With stats, the
	 * stream title follows the item title after two line breaks, for example "Station", a blank
	 * line, then "Song". The status and listener lines go to the shoutcast field. Null stats, or
	 * the object returned by TrackInfo2.empty() (compared by reference), show the item title
	 * alone.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// The task fields are cleared straight away, on the calling thread, so a second request
		// can start even before the posted update runs.
		currentTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
				{
                    @Override
					public void run()
					{
						removeDialog(DownloadingInfoDialogId);
						
						String line = System.getProperty("line.separator");
						String shoutcast;
						if (info != null && info != TrackInfo2.empty())
						{
							trackInfoTitle = (info.getSongTitle().length() > 0)?
								item.title + line + line + info.getSongTitle(): item.title;
							// A non-zero status shows the online string; the listener counts and
							// bitrate follow on separate lines.
							shoutcast = getString(
											(info.status != 0)?
												R.string.metadata_status_online:
												R.string.metadata_status_offline) + line +
										getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
										getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
										getString(R.string.metadata_max_listeners, info.maxListeners) + line +
										getString(R.string.metadata_bitrate, info.bitrate);
						}
						else
						{
							trackInfoTitle = item.title;
							shoutcast = "";
						}
						trackInfoShoutcast = shoutcast;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TrackInfoDialogId);
						
						differsFromLastBad(item.uri);
					}
				});
		}
	}
	
	private void updatePlayButtons(boolean isPlaying)
	{
		// A playing state counts only when this playlist is active, so another playlist's playback
		// leaves the play button showing; exactly one of play and pause is visible.
		isPlaying = isPlaying && isPlaybackActive();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void syncPlaybackUi()
	{
		// Update the UI based on the service's playback state.
		if (audioService != null && isPlaybackActive())
		{
			// The position is shown once here, and the one-second updater is started only while
			// playing.
			if (audioService.hasTrack())
			{
				if (titleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				setTimeText((position != -1)?
					TimeFormatter.format(position): "0:00");
				// Start reflecting the current position if playing.
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			boolean isPlaying = audioService.isPlaying();
			updatePlayButtons(isPlaying);
		}
	}
	
	private void refreshTrackList()
	{
		if (recyclerView == null)
			return;
		// The adapter is created on the first call and given the new playlist on later calls, so
		// the RecyclerView keeps its adapter.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this,
				 this, this, playlist, R.layout.audio_list_row_radio76012);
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
		
		// Restore the scroll position of the list.
		SharedPreferences pfs = getPreferences(Context.MODE_PRIVATE);
		if (pfs != null)
		{
			int index = pfs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		
		// Start a track that was requested before the list was populated.
		if (playlist != null && audioService != null)
		{
			// A requested track starts only if the service is stopped, or paused on a different
			// playlist; active playback is not interrupted. The request is dropped either way.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending refresh the call returns early, leaving refreshPending
				// unchanged.
				if (!refreshPending)
					return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			refreshPending = false;
		}
	}
	
	/**
	 * Evaluates to "radio_event".
	 */
	private static String getEventName()       { return "Radio".toLowerCase() + "_event"; }
	
	/**
	 * Used both when a loaded or expanded playlist arrives and as the fallback for the repeat
	 * button's stored mode.
	 */
	private static RepeatMode getDefaultRepeatMode()
	{
		return RepeatMode.OFF;
	}
}
