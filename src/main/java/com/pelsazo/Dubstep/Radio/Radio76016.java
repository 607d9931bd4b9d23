/*
 * Shows one radio playlist as a scrolling list with play, pause and stop controls, and drives
 * playback through a bound AudioService and download state through a bound AudioCacheService.
 * onCreate builds the playlist straight from array resources, or, when the playlist is expandable,
 * asks Radio76016_PlaylistManager to load or expand it in the background. The result comes back as
 * a local broadcast to PlaylistManagerReceiver, which hands the playlist to the audio service and
 * redraws the list. onStart binds both services and registers four receivers, and onStop undoes
 * all of it. Playback state flows from the service through AudioServiceReceiver to the buttons,
 * title and time views, while context-menu actions open track info dialogs, share text, manage
 * downloads or set a track as a system sound after the needed permissions are granted.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for the PlaylistAdapter created in refreshPlaylistView, so a row tap ends in playTrack
 * and a long press ends in onCreateContextMenu with the row position.
 */
public class Radio76016 extends AndromoActivity implements View.OnClickListener, 
			PlaylistAdapter.ItemClickListener, 
			PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one helper is shared by every instance of this activity; only isParentReachable
	 * uses it.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	// ** Request codes for getting permissions at runtime **
	/** Request code for unknown value */
	private static final int REQUEST_NONE             = -1;
	/** Request code for set as ringtone */
	private static final int REQUEST_SAVE_FOR_RINGTONE = 1;
	/** Request code for set as notification sound */
	private static final int REQUEST_SAVE_FOR_NOTIFICATION = 2;
	/** Request code for set as alarm sound */
	private static final int REQUEST_SAVE_FOR_ALARM = 3;

	/**
	 * These ids go through the Activity dialog API: showDialog creates a dialog once with
	 * onCreateDialog and calls onPrepareDialog on every show. Preparing DIALOG_GETTING_TRACK_INFO
	 * starts the info loader, and the loaded result later opens DIALOG_SHOW_TRACK_INFO.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	// ** Station ID **
	int stationId = -1;
	
	// ** Track info dialog related **
	int trackInfoScrollY; // scrollview scroll y
	/**
	 * The trackInfo strings are the content of the info dialog. showTrackInfo fills them,
	 * onPrepareDialog copies them into the views and hides any section whose string is null or
	 * empty, and onSaveInstanceState keeps them so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while track info for this item is loading. It is parcelled into the saved state,
	 * and a non-null value makes onCreate load the playlist with a max age of 0 instead of 24
	 * hours.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task. showTrackInfo clears it when a result arrives, and both onDestroy and
	 * cancelling the progress dialog cancel it with interruption.
	 */
	TrackInfoTask trackInfoLoader;
	/** The last URL with no shoutcast track info */
	volatile String lastBadHtml;
	
	// Permission request info
	/** The current request code (only one pending at a time) */
	private int permissionRequestCode = REQUEST_NONE;
	/** The current request-specific argument (such as an index number) */
	private int permissionRequestArg = -1;
	
	/** Whether the playlist is expandable */
	private boolean playlistExpandable;
	/** When true, play the first track in the playlist as soon as the music service connects */
	private boolean playFirstOnConnect;

	/** Whether the activity instance is being retained across a configuration change */
	private boolean retainingInstance;

	// ** List-related objects **
	protected RecyclerView recyclerView;
	/**
	 * Set to a new manager in onCreate and read by savePlaybackState to find the first fully
	 * visible row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, and stays null when the menu has no refresh action;
	 * startRefreshSpinner and stopRefreshSpinner test it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	/** When true, start the progress spinner when the refresh action is created */
	private boolean startProgressWhenReady;
	/** When true, the action bar should have a refresh action */
	private boolean needRefreshAction;
	
	/** Whether the track info dialog is showing */
	boolean showingTrackInfo;
	
	/** The playlist */
	private Playlist playlist;

	private PlaylistLoader fetchTask;

	/** The content view of the track info dialog */
	private View trackInfoView;
	
	/** The seekbar for the audio player */
	private SeekBar seekBar;

	/** The view that shows the current time playing */
	private TextView currentTimeView;

	/** The swatch color for the controls panel */
	private int swatchColor;
	
	/** The text to be shown as play time/status */
	private String statusText;

	/** The view that shows info on the track being played */
	private TextView trackTitleView;

	/** True when bound to the AudioService */
	private boolean serviceBound = false;

	/** True while a bind to the AudioService has been requested */
	private boolean bindingService = false;

	/** Handles communication with the AudioService */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; if that reference is empty,
			// audioService stays null and every step below guards against it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// serviceBound is set before the UI refresh calls because updatePlaybackUi and the
			// playlist hand-off below both need the service to count as bound.
			serviceBound = true;
			showsTimeDisplay();
			updatePlaybackUi();
			// If paused on this playlist, blink
			if ((audioService != null) && 
				isPlayingThisPlaylist() &&
				(audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
			
			// Hand-off rule: if the service has no playlist or an empty one, it takes this
			// activity's playlist. If the service's playlist matches this one, the activity adopts
			// the service's instance so current index and player state are shared, and the adapter
			// is pointed at it. A different, non-empty playlist in the service is left playing
			// untouched.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					// Give the service this playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isAutoStartEnabled());
				} else if (playlist.matches(servicePlaylist)) {
					// If the playlists are the same, use the service's version
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(isAutoStartEnabled());
					isAutoStartEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
					if (adapter != null) { 
						adapter.setPlaylist(servicePlaylist);
					}
				}
				isAutoStartEnabled();
				// A pending auto-play track, taken from the launching intent, is used once on
				// connect and then cleared, so a later reconnect does not start it again. For
				// example, an intent with AutoPlayTrack 2 calls playTrack(2) and resets the field
				// to -1; otherwise playFirstOnConnect starts track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	
	/**
	 * Set by playerConnection and cleared in onDestroy; most methods treat null as no service and
	 * skip their service work.
	 */
	private AudioService audioService;

	/**
	 * Every receiver in this activity is registered through this in-process manager, so only
	 * broadcasts sent inside the app reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Each receiver field is non-null only between onStart and onStop; onStart registers a
	 * receiver only when its field is null, which prevents double registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * True between the cache service connecting and onStop unbinding it; onStart binds again only
	 * when this is false.
	 */
	private boolean cacheBound;
	/**
	 * Bound cache service; CacheSyncTask reads it from a background thread.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * A new sync task is started on each cache connection, and onStop cancels whichever one is
	 * current.
	 */
	private CacheSyncTask cacheTask;

	// ** Toolbar controls **

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	/** Toast object for this activity. */
	private Toast toast = null;
	
	/** Toolbar color */
	private int toolbarColor = 0xDFFFFFFF;	
	
	/** Accent color */
	private int accentColor = 0xDFFFFFFF;	
	
	/** Context menu item for set as ringtone action */
	private boolean ringtoneMenuEnabled = true;
	
	/** Context menu item for set as notification sound action */
	private boolean notificationMenuEnabled = true;
	
	/** Context menu item for set as alarm sound action */
	private boolean alarmMenuEnabled = true;
	
	/** Context menu items for sharing audio source link */
	private boolean shareMenuEnabled = true;
	
	/**
	 * Decides in onCreateOptionsMenu whether the share action stays in the action bar or is
	 * removed.
	 */
	private boolean shareActionShown = true;
	
	/** Visibility state of the blinking time display */	
	private boolean blinkVisible = false;
	
	/**
	 * Created on the thread that builds the activity, the main thread, so Runnables posted from
	 * loader callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Each tick applies the current blinkVisible value and then flips it, so the time display
	 * alternates between shown and hidden. A paused state starts it, and stopBlinking stops it and
	 * forces the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});	

	/**
	 * Refreshes the position once and reschedules itself 1000 ms later only while the service
	 * reports playing, so the loop ends by itself on pause or stop. A position of -1 is shown as
	 * "0:00". It posts on the seek bar when one exists, otherwise on the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(formatTime(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					showsTimeDisplay();
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						setCurrentTimeText(formatTime(currentTime));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	/** The display rotation currently being used by the activity */
	private int displayRotation = -1;
	
	// ** Other fields **
	private int autoPlayTrack = -1;
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAutoStartEnabled();
		}
	}

	/**
	 * Receives state, position, now-playing text, track and error broadcasts from the audio
	 * service. Every broadcast is ignored unless the service is playing this activity's playlist,
	 * so another playlist's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver { 
		@Override 
		public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction(); 
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name an AudioService.PlaybackState constant; Enum.valueOf
				// throws for a null or unknown name.
				String state = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
				intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}						
					// Preparing already counts as playing for the buttons, so Pause shows while
					// the track is still buffering, and the time display restarts at 0:00.
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked on stop unless it already shows the no_track text, so
					// that placeholder stays visible.
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					hasSeekSupport();
					showsTimeDisplay();
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				
				// Redraws every row after any state change so the row for the current track shows
				// its new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				// The position comes from the SEEK_POSITION extra, defaulting to 0 when it is
				// absent.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(formatTime(newPosition));
				} else {
					showsTimeDisplay();
					int newPosition = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(newPosition));
				}
			} else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
				String nowPlayingText = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track string. Otherwise, when the service
				// is stopped and the title is not already the no_track text, the title is blanked
				// instead of showing the stale text.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
					(statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action)) {
				// The error message replaces the track title; a broadcast without a message leaves
				// the title as it is.
				String errorMessage = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			} 
		} 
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
	 * Receives results from Radio76016_PlaylistManager: LOADED means the saved file was read,
	 * NOT_LOADED means no usable saved file so the playlist is expanded instead, EXPANDED means a
	 * fresh build finished, and ERROR carries a PlaylistStatus name.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver { 
		@Override 
		public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction(); 

			if ("com.pelsazo.Dubstep.Radio.Radio76016.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// shouldPlay is computed before the playlist field is replaced, so it compares the
				// service against the old playlist: true when the service has no playlist or is
				// already on this one.
				boolean shouldPlay = (audioService != null) && 
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
				// The modes are read before the swap because getPlaylistMode falls back to the
				// current playlist's shuffle mode when no preference is stored.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager passes playlists back and forth through this static slot;
				// savePlaylist and expandPlaylist fill it before starting the manager.
				Playlist loadedPlaylist = Radio76016_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: applyServicePlaylist carries the service's current index and
					// state into the new playlist before the list is redrawn and the playlist is
					// written back through savePlaylist.
					applyServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					hasSeekSupport();
					showsTimeDisplay();
					updatePlaybackUi();
					// If paused on this playlist, blink
					if ((audioService != null) && 
						isPlayingThisPlaylist() &&
						(audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
					isAutoStartEnabled();
				}
			} else if ("com.pelsazo.Dubstep.Radio.Radio76016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so a full expand is requested, which also
				// starts the refresh spinner.
				expandPlaylist();
			} else if ("com.pelsazo.Dubstep.Radio.Radio76016.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldPlay = (audioService != null) && 
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio76016_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyServicePlaylist(playlist);
					refreshPlaylistView();
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isAutoStartEnabled();
				}
				// Ends the spinner started by expandPlaylist whether or not a playlist came back.
				stopRefreshSpinner();
			} else if ("com.pelsazo.Dubstep.Radio.Radio76016.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.pelsazo.Dubstep.Radio.Radio76016.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
					switch (loadStatus) {
					case ERROR_EXPANDING :
						// Turn off refresh indicator
						stopRefreshSpinner();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			} 
		} 
	}

	/**
	 * Reconciles the cache service's records for every track with what is on disk and with what
	 * the audio service is playing, off the UI thread. The activity field must be set before
	 * execute. The Boolean result tells onPostExecute whether any record changed and the list
	 * needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio76016 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean playlistChanged = false;
			Playlist current = activity.playlist;
			// With no playlist or no bound cache service the task changes nothing and returns
			// false.
			if ((current == null) || (activity.audioCacheService == null)) {
				if (current != null) {
					AudioCacheService cache = activity.audioCacheService;
				} 
			} else {
				// Storage availability and the auto-download setting are read once per run and
				// applied to every track.
				boolean saveFiles = NetworkState.isStorageAvailable();
				boolean autoDownload = NetworkState.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// and that is what each track is compared against for playingItem.
					boolean servicePlaylist = current.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = current.size();
					// isCancelled is checked on every pass so a cancel from onStop ends the loop
					// early.
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						AudioItem item = current.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean playingItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem itemInfo = activity.audioCacheService.getItemInfo(uri);
								// A record marked saved loses that mark if storage is unavailable
								// or its file is gone. A record in DOWNLOADED that is not yet
								// saved becomes saved when its file exists, and is reset to NONE
								// otherwise.
								if (itemInfo.saved) { // was saved
									if (!saveFiles || !cachedFileExists(activity, itemInfo.fileName)) {
										activity.audioCacheService.setItemSaved(uri, false);
										playlistChanged = true;
									}
								} else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED){
									if (saveFiles && cachedFileExists(activity, itemInfo.fileName)) {
										activity.audioCacheService.setItemSaved(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
								// Start the queued downloads when auto download is turned on
								CacheItem.CacheState cacheState = itemInfo.state;
								// Queued downloads start here only when auto-download is on, and
								// only for downloadable tracks that are not live streams.
								if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									if (!servicePlaylist || !playingItem) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}
							// The track the service is on gets its state straight from the
							// service: STREAMING or PLAYING while playing, PAUSED while paused. A
							// stopped service leaves the record as it was.
							if (servicePlaylist && playingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									playlistChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}								
					}
				} else {
					// Check list of items for download and saved status
					int itemCount = current.size();
					for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
						AudioItem item = current.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem itemInfo = activity.audioCacheService.getItemInfo(uri);
								if (itemInfo.saved) { // was saved
									if (!saveFiles || !cachedFileExists(activity, itemInfo.fileName)) {
										activity.audioCacheService.setItemSaved(uri, false);
										playlistChanged = true;
									}
								} else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED){
									if (saveFiles && cachedFileExists(activity, itemInfo.fileName)) {
										activity.audioCacheService.setItemSaved(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
							}
						}								
					}
				}
			}
			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object arg) {
			Boolean isPlaylistChanged = ((Boolean)arg);
			// A result from a cancelled task is dropped, so a stopped activity is not redrawn.
			if (isCancelled()) {
				return;
			}
			if (isPlaylistChanged.booleanValue() && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				} 
			}
		}
	}	
	
	
	// Handle connection to the Cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Same binder pattern as the audio service; the calls below assume the reference is
			// still set.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The current cache file is set before mergeCache is called with this activity's own
			// cache file name, and both happen before the sync task starts, so the task reads the
			// records as they are after that call.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Radio76016_cache.dat");
			// Each connection starts a fresh sync task; the field keeps the newest so onStop can
			// cancel it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio76016.this;
			cacheTask.execute();
			isAutoStartEnabled();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			fetchTask = null;
			isAutoStartEnabled();
		}
	}; 

	/**
	 * Constant feature switches for this activity: no seek support, time display and now-playing
	 * text shown, and no auto-start.
	 */
	private static boolean hasSeekSupport() {
		return false;
	}

	private static boolean showsTimeDisplay() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * Because this returns false, every setAutoPlay call that takes it turns auto-play off.
	 */
	private static boolean isAutoStartEnabled() {
		return false;
	}

	/**
	 * Default repeat mode, used by the repeat button when no REPEAT_MODE preference is stored.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Formats a service position for the time display by delegating to TimeFormatter.
	 */
	private static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/** Whether the cached file for the given name exists on disk */
	static boolean cachedFileExists(Radio76016 radio, String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// cache service turns the name into a path and the file is checked on disk. CacheSyncTask
		// calls this from its background thread.
		return (radio.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) 
			&& new File(radio.audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Static entry point that forwards a loaded result to showTrackInfo, which itself posts the UI
	 * work to the main thread.
	 */
	static void deliverTrackInfo(Radio76016 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}
	
	/**
	 * @return The activity's title for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		// Used both as the analytics title and, through a discarded call, after play and download
		// actions.
		return getString(R.string.Radio76016_activity_title);
	}
	
	/**
	 * @return The activity's type for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * @return true if this is a detail activity; otherwise, false.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	
	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper with the "material" argument.
		return parentChecker.isParentReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//
		// requestCode value of 50 corresponds to the ACTION_MANAGE_WRITE_SETTINGS intent from requestWriteSettingsPermission
		// 
		if (requestCode == 50) {
			// The result code from the settings screen is not consulted; permission is checked
			// again directly. When it is now granted and a request with a valid row is pending,
			// the flow moves on to the storage permission step.
			if (canWriteSettings()) {
				if ((permissionRequestCode != REQUEST_NONE) && (permissionRequestArg != -1)) {
					applyStoragePermissionAndSet(permissionRequestCode, permissionRequestArg);
				}				
					
			} else {
				// Failed to get permission
				permissionRequestCode = REQUEST_NONE;
				permissionRequestArg  = -1;				
			}
		}					
		// Always passed on, so request codes other than 50 reach the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Called when the user clicks a button.
	 *
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// Dispatches on the view id; every service action is sent as an explicit intent through
		// startService.
		if (view != null) {
			int id = view.getId();
			// Play needs a bound service. It always hands this playlist to the service first and
			// starts at the playlist's current index, or 0 without a playlist, so Prev and Next
			// taps made while stopped choose the starting track.
			if (id == R.id.play) {
				if (audioService == null) return;
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(
						audioService.getPlayAction(), 
						null, 
						this, 
						audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			} else if (id == R.id.pause) {
				if (audioService == null) return;
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, 
							this, 
							audioService.getClass());
				startService(intent);
			} else if (id == R.id.stop) {
				if (audioService == null) return;
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, 
							this, 
							audioService.getClass());
				startService(intent);
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null, 
							this, 
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {						
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same two paths as Prev, advancing with AdvanceReason.MANUAL in the local case.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
						audioService.getNextAction(),
						null, 
						this, 
						audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a tap turns it back to
				// SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Turn on
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// Turn off
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The button steps on from the mode setRepeatMode stored last.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", getRepeatMode().name()));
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
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * When an item is clicked in the context menu, performs the action of its group.
	 * 
	 * @param item The selected menu item
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateContextMenu adds each entry with the row position as the item id and the action
		// as the group id, so position is the playlist index and the group picks the action below.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		AudioItem audioItem = null;
		
		Intent intent = null;

		switch (item.getGroupId()) {
		// Setting a system sound takes two steps: write-settings permission first, which only
		// matters from API 23, then storage permission through applyStoragePermissionAndSet, which
		// finally calls setAsSound. A missing write-settings permission sends the user to system
		// settings with the request parked in permissionRequestCode and permissionRequestArg.
		case 1: // set as ringtone
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					applyStoragePermissionAndSet(REQUEST_SAVE_FOR_RINGTONE, position); 
				} else {
					requestWriteSettingsPermission(REQUEST_SAVE_FOR_RINGTONE, position);
				}
			}
			break;
		case 2: // set as notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					applyStoragePermissionAndSet(REQUEST_SAVE_FOR_NOTIFICATION, position);
				} else {
					requestWriteSettingsPermission(REQUEST_SAVE_FOR_NOTIFICATION, position);
				}
			}
			break;
		case 3: // set as alarm sound
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					applyStoragePermissionAndSet(REQUEST_SAVE_FOR_ALARM, position);
				} else {
					requestWriteSettingsPermission(REQUEST_SAVE_FOR_ALARM, position);
				}
			}
			break;
		// Shares plain text built by buildListeningText, falling back to the listening_to text
		// with the app name for stationId when that text is empty.
		case 4: // share
			if (shareMenuEnabled) {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String currentTrackName = buildListeningText(audioItem);
						if (currentTrackName.length() == 0) {
							currentTrackName = getString(R.string.listening_to, AppResources.getAppName(this, stationId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, currentTrackName);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// The item is parked in pendingTrackItem and the progress dialog is shown; onPrepareDialog
		// then reads it and starts the matching loader.
		case 6: // track info
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);							
				}
			}
			break;
		// Download-and-play hands the cache a PendingIntent that starts AudioService with this
		// row, the playlist id, the manager's action prefix and a second PendingIntent that
		// reloads the saved playlist file. Each PendingIntent gets its own request code from
		// IdGenerator; PendingIntents that share a request code and an equal intent would resolve
		// to the same one, since extras are not compared.
		case 11: // download and play
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					int queueId = IdGenerator.next();
					String title = audioItem.title;
					Intent playIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
					if (playlist != null) {
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX", 
						Radio76016_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty()) {
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", title);
					}
					Intent loadIntent = Radio76016_PlaylistManager.createLoadIntent(this, "Radio76016_playlist.json");
					playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT", 
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent playbackIntent = PendingIntent.getService(
						this, 
						queueId,
						playIntent, 
						0); 
					if (playbackIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						break;
					}
					// A bound cache service takes the download directly; otherwise the cache
					// service is started with an equivalent DOWNLOAD intent carrying the same
					// autoplay PendingIntent.
					if (audioCacheService != null) {
						audioCacheService.queueDownload(audioItem.uri, false, true, playbackIntent);
					} else {
						intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", 
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
						intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", playbackIntent);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		// Same route as download-and-play, but with autoplay false and no playback intent.
		case 12: // download without playing
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
					} else {
						intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", 
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13: // cancel download
			// Cancelling needs a bound cache service; there is no intent fallback here.
			if ((playlist != null) && (audioCacheService != null)) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15: // play
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16: // pause
			// Pause acts only when this row is the service's current track in this same playlist.
			if ((audioService != null) && (playlist != null)
				&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(
					audioService.getPauseAction(), 
					null, 
					this, 
					audioService.getClass());
				startService(intent);	
			}
			break;
		case 17: // stop
			// Stop acts only when this row is the service's current track in this same playlist.
			if ((audioService != null) && (playlist != null)
				&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				intent = new Intent(
					audioService.getStopAction(), 
					null, 
					this, 
					audioService.getClass());
				startService(intent);	
			}
			break;
		case 18: // reset progress
			if ((audioService != null) && (playlist != null)) {
				boolean markItemUnplayed = false;
				// When this row is the one the service is on, playback is stopped before its saved
				// progress is zeroed; any other row is zeroed only if the cache service is bound.
				// The list is redrawn only when progress was actually reset.
				if (playlist.matches(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
					}
					markItemUnplayed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(position), 0);
					markItemUnplayed = true;
				}
				if (markItemUnplayed) {
					// Item's play status
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} 
				}
			}
			break;
		case 19: // delete
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Deletion goes to the bound cache service, or to a DELETE intent when it is
					// not bound.
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audioItem.uri);
					} else {
						intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE", 
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default :
			return super.onContextItemSelected(item); 
		}
		// Every listed group reports the item as handled, even when its action was switched off or
		// did nothing.
		return true;
	}
	
	/**
	 * Called when the activity is created.
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this); 
		
		setToolbarTitle(R.string.Radio76016_activity_title);
		
        // The control bar is inflated from the stub before the button lookups below, because the
        // play, pause and stop buttons live in the inflated radio_controls layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
	        stub.setLayoutResource(R.layout.radio_controls);
	        // inflate without a specific id
	        stub.setInflatedId(-1);
	        // An inflation that yields no view hides the stub so it takes no space.
	        if (stub.inflate() == null) {
	        	stub.setVisibility(View.GONE);
	        }
        }

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
        if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		// The layout must contain the recycler view, since the calls after this lookup do not
		// check for null.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);		
		
		// The theme id is kept as stationId, which the share actions pass to
		// AppResources.getAppName.
		if (stationId == -1) {
			stationId = AppResources.getThemeId(this);
		}
		
		boolean foundTrackInfo = false;
		Bundle savedState = null;
		if (savedInstanceState != null) {
			savedState = savedInstanceState;
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
			// A parcelled pending item means a track info load was under way before recreation;
			// onCreate then loads the playlist with max age 0.
			foundTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			// Putting the saved status text back shows the last title before the service
			// reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		
		final Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track to start automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnConnect = false;
		
		// If the manager is already expanding, as after recreation during a refresh, no new load
		// is started. On a fresh start the expandable flag is worked out again, and the spinner is
		// shown only while the manager is still loading.
		if (Radio76016_PlaylistManager.isExpanding(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio76016_track_types, R.array.Radio76016_track_files);
			}
			if (Radio76016_PlaylistManager.isLoading(this)) {
				startRefreshSpinner();
			}			
		} else {
			// not expanding
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76016_track_types, R.array.Radio76016_track_files);
			if (playlistExpandable) {
				needRefreshAction = true; // Playlist can be expanded, so show the Refresh button
				// A saved playlist up to 24 hours old is accepted normally; when a track info
				// dialog is being restored the load is asked for with max age 0.
				if ((!showingTrackInfo) && (!foundTrackInfo)) {
					loadPlaylist(24 * 3600 * 1000); // maxAge = 24 hours
				} else {					
					loadPlaylist(0);
				}
			} else {
				// Build the playlist directly from the resources
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.path = "Radio76016/radio_playlist_403328_432666_76016";
				playlistBuilder = playlistBuilder.addTracks(
					this, 
					R.array.Radio76016_track_files, 
					R.array.Radio76016_track_titles,
					R.array.Radio76016_track_descriptions,
					R.array.Radio76016_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getPlaylistMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// White means no swatch color yet, so applyToolbarColors uses the toolbar theme's text
		// color.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * May be called from a loader callback on another thread, so the loader fields are cleared at
	 * once and all view work is posted to handler. The posted code removes the progress dialog,
	 * fills the info fields and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoLoader = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() { 
				@Override
				public final void run() { 
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					// TrackInfo2.empty() is compared by identity, so only that exact empty object
					// takes this branch.
					if ((info == null) || 
						(info == TrackInfo2.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						
						// With a song title, the dialog title is the item title, a blank line,
						// then the song: "Morning Mix" and "Song A" give "Morning Mix", an empty
						// line, "Song A".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = (item.title + newline + newline) + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds the stream status block line by line: online or offline depending
						// on whether status is non-zero, then current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						trackInfoShoutcast = new StringBuilder(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
							.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
							.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
							.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
							.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
					}
					// Artist, album and year are always blank for this activity, so
					// onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewBadHtml(item.uri);
				} 
			});
		}
	}

	// Detect new HTML for null shoutcast info
	private boolean isNewBadHtml(String html) {
		// True only for a non-null URI that differs from lastBadHtml; a null URI gives false.
		// onPrepareDialog uses it to decide whether to query a stream at all.
		boolean isNew = (html != null);
		if (isNew) {
			// If it matches the last undefined html, it's not new
			isNew = !html.equals(lastBadHtml);
		}
		return isNew;
	}
	
    /**
     * @return The event name built from the activity type
     */
    private static String getEventName() {
    	// Lower-cases the activity type and appends "_event", giving "radio_event".
    	return "Radio".toLowerCase() + "_event";
    }
	
	private String buildListeningText(AudioItem audioItem) {
		// Title (artist, album, year), followed by the URI for streams
		String currentTrackName = "";
		if (audioItem != null) {
			String title = audioItem.title;
			// With a title, the artist, album and year that are present follow in brackets,
			// separated by commas: title "Song", artist "A", no album, year "1999" gives "Song (A,
			// 1999)". A shareable URL is appended after a space.
			if ((title != null) && (title.length() > 0)) { 
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (audioItem.hasShareableUrl()) {
					currentTrackName = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					currentTrackName = title;
				}
			} else {	
				// Without a title, the URI alone is used when there is one; otherwise the text
				// stays empty.
				if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
					currentTrackName = audioItem.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to string, even when the track part is
		// empty.
		String listeningText = getString(R.string.listening_to, currentTrackName);
		return listeningText;
	}
	
	/**
	 * Called when the activity is destroyed.
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The loader is cancelled so its callback no longer targets this instance, and references
		// to the item and the service are dropped before the base class tears down.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		ProgressDialog dialog;
		switch(dialogId) {
		case DIALOG_SHOW_TRACK_INFO:
			// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
			// reach its child views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
						@Override
						public final void onClick(DialogInterface di, int which) { 
								// OK and cancel both clear showingTrackInfo, so a later recreation
								// does not restore a dialog the user already closed.
								showingTrackInfo = false;
						} 
					}).setOnCancelListener(new DialogInterface.OnCancelListener() { 
						@Override
						public final void onCancel(DialogInterface di) { 
							showingTrackInfo = false;
						} 
					}).
					create();
		case DIALOG_GETTING_TRACK_INFO: 
			// An indeterminate progress dialog shown while the loader started in onPrepareDialog
			// runs.
			dialog = new ProgressDialog(this);
			String gettingTrackInfo = getString(R.string.getting_track_info);
			dialog.setMessage(gettingTrackInfo);
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
				@Override
				public final void onCancel(DialogInterface di) { 
					// Cancelling stops the loader and removes the dialog, so the next request
					// builds and prepares a fresh one. A cancel with no running loader leaves the
					// fields alone.
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				} 
			});
			return dialog;
    	default: 
    		// Unknown ids go to the base class.
    		return super.onCreateDialog(dialogId);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// When shown, the share action is forced into the action bar with its share icon;
		// otherwise it is removed from the menu.
		if (shareActionShown) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);				
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
	
		// The refresh action exists only for expandable playlists. A spinner requested before the
		// menu existed is started now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);			
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Called after a delay to reload the content ad.
	 */
	@Override
	public void onDelayedAdLoad() {
		// After the base class work, the content ad is loaded again into the same layout onCreate
		// used.
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));		
	}
	
	/**
	 * Called when an item is selected from the options menu.
	 * 
	 * @param item The menu item that was selected.
	 * @return true if the item selection was handled; otherwise, false.
     *
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items this switch does not handle fall through to the base class.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// The list position is saved before expanding so refreshPlaylistView can scroll back to it
		// once the new playlist arrives.
		case R.id.refresh :
			// Save state
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Sharing prefers the service's now-playing text, adding the current track's URI when it
		// is shareable. With no service track it uses the playlist's current item, and finally the
		// listening_to text with the app name.
		case R.id.share : {
			String title = "";
			if ((audioService != null) && audioService.hasTrack()) {
				String currentTrackName = audioService.getNowPlayingText();
				if ((currentTrackName != null) && (currentTrackName.length() > 0) && (!currentTrackName.equals(getString(R.string.no_track)))) {
					title = getString(R.string.listening_to, currentTrackName);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if ((currentTrack != null) && currentTrack.hasShareableUrl()) {
					if (title.length() > 0) {
						title = title + ' ';
					}
					title = title + currentTrack.uri;
				}
			} else {
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					title = buildListeningText(playlist.getCurrentItem());
				}
			}
			if (title.length() == 0) {
				String nowListeningTo = getString(R.string.listening_to, AppResources.getAppName(this, stationId));
				title = nowListeningTo;
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
			break;
		}
		// The repeat choices need a playlist; without one the item counts as unhandled and goes to
		// the base class.
		case R.id.repeat_mode_all :
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off :
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single :
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		// The shuffle choices change the mode but leave handled false, so the base class also
		// receives the item.
		case R.id.shuffle_mode_off :
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on :
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
            // The menu Stop is sent to whichever playlist the service is playing.
            if ((audioService != null)) {
				
				Intent intent = new Intent(
						audioService.getStopAction(),
						null, 
						this, 
						audioService.getClass());
						startService(intent);
            }
            break;
		default   :
			handled = false;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return handled;
	}
	
	/**
	 * Called to prepare the options menu.
	 * 
	 * @param menu The options menu in which you place your items.
	 * @return true to display the menu; otherwise, false.
     *
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onPause() {
		// Scroll position and playback state are written on every pause, so a later
		// refreshPlaylistView can scroll back.
		super.onPause();
		
		savePlaybackState();

		// Cleared on pause; onRetainCustomNonConfigurationInstance sets it again when the instance
		// is kept across a configuration change.
		retainingInstance = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // Codes 1 to 3 come from the storage request made in applyStoragePermissionAndSet, and
	    // permissionRequestArg still holds the row chosen then. A denial does nothing, and in
	    // every case the pending request is cleared afterwards.
	    switch (requestCode) {
	        case REQUEST_SAVE_FOR_RINGTONE: {
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	                setAsSound(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
	            }
	          break;
	        }

	        case REQUEST_SAVE_FOR_NOTIFICATION: {
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	                setAsSound(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
	            }
	          break;
	        }

	        case REQUEST_SAVE_FOR_ALARM: {
	            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
	                setAsSound(permissionRequestArg, RingtoneManager.TYPE_ALARM);
	            }
	          break;
	        }
	        
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	    }
	    permissionRequestCode = REQUEST_NONE;
	    permissionRequestArg = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reloaded on restart, based on the manager's saved status:
		// EXPANDED triggers a new expand, SAVED reloads the file with the 24-hour limit, and any
		// other status changes nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio76016_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600 * 1000); // maxAge = 24 hours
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
		// Marks that the instance is being kept across a configuration change before delegating.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Called to save the current state of the activity.
	 * 
	 * @param savedInstanceState An object to store the current state.
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// The pending item is saved only when present; onCreate treats its presence as an info
		// load to resume.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// The key names here must match the ones onCreate reads, including "LastBad7Html".
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is kept.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Saved so onCreate can put the last title back before the service reconnects.
		savedInstanceState.putString("StatusText", statusText);
	
	}
	
	@Override
	protected void onStart() {
		super.onStart();			
		playerMode = PodcastPreferences.getPlayerType(this);
				
		// bindingService stops a second bind request while the first is still pending; playTrack
		// can also start a bind through the same flag.
		if (!serviceBound && !bindingService) {
			bindingService = true;
			Intent intent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start that lacks a binding; its connection starts a
		// fresh sync task.
		if (!cacheBound) {
			bindService(new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver gets an intent filter listing its actions plus the default category,
		// registered through the local manager.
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
			IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.Radio76016.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.pelsazo.Dubstep.Radio.Radio76016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
			filter.addAction("com.pelsazo.Dubstep.Radio.Radio76016.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
			filter.addAction("com.pelsazo.Dubstep.Radio.Radio76016.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
			filter.addAction("com.pelsazo.Dubstep.Radio.Radio76016.PlaylistManager.broadcast.ERROR"); 
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		// Does nothing until the service is bound and playing this playlist; onServiceConnected
		// calls it again when the binding completes.
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Blinking stops first so the time view is not left hidden while the activity is stopped.
		stopBlinking();
		
		// An expandable playlist is saved unless the manager is already saving one.
		if (playlistExpandable && !Radio76016_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		// The sync task is cancelled before the cache service is unbound, because it reads that
		// service in the background.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingService = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		
		// Clearing these references makes the next updatePlaybackUi fetch the view again and
		// re-set the title, since it sets the title only when trackTitleView is null.
		trackTitleView = null;
		seekBar = null;
		
		// Any refresh spinner is collapsed; the saved flag is also cleared, so it is not restarted
		// when the menu is built again.
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int vibrantColor) {
		// -1 means no swatch color; the controls background is left unchanged and only the button
		// and text colors are updated.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout controlsView = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(vibrantColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	// **
    // ** Utility methods for adapter
    // **

    /** 
     * Clicking an item starts it playing
     */
	@Override
    public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
    
    /**
     * Creates a context menu
     * 
     * @param menu The context menu
     * @param position The index of the item
     */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {	
		// Entries are added with the action as the group id and the row position as the item id,
		// matching the switch in onContextItemSelected. Track info needs a non-null item, and the
		// ringtone entry needs phone service.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Downloadable tracks get the cache entries that onContextItemSelected handles.
			if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(18, position, 0, R.string.audio_context_menu_reset);
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * The playlist is put into the manager's static slot before SAVE starts, because the manager
	 * reads it from there rather than from the intent.
	 */
	private void savePlaylist() {
		// Start service to save playlist to file
		Intent playlistServiceIntent = new Intent(
			"com.pelsazo.Dubstep.Radio.Radio76016.PlaylistManager.action.SAVE", 
			null, 
			this,
			Radio76016_PlaylistManager.class);
		playlistServiceIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76016_playlist.json");
		Radio76016_PlaylistManager.setLoadedPlaylist(playlist);
		startService(playlistServiceIntent);
	}

	/**
	 * Carries the service's playback position and state over to a newly loaded playlist
	 * and gives it to the service.
	 */
	private void applyServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. When the service holds a different
		// playlist object that does not match the new one, the method returns without handing the
		// new playlist over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this activity's current instance, the index
				// lookup is skipped and only the player state is copied.
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Look up the position of the now-playing item; if it's not there, try by URI
					int nowPosition = servicePlaylist.getCurrentIndex();
					// The service's index is kept when the item at that index is its current item;
					// otherwise the current item is searched for in the new playlist, first as an
					// item, then by URI. For example, with service index -1 and the current item's
					// URI found at row 7 of the new playlist, the new playlist's index becomes 7.
					if ((nowPosition == -1) ||
						!AudioItem.areSame(servicePlaylist.getItem(nowPosition), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							nowPosition = newPlaylist.indexOf(currentTrack);
							if (nowPosition == -1) {
								nowPosition = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							nowPosition = -1;
						}
					}
					// An index that is not valid in the new playlist, such as -1, leaves its
					// current index unchanged.
					if (newPlaylist.isValidIndex(nowPosition)) {
						newPlaylist.setCurrentIndex(nowPosition);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument;
		// dismissing the dialog calls the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}
	
	private void applyStoragePermissionAndSet(int permissionRequest, int argument) {
		// The request and row are recorded first, so the result callback, or the rationale
		// dialog's OK, knows what to finish.
		permissionRequestCode = permissionRequest;
		permissionRequestArg  = argument;
	    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        // Three paths: when the system suggests a rationale, an explanation dialog asks first;
	        // when not, the system permission prompt is shown and onRequestPermissionsResult
	        // finishes the job; when already granted, the sound is set now and the pending request
	        // is cleared.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	        	String message = getString(R.string.file_save_permission_request);
	        	showPermissionDialog(
        			message, 
        			new DialogInterface.OnClickListener() { 
						@Override
						public final void onClick(DialogInterface dialog, int which) { 
					        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				        	switch (which) {
				        	case DialogInterface.BUTTON_POSITIVE:
				    			ActivityCompat.requestPermissions(	        
	    					        Radio76016.this,
	    					        new String[]{permission},
	    					        permissionRequestCode);
				    			break;
				        	case DialogInterface.BUTTON_NEGATIVE:
				        	default:
				    			permissionRequestCode = REQUEST_NONE;
				    			permissionRequestArg  = -1;
				        		break;
				        	}
						} 
        			}, 
        			new DialogInterface.OnCancelListener() { 
						@Override
						public final void onCancel(DialogInterface dialog) { 
			    			permissionRequestCode = REQUEST_NONE;
			    			permissionRequestArg  = -1;
						} 
        			});
	        } else {
    	        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    			ActivityCompat.requestPermissions(
    		        	this, 
    		        	new String[]{permission}, 
    		        	permissionRequest);
	        }
	    } else {
			switch (permissionRequest) {
			case REQUEST_SAVE_FOR_RINGTONE:
				setAsSound(argument, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SAVE_FOR_NOTIFICATION:
				setAsSound(argument, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SAVE_FOR_ALARM:
				setAsSound(argument, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = REQUEST_NONE;
			permissionRequestArg  = -1;
	    }
	}
    
    private boolean canWriteSettings() {
	    // From API 23 the write-settings permission is a per-app setting; on earlier versions it
	    // is treated as already granted.
	    if (Build.VERSION.SDK_INT >= 23) {
	    	return Settings.System.canWrite(this);
	    } else {
	    	return true;
	    }
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means no
        // phone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks the user for permission to write settings
     * 
     * @param permissionRequest The request code
     * @param argument The int argument
     */
    private void requestWriteSettingsPermission(int permissionRequest, int argument) {
    	// The pending request is stored so onActivityResult can continue once the user returns
    	// from the settings screen.
    	permissionRequestCode = permissionRequest;
		permissionRequestArg  = argument;

	    final Uri write_settings_uri = Uri.parse("package:com.pelsazo.Dubstep.Radio");
		final String request_permission_action = "android.settings.action.MANAGE_WRITE_SETTINGS";
    	
    	final String message = getString(R.string.write_settings_permission_request);
    	
    	showPermissionDialog(
			message, 
			new DialogInterface.OnClickListener() { 
				@Override
				public final void onClick(DialogInterface dialog, int which) { 
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
    					Intent intent = new Intent(request_permission_action);
						intent.setData(write_settings_uri);
						// Request code 50 is the value onActivityResult checks for when the user
						// comes back.
						startActivityForResult(intent, 50); 
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						default:
						Radio76016.this.permissionRequestCode = REQUEST_NONE;
						Radio76016.this.permissionRequestArg  = -1;
						break;
					}
				} 
			}, 
			new DialogInterface.OnCancelListener() { 
				@Override
				public final void onCancel(DialogInterface dialog) { 
			    	Radio76016.this.permissionRequestCode = REQUEST_NONE;
			    	Radio76016.this.permissionRequestArg  = -1;
				} 
			});									
    }
    
	/** 
	 * Displays a Toast message on the activity, reusing the same Toast instance.
	 * 
	 * @param message The message to show
	 */
	private void showToast(String message) {
		// One Toast is reused, so a rapid series of messages replaces the visible text instead of
		// queuing; null or empty messages show nothing.
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The mode is applied to both the local and the service playlist, which can be different
	 * objects, and stored under PLAYLIST_MODE, where getPlaylistMode reads it first. A null
	 * message, as from the options menu, changes the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Repeat is set through the service and on the local playlist, then stored under REPEAT_MODE,
	 * which the repeat button reads to choose the next step.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	private void applyToolbarColors(int vibrantColor) {
		// White is taken to mean no swatch color, so the toolbar theme's text color is used. When
		// no toolbar theme is found, toolbarColor keeps its previous value.
		if (vibrantColor == Color.WHITE) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				vibrantColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				toolbarColor = vibrantColor;
			}
		} else {
			toolbarColor = vibrantColor;
		}

		accentColor = toolbarColor;
		
		int toolbarLightTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarLightTheme != 0) {
			// The accent color is derived from the themed context with toolbarColor as the
			// fallback.
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarLightTheme), toolbarColor);
		}

		// The play, pause and stop icons are tinted with SRC_IN, and the title and time text take
		// the same color.
		ImageView buttonPlay = (ImageView)findViewById(R.id.play);
		if (buttonPlay != null) {
			buttonPlay.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView buttonPause = (ImageView)findViewById(R.id.pause);
		if (buttonPause != null) {
			buttonPause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(toolbarColor);
		}
		
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarColor);
		}
		
		ImageView buttonStop = (ImageView)findViewById(R.id.stop);
		if (buttonStop != null) {
			buttonStop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Starts the service that sets the audio item at the specified index as ringtone,
	 * notification sound or alarm sound.
	 * 
	 * @param itemIndex The index of the item in the playlist
	 * @param mode One of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
	 */
	private void setAsSound(final int itemIndex, final int mode) {
		// Needs mounted external storage. Live streams are refused for every sound type, and
		// ringtones are refused on devices without phone service. Otherwise SetRingtoneService
		// receives the item, the playlist folder and the sound type.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			String message = null;
			if (playlist != null) {
				AudioItem audioItem = null;
				// An invalid index leaves audioItem null, which leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				}								
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(mode));
					} else if (!hasPhoneService() && (mode == RingtoneManager.TYPE_RINGTONE)) {
						message = getString(R.string.unable_to_set_ringtone_on_wifi);
					}						
					if (message != null) {
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", mode);
						startService(intent);
					}
				} else {
					message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}								
		} else {
			// getSoundTypeName throws for anything but the three RingtoneManager types, which are
			// the only values this method is called with.
			final String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mode));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

    private void setCurrentTimeText(String currentTime) {
		// The view is looked up lazily and cached; while it cannot be found, the call does
		// nothing.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
    }

	/**
	 * The local current index moves even without a service. The item is read from the adapter, and
	 * playback is requested only when both an item and a service exist.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(
						audioService.getPlayAction(),
						null, 
						this, 
						audioService.getClass());
				intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", position);
				startService(intent);
					
				// Clearing the cached title view makes updatePlaybackUi write the new track's
				// title.
				trackTitleView = null;
				// If the service is not bound yet, it is bound with the same play intent and
				// onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
				if (!serviceBound) {
					bindingService = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
	    }
	}

	/** 
	 * Displays the name of the current track and remembers it as the status text.
	 */
	private void setTrackTitle(String title) {
		// The text is also kept in statusText, which is saved with the instance state and compared
		// against the no_track string elsewhere.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

    
    private String getSoundTypeName(final int soundType) {
		String result = null;
		// Maps a RingtoneManager type to its display name for error messages and throws
		// IllegalArgumentException for any other value.
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE :
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM :
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return result;
	}
	
    
	/**
	 * Asks the playlist manager to expand the playlist from the track resources
	 */
	private void expandPlaylist() {
		Intent playlistServiceIntent = new Intent(
			"com.pelsazo.Dubstep.Radio.Radio76016.PlaylistManager.action.EXPAND", 
			null, 
			getApplicationContext(),
			Radio76016_PlaylistManager.class);
		
		// The manager receives an empty playlist carrying only path, source, modes and owner
		// through the static slot, plus the ids of the four track arrays to fill it from.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio76016/radio_playlist_403328_432666_76016";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		
		Radio76016_PlaylistManager.setLoadedPlaylist(expander.build());
		playlistServiceIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76016_track_files);			
		playlistServiceIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76016_track_titles);				
		playlistServiceIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76016_track_descriptions);				
		playlistServiceIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76016_track_types);					

		playlistServiceIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76016_playlist.json");
		// The manager saves the expanded playlist to the same file that loadPlaylist reads.
		playlistServiceIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistServiceIntent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshSpinner();
	}
	
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on the first call and reused afterwards, with only its playlist
		// swapped.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this, 
				this, // itemClickListener
				this, // context menu listener
				playlist, 
				R.layout.audio_list_row_radio76016));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Scrolls back to the first fully visible row stored by savePlaybackState under
		// "listIndex", defaulting to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// If saved state, use it to scroll list
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			// A pending auto-play starts only when the service is stopped, or paused on a
			// different playlist; the request is cleared either way, so a track already playing
			// elsewhere is never interrupted.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				} 
				autoPlayTrack = -1;
				playFirstOnConnect = false;
			} else if (playFirstOnConnect) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				} 
				playFirstOnConnect = false;
			}
		}
	}

	/**
	 * maxAge is in milliseconds; 24 * 3600 * 1000 is 86,400,000.
	 */
	private void loadPlaylist(long maxAge) {
		Intent playlistServiceIntent = new Intent(
			"com.pelsazo.Dubstep.Radio.Radio76016.PlaylistManager.action.LOAD", 
			null, 
			this,
			Radio76016_PlaylistManager.class);
		playlistServiceIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76016_playlist.json");
		playlistServiceIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistServiceIntent);
	}
	
	private SharedPreferences getAudioPreferences() {
		// A named preferences file, separate from the activity-private preferences that hold
		// listIndex.
		return this.getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getPlaylistMode() {
		// The stored PLAYLIST_MODE wins. Without one the mode comes from the current playlist,
		// then from the service, and otherwise defaults to SEQUENTIAL. A stored name that is not a
		// ShuffleMode constant makes valueOf throw.
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();				
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}


	private void savePlaybackState() {
		if (layoutManager != null) {
			// A result of -1, when no row is fully visible, is stored as row 0.
			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemIndex == -1) {
				firstItemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItemIndex);
					if (playlist != null) {
						// Player state and current index are stored only when there is a playlist,
						// and all values are committed together.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				} 
			} 
		}
	}
	
	/**
	 * @return Whether the service is using this activity's playlist
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThisPlaylist = false;
		if (audioService != null) {
			if (playlist != null) {
				// True only with a service, a playlist, and a service playlist that matches this
				// one.
				playingThisPlaylist = playlist.matches(audioService.getPlaylist());
			}
		}
		return playingThisPlaylist;
	}

	private void stopBlinking() {
		// Does nothing until the time view has been found; it then forces the view visible so it
		// is not left hidden mid-blink.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetProgress() {
		// The seek bar is looked up lazily; without one only the time text is reset to 0:00.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	private void startRefreshSpinner() {
		boolean startWhenReady;
		// With a refresh item, its action view is expanded now. Without one the request is
		// remembered in startProgressWhenReady, which onCreateOptionsMenu acts on and which
		// survives recreation through the saved state.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			// No menu item yet: start when the refresh action is created
			startWhenReady = true;
		}
		
		startProgressWhenReady = startWhenReady;
	}
	
	private void stopRefreshSpinner() {
		// Collapses the action view and drops any deferred start request.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	private void updatePlaybackUi() {
		// Does nothing unless the service is bound and playing this playlist. The title is written
		// only when the title view is not cached, and the progress loop is started after 1 s only
		// while playing and only once the time view has been found.
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					String currentTrackName = audioService.getNowPlayingText(); 
					setTrackTitle(currentTrackName);
				}
				int currentTime = audioService.getPosition();
				if (currentTime != -1) {
					setCurrentTimeText(TimeFormatter.format(currentTime));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Show Pause when playing this playlist
		playing = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
        if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Runs on every showDialog call, so contents are refreshed even when the cached dialog is
		// reused.
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
		case DIALOG_SHOW_TRACK_INFO :
			// Each section, meaning its heading, divider line and text, is shown only when its
			// field has text and is hidden otherwise; a missing title falls back to
			// track_has_no_title.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && 
					(trackInfoArtist.length() > 0)) {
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && 
					(trackInfoAlbum.length() > 0)) {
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && 
					(trackInfoYear.length() > 0)) {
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && 
					(trackInfoShoutcast.length() > 0)) {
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && 
					(trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
					} else {
						return;
					}
					
					// The scroll is posted so it runs after the dialog's views are laid out,
					// restoring the offset saved in onSaveInstanceState.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
				            @Override
				            public final void run() {
				                scrollView.scrollTo(0, trackInfoScrollY);
				            }
				        });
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
		case DIALOG_GETTING_TRACK_INFO: 
			// Chooses the loader for the pending item. Live streams are queried with
			// StreamInfoTask unless their URI equals lastBadHtml, in which case the empty result
			// is shown at once. Other tracks use AssetInfoTask for assets and RemoteInfoTask for
			// everything else.
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					String uri = item.uri;
					boolean newBadHtml = isNewBadHtml(uri);
					if (newBadHtml) {
						pendingTrackItem = item;
						Radio76016StreamCallback callback = new Radio76016StreamCallback(this, item);							
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoLoader = task;
						task.execute(uri);
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoCallback callback = new Radio76016TrackInfoCallback(this, item);							
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoLoader = task;
						try {
							String assetUri = item.uri;
							// Assets are opened relative to the playlist folder when there is one:
							// folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
							String playlistFolder = playlist != null ? playlist.folder : null;
							if ((playlistFolder != null) && (!"".equals(playlistFolder))) {
								assetUri = playlistFolder + "/" + assetUri;
							} 
							AssetFileDescriptor asset = getAssets().openFd(assetUri);
							task.execute(asset);
						} catch (IOException e) {
							// Can't open asset
							e.printStackTrace();
							// When the asset cannot be opened, the loader state is cleared and
							// Radio76016ClearRunnable is posted to the main thread with the item.
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio76016ClearRunnable(this, item));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoLoader = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item, for example when the dialog is prepared again after
				// recreation without one, Radio76016ErrorRunnable is posted instead of starting a
				// loader.
				if (handler != null) {
					handler.post(new Radio76016ErrorRunnable(this));
				}
			}
			break;
		default:
			break;
		}
	}
}
