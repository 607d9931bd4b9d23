/*
 * Drives the radio screen: it lists a playlist in a RecyclerView, sends play, pause, stop, skip,
 * download and ringtone requests to background services as intents or direct calls, and mirrors
 * their state back into the controls. In onStart it binds the audio and cache services and
 * registers four local broadcast receivers, and onStop unbinds and unregisters them again. The
 * playlist is either built at once from resource arrays or, when those arrays mark it expandable,
 * loaded and expanded by the playlist manager service. That service's broadcasts then replace the
 * playlist and hand it to the audio service. Track details come from background tasks started when
 * the progress dialog is prepared. Ringtone requests pass write-settings and storage permission
 * checks before a service sets the sound.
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
 * The activity is its own click, row-click and row-context-menu listener, so the play, pause and
 * stop buttons and every playlist row all report back into the methods of this class.
 */
public class Radio76002
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean flagEnabled = true;
	private int toolbarColor;
	/**
	 * A value of -1 means no station index yet; onCreate then takes it from
	 * AppResources.getThemeId, and both share paths pass it to AppResources.getAppName as fallback
	 * text.
	 */
	int stationIndex = -1;

	/**
	 * The two pending fields hold a ringtone request while a permission prompt is open, and -1 in
	 * either means nothing is pending. Types 1, 2 and 3 mean ringtone, notification and alarm, and
	 * the same numbers are used as permission request codes, so onRequestPermissionsResult can map
	 * the code straight back to a sound type.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	// Elements we need to keep track of:
	private String statusText;

	// Audio Service stuff: 
	private AudioService audioService;
	/**
	 * Stays null until cacheConnection connects. Most download, cancel and delete paths check it
	 * and, when it is null, send an intent to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private PlaylistLoader playlistLoader;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync task is kept here. The cache receiver cancels the old task before it starts
	 * a new one, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Both tint values are overwritten by applyToolbarColor whenever a foreground color is passed
	 * in or a toolbar theme resolves. Only when neither happens do they keep this initial value.
	 */
	private int tintColor = -536870913;
	private int tintColorAlt = -536870913;

	/**
	 * Keys for the Bundle written in onSaveInstanceState and read back in onCreate. Each key must
	 * be used in both places, or the value silently comes back as null, false or 0.
	 */
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_HTML_FROM7_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private View trackInfoView;

	/**
	 * Text shown in the track-info dialog. It is filled by showTrackInfo, by the tag callback or
	 * by the asset-failure fallback, read by onPrepareDialog, and kept across recreation through
	 * the Bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Non-null while the progress dialog is fetching details for this item. It is saved as a
	 * Parcelable, and a restored non-null value makes onCreate load the playlist with a maximum
	 * age of 0.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the uri of the last live stream whose fetch failed with code -3 or -1, and isNewHtml
	 * compares against it. It is volatile because the task callback that writes it need not run on
	 * the thread that reads it.
	 */
	volatile String lastBadHtml;
	private boolean cacheBound;

	/**
	 * serviceBinding is set when a bind request is sent so that onStart does not bind twice while
	 * the connection is pending. onStop clears both flags, but only after an actual bind has
	 * completed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Decided in onCreate from the track-type and file arrays and kept in the Bundle. When true,
	 * the playlist goes through the manager service and is saved on onStop and refreshed on
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and also null when refresh is
	 * removed. startRefreshProgress and stopRefreshProgress act on the menu only through this
	 * field.
	 */
	private MenuItem refreshItem;

	/**
	 * Set when a refresh animation was asked for before the menu existed. onCreateOptionsMenu
	 * starts the animation then, and the flag survives recreation through the Bundle.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * A single Toast reused by showToast, so that quick mode toggles replace the message instead
	 * of queuing several toasts.
	 */
	private Toast toast = null;

	// Now playing controls:
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	private SeekBar seekBar;

	/**
	 * Created with the activity, so Runnables posted here run on the thread that created the
	 * activity. showTrackInfo and the asset fallback post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
	 * once by whichever of onServiceConnected or setupPlaylistAdapter first finds both a playlist
	 * and the service, and that method resets it to -1.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Builds share text as title (album, artist, year), keeping only the parts that are non-empty
	 * and separating them with ", ". For example, title "Song" with only the year "2000" gives
	 * "Song (2000)"; with album "A" and artist "B" it gives "Song (A, B)". A shareable uri is
	 * appended after a space. An empty title falls back to the uri alone. A null item, or an empty
	 * title with no uri, formats the listening_to string with "".
	 */
	private String getListeningText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title == null)
			{
				title = "";
			}
			if (title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				StringBuilder sb;
				// The bracket is opened only when at least one of album, artist or year is
				// present, so a title with none of them gets no empty "()".
				if (haveAlbum || haveArtist || haveYear)
				{
					title += " (";
					if (haveAlbum)
					{
						title += album;
						if (haveArtist)
						{
							title += ", " + artist;
						}
						if (haveYear)
						{
							sb = new StringBuilder();
							sb.append(title);
							sb.append(", ");
							sb.append(year);
							title = sb.toString();
						}
					}
					else if (haveArtist)
					{
						title += artist;
						if (haveYear)
						{
							sb = new StringBuilder();
							sb.append(title);
							sb.append(", ");
							sb.append(year);
							title = sb.toString();
						}
					}
					else if (haveYear)
					{
						sb = new StringBuilder();
						sb.append(title);
						sb.append(year);
						title = sb.toString();
					}
					// Closes the bracket opened above. Reaching this line means at least one part
					// was appended.
					title += ")";
				}
				// Remote items get their link appended:
				if (item.hasShareableUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				text = title;
			}
			else
			{
				// Items without a title are described by their uri alone. No album, artist or year
				// is added on this path.
				String content = item.uri;
				if (content != null && content.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request as pending before anything else, because the permission callback only
	 * gets the request code and reads the track index from pendingTrackIndex. Without storage
	 * permission, it either shows an explanation first or requests directly, in both cases with
	 * the type as request code. With permission, it maps 1, 2 and 3 to the ringtone, notification
	 * and alarm types and clears the pending state; any other type does nothing but clear it.
	 */
	private void setAsAudio(int type, int index)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				this.showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRingtoneType still equals the type passed in, so the
									// request code is 1, 2 or 3 and matches REQUEST_RINGTONE,
									// REQUEST_NOTIFICATION or REQUEST_ALARM.
									ActivityCompat.requestPermissions(Radio76002.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			// Permission is already granted, so the sound is set now. Clearing the pending fields
			// afterwards stops a later settings result from repeating the request.
			switch (type)
			{
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the stored playlist file, passing the maximum age
	 * in milliseconds. onCreate passes 0 when track info was showing and one day (86,400,000)
	 * otherwise. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
	 * second one triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxPlaylistAgeMillis)
	{
		Intent intentLoadList = new Intent("com.pelsazo.Dubstep.Radio.Radio76002.PlaylistManager.action.LOAD",
			null, this, Radio76002_PlaylistManager.class);
		intentLoadList.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76002_playlist.json");
		intentLoadList.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
		// startService returns at once. The playlist field is only replaced later in
		// PlaylistManagerReceiver, so callers must not expect it here.
		startService(intentLoadList);
	}

	/**
	 * Ends the fetch at once by clearing the task and pending item on the calling thread, then
	 * posts the dialog work to the handler. The posted work removes the progress dialog, fills the
	 * dialog fields and shows TRACK_INFO_DIALOG. Artist, album and year are blanked, so
	 * onPrepareDialog hides those rows for streams.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		Handler handler = this.handler;
		if (handler != null)
		{
			Runnable showInfoRun = new Runnable()
			{
				public void run()
				{
					removeDialog(DIALOG_PROGRESS);
					String trackInfo = "";
					// Compared by reference with TrackInfo2.empty(), the value passed when a
					// stream uri is skipped. Both that value and null lead to a dialog with only
					// the item's title and description.
					if (info != null && info != TrackInfo2.empty())
					{
						String crlf = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A non-zero status selects the online text. The listener, bitrate and
						// peak lines follow, each on its own line, joined with the platform line
						// separator.
						trackInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ crlf + getString(R.string.metadata_peak_listeners, info.peakListeners)
							+ crlf + getString(R.string.metadata_max_listeners, info.maxListeners)
							+ crlf + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = trackInfo;
					// These are cleared so that values from a previously shown file track do not
					// appear in the dialog for a stream.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					Radio76002.this.isNewHtml(item.uri);
				}
			};
			handler.post(showInfoRun);
		}

	}

	/**
	 * Writes the mode to our playlist and to the service's playlist, which may be the same object,
	 * then saves its enum name under PLAYLIST_MODE. getShuffleMode reads that key first, so the
	 * saved mode outlives the playlist objects. commit writes at once, before the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String msg)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = newShuffleMode;
		}
		Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = newShuffleMode;
		}

		// Remember shuffle mode in preferences:
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}

		// Display a toast with the message
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * Repeat goes to the service through setRepeatMode rather than through its playlist field, and
	 * also to our playlist object. The enum name is saved under REPEAT_MODE, where the repeat
	 * indicator in onClick reads the current mode back.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String msg)
	{
		// Set the repeat mode for playlist and save to preferences
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(newRepeatMode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = newRepeatMode;
		}

		// Remember repeat mode in preferences:
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		// Display a toast with the message
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. The
	 * cancel listener covers back presses and outside touches, which call neither button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onclick,
		DialogInterface.OnCancelListener oncancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onclick)
			.setNegativeButton(android.R.string.cancel, onclick)
			.setOnCancelListener(oncancel);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Play and pause are never visible together. Pause shows only when the argument is true and
	 * this activity's playlist is the one loaded in the service, so a false argument always shows
	 * play. Buttons are looked up lazily and skipped if the layout lacks them.
	 */
	private void updatePlayPauseButtons(boolean resetPlaytime)
	{
		boolean playing = resetPlaytime && this.isPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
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
			if (playing)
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
	 * Mode 0 is MODE_PRIVATE. This named file holds the shuffle and repeat settings, which is
	 * separate from getPreferences, the per-activity file that stores the list position and player
	 * state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", 0);
	}

	/**
	 * Stores the first fully visible row under listIndex; -1, meaning no row is fully visible,
	 * becomes 0. When there is a playlist it also stores the player state name and the current
	 * track. setupPlaylistAdapter scrolls back to listIndex. Nothing is saved before the layout
	 * manager exists.
	 */
	private void savePlaylistState()
	{
		// Save playlist position.
		if (this.layoutManager != null)
		{
			// Only a fully visible row counts. A row cut off at the top is skipped, so the
			// restored list starts at the next whole row.
			int promptList = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (promptList == -1)
			{
				promptList = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt(PREFS_LIST_INDEX_KEY, promptList);
					if (this.playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The group id encodes the action and the item id carries the track index;
	 * onContextItemSelected reads both back. Groups are 1 ringtone, 2 notification, 3 alarm, 4
	 * share, 6 info, 11 to 13 download actions, 18 reset and 19 delete. Nothing is added for an
	 * invalid index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, final int index)
	{
		Playlist myPlaylist = this.playlist;
		if (myPlaylist != null && myPlaylist.isValidIndex(index))
		{
			AudioItem item = myPlaylist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Info is offered only when the item exists. A null item still gets the sound and
				// share entries, and the handlers for those deal with the null.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs a phone radio (see isPhoneAvailable). Notification and
			// alarm sounds depend only on their enable flags.
			if (this.ringtoneMenuEnabled && isPhoneAvailable())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
			// Cache entries for files that can be downloaded; live streams have no end.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream())
			{
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				menu.add(18, index, 0, R.string.audio_context_menu_reset);
				menu.add(19, index, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio76002_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Runs on return from the system write-settings screen. If the permission is now granted, the
	 * stored request is repeated through setAsAudio, which goes on to the storage check; otherwise
	 * the request is dropped. super always runs afterwards so other request codes reach the base
	 * class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (this.canWriteSettings())
			{
				if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1)
				{
					this.setAsAudio(this.pendingRingtoneType, this.pendingTrackIndex);
				}
			}
			else
			{
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands our playlist to the service and starts it at our current index, or at 0 without a
	 * playlist. Previous and next go through the service when it holds our playlist, and otherwise
	 * only move our playlist's cursor and redraw the rows. Toast duration 1 is LENGTH_LONG.
	 * Nothing happens while the service is not bound.
	 */
	public void onClick(View v)
	{
		Context ac = this;
		String activityTitle;
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (this.audioService != null)
				{
					this.audioService.setPlaylist(this.playlist);
					// Player type 3 is the value this activity uses in every intent and on every
					// service assignment.
					this.audioService.playerType = 3;

					Intent intent = new Intent(this.audioService.getPlayAction(),
						null, ac, this.audioService.getClass());
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (this.audioService != null)
				{
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, ac, this.audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (this.audioService != null)
				{
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, ac, this.audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// True whenever the service holds our playlist, even when paused or stopped, so
				// skipping then always goes through the service.
				if (this.isPlaylistPlaying())
				{
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, ac, this.audioService.getClass());
					this.startService(intent);
				}
				else if (this.playlist != null)
				{
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast toast = Toast.makeText(ac, R.string.error_no_playlist, 1);
					toast.show();
				}
			}
			else if (id == R.id.next)
			{
				if (this.isPlaylistPlaying())
				{
					Intent intent = new Intent(this.audioService.getNextAction(), null, ac, this.audioService.getClass());
					this.startService(intent);
				}
				else if (this.playlist != null)
				{
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast toast = Toast.makeText(ac, R.string.error_no_playlist, 1);
					toast.show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between two states: SEQUENTIAL goes to SHUFFLE, and any other mode goes
				// to SEQUENTIAL.
				Playlist.ShuffleMode currentShuffleMode = this.getShuffleMode();
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, ac.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, ac.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				activityTitle = null;
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, using the saved name (OFF if
				// none is saved). Enum valueOf throws IllegalArgumentException for a name the enum
				// does not contain.
				Playlist.RepeatMode currentMode = Playlist.RepeatMode.valueOf(this.getPrefs().getString("REPEAT_MODE", "OFF"));
				switch (currentMode)
				{
				case OFF:
					activityTitle = ac.getString(R.string.repeating_current_song);
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, activityTitle);
					break;

				case ONE_TRACK:
					activityTitle = ac.getString(R.string.repeating_all_songs);
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, activityTitle);
					break;

				case ALL_TRACKS:
					activityTitle = ac.getString(R.string.repeat_is_off);
					this.setRepeatMode(Playlist.RepeatMode.OFF, activityTitle);
					break;
				}
			}
		}
	}

	/**
	 * Item id -1 means no track index, so the base class handles it. Group ids are those set in
	 * onCreateContextMenu. Every case that ends with break falls to the final return true, so a
	 * disabled entry or a failed lookup still counts as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}
		int itemId = item.getGroupId();
		switch (itemId)
		{
		case 1:
		{
			if (this.ringtoneMenuEnabled)
			{
				// Sound changes first need write-settings access. Without it, the request is
				// parked and the settings screen is offered; onActivityResult repeats the request,
				// and setAsAudio then checks storage permission.
				if (this.canWriteSettings())
				{
					this.setAsAudio(1, index);
					return true;
				}
				this.requestWriteSettingsPermission(1, index);
				return true;
			}
			break;
		}
		case 2:
		{
			if (this.notificationMenuEnabled)
			{
				if (this.canWriteSettings())
				{
					this.setAsAudio(2, index);
					return true;
				}
				this.requestWriteSettingsPermission(2, index);
				return true;
			}
			break;
		}
		case 3:
		{
			if (this.alarmMenuEnabled)
			{
				if (this.canWriteSettings())
				{
					this.setAsAudio(3, index);
					return true;
				}
				this.requestWriteSettingsPermission(3, index);
				return true;
			}
			break;
		}
		case 4:
		{
			if (this.shareMenuEnabled)
			{
				int msgId;
				Playlist myPlaylist = this.playlist;
				if (myPlaylist != null)
				{
					AudioItem audioItem = myPlaylist.getItem(index);
					if (audioItem != null)
					{
						String listeningTo = this.getListeningText(audioItem);
						// The fallback shares the app's name. It is only used if the formatted
						// text came out empty.
						if (listeningTo.length() == 0)
						{
							listeningTo = getString(R.string.listening_to,
								AppResources.getAppName(this, stationIndex));
						}

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
					}
					else
					{
						msgId = R.string.error_could_not_get_selected_item;
						Toast toast = Toast.makeText(this, msgId, 1);
						toast.show();
					}
				}
				else
				{
					msgId = R.string.error_no_playlist;
					Toast toast = Toast.makeText(this, msgId, 1);
					toast.show();
				}

				if (intent != null)
				{
					startActivity(intent);
					return true;
				}
			}
			break;
		}
		// Only stores the item and shows the progress dialog. The fetch itself starts in
		// onPrepareDialog, which reads pendingTrackItem.
		case 6:
		{
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(index);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					this.pendingTrackItem = audioItem;
					// The showDialog id is 3 (DIALOG_PROGRESS), which selects the fetching branch
					// of onPrepareDialog.
					this.showDialog(DIALOG_PROGRESS);
				}
			}
			break;
		}
		case 11:
		{
			if (this.playlist != null)
			{
				AudioItem item2 = this.playlist.getItem(index);
				if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
				{
					// Each PendingIntent gets its own id from IdGenerator. PendingIntents with
					// equal intents and the same request code are treated as one, so distinct ids
					// keep this download's play and load intents apart from those of other
					// downloads.
					int requestId = IdGenerator.next();
					Playlist myPlaylist = this.playlist;
					String title = item2.title;

					// Create an intent that will cause the autoplay track to be played:
					Intent autoPlayIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY",
													   null, this, AudioService.class);
					autoPlayIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
					autoPlayIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
					if (myPlaylist != null)
					{
						autoPlayIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", myPlaylist.id);
					}
					autoPlayIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX",
						Radio76002_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						autoPlayIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", title);
					}

					// Create the intent to load the playlist:
					intent = Radio76002_PlaylistManager.createLoadIntent(this, "Radio76002_playlist.json");

					// Create a pending intent to load the playlist when done:
					PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(),
						intent, 0);

					// Store information for autoplaying:
					autoPlayIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT", loadIntent);

					// Create a pending intent to play the track once downloaded:
					PendingIntent pi = PendingIntent.getService(this, requestId,
						autoPlayIntent, 0);

					// The play intent carries the load-playlist PendingIntent as an extra. If the
					// cache service is bound it queues the download directly; otherwise the same
					// request goes out as a DOWNLOAD intent with AUTOPLAY set.
					if (pi != null)
					{
						if (audioCacheService != null)
						{
							// Queue a download for this item and play immediately when done:
							audioCacheService.queueDownload(item2.uri, false, true, pi);
						}
						else
						{
							intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item2.uri);
							intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
							intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", pi);
							startService(intent);
						}
					}
					else
					{
						// Error message
						Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1);
						toast.show();
						return true;
					}
					getEventName();
					this.getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		}
		case 12:
		{
			if (this.playlist != null)
			{
				AudioItem item3 = this.playlist.getItem(index);
				if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream())
				{
					// A plain download: a direct call when bound, or a DOWNLOAD intent with
					// AUTOPLAY false. No PendingIntent is attached, so nothing plays when it
					// finishes.
					if (this.audioCacheService != null)
					{
						this.audioCacheService.download(item3.uri);
						return true;
					}
					intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
						null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item3.uri);
					intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			break;
		}
		case 13:
		{
			// Cancelling needs the bound cache service. Unlike download and delete, it has no
			// intent fallback.
			if (this.playlist != null && this.audioCacheService != null)
			{
				AudioItem item4 = this.playlist.getItem(index);
				if (item4 != null)
				{
					this.audioCacheService.cancelDownload(item4.uri);
					return true;
				}
			}
			break;
		}
		case 14:
		case 15:
		{
			playTrack(index);
			getEventName();
			this.getActivityTitleForAnalytics();
			return true;
		}
		case 16:
		{
			// Pause and stop act only when the chosen row is the service's current track in our
			// own playlist. Autoplay is turned off first so the service does not move on by
			// itself.
			if (this.audioService != null &&
				this.playlist != null &&
				this.playlist.isSameAs(this.audioService.getPlaylist()) &&
				this.playlist.isCurrentIndex(index))
			{
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		}
		case 17:
		{
			if (this.audioService != null &&
				this.playlist != null &&
				this.playlist.isSameAs(this.audioService.getPlaylist()) &&
				this.playlist.isCurrentIndex(index))
			{
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
				return true;
			}
			break;
		}
		case 18:
		{
			if (this.audioService != null && this.playlist != null)
			{
				boolean handled = false;
				// For the current track, playback stops before the cached progress is reset to 0.
				// For any other track only the progress is reset, and only when the cache service
				// is bound.
				if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
				{
					// Stop the track before removing its cached copy:
					this.audioService.playerType = 3;
					this.audioService.setAutoPlay(false);
					this.audioService.stopPlayback();
					if (this.audioCacheService != null)
					{
						this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
					}
					handled = true;
				}
				else if (this.audioCacheService != null)
				{
					this.audioCacheService.setItemProgress(this.playlist.getUri(index), 0);
					handled = true;
				}
				if (handled)
				{
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		}
		case 19:
		{
			if (this.playlist != null)
			{
				AudioItem item5 = this.playlist.getItem(index);
				if (item5 != null)
				{
					if (this.audioCacheService != null)
					{
						this.audioCacheService.deleteItem(item5.uri);
						return true;
					}
					intent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE",
						null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item5.uri);
					startService(intent);
					return true;
				}
			}
			break;
		}
		default:
		{
			return super.onContextItemSelected(item);
		}
		}
		// Reached by every case that breaks, including disabled entries and missing items.
		return true;
	}

	/**
	 * The order matters: super sets up the content view, then the controls stub is inflated and
	 * wired, then the list is built, then saved state is restored. After that the playlist is
	 * either built from resources or requested from the manager, whose result arrives later by
	 * broadcast. Services are not bound yet (that happens in onStart), so autoplay waits for
	 * onServiceConnected.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be set here, because onStart registers and onStop unregisters every receiver
		// through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio76002_activity_title);

		ViewStub controlsHolder = (ViewStub)this.findViewById(R.id.music_controls);
		if (controlsHolder != null)
		{
			controlsHolder.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			controlsHolder.setInflatedId(View.NO_ID);
			View progressView = controlsHolder.inflate();
			if (progressView == null)
			{
				controlsHolder.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null)
		{
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null)
		{
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null)
		{
			stopButton = (ImageButton)this.findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// The row count may change, but the list's own size does not depend on its contents.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Keeps a value already set and only looks up the station index while it is still -1.
		if (stationIndex == -1)
		{
			stationIndex = AppResources.getThemeId(this);
		}

		boolean showingTrackInfoFromBundle = false;
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);

			this.lastBadHtml = savedInstanceState.getString(LAST_HTML_FROM7_KEY);

			// A restored non-null item marks a track-info fetch that was in progress at
			// recreation. This flag later forces a fresh playlist load with age 0.
			this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (this.pendingTrackItem != null)
			{
				showingTrackInfoFromBundle = true;
			}

			this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}

			// Restored so that a refresh animation and a refresh menu entry survive recreation.
			// onCreateOptionsMenu reads both.
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}

		Intent intent = this.getIntent();
		if (intent != null)
		{
			// Read into the field consumed by onServiceConnected or setupPlaylistAdapter.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayFirst = false;

		// When the manager is already loading or expanding, this branch is skipped and its
		// broadcast delivers the playlist. Otherwise the playlist source is chosen here.
		if (!Radio76002_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, 
				R.array.Radio76002_track_types,
				R.array.Radio76002_track_files);

			// Load (and possibly expand) the playlist in the background:
			if (this.playlistExpandable)
			{
				needRefreshAction = true;
				// Age 0 when track info was showing before recreation, otherwise one day.
				loadPlaylist(showingTrackInfo || showingTrackInfoFromBundle ? 0L : DAYS_IN_MILLISECS);
			}
			else
			{
				final Playlist.PlaylistExpander playlistExpander
					= new Playlist.PlaylistExpander(this);
				// The storage path is the folder joined to the key, giving
				// "Radio76002/radio_playlist_403328_432666_76002". The same path is built in
				// expandPlaylist.
				playlistExpander.path = SYNC_DIR + "/" + SYNC_KEY;
				Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
										R.array.Radio76002_track_files,
										R.array.Radio76002_track_titles,
										R.array.Radio76002_track_descriptions,
										R.array.Radio76002_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = this.getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = this.getClass().getName();

				// The resource-built playlist is ready at once, so the adapter is set now.
				// audioService is still null, so setupPlaylistAdapter skips its autoplay part.
				this.playlist = resourceExpander.build();
				this.setupPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start with the manager busy, the expandable flag and refresh menu are
			// derived from the arrays. After recreation, the restored values are kept instead.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio76002_track_types,
					R.array.Radio76002_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The menu does not exist yet, so this only sets startProgressWhenReady, and
			// onCreateOptionsMenu starts the animation.
			if (Radio76002_PlaylistManager.isExpanding(this))
			{
				// Start the refresh animation:
				startRefreshProgress();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Records the display rotation at creation. The tint is then taken from the toolbar theme,
		// since -1 means no swatch color is available yet.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Set tint color:
		applyToolbarColor(-1);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Dialog ids are 2 for track info and 3 for progress. The track-info view is created once and
	 * kept in trackInfoView, and onPrepareDialog fills it each time the dialog is shown. Leaving
	 * it by OK or cancel clears showingTrackInfo so it is not restored.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog dialog;
		switch (id)
		{
		case TRACK_INFO_DIALOG:
		{
			// Kept in a field because onPrepareDialog and onSaveInstanceState both look up its
			// child views.
			trackInfoView = (View)LayoutInflater.from(this).inflate(R.layout.audio_track_info
				, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
			AlertDialog alert = builder.create();
			return alert;
		}
		case DIALOG_PROGRESS:
		{
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling stops the background fetch with interruption and forgets the item, so a
			// late result cannot reopen the info dialog. Without a task, cancelling only closes
			// the dialog.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
			break;
		}
		default:
		{
			return super.onCreateDialog(id);
		}
		}
		// Reached only for DIALOG_PROGRESS; the other cases return directly.
		return dialog;
	}

	/**
	 * Share is either pinned to the bar or removed. Refresh stays only when needRefreshAction is
	 * set, and its item is kept in refreshItem so a deferred animation can start now. super
	 * receives the inflater and menu with false as its last argument.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled)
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

		// Only expandable playlists keep the refresh entry. For others the item is removed and
		// refreshItem is cleared, so the start and stop helpers do nothing.
		if (this.needRefreshAction)
		{
			refreshItem =  menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshProgress();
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
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Request new ad:
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Negative indices, such as a row no longer bound to a position, are ignored.
	 */
	@Override
	public void onItemClick(final int index)
	{
		if (index < 0)
		{
			return;
		}
		playTrack(index);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Cancels any running fetch so its callback does not show dialogs after this point. It also
	 * drops the service reference; unbinding already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (this.trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.pendingTrackItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	/**
	 * Cases that leave success false are passed to super, and that result decides the return
	 * value. The shuffle cases set success false after changing the mode, so the base class also
	 * sees them. Repeat cases without a playlist change nothing and fall through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;
		String msg;
		int id = item.getItemId();
		boolean success = true;
		switch (id)
		{
		case R.id.repeat_mode_off:
			if (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			}
			success = false;
			break;

		case R.id.repeat_mode_single:
			if (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			}
			success = false;
			break;
		case R.id.goto_current_track:
		{
			msg = this.getString(R.string.no_current_track);
			Toast toast = Toast.makeText(this, msg, 1);
			toast.show();
			break;
		}
		case R.id.repeat_mode_all:
			if (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			}
			success = false;
			break;

		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			success = false;
			break;

		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			success = false;
			break;

		// The list position and player state are saved first, then the manager is asked to rebuild
		// the playlist and the refresh animation starts.
		case R.id.refresh:
		{
			// Save the previous state
			this.savePlaylistState();

			// Expanding now
			this.expandPlaylist();

			getEventName();
			this.getActivityTitleForAnalytics();
			break;
		}

		case R.id.stop:
		{
			if (this.audioService != null)
			{
				intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
			}
			break;
		}

		// Share text prefers the service's now-playing text, skipping it when it equals the
		// no_track string, and adds the current item's shareable uri. Without a service track it
		// describes our playlist's current item. The app name is the final fallback.
		case R.id.share:
		{
			String listeningTo = "";
			if (this.audioService != null && this.audioService.hasTrack())
			{
				String audioTitle = this.audioService.getNowPlayingText();
				if (audioTitle != null && audioTitle.length() > 0 &&
					!audioTitle.equals(this.getString(R.string.no_track)))
				{
					listeningTo = this.getString(R.string.listening_to,
						(Object)audioTitle);
				}
				AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUrl())
				{
					if (listeningTo.length() > 0)
					{
						listeningTo += " ";
					}
					listeningTo += currentItem.uri;
				}
			}
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
			{
				AudioItem currentItem = this.playlist.getCurrentItem();
				listeningTo = this.getListeningText(currentItem);
			}

			// Also reached when the service is bound but has no track and our playlist has no
			// current index (-1).
			if (listeningTo.length() == 0)
			{
				listeningTo = getString(R.string.listening_to,
					AppResources.getAppName(this, stationIndex));
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
			startActivity(shareIntent);
			break;
		}
		default:
			success = false;
			break;
		}
		// Returns false only when this method did not handle the item and super did not either.
		if (!success)
		{
			boolean isActivityOption = super.onOptionsItemSelected(item);
			if (!(isActivityOption))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saved on every pause, so the list position is current when setupPlaylistAdapter reads it
		// on the next build.
		savePlaylistState();

		this.configChanging = false;
	}

	/**
	 * Also runs when the activity restores managed dialogs after recreation. A restored
	 * pendingTrackItem therefore restarts the fetch, and the info dialog is refilled from the
	 * restored fields.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
	    super.onPrepareDialog(id, dialog);

		// Each row group (artist, album, year, stream details, description) shows its heading,
		// divider and text only when the value is non-empty, and is hidden with GONE otherwise.
		// Views missing from the layout are skipped one by one.
		if (id == TRACK_INFO_DIALOG)
		{
			if (this.showingTrackInfo && trackInfoView != null)
			{
				TextView trackTitleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (trackTitleText != null)
				{
					trackTitleText.setText(this.trackInfoTitle != null &&
						this.trackInfoTitle.length() > 0 ?
						this.trackInfoTitle :
						getString(R.string.track_has_no_title));
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				// Stream info always blanks artist, album and year, so these rows appear only for
				// file tracks that returned tags.
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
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
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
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
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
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
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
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
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll happens after the new text is laid out;
							// scrolling before layout would be limited by the old content height.
							// The value is read when the Runnable runs.
							scrollView.post(new Runnable()
								{
									public void run()
									{
										int scrollY = trackInfoScrollY;
										scrollView.scrollTo(0, scrollY);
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
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
        else if (id == DIALOG_PROGRESS)
        {
            // A null item means no fetch is pending, for example after cancelling; the progress
            // dialog is then removed on the next handler pass.
            AudioItem item = this.pendingTrackItem;
            if (item != null)
            {
                // Live streams get stream details from StreamInfoTask. Other tracks get file tags
                // from an asset or from the remote file.
                boolean shoutcast = item.type.isLiveStream();
                if (shoutcast)
                {
                    // A uri equal to lastBadHtml, or a null uri, skips the network and shows the
                    // info dialog without stream details.
                    if (this.isNewHtml(item.uri))
                    {
    					this.pendingTrackItem = item;
                        final AudioItem itemFinal = item;
                        final StreamInfoTask.LoadCallback listener
                            = new StreamInfoTask.LoadCallback()
                            {
                                public void onLoaded(final TrackInfo2 info)
                                {
									showTrackInfo(itemFinal, info);
                                }

                                public void onError(final String html, final int code)
                                {
                                    // Only codes -3 and -1 keep the uri, so it is not fetched again.
                                    if (code == -3 || code == -1)
                                    {
                                        lastBadHtml = html;
                                    }
                                }
                            };
    
						// Kept in trackInfoTask so cancelling the progress dialog or destroying
						// the activity can stop it.
						TrackInfoTask task = new StreamInfoTask(listener);

						this.trackInfoTask = task;
						task.execute(new String[] {item.uri});
                    }
                    else
                    {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    this.pendingTrackItem = item;
                    final AudioItem itemFinal1 = item;
                    final TrackInfoCallback listener
                        = new TrackInfoCallback()
                        {
                            // A null result falls back to showTrackInfo, which shows only the
                            // item's title and description.
                            public void onTrackInfo(final TrackInfo info)
                            {
                                // Found tags replace artist, album and year, while the title and
                                // description always come from the playlist item. Stream details
                                // are cleared, so that row stays hidden.
                                if (info == null)
                                {
                                    showTrackInfo(itemFinal1, null);
                                    return;
                                }
                                // Found tags are shown with the item's own title and description.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_PROGRESS);
                                trackInfoTitle = itemFinal1.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = itemFinal1.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
							}
						};

					if (item.isAsset())
					{
						final TrackInfoTask task = new AssetInfoTask(listener);
						this.trackInfoTask = task;
						try
						{
							AssetFileDescriptor afdescr;
							String fileName = item.uri;
							// Assets are opened under the playlist folder when it has one. For
							// example, folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens the uri alone.
							String playlistDir = this.playlist != null ? this.playlist.folder : null;
							if (playlistDir != null && !"".equals(playlistDir))
							{
								fileName = playlistDir + "/" + fileName;
							}
							afdescr = this.getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[] {afdescr});
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, no task runs. The dialog is then
							// filled from the item's own album, artist and year instead of file
							// tags.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							Handler handler = this.handler;
							if (handler != null)
							{
								final AudioItem finalItem = item;
								final Handler finalHandler = handler;
								Runnable dismissProgress = new Runnable()
								{
									public void run()
									{
										removeDialog(DIALOG_PROGRESS);
										String trackInfo = "";
										trackInfoTitle = finalItem.title;
										trackInfoArtist = finalItem.artist;
										trackInfoAlbum = finalItem.album;
										trackInfoYear = finalItem.year;
										trackInfoShoutcast = trackInfo;
										trackInfoDescription = finalItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								};
								finalHandler.post(dismissProgress);
							}
						}
					}
					else
					{
						// Any non-asset, non-live track is read by RemoteInfoTask from its uri.
						final String uri = item.uri;
						final TrackInfoTask task = new RemoteInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[] {uri});
					}
				}
            }
            else
            {
                // Posted instead of removed directly, so the removal runs after the current
                // prepare call.
                Handler handler = this.handler;
                if (handler != null)
                {
                    Runnable dismissProgress = new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    };
                    handler.post(dismissProgress);
                }
            }
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{	
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the type numbers setAsAudio used as request codes, and each maps to its
	 * RingtoneManager type. Only the first result is checked, since one permission was requested.
	 * A denied or empty result sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] results)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		// Cleared on every path, including codes passed to super, so a later settings result
		// cannot repeat a finished request.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return. EXPANDED status runs a new expansion,
	 * SAVED status reloads with a one-day maximum age, and any other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (this.playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus loaderStatus = Radio76002_PlaylistManager.getStatus(this);
			if (loaderStatus == PlaylistStatus.EXPANDED)
			{
				// Expand the playlist:
				this.expandPlaylist();
			}
			else if (loaderStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(DAYS_IN_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
	  // Always call the superclass so it can restore the view hierarchy
	  super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change. onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
	    // Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(savedInstanceState);

			// Written only while a fetch is pending. onCreate treats a non-null value as a fetch
			// to resume.
			if (this.pendingTrackItem != null)
			{
				savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, this.pendingTrackItem);
			}

			savedInstanceState.putString(LAST_HTML_FROM7_KEY, lastBadHtml);

			savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
			// The scroll offset is read from the live dialog only while it is showing. Otherwise
			// nothing is written, and onCreate reads the default of 0.
			if (showingTrackInfo && trackInfoView != null)
			{
				View trackInfoScrollview = trackInfoView.findViewById(R.id.scrollview);
				if (trackInfoScrollview != null)
				{
					this.trackInfoScrollY = trackInfoScrollview.getScrollY();
					savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
				}
			}
			savedInstanceState.putString(TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
			savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
			savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
			savedInstanceState.putString(TRACK_INFO_YEAR_KEY, this.trackInfoYear);
			savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
			savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription);

			savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
			savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
			savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

			savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds to AudioService with the START action and player type 3, unless a bind is done or
	 * pending, and binds the cache service, recording whether bindService succeeded. Each receiver
	 * is created and registered only while its field is null. onStop unregisters and nulls them,
	 * so each start and stop pair registers exactly once.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read from preferences on every start, so a change made on another screen applies on
		// return.
		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			this.serviceBinding = true;
			Intent intent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter3 = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
			filter3.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
			filter3.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter3);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter4 = new IntentFilter("com.pelsazo.Dubstep.Radio.Radio76002.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter4.addAction("com.pelsazo.Dubstep.Radio.Radio76002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter4.addAction("com.pelsazo.Dubstep.Radio.Radio76002.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter4.addAction("com.pelsazo.Dubstep.Radio.Radio76002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter4.addAction("com.pelsazo.Dubstep.Radio.Radio76002.PlaylistManager.broadcast.ERROR");
			filter4.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter4);
			}
		}

		// Cache broadcasts (loaded, downloaded, deleted, error) all restart CacheSyncTask through
		// AudioCacheServiceReceiver.
		if (this.cacheReceiver == null)
		{
			IntentFilter filter5 = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
			filter5.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
			filter5.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
			filter5.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
			filter5.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, filter5);
		}

		// Update the audio player state:
		this.updatePlayback();
	}

	/**
	 * The blink timer is stopped with the time left visible, so a paused display does not stay
	 * hidden. The playlist is saved unless the manager is already saving or expanding. Then the
	 * sync task, both service bindings and all four receivers are released. The cached title view
	 * and seek bar are dropped so they are looked up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

    	// Skipped while the manager is saving or expanding, since starting another save could
    	// overlap its work.
    	if (this.playlistExpandable &&
			!Radio76002_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylist();
		}

		// Stop cache syncing:
		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(this.playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(this.cacheConnection);
			cacheBound = false;
		}

		if (this.audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		if (this.cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;

		// Clears startProgressWhenReady as well as any running animation, so a restart does not
		// resume an animation for work that already ended.
		this.stopRefreshProgress();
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

	/**
	 * Always returns "radio_event". Callers discard the value.
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	/**
	 * Any cache change can leave item states out of date, so each broadcast cancels the running
	 * sync and starts a new task. An AsyncTask can only be executed once, so each run needs a new
	 * instance.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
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
			cacheSyncTask.activity = Radio76002.this;
			cacheSyncTask.execute();
		}
	}

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int position;
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this activity's playlist, so
			// playback of another playlist never changes these controls.
			if (!Radio76002.this.isPlaylistPlaying())
			{
				return;
			}

			RecyclerView.Adapter adapter;
			if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action))
			{
				String audioStateString = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
				intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);

				// The state extra is parsed with valueOf, which throws for a missing or unknown
				// name. Preparing and Playing show pause, while Stopped and Paused show play.
				// Paused starts the time blinking and the other states stop it.
				switch (AudioService.PlaybackState.valueOf(audioStateString))
				{
				case Preparing:
				{
					if (Radio76002.this.audioService != null)
					{
						Radio76002.this.setTrackTitle(audioService.getNowPlayingText());
					}
					Radio76002.this.updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					Radio76002.this.setTimeText("0:00");
					break;
				}
				// The seek bar may have been dropped in onStop, so it is looked up again before
				// being reset to 0 with the time set to 0:00.
				case Stopped:
				{
					if (seekBar == null)
					{
						seekBar = (SeekBar)Radio76002.this.findViewById(R.id.seekbar);
					}
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					Radio76002.this.setTimeText("0:00");
					Radio76002.this.updatePlayPauseButtons(false);
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					// Clears the title unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						Radio76002.this.setTrackTitle("");
					}
					break;
				}
				// updatePlayback refreshes the time and schedules the once-a-second position
				// updates.
				case Playing:
				{
					Radio76002.this.updatePlayback();
					Radio76002.this.updatePlayPauseButtons(true);
					if (blinkTimer != null && timeCurrentView != null)
					{
						blinkTimer.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				}
				case Paused:
				{
					Radio76002.this.updatePlayPauseButtons(false);
					if (blinkTimer != null)
					{
						blinkTimer.start();
					}
					break;
				}
				default:
				{
					break;
				}
				}
				// Rows are redrawn after every state change so the playing marker follows the
				// service.
				adapter = Radio76002.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action))
			{
				// The same position value feeds the seek bar, when one exists, and the time text,
				// formatted by TimeFormatter.
				if (seekBar != null)
				{
					position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
 					seekBar.setProgress(position);
					Radio76002.this.setTimeText(TimeFormatter.format(position));
				}
				else
				{
					position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
					Radio76002.this.setTimeText(TimeFormatter.format(position));
				}

			}
			else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String msg = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows no_track. While the service is stopped, non-empty
				// text becomes "" unless the title already shows no_track.
				if (msg != null && msg.length() != 0)
				{
					// Update the now-playing text:
					if (audioService != null)
					{
						if (audioService.getState() == AudioService.PlaybackState.Stopped)
						{
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								msg = "";
							}
						}
					}
				}
				else
				{
					msg = getString(R.string.no_track);
				}
				Radio76002.this.setTrackTitle(msg);
			}
			else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					Radio76002.this.setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED replace our playlist with the
	 * manager's current one, set repeat OFF and shuffle from getShuffleMode, push it to the
	 * service and rebuild the list. NOT_LOADED falls back to expanding. Errors stop the animation
	 * only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.pelsazo.Dubstep.Radio.Radio76002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, because it compares the service's
				// playlist with our old one. It is true when the service has no playlist or holds
				// ours.
				boolean updateAndPlay = Radio76002.this.audioService != null && 
					(Radio76002.this.audioService.getPlaylist() == null ||
					 Radio76002.this.audioService.getPlaylist().isSameAs(Radio76002.this.playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio76002.this.getShuffleMode();
				// A null result leaves the old playlist in place and skips the service and list
				// updates.
				Playlist newPlaylist = Radio76002_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					Radio76002.this.playlist = newPlaylist;
					Radio76002.this.playlist.repeatMode = repeatMode;
					Radio76002.this.playlist.shuffleMode = shuffleMode;

					Radio76002.this.updateServicePlaylist(Radio76002.this.playlist);

					// Update list contents in case playlist was expanded:
					Radio76002.this.setupPlaylistAdapter();

					// Save the expanded playlist:
					Radio76002.this.savePlaylist();

					// updateServicePlaylist can return without handing over the playlist when the
					// service holds a different one. This check still hands it over when the
					// service held ours or none.
					if (updateAndPlay)
					{
						Radio76002.this.audioService.setPlaylist(Radio76002.this.playlist);
						Radio76002.this.audioService.playerType = 3;
					}

					// Refresh the UI:
					Radio76002.this.updatePlayback();
					// If the service is paused on our playlist, the time display resumes blinking
					// after the reload.
					if (Radio76002.this.audioService != null &&
						Radio76002.this.isPlaylistPlaying() && 
						Radio76002.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
    					if (Radio76002.this.blinkTimer != null)
    					{
							Radio76002.this.blinkTimer.start();
						}
					}

				}
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio76002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist could be loaded, so it is rebuilt from the resource arrays.
				Radio76002.this.expandPlaylist();
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio76002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as for LOADED, except no save is requested, since the expand intent
				// asked the manager to save after expanding. The refresh animation stops even when
				// no playlist came back.
				boolean updateAndPlay = Radio76002.this.audioService != null && 
					(Radio76002.this.audioService.getPlaylist() == null ||
					 Radio76002.this.audioService.getPlaylist().isSameAs(Radio76002.this.playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = Radio76002.this.getShuffleMode();
				Playlist newPlaylist = Radio76002_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					Radio76002.this.playlist = newPlaylist;
					Radio76002.this.playlist.repeatMode = repeatMode;
					Radio76002.this.playlist.shuffleMode = shuffleMode;

					Radio76002.this.updateServicePlaylist(Radio76002.this.playlist);

					// Update list contents in case playlist was expanded:
					Radio76002.this.setupPlaylistAdapter();

					if (updateAndPlay)
					{
						Radio76002.this.audioService.setPlaylist(Radio76002.this.playlist);
						Radio76002.this.audioService.playerType = 3;
					}
				}

				Radio76002.this.stopRefreshProgress();
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio76002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio76002.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // Parsed with valueOf, which throws for a name the status enum does not
                    // contain.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						Radio76002.this.stopRefreshProgress();
						break;

					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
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

	/**
	 * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
	 * IllegalArgumentException; setRingtone only receives the three types used here.
	 */
	private String getRingtoneTypeName(int type)
	{
		int stringId;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * Takes the service from the binder's reference, which may yield null. It refreshes the UI,
	 * resumes blinking if paused on our playlist, then syncs playlists: an empty service receives
	 * ours, and a service holding the same playlist has its instance adopted so both share one
	 * object. Any pending autoplay then runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
			Radio76002.this.audioService
				= (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Update UI:
			Radio76002.this.updatePlayback();

			// Update blinking if needed:
			if (Radio76002.this.audioService != null &&
				Radio76002.this.isPlaylistPlaying() && 
				Radio76002.this.audioService.getState() == AudioService.PlaybackState.Paused)
			{
    			if (blinkTimer != null)
    			{
					blinkTimer.start();
				}
			}
			
			// Sync the playlist with the service:
			if (playlist == null ||
				Radio76002.this.audioService == null)
			{
				return;
			}
			
			Playlist visAudioPlaylist = Radio76002.this.audioService
				.getPlaylist();

			// An empty service playlist counts as none. Autoplay is switched off so handing over
			// the playlist does not start a track.
			if (visAudioPlaylist == null || visAudioPlaylist.size() == 0)
			{
				// Set it
				Radio76002.this.audioService.setPlaylist(playlist);
				Radio76002.this.audioService.playerType = 3;
				Radio76002.this.audioService.setAutoPlay(false);
			}
			else if (playlist.isSameAs(visAudioPlaylist))
			{
				// Adopt the service's playlist:
				Radio76002.this.playlist = visAudioPlaylist;
				// Sharing one instance means the current index and player state the service
				// changes show up in our list without copying.
				Radio76002.this.audioService.playerType = 3;
				Radio76002.this.audioService.setAutoPlay(false);

				// Update the UI:
				PlaylistAdapter pa = (PlaylistAdapter)Radio76002.this.recyclerView.getAdapter();
				if (pa != null)
				{
					pa.setPlaylist(visAudioPlaylist);
				}
			}

            // An explicit track wins over play-first, and both flags are cleared, so a reconnect
            // never autoplays twice.
            if (autoPlayTrack >= 0)
			{
				Radio76002.this.playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayFirst = false;
			}
			else if (autoPlayFirst)
			{
   				// Play the first song:
    			Radio76002.this.playTrack(0);
    			autoPlayFirst = false;
			}
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
			serviceBound = false;
        }
    };

	/**
	 * On connect the cache service is told its current data file, "audio_cache.dat", and merges
	 * the records from "Radio76002_cache.dat". The cacheBound flag follows the connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
			audioCacheService
				= (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// These calls need the service reference set just above; they would fail if serviceRef
			// returned null.
			audioCacheService.setCurrentFile(AUDIO_CACHE_FILE);
			audioCacheService.mergeCache(CACHE_FILEPATH);
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
			cacheBound = false;
			playlistLoader = null;
        }
    };

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor)
	{
		// -1 means the swatch has no background color, so the controls keep their layout
		// background.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(fgColor);
	}

	/**
	 * A foreground color of -1 means none is given, and the text color of the toolbar theme is
	 * used if that theme resolves. The secondary color starts equal to the tint and becomes the
	 * theme's accent color when the theme resolves. Play, pause and stop are tinted with SRC_IN,
	 * and the title and time take the text color.
	 */
	private void applyToolbarColor(int swatchFg)
	{
		// Set tint color, taking it from the toolbar theme when none is given:
		if (swatchFg == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				swatchFg = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				tintColor = swatchFg;
			}
		}
		else
		{
			tintColor = swatchFg;
		}

		// Secondary color:
		tintColorAlt = tintColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			tintColorAlt = ThemeUtils.getAccentColor(
				ThemeUtils.getThemedContext(this, themeId), tintColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackText = (TextView)findViewById(R.id.track_title);
		if (trackText != null)
		{
			trackText.setTextColor(tintColor);
		}

		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null)
		{
			timeText.setTextColor(tintColor);
		}

		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null)
		{
			stopImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu starts it later. The flag is false whenever
	 * the animation started here.
	 */
	private void startRefreshProgress()
	{
		boolean startProgress = false;

		// Have a menu item to animate?
		MenuItem item = refreshItem;
		if (item != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(item);
		}
		else
		{
			// Remember to start the animation later:
			startProgress = true;
		}
		startProgressWhenReady = startProgress;
	}

	/**
	 * Collapses the action view if there is one and clears the deferred flag, so a menu created
	 * later does not restart the animation.
	 */
	private void stopRefreshProgress()
	{
		// Stop any in progress:
		MenuItem item = refreshItem;
		if (item != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(item);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds our playlist. With a track, the time shows the
	 * position (-1 becomes 0:00) and, while playing, positionUpdater is scheduled one second
	 * later. The buttons always follow isPlaying.
	 */
	private void updatePlayback()
	{
		if (audioService != null && this.isPlaylistPlaying())
		{
			if (audioService.hasTrack())
			{
				// Update the now-playing text:
				if (this.trackTitleView == null)
				{
					// The title is set only when the cached view was dropped by onStop or
					// playTrack; otherwise the now-playing broadcast keeps it current.
					Radio76002.this.setTrackTitle(audioService.getNowPlayingText());
				}

				// Update the playback time:
        		int playTime = audioService.getPosition();
                setTimeText(playTime != -1 ?
					TimeFormatter.format(playTime) : "0:00");
				// The updater reschedules itself each second while playing, so one post starts the
				// cycle.
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						timeCurrentView.postDelayed(positionUpdater, 1000L);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}

			// Update the buttons:
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot rather than in the
	 * intent; the intent carries only the file name. It is stored before the service is started.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76002.PlaylistManager.action.SAVE",
			null, this, Radio76002_PlaylistManager.class);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76002_playlist.json");
		Radio76002_PlaylistManager.setCurrentPlaylist(
			this.playlist);
		startService(intent);
	}

	/**
	 * Hands a loaded or expanded playlist to the audio service while keeping the current track.
	 * When the service has no playlist, it simply receives the new one. When it holds a playlist
	 * that is neither ours nor the same playlist, the service is left untouched.
	 * Otherwise the new playlist's current index is taken from the service's index if that still
	 * points at the service's current item, else from the item's position in the new playlist,
	 * else from its uri. An index that is not valid there leaves the new playlist's index as it
	 * was. The service's playback state is copied over.
	 */
	private void updateServicePlaylist(Playlist newAudioPlaylist)
	{
		if (this.audioService != null && newAudioPlaylist != null)
		{
			Playlist visAudioPlaylist = this.audioService.getPlaylist();
			if (visAudioPlaylist != null)
			{
				Playlist.prepare();
				if (visAudioPlaylist != this.playlist)
				{
					if (!visAudioPlaylist.matches(newAudioPlaylist))
					{
						return;
					}

					// Set the current index:
					int trackIndex = visAudioPlaylist.getCurrentIndex();
					if (trackIndex == -1 ||
						!AudioItem.areSame(visAudioPlaylist.getItem(trackIndex), this.audioService.getCurrentItem()))
					{
						// Fallback: find index using audioItem:
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null)
						{
							trackIndex = newAudioPlaylist.indexOf(item);
							if (trackIndex == -1)
							{
								// Fall back: find index by path:
								trackIndex = newAudioPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							// No current item:
							trackIndex = -1;
						}
					}

					if (newAudioPlaylist.isValidIndex(trackIndex))
					{
						newAudioPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newAudioPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newAudioPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * The saved PLAYLIST_MODE name wins, and contains guards against valueOf(""). An unknown saved
	 * name makes valueOf throw. Without a saved mode, our playlist's mode is used, then the
	 * service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = this.getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(this.getPrefs().getString("PLAYLIST_MODE", "")) : null;
		if (shuffleMode == null)
		{
			// Get the current shuffle mode:
			if (this.playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				// Get the mode from the audio service:
				if (audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

				}
			}
		}
		return shuffleMode;
	}

	/**
	 * True whenever the service's playlist isSameAs ours, whether it is playing, paused or
	 * stopped. False while the service or our playlist is null.
	 */
	private boolean isPlaylistPlaying()
	{
		return this.audioService != null &&
			this.playlist != null &&
			this.playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 write-settings is granted at install, so only newer versions ask the system.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhoneAvailable()
	{
		TelephonyManager telMan = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as available. Only a reported PHONE_TYPE_NONE rules
		// out ringtones.
		boolean result = telMan == null ||
			telMan.getPhoneType() !=
			TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * False without the cache service or with a null or empty name. Otherwise it checks the disk
	 * for the path the cache service returns for that name.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(this.audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the list keeps
	 * its view state. It scrolls to the listIndex saved by savePlaylistState. When both the
	 * playlist and service exist, it handles any pending autoplay.
	 */
	private void setupPlaylistAdapter()
	{
		int index;

		if (recyclerView == null)
		{
			return;
		}

		// Get the adapter and update its playlist
		if (recyclerView.getAdapter() == null)
		{
			// The activity is passed three times, as context, item-click listener and context-menu
			// listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio76002));
		}
		else
		{
			PlaylistAdapter playlistAdapter
				= (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// Jump to the saved location:
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			index = settings.getInt(PREFS_LIST_INDEX_KEY, 0);
			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play a requested track:
		if (this.playlist != null &&
			this.audioService != null)
		{
			// The requested track plays only if the service is stopped, or paused on another
			// playlist. The request is cleared either way, so it never runs twice.
			if (autoPlayTrack >= 0)
			{
				boolean playlistMatches = this.playlist.isSameAs(
					this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
					(this.audioService.isPaused() && !playlistMatches))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayFirst)
				{
					return;
				}

				boolean playlistMatches = this.playlist.isSameAs(
					this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
					(this.audioService.isPaused() && !playlistMatches))
				{
					playTrack(0);
				}
			}
			this.autoPlayFirst = false;
		}
	}

	/**
	 * The text is stored in statusText so it survives recreation and can be compared with no_track
	 * by the receivers.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Builds a playlist with no tracks, carrying the storage path, source, shuffle mode, repeat
	 * OFF and owner class, and places it in the manager's slot. The manager gets the resource
	 * array ids to fill it and a flag to save when done. Its PLAYLIST_EXPANDED broadcast then
	 * replaces our playlist.
	 */
	private void expandPlaylist()
	{
		// Expand cached playlist in case settings changed:
		Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76002.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Radio76002_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander
			= new Playlist.PlaylistExpander(this);
		playlistExpander.path = SYNC_DIR + "/" + SYNC_KEY;
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = this.getClass().getName();
		Radio76002_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio76002_track_files);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio76002_track_titles);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio76002_track_descriptions);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio76002_track_types);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio76002_playlist.json");
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, well within int range.
	 */
	private static final int DAYS_IN_MILLISECS = 24 * 60 * 60 * 1000;
	private static final String SYNC_DIR = "Radio76002";
	private static final String SYNC_KEY = "radio_playlist_403328_432666_76002";
	private static final String CACHE_FILEPATH = "Radio76002_cache.dat";

	/**
	 * Checks in order: external storage mounted, playlist present, item at a valid index, not a
	 * live stream, and a phone available unless the type is not a ringtone. Each failure shows its
	 * own toast. On success SetRingtoneService receives the item, the playlist folder and the
	 * type.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
							startService(intent);
						}
						else
						{
							// Ringtones cannot be set on devices without a phone:
							Toast toast = Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						// Live streams cannot be used as ringtones:
						Toast toast = Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else
				{
					Toast toast = Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			// External storage is not mounted:
			Toast toast = Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * False for a null uri, so live streams without a uri skip the network fetch.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	private static final String PREFS_LIST_INDEX_KEY
		= "listIndex";

	/**
	 * Parks the request, then offers the system write-settings screen for this app. The result
	 * returns through onActivityResult with code 50, kept apart from the 1 to 3 storage permission
	 * codes. Declining or cancelling drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		// Ask the user to grant write settings permission to app:
		pendingRingtoneType = type;
		pendingTrackIndex = index;

		showPermissionDialog(this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});

	}

    /**
     * Moves our playlist's cursor first, then reads the item from the adapter, which holds the
     * same playlist. Playback starts only with both an item and the service. When not yet bound,
     * it also binds with the play intent and leaves the UI refresh to onServiceConnected.
     * recyclerView must already exist.
     */
    private void playTrack(final int trackIndex)
    {
		if (this.playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = pa != null ? pa.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(this.playlist);
			audioService.playerType = 3;
			this.audioService.setAutoPlay(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null,
				this, this.audioService.getClass());
			intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes updatePlayback write the new now-playing text.
			this.trackTitleView = null;

			// startService above already sent the play request. The bind here only attaches the
			// connection so the UI can follow it.
			if (!serviceBound)
	    	{
				this.serviceBinding = true;
	    		this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	    		return;
	    	}
         	this.updatePlayback();
		}
	}
 
	/**
	 * The toast is created once with empty text and reused, so a new message replaces the visible
	 * one instead of queuing behind it. Null or empty messages are ignored.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			// Create a toast or reuse the existing one if there is one:
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				// Set the message and show the toast:
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Runs about once a second while playing, rescheduling itself on the seek bar if present,
	 * otherwise on the time view. A position of -1 shows 0:00. When playback stops, it is not
	 * posted again, so the loop ends by itself.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		public void run()
    	{
			if (audioService != null)
			{
        		if (seekBar != null)
        		{
					int playTime = audioService.getPosition();
					if (playTime != -1)
					{
	        			seekBar.setProgress(playTime);
		                setTimeText(TimeFormatter.format(playTime));
					}
					else
					{
	        			seekBar.setProgress(playTime);
		                setTimeText("0:00");
					}

	                if (audioService.isPlaying())
	                {
	            		seekBar.postDelayed(this, 1000L);
	                }
	                return;
        		}
				int playTime = audioService.getPosition();
				if (playTime != -1)
				{
					setTimeText(TimeFormatter.format(playTime));
				}
				else
				{
					setTimeText("0:00");
				}

                if (audioService.isPlaying())
				{
               		timeCurrentView.postDelayed(this, 1000L);
                }
			}
		}
	};

	private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
	/**
	 * Match the sound types 1 to 3 that setAsAudio uses as request codes; REQUEST_WRITE_SETTINGS
	 * is a separate value for the settings screen.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	private static final int DIALOG_PROGRESS = 3;
	private static final int TRACK_INFO_DIALOG = 2;

	// Toggles the time display to make it blink while paused:
	private final Runnable blinkRunnable = new Runnable()
	{
		// Each call flips timerBlinkState, so successive calls alternate visible and invisible.
		// Every stop path sets the view back to VISIBLE.
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (timerBlinkState)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timerBlinkState = !timerBlinkState;
			}
		}
	};

	private boolean timerBlinkState = false;
	/**
	 * Field initializers run in the order they appear, so blinkRunnable, declared above, is
	 * already set when it is passed here.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(blinkRunnable);

	// Brings the cache state of the playlist items in line with the stored files and the player:
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the receiver before execute. doInBackground reads the activity's playlist and
		 * services from a worker thread through it.
		 */
		Radio76002 activity;

		/**
		 * For each item with a cache record: a saved file that is missing or unreadable is marked
		 * unsaved; a downloaded record is marked saved when its file exists, else reset to NONE. A
		 * QUEUED item is downloaded when the auto-download check allows it. Stale PLAYING or
		 * STREAMING states become STOPPED. With our playlist in the service, the current item
		 * takes STREAMING, PLAYING or PAUSED. The loop stops early once cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist current = activity.playlist;
			Playlist playlist = current;
			boolean changed = false;
			if (current != null && activity.audioCacheService != null)
			{
				boolean storageReadable = NetworkState.isStorageAvailable();
				boolean storageWritable = NetworkState.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playlistPlaying = current.isSameAs(activity.audioService.getPlaylist());
					// When our playlist is not in the service, the current item is an empty item,
					// and the block setting the current item's state is skipped through
					// playlistPlaying.
					AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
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
									if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A downloaded record either becomes saved or is reset to
									// NONE; both count as a change so the list redraws.
									if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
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
								if (storageWritable && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!playlistPlaying || !isCurrent))
								{
									// Only the service's current item of our playlist may stay in
									// a playing state; every other item is set to STOPPED.
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playlistPlaying && isCurrent)
							{
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// When the player is neither playing nor paused, the current
									// item's state is left as it is.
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
				}
				else
				{
					// Without the audio service, only the saved and downloaded reconciliation
					// runs; playing states are left alone.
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
									if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemSaved(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageReadable && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
				AudioCacheService service = activity.audioCacheService;
			}
			// Reports whether any record changed, so onPostExecute can skip redrawing when nothing
			// did.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Runs on the main thread. A cancelled task never redraws, so the task that replaced
			// it updates the list instead.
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
