/*
 * Shows one station's playlist, lets the user play, pause, stop and step through it, and offers
 * per-track ringtone, share, download and track-info actions. Playback runs in AudioService and
 * downloads in AudioCacheService; both are bound in onStart and unbound in onStop, so either
 * service field may be null whenever a handler runs. The playlist is built straight from resource
 * arrays, or loaded and expanded by Radio76018_PlaylistManager, whose broadcasts install it here
 * and hand it to the audio service. Four local broadcast receivers registered in onStart keep the
 * controls, list rows and cache records in step with the services.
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
 * The activity is both the click listener for the transport buttons and the item-click and
 * context-menu listener handed to every PlaylistAdapter it creates.
 */
public class Radio76018 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean verbose = true;
	/**
	 * Static helper shared by all instances; isParentReachable asks it whether the parent activity
	 * can be reached for the "material" style.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Last toolbar colour other than -1 received in onToolbarSwatchReady; it is painted onto the
	 * music_controls layout.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. Handlers compare it with the no_track string to decide
	 * whether to blank the title, and it is saved and restored with the instance state.
	 */
	private String statusText;
	/**
	 * Set when the player connection comes up and cleared only in onDestroy, so after a disconnect
	 * it can still point at the old service object.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the result of bindService in onStart, set again when the cache connection is
	 * established, and cleared in onStop after unbinding.
	 */
	private boolean cacheBound;
	/**
	 * Bound cache service. Menu actions fall back to explicit service intents when it is null;
	 * CacheSyncTask does its checks only while it is set.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync pass runs at a time: a new cache broadcast cancels the running task before
	 * starting another, and onStop cancels it as well.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * View of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. It is restored from the bundle and reapplied in
	 * onPrepareDialog, and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold the sections of the info dialog. They are filled by fillTrackInfo or the
	 * tag callback, survive recreation through the bundle, and an empty or null section is hidden.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Dialog 3 reads it to start the fetch, and a saved value
	 * makes onCreate treat the restart as restoring track info.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task of any of the three kinds; it is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask getTrackInfoTask;
	/**
	 * Value kept by a stream-info error with code -3 or -1. hasNewHtml compares a stream item's
	 * uri against it, so a matching stream skips the network request and shows empty info.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resource arrays need expanding through the playlist manager. It controls
	 * saving the playlist in onStop and reloading it in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request to play track 0 once both the playlist and the service exist. Whichever of
	 * the service connection or refreshPlaylistView acts on it clears it.
	 */
	private boolean startFromFirst;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item. It is non-null only when onCreateOptionsMenu kept the item because
	 * refreshPending was set.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh animation was asked for before the menu item existed, so
	 * onCreateOptionsMenu can start it later; it is saved across recreation.
	 */
	private boolean progressPendingRefresh;
	/**
	 * Decides whether the refresh item stays in the options menu. It is set when the playlist is
	 * expandable and is saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * True while the track-info dialog is open. OK or cancel clears it, and it is saved so a
	 * rotated activity can reopen the dialog with the same content.
	 */
	boolean showingTrackInfo;
	/**
	 * This activity's playlist. It can be swapped for the audio service's instance when isSameAs
	 * says both describe the same list, so the two then share one object.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader pendingConnectionState;
	/**
	 * The seek bar and track-title views are looked up lazily and dropped in onStop, so the next
	 * use after a restart finds them again in the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not yet read; onCreate fills it from AppResources.getThemeId, and the share text
	 * uses it to look up the station name.
	 */
	int themeColor = -1;
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and track index carried across the
	 * permission dialogs and the system settings screen. -1 in either means no request is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Player type read from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast object reused by showToast, so a new message replaces the text of the one on
	 * screen instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both accent colours start as mostly opaque white (alpha 0xDF) and keep that value until
	 * applyThemeColor sets a theme colour.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int secondaryAccentColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true while connected. serviceBinding is set before each bindService call and
	 * cleared only in onStop, so onStart never binds twice while a bind is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate the matching context-menu entries and their handlers, and shareMenuShown
	 * gates the share action in the options menu.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	/**
	 * Visibility phase of the blinking time text; each blinker tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed; dialog work from the info tasks is posted through
	 * it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is played
	 * once, by the service connection or by refreshPlaylistView, whichever sees both the playlist
	 * and the service first.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through serviceRef; the null checks that follow cover
			// the case where get() yields nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The controls are refreshed first; this only acts when the service is already on this
			// playlist, because updatePlaybackUi checks isPlaylistActive.
			updatePlaybackUi();
			// After a rebind to a paused service the blink has to be restarted, since onStop
			// stopped it.
			if ((audioService != null) && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					// A service with no tracks takes this playlist with autoplay off, so binding
					// alone never starts sound.
					if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
// Playlist is null or empty.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					} else {
// The service holds its own parceled copy, so adopt it if it is the same playlist.
						if (playlist.isSameAs(currentPlaylist)) {
							playlist = currentPlaylist;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							// The adapter is pointed at the adopted instance so the rows show the
							// service's current index and state.
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(currentPlaylist);
							}
						}
					}
					// The launch extra wins over startFromFirst. Both are cleared here so the
					// autoplay happens once, even if refreshPlaylistView runs later.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						startFromFirst = false;
					} else if (startFromFirst) {
						playTrack(0);
						startFromFirst = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The current cache file is set before the per-activity file is merged into it;
			// merging first would have no target file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Radio76018_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingConnectionState = null;
		}
	};

// Blinks the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// currentTimeView stays null until setCurrentTimeText first looks it up, so early
			// ticks do nothing. Each tick shows or hides the view and then flips the phase for the
			// next tick.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

// Updates the seek bar and current time once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// The updater posts itself again only while the service reports playing, so pausing or
			// stopping ends the one-second loop. A position of -1 shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					// With a seek bar present the work is done here; the code below runs only when
					// no seek bar was found and updates just the time text.
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
//Get description of the current track for use in intents.
	private String describeTrack(AudioItem item) {
		// Builds "title (album, artist, year)" from the parts that are present. For example, title
		// "Song", empty album, artist "Band" and year "1999" give "Song (Band, 1999)". A shareable
		// uri is then appended after a space.
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveAlbum || haveArtist || haveYear) {
					String albumInfo = title + " (";
					if (haveAlbum) {
						albumInfo += album;
						if (haveArtist) {
							albumInfo += ", " + artist;
						}
						if (haveYear) {
							albumInfo += ", " + year;
						}
					} else if (haveArtist) {
						albumInfo += artist;
						if (haveYear) {
							albumInfo += ", " + year;
						}
					} else if (haveYear) {
						albumInfo += year;
					}
					albumInfo += ")";
					title = albumInfo;
				}
				if (item.hasShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				result = title;
			} else {
				String source = item.uri;
				if (source != null && source.length() > 0) {
					result = item.uri;
				}
			}
		}
		// Every result, empty or not, is formatted through the listening_to string before it is
		// returned.
		result = getString(R.string.listening_to, result);
		return result;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper, passing the "material" style name.
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The class names of the possible parent activities come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onItemClick(int itemId) {
		// A negative id means no usable row, for example RecyclerView.NO_POSITION (-1), so the
		// click is ignored.
		if (itemId < 0) {
			return;
		}
		playTrack(itemId);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, int itemId) {
		// Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
		// share, 11 to 13, 18 and 19 cache) and its item id carries the track index.
		// onContextItemSelected decodes both. The ringtone entry appears only on devices with
		// telephony.
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
			// Cache entries for files that can be downloaded; live streams have no end.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, itemId, 0, R.string.audio_context_menu_download);
				menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
				menu.add(18, itemId, 0, R.string.audio_context_menu_reset);
				menu.add(19, itemId, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	private void requestStoragePermissionForSound(int type, int itemId) {
		// The request is stored first so that the dialog callbacks, and onRequestPermissionsResult
		// after a system prompt, know which track and sound type to continue with.
		pendingRingtoneType = type;
		pendingTrackIndex = itemId;
		int hasWriteStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, the explanation dialog comes first and the
			// system request runs only after OK; cancel or dismiss drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
									// The request code is the sound type, so
									// onRequestPermissionsResult can map codes 1, 2 and 3 back to
									// the RingtoneManager type.
									ActivityCompat.requestPermissions(Radio76018.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRingtoneType);
									break;
									
									case DialogInterface.BUTTON_NEGATIVE:
									default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Permission is already held, so the sound type is applied at once. Types other than
			// 1, 2 and 3 set nothing, and the pending request is cleared either way.
			switch (type) {
			case 1:
				setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the playlist manager service to load the saved JSON playlist; the answer comes back
		// as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent(
				"com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.action.LOAD",
				null,
				this,
				Radio76018_PlaylistManager.class);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76018_playlist.json");
		// Maximum age of the saved file in milliseconds. Callers pass 86400000 (24 hours), or 0 in
		// onCreate while track info is being restored.
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void setAsRingtone(int itemId, int ringtoneType) {
		// Checks run in this order: external storage mounted, playlist present, valid item, not a
		// live stream, and telephony for ringtones. Each failed check shows its own toast and
		// stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
				if (item != null) {
					// A live stream has no end, so it cannot become a sound file.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The work is done by SetRingtoneService, which gets the item, the playlist's
					// folder and the RingtoneManager type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resourceId;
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
	
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are dropped unless the service is playing this activity's playlist, so
			// playback started elsewhere leaves this screen untouched.
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
				intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the state extra is missing or names no PlaybackState
				// constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// On stop the position resets to 0:00, the blink stops with the time left
					// visible, and the title is blanked unless it already shows the no_track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null)
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
					// While preparing, the title shows the service's now-playing text, the pause
					// button is shown, and the position starts at 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
					case Playing: {
						// updatePlaybackUi restarts the one-second progress updater, which ends
						// itself while paused.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
					case Paused: {
						// When paused, the play button comes back and the time text starts
						// blinking.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
					}
					break;
					default:
					break;
				}
				// Rows are redrawn after every state change so the list shows the new playing
				// state of the current row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is looked up inside the condition if not yet cached; without one,
				// only the time text follows the position.
				if (seekBar != null || (seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
					int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String time = TimeFormatter.format(position);
					setCurrentTimeText(time);
				} else {
					int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
					String time = TimeFormatter.format(position);
					setCurrentTimeText(time);
				}
			} else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// This local shadows the field, which is reached through Radio76018.this. An empty
				// text becomes the no_track string; a text arriving while stopped, after the title
				// had already moved off no_track, is blanked.
				String statusText = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
				if ((statusText == null) || (statusText.length() == 0)) {
					statusText = getString(R.string.no_track);
				} else if ((audioService != null)
						&& (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (Radio76018.this.statusText != null)
						&& !Radio76018.this.statusText.equals(getString(R.string.no_track))) {
					statusText = "";
				}
				setTrackTitle(statusText);
			} else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action)) {
// Doesn't require action.
			} else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action)) {
				// The error message, when present, replaces the track title.
				String errorMessage = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache records changed, so they are checked again against the files and the player.
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.radio = Radio76018.this;
			cacheTask.execute();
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
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced: true when the service has no
				// playlist or is on the old one, so it should follow the new instance.
				boolean wasPlaying = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist)));
				// A loaded playlist always starts with repeat off and takes the stored shuffle
				// mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio76018_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service gets the new list, keeping its current track, before the adapter
					// is refreshed, because refreshPlaylistView may start an autoplay through the
					// service.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded playlist is written back through the manager, which also makes it
					// the manager's current playlist.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved, or the save was too old, so the playlist is rebuilt from the
				// resource arrays.
				expandPlaylist();
			} else if ("com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as for a loaded playlist, but without saving here, because the
				// expand request already asks the manager to save.
				boolean wasPlaying = ((audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio76018_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
// Doesn't require action.
			} else if ("com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws for a status name that isn't a PlaylistStatus constant.
					// Only an expanding error needs handling, to end the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

// Hands a freshly loaded playlist to the audio service, keeping the track the service is on.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// The index is carried over only when the service holds a different instance from
				// this activity's. A list that doesn't match leaves the service untouched.
				if (currentPlaylist != playlist) {
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// When the service playlist's own index doesn't point at the service's current
					// item, the new list is searched by item and then by uri. For example, a track
					// playing at index 4 that sits at index 6 in the new list makes 6 current.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
				// The service's playback state is copied onto the new list so its rows show the
				// right state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio76018_PlaylistManager.class);
		// A playlist holding only the path, modes and owner is registered as the manager's current
		// playlist. The EXPAND request then fills it from the four resource arrays and reports
		// back with PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio76018/radio_playlist_403328_432666_76018";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio76018_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76018_track_files);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76018_track_titles);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76018_track_descriptions);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76018_track_types);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76018_playlist.json");
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The animation runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}
	
//Refresh the playlist adapter, restore the list position and start any pending autoplay.
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once; later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter.ItemClickListener itemClickListener = this;
			PlaylistAdapter.ContextMenuListener contextMenuListener = this;
			PlaylistAdapter adapter = new PlaylistAdapter(this, itemClickListener, contextMenuListener, playlist, R.layout.audio_list_row_radio76018);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Restores the first fully visible row that savePlaybackState stored in the activity's
			// private preferences, starting at row 0 when none was saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((this.playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay runs only when the service is stopped, or paused on another playlist,
				// so it never interrupts this list's own paused or playing track.
				if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
					playTrack(autoPlayTrack);
				}
				// The launch track is consumed even when playback was not started.
				autoPlayTrack = -1;
			} else if (startFromFirst) {
				boolean wasPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
					playTrack(0);
				}
			} else {
				return;
			}
			startFromFirst = false;
		}
	}

	private SharedPreferences getPreferences3() {
		// A named preferences file, separate from the activity-private one used for the list
		// position, holds PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences(
				"com.pelsazo.Dubstep.Radio.AudioActivity", MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getPlaylistMode() {
		// A stored mode wins, then the playlist's mode, then the service's; the result can be null
		// when none exists. A stored name that isn't a ShuffleMode constant makes valueOf throw.
		Playlist.ShuffleMode result = getPreferences3().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPreferences3().getString("PLAYLIST_MODE", "")) : null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
		}
		return result;
	}
	
	private void savePlaybackState() {
		int firstVisible = 0;
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is fully visible. Nothing is
			// saved before the layout manager exists.
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// The player state and current index are saved along with the row; commit
						// writes synchronously.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
//Returns true if the audio service is playing this activity's playlist.
	private boolean isPlaylistActive() {
		// isSameAs is used instead of identity because the service may hold its own parceled copy
		// of the same playlist.
		return ((audioService != null)
				&& (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist()));
	}
	
	private boolean canWriteSettings() {
		// From API 23 on, changing system sounds needs the user-granted WRITE_SETTINGS access;
		// older versions have it at install.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}
	
	private void requestWriteSettingsPermission(int type, int itemId) {
		pendingRingtoneType = type;
		pendingTrackIndex = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
							// Opens the system screen for this package. onActivityResult with
							// request code 50 continues with the storage permission step.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
							startActivityForResult(intent, 50);
							break;
							
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener () {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
// Handle returning after user grants permission to set files as ringtones.
		switch (requestCode) {
			// The grant is read back with canWriteSettings rather than from resultCode. When it is
			// given and a request is pending, the flow continues with the storage permission;
			// otherwise the request is dropped.
			case 50:
			if (canWriteSettings()) {
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermissionForSound(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}
	
	private boolean hasTelephony() {
		// Defaults to true when no telephony manager is available; false only for PHONE_TYPE_NONE.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}
		
	private void startRefreshAnimation() {
		// Without a menu item yet, the flag stays set so onCreateOptionsMenu can start the
		// animation later.
		progressPendingRefresh = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPendingRefresh = false;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPendingRefresh = false;
	}

// Call this if the UI may not be showing information for the playing item.
	private void updatePlaybackUi() {
		// Acts only when the service is on this playlist. Without a track the time reads 0:00; the
		// buttons follow the service's playing state either way.
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				// The title is refilled only when the view isn't cached; playTrack clears the
				// cache so that the new track's text is shown.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String time = (position != -1) ? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(time);
				// The progress loop is started only while playing; the updater stops posting
				// itself once playback stops.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.action.SAVE",
				null,
				this,
				Radio76018_PlaylistManager.class);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76018_playlist.json");
		// The manager saves the playlist registered as current, so it is set before the SAVE
		// request is sent.
		Radio76018_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void updatePlayPauseButtons(boolean playerActive) {
		// The pause button shows only while the player is active on this playlist; in any other
		// case the play button shows.
		if (playerActive && isPlaylistActive()) {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			// The time view is looked up lazily and cached; until the layout contains it, text
			// updates are dropped.
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// The text is recorded even when the view isn't found, so it can be saved and restored
		// later.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
		
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		// Play hands this playlist to the service and starts its current index, or index 0 when
		// there is no playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				int track = 0;
				if (playlist != null) {
					track = playlist.getCurrentIndex();
				}
				intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", track);
				intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// Previous and next go through the service only while it is on this playlist;
			// otherwise only the local cursor moves and the rows are redrawn.
			if (isPlaylistActive()) {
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
		} else if (viewId == R.id.next) {
			if (isPlaylistActive()) {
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
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; a missing mode (null) counts as not
			// sequential and switches to sequential.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
			// nothing is stored.
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPreferences3().getString("REPEAT_MODE", "OFF"));
			switch (repeatMode) {
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
				break;
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				}
				break;
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				}
				break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no track index, so the base class handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
// Track info.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// The info fetch starts in onPrepareDialog for dialog 3, which reads
					// pendingItem.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		Intent intent = null;
		switch (groupId) {
			// For groups 1 to 3, write-settings access is checked first and the storage permission
			// second; each step keeps the pending type and index for the next.
			case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionForSound(1, itemId);
				} else {
					requestWriteSettingsPermission(1, itemId);
				}
				return true;
			}
			break;
			
			case 2:
			if (notificationSoundAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionForSound(2, itemId);
				} else {
					requestWriteSettingsPermission(2, itemId);
				}
				return true;
			}
			break;
			
			case 3:
			if (alarmSoundAllowed) {
				if (canWriteSettings()) {
					requestStoragePermissionForSound(3, itemId);
				} else {
					requestWriteSettingsPermission(3, itemId);
				}
				return true;
			}
			break;
			
			case 4:
			if (shareAllowed) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// The share text comes from describeTrack, falling back to the station's
						// app name when it is empty.
						String description = describeTrack(audioItem);
						if (description.length() == 0) {
							String stationName = AppResources.getAppName(this, themeColor);
							description = getString(R.string.listening_to, stationName);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, description);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
			
			case 11: {
// Download, then play.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// The play request gets its own request code from IdGenerator, because
						// PendingIntents that differ only in extras would otherwise be matched and
						// reused.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent(
								"com.pelsazo.Dubstep.Radio.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76018_PlaylistManager.getActionPrefix());
						if ((trackTitle != null) && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", trackTitle);
						}
						// The play request also carries a pending intent that reloads the saved
						// playlist, so the service can restore the list when the download
						// finishes.
						Intent loadIntent = Radio76018_PlaylistManager.buildLoadIntent(this, "Radio76018_playlist.json");
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (resultIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service queues the download with the play intent;
						// otherwise the same download is requested through an explicit service
						// intent with the autoplay extras.
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri, false, true, resultIntent);
						} else {
							intent = new Intent(
									"com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
							intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", resultIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			}
			break;
			
			case 12: {
// Download only.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Download only: a bound service is called directly; otherwise a DOWNLOAD
						// intent with autoplay false is sent.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
							return true;
						}
						intent = new Intent(
								"com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
			}
			break;
			
			case 13: {
// Cancel download.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
			}
			break;
			
			case 14:
			case 15:
			playTrack(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
			
			case 16: {
				// Pause and stop act only on the row that is current in the playlist the service
				// is playing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(pauseIntent);
					return true;
				}
			}
			break;
			
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
					return true;
				}
			}
			break;
			
			case 18: {
// Reset the saved playback position.
				boolean needUpdate = false;
				if (audioService != null && playlist != null) {
					// Resetting the current track stops playback first, then sets its saved
					// progress to 0; any other track only has its progress reset.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						needUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						needUpdate = true;
					}
					if (needUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;
			
			case 19: {
// Delete the cached file.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
							return true;
						}
						intent = new Intent(
								"com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
			}
			break;
			
			default:
			return super.onContextItemSelected(item);
		}
		// Known groups whose checks fail fall through their break to here, so the menu event is
		// still reported as handled.
		return true;
	}
	
	/**
	 * Background pass that reconciles cache records with files on storage and with the player. The
	 * caller sets radio before execute, and the pass reads the activity's playlist and service
	 * fields from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio76018 radio = null;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
// Update cache item status in a background thread.
			boolean changed = false;
			Playlist current = radio.playlist;
			if ((current != null) && (radio.audioCacheService != null)) {
				boolean mediaAvailable = NetworkState.isStorageAvailable();
				boolean download = NetworkState.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					boolean wasPlaying = current.isSameAs(radio.audioService.getPlaylist());
					// When another playlist is active, the comparison item is AudioItem.empty().
					AudioItem audioItem = (wasPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = current.size();
					// The loop checks for cancellation on each track so a newer pass or onStop can
					// end it early.
					for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
						AudioItem item = current.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean itemIsPlaying = item.isSameAs(audioItem);
							if (radio.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItemInfo(uri);
								// A saved record whose file is gone, or whose storage is
								// unavailable, loses its saved flag. A DOWNLOADED record that
								// isn't saved becomes saved if its file exists, and is reset to
								// NONE if not.
								if (cacheItem.saved) {
									boolean valid = (mediaAvailable && radio.isCachedFileAvailable(cacheItem.fileName));
									if (!valid) {
										radio.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = (mediaAvailable && radio.isCachedFileAvailable(cacheItem.fileName));
									if (valid) {
										radio.audioCacheService.setItemSaved(uri, true);
									} else {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are retried only when auto-download is enabled
								// and the track can be downloaded.
								if (download && (status == CacheItem.CacheState.QUEUED)) {
// Retry a download on startup.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
									// A record left as PLAYING or STREAMING for a track that isn't
									// the service's current item goes back to STOPPED.
									if (!wasPlaying || !itemIsPlaying) {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's record is set from the live player: streaming,
							// playing or paused.
							if (wasPlaying && itemIsPlaying) {
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; playback states are left
					// as they are.
					int trackCount = current.size();
					for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
						AudioItem audioItem = current.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (radio.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = radio.audioCacheService.getItemInfo(uri);
								if (cacheItem.saved) {
									boolean valid = (mediaAvailable && radio.isCachedFileAvailable(cacheItem.fileName));
									if (!valid) {
										radio.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = (mediaAvailable && radio.isCachedFileAvailable(cacheItem.fileName));
									if (valid) {
										radio.audioCacheService.setItemSaved(uri, true);
									} else {
										radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (current != null) {
				AudioCacheService service = radio.audioCacheService;
			}
			return (Boolean) changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean b = (Boolean) result;
			// The list is redrawn only when the pass finished uncancelled and changed something.
			if (!isCancelled() && b) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private boolean isCachedFileAvailable(String path) {
		// An empty or null name is never available; otherwise the service maps it to a path and
		// the file must exist.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}
	
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			// The mode goes to the service, this playlist and the preference. Menu callers pass a
			// null message, so only the indicator click shows a toast.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getPreferences3();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}
		if ((statusMessage != null) && (statusMessage.length() > 0)) {
			showToast(statusMessage);
		}
	}
	
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		// The service may hold a different instance, so both playlists get the mode before it is
		// stored.
		final Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getPreferences3();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(
						"PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}
		if ((statusMessage != null) && (statusMessage.length() > 0)) {
			showToast(statusMessage);
		}
	}
	
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item is looked up through the adapter, so nothing plays before the adapter exists.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent resultIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			// The play request names the index; the playlist itself was handed over just above.
			resultIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
			startService(resultIntent);
			// Dropping the cached title view makes updatePlaybackUi refill the title for the new
			// track.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// When not yet bound, the same play intent is used to bind; the connection
				// callback then refreshes the controls.
				bindService(resultIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void showToast(String message) {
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
	
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
		// A toolbar colour of -1 leaves the controls' background as it is. The swatch colour still
		// goes to applyThemeColor, where -1 means use the toolbar theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(swatchColor);
	}
	
// A color of -1 means the color is taken from the toolbar theme, if there is one.
	private void applyThemeColor(int newColor) {
		// With -1 and no toolbar theme, accentColor keeps its previous value.
		if (newColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = newColor;
			}
		} else {
			accentColor = newColor;
		}
		// The secondary accent equals the main accent unless a toolbar theme supplies its own
		// accent.
		secondaryAccentColor = accentColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// Play, pause and stop icons are tinted with SRC_IN, and the title and time text take
			// the same accent colour.
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio76018_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is replaced by the radio_controls layout. With NO_ID as the inflated id,
			// the inflated view keeps the id from its own layout.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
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
		// The recycler view is dereferenced without a check, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppResources.getThemeId(this);
		}
		boolean restoringTrackInfo;
		if (bundle != null) {
			// A saved pending info item forces the restoring path even if the dialog itself wasn't
			// showing.
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPendingRefresh = bundle.getBoolean("StartProgressWhenActionReady");
			refreshPending = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent has no autoplay extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startFromFirst = false;
		// While no load is running, an expandable playlist is loaded from its saved file and the
		// refresh item is enabled; any other playlist is built synchronously from the resource
		// arrays and shown at once.
		if (!Radio76018_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76018_track_types, R.array.Radio76018_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// Normally a saved playlist up to 24 hours (86400000 ms) old is accepted; while
				// track info is being restored the maximum age is 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio76018/radio_playlist_403328_432666_76018";
				Playlist.PlaylistExpander resources = expander.addTracks(this, R.array.Radio76018_track_files,
						R.array.Radio76018_track_titles,
						R.array.Radio76018_track_descriptions,
						R.array.Radio76018_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = getPlaylistMode();
				resources.repeatMode = Playlist.RepeatMode.OFF;
				resources.ownerClassName = getClass().getName();
				playlist = resources.build();
				refreshPlaylistView();
			}
		} else {
			// A load already in progress is left to finish. A fresh start works out expandability
			// again, and a running expansion gets its refresh animation back.
			if (bundle == null) {
				refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Radio76018_track_types,
						R.array.Radio76018_track_files);
			}
			if (Radio76018_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			rotation = defaultDisplay.getRotation();
		}
		// The initial call with -1 takes the accent from the toolbar theme until a swatch colour
		// arrives.
		applyThemeColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is forced into the action bar with its icon, or removed from the menu entirely.
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for playlists that can be refreshed, and a refresh
		// animation asked for before the menu existed starts now.
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPendingRefresh) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String result = getString(R.string.Radio76018_activity_title);
		return result;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String getAnalyticsEventName() {
		String result = "Radio".toLowerCase() + "_event";
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adSpace = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adSpace);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
			// This item only shows a toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;
			case R.id.share: {
				String description = "";
				// With a track loaded in the service, the text is its now-playing text plus any
				// shareable uri; otherwise it describes the playlist's current item, and as a last
				// resort names the station.
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.hasShareableUrl())) {
						if (description.length() > 0) {
							description += " ";
						}
						description += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem audioItem = playlist.getCurrentItem();
					description = describeTrack(audioItem);
				}
				if (description.length() == 0) {
					String stationName = AppResources.getAppName(this, themeColor);
					description = getString(R.string.listening_to, stationName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
			}
			break;
			case R.id.refresh:
			// The scroll position is saved before expanding, so refreshPlaylistView can restore it
			// when the new list arrives.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
			case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The shuffle items are marked unhandled after being applied, so the base class also
			// sees them.
			handled = false;
			break;
			case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
			case R.id.repeat_mode_off:
			// Repeat items are handled here only when a playlist exists; otherwise they go to the
			// base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
			case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
			case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
			default:
			handled = false;
			break;
		}
		     
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
	
	private void showConfirmDialog(String prompt,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, which switches on the button; dismissal goes to
		// the cancel listener.
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		Dialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read from preferences on every start.
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and player type 3. playerConnection takes
			// over when the service connects.
			Intent intent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind is retried on the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so they stay paired across start and stop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelsazo.Dubstep.Radio.Radio76018.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
			filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
			filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}
		// The service may not be connected yet, in which case this does nothing and the connection
		// callback refreshes the controls instead.
		updatePlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and player state are saved whenever the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The blink stops with the time left visible, so it isn't hidden on return.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Radio76018_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// The sync task is cancelled before unbinding, because it reads audioCacheService from its
		// worker thread.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// The cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// The info task is cancelled and the service reference dropped; serviceBound is left to
		// onStop.
		if (getTrackInfoTask != null) {
			getTrackInfoTask.cancel(true);
			getTrackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist the manager's saved status decides what happens: EXPANDED
		// expands again, SAVED loads with a 24-hour maximum age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio76018_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that a configuration change is retaining the instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is open; otherwise the last
		// stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPendingRefresh);
		bundle.putBoolean("NeedRefreshAction", refreshPending);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types set in requestStoragePermissionForSound. The
		// pending request is cleared whatever the result, including for codes passed to the base
		// class.
		switch (requestCode) {
			case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
			case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
			case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			
			default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

// Closes the progress dialog and shows the track info dialog.
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// Task state is cleared at once; the dialog work is posted to the handler so it runs
		// through the activity's message queue.
		getTrackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next
					// showDialog(3) creates it fresh.
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		// Info other than TrackInfo2.empty() appends the song title after two line separators, for
		// example "Station", blank line, "Song", and builds the stream statistics from status,
		// listeners, peak, maximum and bitrate.
		if ((info != null) && (info != TrackInfo2.empty())) {
			String linefeed = System.getProperty("line.separator");
			trackInfoTitle = item.title;
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle += linefeed + linefeed + info.getSongTitle();
			}
			String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linefeed;
			String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + linefeed;
			String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners) + linefeed;
			String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners) + linefeed;
			String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
			trackInfoShoutcast = status + listeners + peakListeners + maxListeners + bitrate;
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared for stream info; the description comes from
		// the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean hasNewHtml(String html) {
		// False for null or for the value last kept by a stream-info error, so that stream is not
		// asked again.
		return ((html != null) && !html.equals(lastBadHtml));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Dialog 2 shows the track info; closing it with OK or cancel clears showingTrackInfo
			// so it isn't restored later.
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder messageBuilder = new android.support.v7.app.AlertDialog.Builder(this);
					messageBuilder.setTitle(R.string.track_info_dialog_title)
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
					});
				Dialog alertDialog = messageBuilder.create();
				dialog = alertDialog;
			}
			break;
			
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog
				// so it can be created again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (getTrackInfoTask != null) {
							getTrackInfoTask.cancel(true);
							getTrackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
			
			default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// The info dialog is filled only while it should be showing and its view exists.
				if (!showingTrackInfo || (trackInfoView == null)) {
					break;
				}
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the track_has_no_title string.
					String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
							trackInfoTitle
							: getString(R.string.track_has_no_title);
					textView.setText(title);
				}
				View row = (View) trackInfoView.findViewById(R.id.artist_heading);
				View line = (View) trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section hides its heading, divider and text together when its string is
				// empty, and shows all three otherwise.
				if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
					if (row != null) {
						row.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (row != null) {
						row.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				row = (View) trackInfoView.findViewById(R.id.album_heading);
				line = (View) trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
					if (row != null) {
						row.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (row != null) {
						row.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				row = (View) trackInfoView.findViewById(R.id.year_heading);
				line = (View) trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
					if (row != null) {
						row.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (row != null) {
						row.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				row = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
					if (row != null) {
						row.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (row != null) {
						row.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				row = (View) trackInfoView.findViewById(R.id.description_heading);
				line = (View) trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
					if (row != null) {
						row.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (row != null) {
						row.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog is laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
			break;
			
			case 3: {
				final AudioItem audioItem = pendingItem;
				// With no pending item the progress dialog is removed on the next message-loop
				// turn, since it cannot be removed while it is being prepared.
				if (audioItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
					break;
				}
				// For a live stream, stream info is fetched unless its uri matches the value kept
				// by an earlier error; in that case empty info is shown at once.
				if (audioItem.type.isLiveStream()) {
					if (hasNewHtml(audioItem.uri)) {
						pendingItem = audioItem;
						StreamInfoTask.LoadCallback streamCallback = new StreamInfoTask.LoadCallback() {
							@Override
							public void onLoaded(TrackInfo2 info) {
								showTrackInfo(audioItem, info);
							}

							@Override
							public void onError(String html, int code) {
								// Only codes -3 and -1 keep the page in lastBadHtml, so it is not asked again.
								if (code == -3 || code == -1) {
									lastBadHtml = html;
								}
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
						getTrackInfoTask = streamTask;
						streamTask.execute(new String[] { audioItem.uri });
					} else {
// Show the track info without asking the server again.
						showTrackInfo(audioItem, TrackInfo2.empty());
					}
					break;
				}
				pendingItem = audioItem;
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// The callback clears the task state and removes the progress dialog
						// before showing anything.
						getTrackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
						// Found tags are shown with the item's own title and description. Tags
						// that could not be read give the error toast.
						if (info == null) {
							Toast.makeText(Radio76018.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							return;
						}
						trackInfoTitle = audioItem.title;
						trackInfoArtist = info.artist;
						trackInfoAlbum = info.album;
						trackInfoYear = info.year;
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				// Assets are opened under the playlist's folder when it is set; for example folder
				// "music" and uri "a.mp3" give "music/a.mp3". A file that cannot be opened shows
				// empty info instead.
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					getTrackInfoTask = assetTask;
					try {
						String source = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = (folder != null) && !"".equals(folder) ?
								(folder + "/" + source) : source;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					} catch (IOException e) {
						e.printStackTrace();
						getTrackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(audioItem, TrackInfo2.empty());
								}
							});
						}
					}
				} else {
					// Any other track's tags are read from its uri by RemoteInfoTask, which
					// reports back through the same callback.
					RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
					getTrackInfoTask = remoteTask;
					remoteTask.execute(new String[] { audioItem.uri });
				}
			}
			break;
			
			default:
			break;
		}
	}
}
