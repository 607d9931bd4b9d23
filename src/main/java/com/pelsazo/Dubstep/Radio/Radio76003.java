/*
 * Shows a radio playlist in a RecyclerView, drives playback through a bound AudioService, and
 * mirrors download state from a bound AudioCacheService. onCreate either asks
 * Radio76003_PlaylistManager to load the saved JSON playlist or builds the list straight from
 * resource arrays. The manager's broadcasts then install the result through
 * PlaylistManagerReceiver, which also hands it to the audio service. onStart binds both services
 * and registers four local receivers, and onStop undoes all of it, so service references and
 * receivers exist only between those calls. Menus, dialogs and permission prompts let a row become
 * a ringtone, notification or alarm sound, or be shared, downloaded or inspected.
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
 * Serves as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so row taps and long presses come back into onItemClick,
 * onCreateContextMenu and onContextItemSelected.
 */
public class Radio76003 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialState = true;
	/**
	 * One helper is shared by every instance through this static field and is used only by
	 * isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy. Binding is asynchronous, so nearly
	 * every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set when the cache service connects. When it is null, the download and delete paths send
	 * intents to AudioCacheService instead.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Takes the return value of bindService in onStart, so true means a bind was requested, not
	 * that onServiceConnected has run.
	 */
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync task is kept here. Each new cache broadcast cancels the old task before
	 * starting a fresh one, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list this screen shows. It is replaced when the manager reports a loaded or expanded
	 * playlist, and by the service's own instance when onServiceConnected finds both describe the
	 * same list.
	 */
	private Playlist playlist;
	private PlaylistLoader cacheListener;
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Holds the sound request waiting on a permission answer: 1 is ringtone, 2 is notification, 3
	 * is alarm. -1 means nothing is pending. It is paired with pendingTrackIndex, the row to
	 * apply.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * True when the playlist comes from the manager's saved file rather than being built in place.
	 * It is restored from instance state and controls the saves and reloads in onStop and
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is set on connection. serviceStarting marks a bind already in flight so onStart
	 * and playTrack do not issue a second one.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready. onCreate sets
	 * it false, and both paths that consume it clear it again.
	 */
	private boolean needsInitialPlay;
	private boolean isRetaining;
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * -1 means the theme has not been read yet. onCreate fills it from AppResources.getThemeId,
	 * and the share fallback text uses it.
	 */
	int themeColor = -1;
	/**
	 * The trackInfo fields hold the info dialog's content and scroll offset. They are saved in
	 * onSaveInstanceState and read back in onCreate, so dialog 2 can be refilled after a restart.
	 */
	boolean trackInfoShowing;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched while progress dialog 3 is up. It is parcelled into
	 * instance state so onPrepareDialog can restart the fetch after recreation.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose statistics fetch failed. It is written from the
	 * StreamInfoTask error callback and read when deciding whether to fetch again.
	 */
	volatile String lastBadHtml;
	/**
	 * Flipped on every blinker tick, so the time view alternates between visible and invisible
	 * while paused.
	 */
	private boolean blinkVisible = false;
	private final Handler mainHandler = new Handler();
	private int rotation = -1; // current window rotation
	/**
	 * Row index taken from the launching intent's "AutoPlayTrack" extra. -1 means none. It is
	 * consumed once by updatePlaylistView or onServiceConnected.
	 */
	private int autoPlayTrack = -1;
	/**
	 * refreshAnimating records an animation asked for before the menu existed. refreshNeeded
	 * decides whether the refresh item is kept at all. refreshMenuItem is the item the animation
	 * expands and collapses.
	 */
	private boolean refreshAnimating;
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;

	//
	// Private methods
	//

	private void updatePlaybackUi()
	{
		// Updates the transport area only when the service is bound and holds this screen's
		// playlist; otherwise the views stay as they are. With a track loaded it shows the
		// position, or 0:00 when the service reports -1. While playing it schedules
		// progressUpdater one second later so the clock keeps ticking.
		if (audioService != null)
		{
			if (isPlayingThisPlaylist())
			{
				if (audioService.hasTrack())
				{
					// The title is written only when the cached view reference was dropped
					// (playTrack and onStop null it). The lookup inside setTrackTitle then fills
					// it from the service's now-playing text.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();
					setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

					if (audioService.isPlaying() && timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					setTimeText("0:00");
				}


				// The buttons are updated in both branches, so a loaded but idle service still
				// shows play rather than pause.
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * When the menu has not been built yet, the request is parked in refreshAnimating.
	 * onCreateOptionsMenu calls this again once refreshMenuItem exists, and that second call
	 * clears the flag.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
	 * save it to the JSON file. The intent carries only resource ids and the file name. The
	 * builder's settings (path, shuffle mode, owner class) reach the manager through its static
	 * last-playlist slot, which is filled before the service is started. The refresh animation
	 * runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76003.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio76003_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio76003/radio_playlist_403328_432666_76003";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio76003_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76003_track_files);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76003_track_titles);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76003_track_descriptions);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76003_track_types);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76003_playlist.json");
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Uses isSameAs rather than reference equality, so a reloaded copy of the same list still
	 * counts as the one playing. Returns false whenever the service or the playlist is null.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The request is stored before anything else so the dialog callbacks, onActivityResult and
	 * onRequestPermissionsResult can find which sound type and row to apply. Request codes 1, 2
	 * and 3 map to ringtone, notification and alarm sounds, both in the switch below and in
	 * onRequestPermissionsResult.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Check for permission to write external storage
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// When an explanation is due, the system prompt is shown only after the user taps
				// OK. Cancel, the negative button or backing out clears the pending pair.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// pendingRequestCode equals requestCode at this point, so the
									// answer returns to onRequestPermissionsResult under the same
									// code.
									ActivityCompat.requestPermissions(Radio76003.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// We already have permission, continue
			switch (requestCode)
			{
				// Example: requestCode 2 with trackIndex 5 asks SetRingtoneService to make row 5
				// the notification sound.
				case 1:
				{
					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// Cleared here because no permission callback will follow when permission was already
			// held.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Below API 23 there is no runtime grant for writing system settings, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Opens the system write-settings screen under request code 50. onActivityResult then
	 * re-checks canWriteSettings and replays the stored request through setSoundWithPermission,
	 * which may still ask for storage permission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open on this app's own toggle
						// instead of a list of apps.
						intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The same listener handles both buttons. Callers tell them apart by the which argument,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one on
	 * screen instead of queueing behind it. Null or empty messages are ignored.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means the text color of the toolbar theme is used. If no toolbar theme is set,
	 * primaryColor keeps its earlier value. secondaryColor starts as primaryColor and becomes the
	 * theme's accent color when a toolbar theme exists. Only primaryColor is applied, to the play,
	 * pause and stop icons and to the title and time text.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}
		secondaryColor = primaryColor;

		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}
		// Each view is checked for null because the controls come from a ViewStub that onCreate
		// may have hidden.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Returns false for a null url, so such a stream skips the statistics fetch just like the last
	 * failed one. Example: after a failure for uri U, lastBadHtml is U and a second request for U
	 * returns false.
	 */
	private boolean isDifferentFromLastBad(String url)
	{
		return (url != null && !url.equals(Radio76003.this.lastBadHtml));
	}

	/**
	 * Builds the share text for one item. Example: title "Song", no album, artist "A" and year
	 * "1999" gives "Song (A, 1999)". A shareable url is added after a space. An item without a
	 * title falls back to its uri alone. The result is always passed through the listening_to
	 * string, so a null item yields that string formatted with an empty argument.
	 */
	private String describeItem(AudioItem item)
	{
		String itemDesc = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					itemDesc = title + " (";

					if (hasAlbum)
					{
						itemDesc += album;
						if (hasArtist)
						{
							itemDesc += ", " + artist;
						}
						if (hasYear)
						{
							itemDesc += ", " + year;
						}
					}
					else if (hasArtist)
					{
						itemDesc += artist;
						if (hasYear)
						{
							itemDesc += ", " + year;
						}
					}
					else if (hasYear)
					{
						itemDesc += year;
					}

					itemDesc += ")";
				}
				else
				{
					itemDesc = title;
				}

				// The url is appended only for items that have a title; untitled items already
				// consist of the uri.
				if (item.hasShareableUrl())
				{
					if (itemDesc.length() > 0)
					{
						itemDesc += " ";
					}
					itemDesc += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					itemDesc = item.uri;
				}
			}
		}

		itemDesc = getString(R.string.listening_to, itemDesc);

		return itemDesc;
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts. It throws IllegalArgumentException for
	 * any type other than ringtone, notification or alarm.
	 */
	private String getSoundTypeLabel(int type)
	{
		int stringId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				stringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				stringId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				stringId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(stringId);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps in the playlist, so existing
	 * view holders are reused. It then scrolls to the "listIndex" row saved by savePlaybackState.
	 * Finally it runs any pending auto-play, with autoPlayTrack taking priority over
	 * needsInitialPlay.
	 */
	private void updatePlaylistView()
	{
		if (playlistView != null)
		{
			if (playlistView.getAdapter() == null)
			{
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76003));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				int firstVisItem = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(firstVisItem);
				}
			}

			if (playlist != null && audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Because && binds tighter than ||, this reads isStopped() || (isPaused() &&
					// !samePlaylist). A stopped service always starts the track, a paused one only
					// when it holds another playlist, and a playing service is never interrupted.
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					{
						playTrack(autoPlayTrack);
					}
					// The requested row is consumed even when the service was busy and nothing was
					// played.
					autoPlayTrack = -1;
				}
				else if (needsInitialPlay)
				{
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					{
						playTrack(0);
					}
				}
				else
				{
					return;
				}
				needsInitialPlay = false;
			}
		}
	}

	/**
	 * A named preferences file, separate from the activity-private getPreferences store that holds
	 * the list position. It keeps PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the first value available: the saved PLAYLIST_MODE, then the current playlist's mode,
	 * then the service's, then SEQUENTIAL. valueOf throws if the stored text is not a ShuffleMode
	 * name. setPlaylistMode only ever stores mode.name().
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = getAppPreferences().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", "")) : null;
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist, which may be different
	 * objects, then persists it. commit() writes synchronously, so the next getPlaylistMode call
	 * already sees the new value.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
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
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Follows the same pattern as setPlaylistMode for repeat. The repeat indicator in onClick
	 * reads REPEAT_MODE back from these preferences to choose the next step of its cycle.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, so updatePlaylistView
	 * can scroll back to it. The player state and current index are saved alongside. Nothing is
	 * saved before layoutManager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", pos);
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
	 * Pause is shown only when playing is true and the service holds this playlist; every other
	 * case shows play. The two buttons always end in opposite visibility.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playingThisPlaylist)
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
			if (playingThisPlaylist)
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
	 * maxAgeMillis is passed to the manager as MAX_AGE_MILLISECS. onCreate passes 0 while the info
	 * dialog is showing or being fetched, and 86400000 ms (24 × 60 × 60 × 1000, one day)
	 * otherwise. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76003.PlaylistManager.action.LOAD", null, this, Radio76003_PlaylistManager.class);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76003_playlist.json");
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Hands the current playlist over through the manager's static slot, as expandPlaylist does,
	 * before asking the manager to write it to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76003.PlaylistManager.action.SAVE", null, this, Radio76003_PlaylistManager.class);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76003_playlist.json");
		Radio76003_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The time view is looked up lazily and kept. Unlike the title view, onStop does not drop this
	 * reference.
	 */
	private void setTimeText(String time)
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
	 * statusText keeps the last text shown. It is saved as "StatusText", and the stop and
	 * now-playing handlers compare it with the no_track string.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Moves the playlist's current index first, then asks the service to play through an intent
	 * that carries the index. If the adapter has no item there or the service is not bound,
	 * nothing plays, though the index has already moved. When the service is not yet bound, the
	 * same intent is used to bind and serviceStarting is set so onStart does not bind again.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// playlistView is found in onCreate, so it is present by the time rows or menus can call
		// this.
		PlaylistAdapter adapter = ((PlaylistAdapter)playlistView.getAdapter());
		AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", position);
				startService(intent);
				// Dropping the reference makes the next updatePlaybackUi rewrite the title from
				// the service's now-playing text.
				trackTitleView = null;

				if (!serviceBound)
				{
					serviceStarting = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for ringtones, that the device has telephony. Each failure
	 * shows a long toast. On success the item, its folder and the type go to SetRingtoneService.
	 */
	private void setSoundFromTrack(int trackIndex, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds "radio_event" by lowercasing the prefix and adding the suffix.
	 */
	private static String getEventName()
	{
		String suffix = "_event";
		return "Radio".toLowerCase() + suffix;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony. Only a phone type of
	 * PHONE_TYPE_NONE returns false, which hides and refuses the ringtone option.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Fills the track info fields from the item and, for live streams, from the stream statistics
	private void setTrackInfo(AudioItem item, TrackInfo2 stats)
	{
		String shoutcastText;
		// TrackInfo2.empty() is compared by reference. Any other non-null stats add the listener
		// block.
		if (stats != null && stats != TrackInfo2.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Station" and song title "Tune" give "Station", two line
			// separators, then "Tune". An empty song title leaves just the item title.
			trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
			// Builds five lines: online or offline (any nonzero status counts as online), current
			// with unique listeners, peak, maximum, and bitrate.
			shoutcastText = new StringBuilder()
				.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked for streams, so onPrepareDialog hides those three
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and item first, so a finished fetch is not saved into instance state. The
	 * dialog swap is posted to the main handler: it removes progress dialog 3, fills the fields,
	 * and shows info dialog 2 scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 stats)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Radio76003.this.removeDialog(3);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					Radio76003.this.showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	// Brings the playlist held by the audio service in line with a newly loaded playlist
	private void showPlaylistSelection(Playlist newPlaylist)
	{
		// When the service holds a different Playlist object that matches the new one, the
		// service's playing position is carried over. Otherwise, a non-matching list makes the
		// method return without handing anything over. The service's player state is copied onto
		// the new list before the service is given it.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (servicePlaylist != playlist)
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the item being
					// played. Example: if index 4 no longer holds the current item, the new list
					// is searched for that item, first by identity and then by uri; if it is found
					// at 7, the new list's current index becomes 7.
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
					// An index that is not found (-1) leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// The new list is handed over even when the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing and stops rescheduling once
	 * playback pauses or stops. It drives the seek bar when one exists and otherwise only the time
	 * text.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						progressBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						// A -1 position goes to the seek bar unchanged while the text shows 0:00.
						progressBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1)
					{
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// With no seek bar, the time view's own queue carries the next tick.
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the time text between visible and invisible to show the paused state. Every
	 * caller that stops it also sets the view back to VISIBLE, because the last tick may have left
	 * it hidden.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The service instance comes from the binder's serviceRef. After marking the service bound and
	 * refreshing the UI, the blinker starts if this list is paused. The playlists are then
	 * reconciled: an empty service receives ours, and a matching one has its instance adopted. Any
	 * pending auto-play runs last.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// Connecting to paused playback of this playlist starts the blinking that shows the
			// paused state.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (progressBlinker != null)
				{
					progressBlinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(audioServicePlaylist))
				{
					// From here on, the screen and the service share one Playlist object, so an
					// index change made by either side is seen by both.
					playlist = audioServicePlaylist;

					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = ((PlaylistAdapter)playlistView.getAdapter());
					if (adapter != null)
					{
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// autoPlayTrack wins over needsInitialPlay. Both flags are cleared so
				// updatePlaylistView does not start the track a second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					needsInitialPlay = false;
				}
				else if (needsInitialPlay)
				{
					playTrack(0);
					needsInitialPlay = false;
				}
			}
		}

		// Only the flag is reset on disconnection. The audioService reference stays until
		// onDestroy clears it.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is pointed at the shared cache file and this screen's own
	 * cache file is merged into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Radio76003_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// The cache listener is dropped together with the binding flag.
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Any cache broadcast, whether LOADED, DOWNLOADED, DELETED or ERROR, restarts the sync.
	 * cancel(true) stops the old task, and its row loop also checks isCancelled on every row.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Cache records changed, so they are checked again against the files and the player.
			if (cacheSyncTask != null)
			{
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			// The task reads the screen's fields through this explicit activity reference.
			cacheSyncTask.activity = Radio76003.this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Broadcasts arriving while the service holds another playlist are dropped entirely, so this
	 * screen never shows another list's progress or state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action))
			{
				// valueOf fails if the STATE extra is missing or is not a PlaybackState name.
				String stateName = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
				intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// Preparing shows pause at once and resets the clock to 0:00 before any audio
					// starts.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (progressBlinker != null && timeCurrentView != null)
						{
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (progressBlinker != null && timeCurrentView != null)
						{
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused leaves the clock value in place and starts the blinker.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
						break;
					}
					// Stopped resets the seek bar and clock and clears the title, unless the title
					// already shows no_track, so that message stays visible.
					case Stopped:
					{
						if (progressBar == null)
						{
							progressBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (progressBlinker != null && timeCurrentView != null)
						{
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
				}

				// All rows are redrawn after every state change so per-row play indicators follow
				// the service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressBar != null)
				{
					int seekPosition = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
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
				String nowPlayingText = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text that arrives while the
				// service is stopped is blanked, unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action))
			{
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
			final String action = intent.getAction();
			if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * LOADED and EXPANDED both install the manager's last playlist. NOT_LOADED falls back to
	 * expanding from resources. An ERROR status of ERROR_EXPANDING ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.pelsazo.Dubstep.Radio.Radio76003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist, before it is replaced: true when the service
				// has no list or holds the one this screen was showing.
				boolean useAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode defaultPlaylistMode = getPlaylistMode();
				Playlist newPlaylist = Radio76003_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// Every load resets repeat to OFF and sets shuffle from getPlaylistMode. That
					// value was read before the swap, so without a saved preference it comes from
					// the previous list.
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultPlaylistMode;

					showPlaylistSelection(playlist);
					updatePlaylistView();
					// A loaded list is written back through savePlaylist. The expanded path below
					// does not save here, because expandPlaylist already asked the manager to save
					// after expanding.
					savePlaylist();
					if (useAudioServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
				}
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio76003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio76003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handles an expansion like a load, except that nothing is saved, and the refresh
				// animation stops even when no playlist came back.
				boolean useAudioServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode defaultPlaylistMode = getPlaylistMode();
				Playlist newPlaylist = Radio76003_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultPlaylistMode;

					showPlaylistSelection(playlist);
					updatePlaylistView();
					if (useAudioServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio76003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio76003.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_SAVING:
						{
							break;
						}
						// Only expansion errors end the refresh animation; load and save errors
						// leave the UI as it is.
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Brings cache records in line with files on disk and with the player. Saved items whose file
	 * is gone are unmarked. Downloaded but unsaved items become saved if the file exists and are
	 * reset to NONE otherwise. Queued downloads resume when auto-download is on. The playing row
	 * is marked PLAYING, STREAMING or PAUSED, and stale playing marks on other rows become
	 * STOPPED.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio76003 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground always returns a Boolean, true when any record changed, and only then
			// are the rows redrawn.
			boolean changed = ((Boolean)result).booleanValue();

			if (!isCancelled() && changed && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			Playlist current = activity.playlist;
			if (current != null && activity.audioCacheService != null)
			{
				// Files are only checked when isStorageAvailable reports true. Otherwise every
				// saved item counts as missing. Example: storage unavailable and a saved item
				// gives setItemSaved(uri, false).
				boolean autoCache = NetworkState.isStorageAvailable();
				boolean resumeCache = NetworkState.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playingThisPlaylist = current.isSameAs(activity.audioService.getPlaylist());
					// When this list is not in the service, AudioItem.empty() is compared against
					// each row so that no row counts as the playing one.
					AudioItem itemPlaying = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = current.size();
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem item = current.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							boolean thisItem = item.isSameAs(itemPlaying);
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);
								if (cacheItem.saved)
								{
									boolean exists = false;
									if (autoCache && activity.audioCacheService != null)
									{
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											if (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
											{
												exists = true;
											}
										}
									}
									// if the item was marked as saved but the file no longer exists, change the state to not saved
									if (!exists)
									{
										activity.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean exists = false;
										if (autoCache && activity.audioCacheService != null)
										{
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												if (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
												{
													exists = true;
												}
											}
										}
										if (exists)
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
								CacheItem.CacheState state = cacheItem.state;
								// A queued record is resumed only for downloadable, non-live
								// items. Stale playing marks are changed only when the record is
								// not queued.
								if (resumeCache && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else
								{
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									{
										if (!playingThisPlaylist || !thisItem)
										{
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// Runs whether or not the row has a cache record, so the playing row
							// always receives a status.
							if (playingThisPlaylist && thisItem)
							{
								if (activity.audioService.isPlaying())
								{
									activity.audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run; playback states are
					// left untouched.
					int size = current.size();
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem item = current.getItem(index);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItemInfo(uri);
								if (cacheItem.saved)
								{
									boolean exists = false;
									if (autoCache && activity.audioCacheService != null)
									{
										if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											if (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
											{
												exists = true;
											}
										}
									}
									if (!exists)
									{
										activity.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean exists = false;
										if (autoCache && activity.audioCacheService != null)
										{
											if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
											{
												if (new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists())
												{
													exists = true;
												}
											}
										}
										if (exists)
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
				}
			}
			else if (current != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}
	}

	//
	// Public methods
	//

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The muted color fills the controls background; -1 skips it. The vibrant color goes to
	 * applyToolbarColor, where -1 means the toolbar theme's text color is used.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int vibrantColor)
	{
		if (mutedColor != -1)
		{
			toolbarColor = mutedColor;

			LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
			if (mediaControls != null)
			{
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(vibrantColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio76003_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The share item is forced into the action bar with an icon when showShareAction is set, and
	 * removed otherwise. The refresh item is kept only when refreshNeeded is set. Storing it lets
	 * startRefreshAnimation expand it later, and a parked refreshAnimating request is replayed
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * For saved playlists, the manager's status is read again on return to this screen: EXPANDED
	 * triggers another expansion, SAVED reloads with a one-day age limit, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Radio76003_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Each key is read back in onCreate under the same name, including "LastBad7Html". The
	 * dialog's scroll offset is taken from the live view only while the dialog is showing;
	 * otherwise no offset is saved and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		isRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For dialog 2, each section (artist, album, year, stream statistics, description) shows its
	 * heading, divider and text only when the text is non-empty; otherwise all three are set to
	 * GONE. An empty title shows track_has_no_title instead. For dialog 3, preparing the progress
	 * dialog starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				if (trackInfoShowing && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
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
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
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
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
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
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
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
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll restore is posted so it runs after layout has
								// measured the new text. It only happens when a description is
								// present.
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
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			// Live streams fetch statistics through StreamInfoTask unless the uri is the last one
			// that failed; in that case the info dialog opens at once with empty statistics. Files
			// read their details from the bundled asset or from the remote uri.
			case 3:
			{
				final AudioItem item = gettingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isDifferentFromLastBad(item.uri))
						{
							gettingTrackInfoItem = item;
							StreamInfoTask.LoadCallback listener = new StreamInfoTask.LoadCallback()
							{
								@Override
								public void onLoaded(TrackInfo2 result)
								{
									showTrackInfo(item, result);
								}

								@Override
								public void onError(String message, int reason)
								{
									// Recording the URL makes the next request for it skip the
									// fetch. onLoaded follows with no statistics.
									lastBadHtml = item.uri;
								}
							};
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else
					{
						gettingTrackInfoItem = item;
						TrackInfoCallback listener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo result)
							{
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								Radio76003.this.removeDialog(3);
								// A failed file-details fetch only closes the progress dialog. No
								// info dialog is shown. Found details are shown with the item's own
								// title and description.
								if (result != null)
								{
									trackInfoTitle = item.title;
									trackInfoArtist = result.artist;
									trackInfoAlbum = result.album;
									trackInfoYear = result.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									trackInfoShowing = true;
									showDialog(2);
								}
							}
						};
						// Asset paths are prefixed by the playlist folder when it is set. Example:
						// folder "music" and uri "a.mp3" open "music/a.mp3".
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try
							{
								String from = item.uri;
								String asset_folder = playlist != null ? playlist.folder : null;
								String assetPath = (asset_folder != null && !"".equals(asset_folder)) ? asset_folder + "/" + from : from;
								task.execute(getAssets().openFd(assetPath));
							}
							catch (IOException e)
							{
								// On an open failure the progress dialog is removed through the
								// handler, because onPrepareDialog runs inside the showDialog call
								// that is still showing it.
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (mainHandler != null)
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Radio76003.this.removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// With no item to fetch, as after a restore without one, the progress dialog
					// is closed right away.
					if (mainHandler != null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Radio76003.this.removeDialog(3);
							}
						});
					}
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * Dialog 2 inflates a fresh trackInfoView each time it is created, and onPrepareDialog fills
	 * it on each showing. OK and cancel both clear trackInfoShowing so the dialog is not reopened
	 * after a restart. Cancelling dialog 3 cancels the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							trackInfoShowing = false;
						}
					}).create();
			}
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								Radio76003.this.removeDialog(3);
							}
						}
					});
				return dialog;
			}
			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the grant
	 * is still missing, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stop goes to the service as an intent. Repeat items count as handled only when a playlist
	 * exists. Unhandled items fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean isHandled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				isHandled = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;
			}
			// Prefers the service's now-playing text, skipped when it equals no_track, plus the
			// current item's shareable uri. Without a track in the service it describes the
			// playlist's current item. As a last resort it shares the app name.
			case R.id.share:
			{
				String description = "";
				if (audioService != null && audioService.hasTrack())
				{
					String statusText = audioService.getNowPlayingText();
					if ((statusText != null && statusText.length() > 0) && !statusText.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, statusText);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUrl())
					{
						if (description.length() > 0)
						{
							description += " ";
						}
						description += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					description = describeItem(playlist.getCurrentItem());
				}

				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);

				isHandled = true;
				break;
			}
			// The scroll position is saved before the rebuild so the list returns to the same row
			// afterwards.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;
			}
		}

		if (!isHandled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Saves the scroll row and player state every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		isRetaining = false;
	}

	/**
	 * Stops the blinker and makes the time visible. Saves a file-backed playlist unless a save is
	 * already running, cancels the cache sync, unbinds both services and unregisters all four
	 * receivers, mirroring onStart. The cached title view and seek bar references are dropped.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (progressBlinker != null && timeCurrentView != null)
		{
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		if (playlistExpandable)
		{
			if (!Radio76003_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		trackTitleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A running detail fetch is cancelled so its callback does not reach a destroyed screen.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Binds the audio service with the START action and player type 3 unless it is already bound
	 * or being bound, then binds the cache service. Each receiver is registered only while its
	 * field is null, so a second onStart without onStop does not register it twice. The closing
	 * refresh does nothing until the service connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent serviceIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			// cacheBound takes the result of bindService, so a failed bind is retried on the next
			// onStart.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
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
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.Radio76003.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelsazo.Dubstep.Radio.Radio76003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelsazo.Dubstep.Radio.Radio76003.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelsazo.Dubstep.Radio.Radio76003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelsazo.Dubstep.Radio.Radio76003.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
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
			localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * The broadcast manager is fetched first because onStart registers receivers with it. onCreate
	 * then inflates the controls, wires the buttons, sets up the list and restores saved fields.
	 * If the manager is not already loading, a file-backed list is requested from the manager and
	 * any other list is built here from the resource arrays. If it is loading, its broadcast is
	 * awaited.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio76003_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own ids, so R.id.play, pause and stop can be found
			// below.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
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

		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppResources.getThemeId(this);
		}

		boolean trackInfoExpected = false;
		if (savedInstanceState != null)
		{
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoExpected = (gettingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		{
			Intent intent = getIntent();
			if (intent != null)
			{
				// -1 when the intent has no such extra, meaning no row is auto-played.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				intent.getBooleanExtra("fromNotification", false);
			}
		}

		needsInitialPlay = false;

		if (!Radio76003_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76003_track_types, R.array.Radio76003_track_files);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				long validityDuration = 0;
				if (!trackInfoShowing && !trackInfoExpected)
				{
					validityDuration = 86400000L; // one day, unless track info is being shown or fetched
				}
				loadPlaylist(validityDuration);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio76003/radio_playlist_403328_432666_76003";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Radio76003_track_files, R.array.Radio76003_track_titles, R.array.Radio76003_track_descriptions, R.array.Radio76003_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				updatePlaylistView();
			}
		}
		else
		{
			// Only a fresh start recomputes these flags; after recreation the restored values are
			// kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio76003_track_types, R.array.Radio76003_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio76003_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setSoundWithPermission. A cancelled prompt delivers an empty grant
	 * array, which falls through without setting anything. The pending pair is cleared in every
	 * case, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// Permission was granted
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Play hands this playlist to the service and starts at its current index, or at 0 without a
	 * playlist. Prev and next go through the service when it plays this list; otherwise they only
	 * move the local index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.prev:
				{
					if (isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
					break;
				}
				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
					break;
				}
				case R.id.indicator_shuffle:
				{
					// Toggles between the two shuffle modes based on the effective mode from
					// getPlaylistMode, showing a toast for the new state.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat:
				{
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF using the stored
					// preference, read as "OFF" when nothing is saved yet.
					switch (Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", "OFF")))
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group id encodes the action and the item id carries the row index;
	 * onContextItemSelected switches on the group and uses the item id as the index. Track info
	 * needs an item, the ringtone entry needs telephony, and the download entries appear only for
	 * downloadable, non-live items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}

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

	/**
	 * Item id -1 goes to super. The sound groups check write-settings access first and then
	 * storage permission, in that order, before setting anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
				{
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(1, itemId);
						}
						else
						{
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				}
				case 3:
				{
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(3, itemId);
						}
						else
						{
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				}
				case 2:
				{
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(2, itemId);
						}
						else
						{
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				}
				case 4:
				{
					if (shareEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								String description = describeItem(audioItem);
								if (description.length() == 0)
								{
									description = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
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
						}
					}
					break;
				}
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							gettingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Separate ids from IdGenerator keep the play and load PendingIntents
							// distinct, since PendingIntents with the same request code and
							// matching intents resolve to the same one.
							int requestId = IdGenerator.next();
							Playlist activeList = playlist;
							String itemTitle = audioItem.title;
							Intent playIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
							if (activeList != null)
							{
								playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", activeList.id);
							}
							String playlistManagerPrefix = Radio76003_PlaylistManager.getPrefix();
							playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
							if (itemTitle != null && !itemTitle.isEmpty())
							{
								playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", itemTitle);
							}
							Intent loadIntent = Radio76003_PlaylistManager.createLoadIntent(this, "Radio76003_playlist.json");
							playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent playIntentPending = PendingIntent.getService(this, requestId, playIntent, 0);
							if (playIntentPending != null)
							{
								// A bound cache service queues the download with the play intent
								// directly. Otherwise the same request goes to AudioCacheService
								// as a DOWNLOAD intent with AUTOPLAY set.
								if (audioCacheService != null)
								{
									audioCacheService.queueDownload(audioItem.uri, false, true, playIntentPending);
								}
								else
								{
									Intent downloadIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", playIntentPending);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Both groups play the chosen row through playTrack.
				case 14:
				case 15:
				{
					playTrack(itemId);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					// Pause, and stop below, act only when the chosen row is the current track of
					// this list inside the service.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// Reset stops playback if this row is the one playing and sets its cached progress
				// to 0. The rows are redrawn only when something actually changed.
				case 18:
				{
					if (audioService != null && playlist != null)
					{
						boolean container = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							}
							container = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							container = true;
						}
						if (container)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Deletes the row's cached file through the bound service, or through a DELETE
				// intent when the service is not bound.
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}
}
