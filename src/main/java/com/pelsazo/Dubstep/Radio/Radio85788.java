/*
 * Runs a radio playlist screen. It obtains the track list, binds to the audio and cache services,
 * and mirrors playback in the list, the control buttons, the title and the time display. A
 * playlist manager service loads, expands and saves the list in the background and reports through
 * local broadcasts. PlaylistManagerReceiver applies those results to the playlist field and hands
 * the list to the audio service, and AudioServiceReceiver turns playback broadcasts into view
 * updates. The context menu sets sounds through a write-settings step and then a
 * storage-permission step, shares track text, fetches track info behind a progress dialog and
 * drives cache downloads. Track-info and refresh state survive recreation in the saved bundle,
 * while the scroll row and the modes go to shared preferences.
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

import java.io.File;
import java.io.IOException;

public class Radio85788 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	private static boolean controlsEnabled=true;

	/**
	 * A single helper shared by all instances. isParentReachable delegates to it with the string
	 * "material".
	 */
	private static final AndromoActivity.ActivityHelper parentChecker=new AndromoActivity.ActivityHelper();

	/**
	 * The last background colour taken from the toolbar swatch, which is painted on the music
	 * controls layout.
	 */
	private int toolbarColor;

	/**
	 * Tint for the play, pause and stop icons and for the title and time text. The literal is only
	 * a starting value. applyThemeColor replaces it when a tint is supplied or the toolbar theme
	 * provides one.
	 */
	private int themeColor=0xDFFFFFFF;
	/**
	 * Accent colour derived from themeColor through the toolbar theme in applyThemeColor. The
	 * shown code computes it but paints nothing with it.
	 */
	private int themeAccentColor=0xDFFFFFFF;

	// status storage
	private String statusText;
	/**
	 * Blink phase for the paused time display. On each blinker tick the view is shown when this is
	 * true and hidden when it is false, and then the value flips, so the view alternates on every
	 * tick.
	 */
	private boolean blinkVisible=false;

	/**
	 * These flags decide which context-menu entries are added and whether their actions run. They
	 * start true, and nothing in this class sets them to false.
	 */
	private boolean ringtoneAllowed=true;
	private boolean notificationAllowed=true;
	private boolean alarmAllowed=true;
	private boolean shareAllowed=true;
	/**
	 * When false, onCreateOptionsMenu removes the share action.
	 */
	private boolean shareMenuVisible=true;

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation=-1;

	/**
	 * -1 means no auto-play. It is set from the "AutoPlayTrack" launch extra.
	 */
	private int autoPlayTrack=-1;
	/**
	 * Request to start track 0 once both the service and the list are ready. It is checked only
	 * when no explicit autoPlayTrack is waiting, and it is cleared after one use.
	 */
	private boolean pendingAutoPlay;

	// track info storage
	boolean showingTrackInfo;
	/**
	 * The trackInfo fields hold what the info dialog shows. onPrepareDialog copies them into the
	 * dialog's rows and hides any row whose value is null or empty. onSaveInstanceState and
	 * onCreate carry them across recreation, so a reopened dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the info dialog. It is captured on save and reapplied after the
	 * new text is laid out, so a recreated dialog keeps the reader's place.
	 */
	int trackInfoScrollY;

	/**
	 * A live stream whose URI equals this skips the stats fetch. It is kept across recreation
	 * under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	// parcelable save variables
	private boolean refreshInProgress;
	/**
	 * Decides whether the refresh menu item is kept. It follows playlistExpandable and is saved
	 * with the instance, so a recreated activity still offers refresh.
	 */
	private boolean needsRefresh;
	/**
	 * Whether the track resources must be expanded by the manager service. It chooses between
	 * loading from file and building the list in place in onCreate. It also gates the save in
	 * onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Theme id, looked up once in onCreate. The share actions pass it to AppResources.getAppName
	 * to build their fallback text.
	 */
	int appIconId=-1;

	private boolean serviceBound=false; // true after service binding is completed
	private boolean serviceBinding=false; // true after service binding is started, before it's completed
	/**
	 * Set in the cache connection callback and cleared on disconnect or in onStop. onStart binds
	 * the cache service only while this is false.
	 */
	private boolean cacheServiceBound;

	/**
	 * The list this screen shows and acts on. On connect it may be swapped for the service's own
	 * instance, and later for a list the manager loaded or expanded. It is shared with the service
	 * through setPlaylist, so when both hold the same object, an index change made by one is seen
	 * by the other.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem; // if playlists can be expanded

	// track info
	TrackInfoTask pendingTask;
	/**
	 * Item whose info is being fetched. It is set before the progress dialog opens and read by
	 * onPrepareDialog to choose the task. It is cleared when the result arrives or the fetch is
	 * cancelled, and saved under "GettingTrackInfo" so a recreated activity can fetch again.
	 */
	AudioItem pendingItem;
	private View trackInfoView; // view for track info dialog

	private boolean wasRetained;

	private PlaylistLoader stateHelper;
	/**
	 * Reconciliation task, started each time the cache service connects and cancelled in onStop.
	 */
	private PlaylistCacheTask cacheTask;

	private PlayerType playerType=PlayerType.STREAM;
	/**
	 * A single toast, made on first use by showToast and reused afterwards.
	 */
	private Toast toast=null;

	// services
	private AudioService audioService;
	/**
	 * The bound cache service, or null before binding. While it is null, download and delete
	 * actions fall back to started-service intents. The cancel action and the progress reset need
	 * it bound.
	 */
	private AudioCacheService audioCacheService;

	// service receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Obtained in onCreate. All four receivers are registered and unregistered through it, so they
	 * only see broadcasts sent inside this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onItemClick(int position)
	{
		// Negative positions do not refer to a track and are ignored.
		if (position<0)
			return;

		// playTrack moves the list's current index even when the service is not yet bound, so the
		// tapped row becomes current either way.
		playTrack(position);

		final String mAction=getEventName();
		final String mLabel=getActivityTitleForAnalytics();

	}

	/**
	 * Builds the "listening to" text. For example, title "Song", album "LP" and year "1999" give
	 * "Song (LP, 1999)". A remote item appends " " plus its URI. Without a title, the URI alone is
	 * used.
	 */
	private String describeTrack(final AudioItem item)
	{
		// Stays empty for a null item, or for one with neither a title nor a URI. The listening_to
		// format is still applied to it.
		String text="";

		if (item!=null)
		{
			final String title=item.title;
			final String album=item.album;
			final String artist=item.artist;
			final String year=item.year;

			if ((title!=null) && (title.length()>0))
			{
				text=title;

				boolean hasAlbum=(album!=null) && (album.length()>0);
				boolean hasArtist=(artist!=null) && (artist.length()>0);
				boolean hasYear=(year!=null) && (year.length()>0);

				// Parts are joined with ", " in the order album, artist, year, and missing parts
				// are skipped. For example, no album, artist "X" and year "2001" give "Song (X,
				// 2001)". Album "LP" with artist "X" gives "Song (LP, X)".
				if (hasAlbum || hasArtist || hasYear)
				{
					text=text+" (";
					if (hasAlbum)
					{
						text=text+album;

						if (hasArtist)
							text=text+", "+artist;

						if (hasYear)
							text=text+", "+year;
					}
					else if (hasArtist)
					{
						text=text+artist;

						if (hasYear)
							text=text+", "+year;
					}
					else if (hasYear)
					{
						text=text+year;
					}
					text=text+")";
				}

				// The URI is appended only in the titled branch, because an untitled item already
				// uses its URI as the whole text.
				if (item.hasShareableUrl())
				{
					if (text.length()>0)
						text=text+" ";
					text=text+item.uri;
				}
			}
			else
			{
				if ((item.uri!=null) && (item.uri.length()>0))
					text=item.uri;
			}
		}

		return getString(R.string.listening_to,text);
	}


	/**
	 * Final gate before setRingtone, which needs WRITE_EXTERNAL_STORAGE. With the grant, it runs
	 * the request at once. Without it, it asks the system directly or, when the system advises a
	 * rationale, first shows a confirm dialog, and the answer comes back to
	 * onRequestPermissionsResult. The context menu reaches it directly, and onActivityResult
	 * reaches it again after the write-settings screen.
	 */
	private void setRingtoneWithPermission(int requestCode, int selectedIndex)
	{
		// The request is stored before any permission prompt. The permission and activity-result
		// callbacks only receive the request code, so they read the track index from
		// pendingRequestId.
		pendingRequestType=requestCode;
		pendingRequestId=selectedIndex;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message=getString(R.string.file_save_permission_request);

				showConfirmDialog(message,
					new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request type doubles as the permission request code, so
									// onRequestPermissionsResult can switch on it.
									ActivityCompat.requestPermissions(Radio85788.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining or dismissing the rationale drops the request, so
									// neither permission callback can replay it.
									pendingRequestType=-1;
									pendingRequestId=-1;
									break;
							}
						}

					},
					new DialogInterface.OnCancelListener()
					{

						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestType=-1;
							pendingRequestId=-1;
						}

					});
				return;
			}
			else
			{
				// No rationale is needed, so the system prompt appears straight away.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
				return;
			}
		}

		// Both permissions are granted at this point. The pending request is cleared after it runs
		// so it cannot run twice.
		switch (requestCode)
		{

			case SET_RINGTONE_REQUEST:
				setRingtone(selectedIndex,RingtoneManager.TYPE_RINGTONE);
				break;

			case SET_NOTIFICATION_REQUEST:
				setRingtone(selectedIndex,RingtoneManager.TYPE_NOTIFICATION);
				break;

			case SET_ALARM_REQUEST:
				setRingtone(selectedIndex,RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestType=-1;
		pendingRequestId=-1;

	}


	/**
	 * Binding callbacks for the audio service. Android delivers them on the main thread after
	 * bindService in onStart or playTrack, so views can be touched here. On connect, this screen's
	 * list and the service's list are reconciled and any waiting auto-play request is run.
	 */
	private final ServiceConnection playerConnection=new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// called when the connection with the service is established
			audioService=(AudioService)((ServiceBinder)service).serviceRef.get();
			// serviceBinding is not reset here. onStop resets both flags together, so onStart does
			// not bind again while a connection exists.
			serviceBound=true;
			updatePlaybackUi();

			// A service found already paused on this list starts the blinking time display.
			if ((audioService!=null) && isPlayingCurrentPlaylist()
				&& (audioService.getState()==AudioService.PlaybackState.Paused))
			{
				if (blinker!=null)
					blinker.start();
			}

			if (playlist!=null)
			{
				if (audioService!=null)
				{
					final Playlist audioPlaylist=audioService.getPlaylist();
					// If the service has no tracks, it adopts this list. If it plays a list from
					// the same source, this activity adopts the service's instance so both share
					// the current index and state. A list from another source is left playing.
					if ((audioPlaylist==null) || (audioPlaylist.size()==0))
					{
						audioService.setPlaylist(playlist);
						audioService.playerType=3;
						audioService.setAutoPlay(false);
					}
					else if (playlist.matches(audioPlaylist))
					{
						playlist=audioPlaylist;
						audioService.playerType=3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter!=null)
							adapter.setPlaylist(audioPlaylist);
					}

					// A track index passed with the launch intent wins over pendingAutoPlay. Both
					// are consumed so they fire at most once.
					if (autoPlayTrack>=0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack=-1;
						pendingAutoPlay=false;
					}
					else if (pendingAutoPlay)
					{
						playTrack(0);
						pendingAutoPlay=false;
					}
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag is cleared. audioService keeps its reference until onDestroy
			// sets it to null.
			serviceBound=false;
		}

	};

	/**
	 * Binding callbacks for the cache service. Each connection points the service at this screen's
	 * cache files and starts a PlaylistCacheTask that reconciles cache records with the current
	 * list.
	 */
	private final ServiceConnection cacheConnection=new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService=(AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound=true;
			// Sets the cache file names used by this screen as soon as the cache service connects.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCache("Radio85788_cache.dat");
			// A fresh task is built for each connection, because an AsyncTask instance can be
			// executed only once.
			cacheTask=new PlaylistCacheTask();
			cacheTask.activity=Radio85788.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound=false;
			// The loader is dropped together with the cache connection.
			stateHelper=null;
		}

	};

	/**
	 * Makes trackIndex the current entry and asks the audio service to play it. The service
	 * receives this activity's list first, so TRACK_INDEX refers to the same list, and then a PLAY
	 * intent carries the index. If the service is not bound yet, the same intent is used to bind,
	 * and onServiceConnected later refreshes the UI. Otherwise the UI is refreshed at once.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist!=null)
			playlist.setCurrentIndex(trackIndex);

		// Without an adapter item or a bound service, only the current index changes and nothing
		// plays.
		PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item=null;
		if (adapter!=null)
			item=adapter.getItem(trackIndex);

		if ((item==null) || (audioService==null))
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType=3;
		audioService.setAutoPlay(false);

		Intent playIntent=new Intent(
			audioService.getPlayAction(),
			null,
			this,
			audioService.getClass());
		playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX",trackIndex);
		// startService keeps the service running on its own after this activity unbinds in onStop,
		// which a bind alone would not do.
		startService(playIntent);

		// updatePlaybackUi only re-reads the now-playing text while trackTitleView is null.
		// Clearing it here forces the title to refresh for the new track.
		trackTitleView=null;

		// serviceBinding marks a bind that is already in flight, so onStart does not bind a second
		// time before onServiceConnected runs.
		if (!serviceBound)
		{
			serviceBinding=true;
			bindService(playIntent,playerConnection,BIND_AUTO_CREATE);
		}
		else
		{
			updatePlaybackUi();
		}

	}

	/**
	 * Decides whether the ringtone option is offered in the menu and accepted by setRingtone.
	 */
	private boolean hasTelephony()
	{
		// hasTelephony defaults to true, so a missing TelephonyManager counts as having telephony.
		// Only PHONE_TYPE_NONE returns false.
		boolean hasTelephony=true;
		TelephonyManager tm=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm!=null && tm.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE)
			hasTelephony=false;
		return hasTelephony;
	}

	/**
	 * Shows the refresh item's action view while the manager expands the list. expandPlaylist and
	 * onCreate call it.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem!=null)
			MenuItemCompat.expandActionView(refreshMenuItem);
		// When the menu item does not exist yet, the flag stays true. onCreateOptionsMenu then
		// starts the spinner once the item has been inflated. When the item exists, the flag is
		// cleared because the spinner is already running.
		refreshInProgress=(refreshMenuItem==null);
	}

	/**
	 * Collapses the action view and clears the deferred-start flag, so a later onCreateOptionsMenu
	 * does not restart the spinner. It is called when expansion ends or fails, and in onStop.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem!=null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress=false;
	}

	/**
	 * Asks the playlist manager service to write the current list to Radio85788_playlist.json. The
	 * receiver below takes PLAYLIST_SAVED and an ERROR_SAVING status without further action.
	 */
	private void savePlaylist()
	{
		Intent playlistIntent;

		playlistIntent=new Intent(
			"com.pelsazo.Dubstep.Radio.Radio85788.PlaylistManager.action.SAVE",
			null,
			this,
			Radio85788_PlaylistManager.class);
		playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio85788_playlist.json");
		// Same hand-over as in expandPlaylist: the list is set before the SAVE intent is started.
		Radio85788_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Asks the manager to read the saved list, passing maxAge in milliseconds as
	 * MAX_AGE_MILLISECS. The receiver adopts the list on PLAYLIST_LOADED and falls back to
	 * expandPlaylist on PLAYLIST_NOT_LOADED, so a load that fails or is refused ends in a rebuild.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent playlistIntent=new Intent(
			"com.pelsazo.Dubstep.Radio.Radio85788.PlaylistManager.action.LOAD",
			null,
			this,
			Radio85788_PlaylistManager.class);
		playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME","Radio85788_playlist.json");
		playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	/**
	 * Rebuilds the list from the four track resource arrays through the manager service. A seed
	 * list with this screen's path, shuffle mode, repeat OFF and owner class is handed over first.
	 * The spinner then runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist()
	{
		Intent playlistIntent=new Intent(
			"com.pelsazo.Dubstep.Radio.Radio85788.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio85788_PlaylistManager.class);

		Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
		expander.path="Radio85788/radio_playlist_403328_432666_85788";
		expander.source=Playlist.PlaylistSource.AUTOMATIC;
		// getPlaylistMode reads the saved shuffle mode, so a rebuilt list keeps the user's choice.
		expander.shuffleMode=getPlaylistMode();
		expander.repeatMode=Playlist.RepeatMode.OFF;
		expander.ownerClassName=getClass().getName();
		// The seed playlist is handed over before startService, so it is in place when the EXPAND
		// intent is handled.
		Radio85788_PlaylistManager.setCurrentPlaylist(expander.build());

		playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio85788_track_files);
		playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio85788_track_titles);
		playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio85788_track_descriptions);
		playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio85788_track_types);
		playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio85788_playlist.json");

		// Saving is done by the manager after expansion, which is why the EXPANDED broadcast does
		// not call savePlaylist.
		playlistIntent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshSpinner();
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart through its which argument. A
	 * back press or an outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * First step for the sound types when writing system settings is not yet allowed. It stores
	 * the request in the same way as setRingtoneWithPermission. On OK it opens the system
	 * write-settings screen for a result, and onActivityResult then resumes the request if access
	 * was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int selectedIndex)
	{
		pendingRequestType=requestCode;
		pendingRequestId=selectedIndex;

		String message=getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the write-settings page for this package only.
							intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType=-1;
							pendingRequestId=-1;
							break;
					}
				}

			},
			new DialogInterface.OnCancelListener()
			{

				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestType=-1;
					pendingRequestId=-1;
				}

			});
	}

	/**
	 * Checked before each sound-type action in onContextItemSelected, and again when the settings
	 * screen returns.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings=true;
		// Before API 23 there is no separate grant for writing system settings, so writing counts
		// as allowed.
		if (Build.VERSION.SDK_INT >= 23)
			canWriteSettings=Settings.System.canWrite(this);
		return canWriteSettings;
	}

	/**
	 * Only the write-settings return is handled here. Every result is also passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intentData)
	{
		if (requestCode==REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// This re-enters the storage permission path after the system settings screen
				// returns. Both fields must still be set, because a dialog cancel resets them to
				// -1.
				if ((pendingRequestType!=-1) && (pendingRequestId!=-1))
					setRingtoneWithPermission(pendingRequestType, pendingRequestId);
			}
			else
			{
				// Without the grant, the stored request is dropped and no sound is set.
				pendingRequestType=-1;
				pendingRequestId=-1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intentData);
	}

	/**
	 * Finishes a storage-permission request started by setRingtoneWithPermission. The request code
	 * tells which sound type was asked for.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_REQUEST:
				// grantResults is empty when the request is interrupted. That case is treated as a
				// denial.
				if ((grantResults.length>0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_REQUEST:
				if ((grantResults.length>0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_REQUEST:
				if ((grantResults.length>0) && (grantResults[0]==PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingRequestId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,grantResults);
				break;
		}

		// Pending fields are cleared for every request code, including codes passed on to super.
		pendingRequestType=-1;
		pendingRequestId=-1;
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if ((text!=null) && (text.length()>0))
		{
			// The toast is reused, so a new message replaces the one on screen instead of queuing
			// behind it.
			if (toast==null)
				toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);

			if (toast!=null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies a shuffle mode to this list and to the service's list, which may be separate
	 * objects. It also stores the mode so that getPlaylistMode, expandPlaylist and newly loaded
	 * lists pick it up later. A null or empty message skips the toast, which is how the options
	 * menu calls it.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist!=null)
			playlist.shuffleMode=mode;

		Playlist audioPlaylist=null;
		if (audioService!=null)
		{
			audioPlaylist=audioService.getPlaylist();
		}
		if (audioPlaylist!=null)
		{
			audioPlaylist.shuffleMode=mode;
		}

		// The mode is stored under "PLAYLIST_MODE" in the audio preferences. commit writes it
		// synchronously.
		SharedPreferences prefs=getAudioPreferences();
		if (prefs!=null)
		{
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null)
			{
				editor.putString("PLAYLIST_MODE",mode.name());
				editor.commit();
			}
		}

		if ((message!=null) && (message.length()>0))
			showToast(message);
	}

	/**
	 * Sets the repeat mode through the service's setter and directly on this list. It also stores
	 * the mode under REPEAT_MODE, which the repeat button reads to choose the next mode. The
	 * receiver resets loaded and expanded lists to OFF regardless of this setting.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService!=null)
			audioService.setRepeatMode(mode);
		if (playlist!=null)
			playlist.repeatMode=mode;

		SharedPreferences prefs=getAudioPreferences();
		if (prefs!=null)
		{
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null)
			{
				editor.putString("REPEAT_MODE",mode.name());
				editor.commit();
			}
		}

		if ((message!=null) && (message.length()>0))
			showToast(message);
	}

	private SharedPreferences getAudioPreferences()
	{
		// This is a separate file from getPreferences, which holds the list position and player
		// state.
		SharedPreferences prefs=getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity",MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Order of preference: the saved value, then this list's mode, then the service's mode, then
	 * SEQUENTIAL. valueOf throws on text that is not a ShuffleMode name. setPlaylistMode stores
	 * mode.name(), so values written by this class parse back.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode=getAudioPreferences().getString("PLAYLIST_MODE",null);
		Playlist.ShuffleMode mode=(savedMode!=null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (mode==null)
		{
			if (playlist!=null)
				mode=playlist.shuffleMode;
			else if (audioService!=null)
				mode=audioService.getShuffleMode();
			else
				mode=Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Turns a RingtoneManager type into the label used inside setRingtone's error toasts.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId=R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId=R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId=R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used by the context menu are accepted.
				throw new IllegalArgumentException("Invalid type: "+ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Last step of the sound flow. It checks storage state, the list, the index, live streams and
	 * telephony, and each failed check ends with a long toast. When all pass, the item, the
	 * playlist folder and the type go to SetRingtoneService as intent extras.
	 */
	private void setRingtone(int selectedIndex, int ringtoneType)
	{
		String externalStorageState=Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts as writable. A read-only mount is rejected like an absent
		// card.
		boolean externalStorageWriteable=Environment.MEDIA_MOUNTED.equals(externalStorageState);

		if (!externalStorageWriteable)
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist==null)
		{
			Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item=null;
		// An index outside the list leaves item null and reports the selected-item error.
		if (playlist.isValidIndex(selectedIndex))
			item=playlist.getItem(selectedIndex);
		if (item==null)
		{
			Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams are refused for every sound type.
		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
			  Toast.LENGTH_LONG).show();
			return;
		}

		// Without a phone radio, only the ringtone type is refused. Notification and alarm sounds
		// are still set.
		if (!hasTelephony())
		{
			if (ringtoneType==RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
				return;
			}
		}

		Intent intent=new Intent(this,SetRingtoneService.class);
		intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM",item);
		intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
		intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE",ringtoneType);
		startService(intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{

		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();

			if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}

	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
	 * list, set repeat to OFF, reapply the saved shuffle mode, hand the list to the service and
	 * redraw. LOADED also saves the list and refreshes the playback UI, while EXPANDED stops the
	 * spinner. NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();

			if ("com.pelsazo.Dubstep.Radio.Radio85788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// This must be computed before playlist is replaced below, because it compares the
				// service's list with the previous one. It is also true when the service has no
				// playlist at all.
				boolean wasPlaying=(audioService!=null) &&
					((audioService.getPlaylist()==null) || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode=Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode=getPlaylistMode();
				Playlist loadedPlaylist=Radio85788_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist!=null)
				{
					// From here on the field holds the manager's object. syncServicePlaylist
					// relies on this when it compares the service's list with playlist.
					playlist=loadedPlaylist;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=playlistMode;

					// The service's playing position is carried into the new list before the view
					// is redrawn, so the current row is right on the first draw.
					syncServicePlaylist(playlist);

					// Redrawing also runs any waiting auto-play request, now that a list exists.
					refreshPlaylistView();

					// Only the LOADED path saves here. The EXPAND intent sets
					// SAVE_AFTER_EXPANDING, so the EXPANDED path below does not save again.
					savePlaylist();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType=3;
					}

					updatePlaybackUi();
					// Resumes blinking when the service is paused on the list just adopted.
					if ((audioService!=null) && isPlayingCurrentPlaylist()
						&& (audioService.getState()==AudioService.PlaybackState.Paused))
					{
						if (blinker!=null)
							blinker.start();
					}
				}
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio85788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was saved, so the list is rebuilt from the track resource arrays.
				expandPlaylist();
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio85788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The same comparison as in the LOADED branch, taken before the field is replaced.
				boolean wasPlaying=(audioService!=null) &&
					((audioService.getPlaylist()==null) || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode=Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode=getPlaylistMode();
				Playlist loadedPlaylist=Radio85788_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist!=null)
				{
					playlist=loadedPlaylist;
					playlist.repeatMode=repeatMode;
					playlist.shuffleMode=playlistMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType=3;
					}

				}
				// The spinner stops even when no expanded playlist came back, so a failed
				// expansion does not leave it running.
				stopRefreshSpinner();
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio85788.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.pelsazo.Dubstep.Radio.Radio85788.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString=intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
				if (statusString!=null)
				{
					// The STATUS extra must be a PlaylistStatus name, or valueOf throws.
					PlaylistStatus status=PlaylistStatus.valueOf(statusString);

					// Loading and saving errors change nothing on screen. Only an expansion error
					// has a spinner to stop.
					switch (status)
					{
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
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
	 * Turns audio service broadcasts into view updates. State changes reset or refresh the seek
	 * bar, the time, the buttons, the blinker and the title. Position changes move the seek bar
	 * and the time, now-playing text updates the title, and errors show their message in the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action=intent.getAction();

			// Every audio broadcast is ignored unless the service is playing this activity's list.
			if ( !isPlayingCurrentPlaylist())
				return;

			if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString=intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
				final int playerTypeValue=intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE",0);

				// The STATE extra must hold a PlaybackState name. valueOf throws on null or an
				// unknown value.
				AudioService.PlaybackState state=AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// The seek bar is looked up here because onStop drops the cached reference.
					// The time shows 0:00 and the play button is offered again.
					case Stopped:
						{
							if (seekBar==null)
								seekBar=(SeekBar)findViewById(R.id.seekbar);
							if (seekBar!=null)
								seekBar.setProgress(0);
							setTimeText("0:00");
							updatePlayButtons(false);
							if ((blinker!=null) && (currentTimeView!=null))
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// On stop, the title is cleared unless it already shows the no-track
							// text.
							if ((statusText!=null) &&
								(!statusText.equals(getString(R.string.no_track))))
								setTrackTitle("");
						}
						break;

					// While a track loads, pause is offered and the time restarts at 0:00, with
					// the title taken straight from the service.
					case Preparing:
						{
							if (audioService!=null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayButtons(true);
							if ((blinker!=null) && (currentTimeView!=null))
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar!=null)
								seekBar.setProgress(0);
							setTimeText("0:00");
						}
						break;

					// updatePlaybackUi starts a new one-second progress chain, and a steady time
					// display replaces any blinking.
					case Playing:
						{
							updatePlaybackUi();
							updatePlayButtons(true);
							if ((blinker!=null) && (currentTimeView!=null))
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// The progress chain ends by itself on its next run, because the service no
					// longer reports playing.
					case Paused:
						{
							updatePlayButtons(false);
							if (blinker!=null)
								blinker.start();
						}
						break;

					default:
						break;
				}

				// Every state change redraws the whole list so that rows can show the new state.
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if (adapter!=null)
					adapter.notifyDataSetChanged();

			}
			else if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action))
			{
				// Without a seek bar, only the time text follows the position.
				if (seekBar!=null)
				{
					int seekPos=intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION",0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					int seekPos=intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION",0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying=intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");

				// Empty now-playing text is shown as the no-track string. While stopped, any other
				// text is replaced by "".
				if ((nowPlaying==null) || (nowPlaying.length()==0))
				{
					nowPlaying=getString(R.string.no_track);
				}
				else if (audioService!=null)
				{
					final AudioService.PlaybackState state=audioService.getState();
					if (state==AudioService.PlaybackState.Stopped)
					{
						if ((statusText!=null) && (!statusText.equals(getString(R.string.no_track))))
							nowPlaying="";
					}
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action))
			{
				// A null message leaves the title as it was.
				String message=intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
				if (message!=null)
					setTrackTitle(message);
			}

		}

	}

	// hands a newly loaded playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService!=null) && (newPlaylist!=null))
		{
			Playlist servicePlaylist=audioService.getPlaylist();
			if (servicePlaylist!=null)
			{
				// Runs only when the service already holds a playlist. If it is another list object
				// than the activity's but comes from the same source, the playing position is
				// carried over to the new list. The service's own current index is used first,
				// while it still points at the item being played. Otherwise the playing item is
				// looked up in the new list, first as an item and then by URI. If nothing is
				// found, the new list's index is left as it was.
				Playlist.prepare();
				// Callers set playlist to newPlaylist just before calling, so this test asks
				// whether the service still holds a different object than the new list.
				if (servicePlaylist != playlist)
				{
					// the service is playing another playlist
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// Example: the service list's index is 2, but item 2 is no longer the playing
					// item, which now sits at position 5 in the new list. areSame fails, indexOf
					// returns 5, and the new list's current index becomes 5.
					int trackIndex=servicePlaylist.getCurrentIndex();
					if ((trackIndex==-1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex),
						audioService.getCurrentItem())))
					{
						AudioItem currentTrack=audioService.getCurrentItem();
						if (currentTrack!=null)
						{
							trackIndex=newPlaylist.indexOf(currentTrack);
							if (trackIndex==-1)
								trackIndex=newPlaylist.indexOfUri(currentTrack.uri);
						}
						else
							trackIndex=-1;
					}
					// A failed lookup gives -1, which isValidIndex rejects, so the index is left
					// alone.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The playback state is copied whenever the service has a playlist, even when the
				// contents matched and no index was carried over.
				newPlaylist.playerState=audioService.getState();
			}
			// The service always ends up holding the new list, including when it had none before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType=3;
		}
	}

	/**
	 * Attaches the current list to the RecyclerView and scrolls to the row saved by
	 * savePlaybackState. Once the service is bound, it then runs any waiting auto-play request.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView==null)
			return;

		if (recyclerView.getAdapter()==null)
		{
			// The adapter is created only once. Afterwards it is just handed the new list, so the
			// RecyclerView keeps the same adapter instance.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio85788));
		}
		else
		{
			PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
			if (adapter!=null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs=getPreferences(MODE_PRIVATE);
		if (prefs!=null)
		{
			// Restores the scroll position that savePlaybackState wrote under "listIndex" in the
			// activity's own preferences.
			int listIndex=prefs.getInt("listIndex",0);
			if (layoutManager!=null)
				layoutManager.scrollToPosition(listIndex);
		}

		if ((playlist!=null) && (audioService!=null))
		{
			if (autoPlayTrack>=0)
			{
				// newList is true when the service's list has the same source as this one. Despite
				// the name, a paused service is restarted only when it holds a different list. A
				// playing service is never interrupted.
				boolean newList=playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped())
				{
					playTrack(autoPlayTrack);
				}
				else if (audioService.isPaused())
				{
					if (!newList)
						playTrack(autoPlayTrack);
				}
				// The auto-play index is cleared even when nothing was started, so it cannot fire
				// on a later refresh.
				autoPlayTrack=-1;
			}
			else if (pendingAutoPlay)
			{
				boolean newList=playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped())
				{
					playTrack(0);
				}
				else if (audioService.isPaused())
				{
					if (!newList)
						playTrack(0);
				}
			}
			// Cleared on every pass that has a list and a bound service, whether or not a track
			// started.
			pendingAutoPlay=false;
		}
	}

	/**
	 * Stores the first fully visible row in the activity's private preferences, and with a list
	 * also its player state and current index. onPause and the refresh action call it, and
	 * refreshPlaylistView reads the row back.
	 */
	private void savePlaybackState()
	{
		if (layoutManager!=null)
		{
			int visibleItemIndex=layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example on an empty list. That case is stored as 0.
			if (visibleItemIndex==-1)
				visibleItemIndex=0;

			SharedPreferences prefs=getPreferences(MODE_PRIVATE);
			if (prefs!=null)
			{
				SharedPreferences.Editor editor=prefs.edit();
				if (editor!=null)
				{
					editor.putInt("listIndex",visibleItemIndex);
					if (playlist!=null)
					{
						editor.putString("playerState",playlist.playerState.name());
						editor.putInt("currentTrack",playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * matches decides, not object identity, so a service holding a different object for the same
	 * list still counts.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService!=null) && (playlist!=null) && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Compares a stream URI with lastBadHtml. In onPrepareDialog, a true result starts a stats
	 * fetch and a false result shows empty stats at once.
	 */
	private boolean isNewBadHtml(String html)
	{
		// A null URI never counts as new.
		return ((html!=null) && (!html.equals(lastBadHtml)));
	}

	/**
	 * Looked up lazily. onCreate registers this activity as their click listener.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * After each call, exactly one of play and pause is visible, provided both views exist.
	 */
	private void updatePlayButtons(boolean playing)
	{
		// Pause is shown only when playing and the service is playing this list. Otherwise play is
		// shown.
		boolean showPause=playing && isPlayingCurrentPlaylist();
		if (playButton==null)
			playButton=(ImageButton)findViewById(R.id.play);
		if (playButton!=null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton==null)
			pauseButton=(ImageButton)findViewById(R.id.pause);
		if (pauseButton!=null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}

	}

	/**
	 * Cached title view. A null value also tells updatePlaybackUi to reload the now-playing text,
	 * which is why playTrack and onStop clear it.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;

	/**
	 * statusText keeps the last title even when the view is missing. It is saved with the instance
	 * and compared with the no-track string by the receivers.
	 */
	private void setTrackTitle(String title)
	{
		statusText=title;
		if (trackTitleView==null)
			trackTitleView=(TextView)findViewById(R.id.track_title);
		if (trackTitleView!=null)
			trackTitleView.setText(title);
	}

	private void setTimeText(String time)
	{
		if (currentTimeView==null)
			currentTimeView=(TextView)findViewById(R.id.time_current);
		if (currentTimeView!=null)
			currentTimeView.setText(time);
	}

	/**
	 * Found lazily in the Stopped branch and cleared in onStop. Position updates skip it while it
	 * is null.
	 */
	private SeekBar seekBar;
	/**
	 * Created with the activity on the main thread, so runnables posted to it may touch views.
	 */
	private final Handler handler=new Handler();

	// flashes the time display while playback is paused
	private BlinkTimer blinker=new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView==null)
					return;
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE: View.INVISIBLE);
				blinkVisible=!blinkVisible;
			}
		});

	/**
	 * Shows the service's position on the seek bar and in the time text, and a position of -1
	 * shows 0:00. updatePlaybackUi starts the chain.
	 */
	private Runnable progressUpdater=new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService==null)
				return;

			if (seekBar!=null)
			{
				int progress=audioService.getPosition();
				if (progress!=-1)
				{
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				}
				else
				{
					seekBar.setProgress(progress);
					setTimeText("0:00");
				}

				// The updater reposts itself every 1000 ms while the service is playing. The chain
				// ends on the first run after playback stops.
				if (audioService.isPlaying())
					seekBar.postDelayed(this,1000);
			}
			else
			{
				int progress=audioService.getPosition();
				if (progress!=-1)
				{
					setTimeText(TimeFormatter.format(progress));
				}
				else
				{
					setTimeText("0:00");
				}
				// Without a seek bar, the chain continues through the time view instead.
				if (audioService.isPlaying())
					currentTimeView.postDelayed(this,1000);
			}
		}
	};

	/**
	 * Sets themeColor from the given tint and paints the play, pause and stop icons and the title
	 * and time text with it. onCreate calls it with -1, and onToolbarSwatchReady calls it with the
	 * swatch tint.
	 */
	private void applyThemeColor(int color)
	{
		// -1 means no tint was supplied, so the toolbar theme's text colour is used. With no
		// toolbar theme, themeColor keeps its previous value.
		if (color==-1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme!=0)
			{
				color=ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor=color;
			}
		}
		else
		{
			themeColor=color;
		}
		themeAccentColor=themeColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme!=0)
			themeAccentColor=ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);

		ImageView imageView=(ImageView)findViewById(R.id.play);
		if (imageView!=null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		imageView=(ImageView)findViewById(R.id.pause);
		if (imageView!=null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView titleView=(TextView)findViewById(R.id.track_title);
		if (titleView!=null)
			titleView.setTextColor(themeColor);
		TextView timeView=(TextView)findViewById(R.id.time_current);
		if (timeView!=null)
			timeView.setTextColor(themeColor);
		imageView=(ImageView)findViewById(R.id.stop);
		if (imageView!=null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

	}

	/**
	 * The stream listener calls this with statistics. onPrepareDialog calls it directly with
	 * TrackInfo2.empty() when the stream URI equals lastBadHtml.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 stats)
	{
		// Pending fields are cleared before the UI work is posted, so a late cancel of the
		// progress dialog is a no-op. The dialog and field updates run on the handler created with
		// the activity.
		pendingTask=null;
		pendingItem=null;
		if (handler!=null)
		{
			handler.post(
				new Runnable()
				{

					@Override
					public void run()
					{

						removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

						String shoutcast="";
						// TrackInfo2.empty() is compared by identity, as the marker for missing
						// statistics.
						if ((stats!=null) && (stats!=TrackInfo2.empty()))
						{
							String newline = System.getProperty("line.separator");
							// For example, item title "Station" and song title "Tune" give
							// "Station", two line separators, then "Tune". An empty song title
							// leaves just "Station".
							if (stats.getSongTitle().length()>0)
								trackInfoTitle=item.title+newline+newline+stats.getSongTitle();
							else
								trackInfoTitle=item.title;
							// Any non-zero status is shown as online.
							String status=getString((stats.status!=0) ? R.string.metadata_status_online :
								R.string.metadata_status_offline);
							// Five lines joined by the line separator: status, current and unique
							// listeners, peak, maximum and bitrate, each formatted by its own
							// string resource.
							shoutcast=status+newline+getString(R.string.metadata_current_listeners,
								stats.currentListeners,stats.uniqueListeners)+newline+getString(R.string.metadata_peak_listeners,
								stats.peakListeners)+newline+getString(R.string.metadata_max_listeners,
								stats.maxListeners)+newline+getString(R.string.metadata_bitrate,
								stats.bitrate);
						}
						else
						{
							trackInfoTitle=item.title;
						}
						trackInfoShoutcast=shoutcast;
						// Only the title, description and stream statistics are filled in. Artist,
						// album and year are blanked so their rows are hidden.
						trackInfoArtist="";
						trackInfoAlbum="";
						trackInfoYear="";
						trackInfoDescription=item.description;
						trackInfoScrollY=0;
						showingTrackInfo=true;
						showDialog(TRACK_INFO_DIALOG_ID);

						isNewBadHtml(item.uri);
					}
				});
		}
	}

	// context menu interface

	private static final int REQUEST_WRITE_SETTINGS=50;

	/**
	 * These values are both context-menu group ids and permission request codes. They must stay
	 * distinct from each other, from the group ids 11 to 19 handled in onContextItemSelected, and
	 * from REQUEST_WRITE_SETTINGS.
	 */
	private static final int SET_RINGTONE_REQUEST=1;
	private static final int SET_NOTIFICATION_REQUEST=2;
	private static final int SET_ALARM_REQUEST=3;
	private static final int SHARE_REQUEST=4;
	private static final int TRACK_INFO_REQUEST=6;

	/**
	 * Ids passed to showDialog and removeDialog. They must differ from each other.
	 */
	private static final int TRACK_INFO_PROGRESS_DIALOG_ID=R.id.dialog_get_track_info;
	private static final int TRACK_INFO_DIALOG_ID=R.id.dialog_track_info;
	/**
	 * -1 in either field means no ringtone request is pending.
	 */
	private int pendingRequestId=-1;
	private int pendingRequestType=-1;

	/**
	 * Builds the long-press menu for one row. A null list or an invalid position leaves the menu
	 * with no entries and no header. Cache entries appear only for downloadable tracks that are
	 * not live streams.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		String title=getString(R.string.audio_context_menu_title);

		if (playlist!=null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item=playlist.getItem(position);
				if (item!=null)
				{
					// The header shows the track title, and only a real item gets the track-info
					// entry.
					title=item.title;
					menu.setHeaderTitle(title);
					menu.add(TRACK_INFO_REQUEST, position, 0,R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(title);
				}
				// The ringtone entry is also hidden on devices without telephony, matching the
				// check in setRingtone.
				if (ringtoneAllowed && hasTelephony())
					menu.add(SET_RINGTONE_REQUEST, position, 0, R.string.audio_context_menu_ringtone);
				if (notificationAllowed)
					menu.add(SET_NOTIFICATION_REQUEST, position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmAllowed)
					menu.add(SET_ALARM_REQUEST, position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareAllowed)
					menu.add(SHARE_REQUEST, position, 0, R.string.audio_context_menu_share);
				// Downloadable tracks get the cache entries that onContextItemSelected handles.
				if ((item!=null) && item.isDownloadable() && !item.type.isLiveStream())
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
	 * Runs every time a managed dialog is shown. For the info dialog, it copies the trackInfo
	 * fields into the inflated view. For the progress dialog, it starts the info task that suits
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id,dialog);

		switch(id)
		{
			case TRACK_INFO_DIALOG_ID:
				// The dialog is filled only while track info is wanted and its view has been
				// inflated in onCreateDialog.
				if ((!showingTrackInfo) || (trackInfoView==null))
					return;

				TextView name = null;

				// An empty title falls back to the track_has_no_title string.
				name=(TextView)trackInfoView.findViewById(R.id.title_text);
				if (name!=null)
				{
					String trackTitle=getString(R.string.track_has_no_title);
					if ((trackInfoTitle!=null) && (trackInfoTitle.length()>0))
						trackTitle=trackInfoTitle;
					name.setText(trackTitle);
				}

				// The artist, album, year, shoutcast and description rows follow one pattern.
				// Heading, divider and text are all GONE when the value is null or empty, and all
				// VISIBLE with the text set otherwise.
				final View artistHeadingText=trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine=trackInfoView.findViewById(R.id.artist_line);
				name=(TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist==null) || (trackInfoArtist.length()==0))
				{
					if (artistHeadingText!=null)
						artistHeadingText.setVisibility(View.GONE);
					if (artistLine!=null)
						artistLine.setVisibility(View.GONE);
					if (name!=null)
						name.setVisibility(View.GONE);
				}
				else
				{
					if (artistHeadingText!=null)
						artistHeadingText.setVisibility(View.VISIBLE);
					if (artistLine!=null)
						artistLine.setVisibility(View.VISIBLE);
					if (name!=null)
					{
						name.setText(trackInfoArtist);
						name.setVisibility(View.VISIBLE);
					}
				}

				final View albumHeadingText=trackInfoView.findViewById(R.id.album_heading);
				final View albumLine=trackInfoView.findViewById(R.id.album_line);
				name=(TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum==null) || (trackInfoAlbum.length()==0))
				{
					if (albumHeadingText!=null)
						albumHeadingText.setVisibility(View.GONE);
					if (albumLine!=null)
						albumLine.setVisibility(View.GONE);
					if (name!=null)
						name.setVisibility(View.GONE);
				}
				else
				{
					if (albumHeadingText!=null)
						albumHeadingText.setVisibility(View.VISIBLE);
					if (albumLine!=null)
						albumLine.setVisibility(View.VISIBLE);
					if (name!=null)
					{
						name.setText(trackInfoAlbum);
						name.setVisibility(View.VISIBLE);
					}
				}

				final View yearHeadingText=trackInfoView.findViewById(R.id.year_heading);
				final View yearLine=trackInfoView.findViewById(R.id.year_line);
				name=(TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear==null) || (trackInfoYear.length()==0))
				{
					if (yearHeadingText!=null)
						yearHeadingText.setVisibility(View.GONE);
					if (yearLine!=null)
						yearLine.setVisibility(View.GONE);
					if (name!=null)
						name.setVisibility(View.GONE);
				}
				else
				{
					if (yearHeadingText!=null)
						yearHeadingText.setVisibility(View.VISIBLE);
					if (yearLine!=null)
						yearLine.setVisibility(View.VISIBLE);
					if (name!=null)
					{
						name.setText(trackInfoYear);
						name.setVisibility(View.VISIBLE);
					}
				}

				final View shoutcastHeadingText=trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
				name=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast==null) || (trackInfoShoutcast.length()==0))
				{
					if (shoutcastHeadingText!=null)
						shoutcastHeadingText.setVisibility(View.GONE);
					if (shoutcastLine!=null)
						shoutcastLine.setVisibility(View.GONE);
					if (name!=null)
						name.setVisibility(View.GONE);
				}
				else
				{
					if (shoutcastHeadingText!=null)
						shoutcastHeadingText.setVisibility(View.VISIBLE);
					if (shoutcastLine!=null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (name!=null)
					{
						name.setText(trackInfoShoutcast);
						name.setVisibility(View.VISIBLE);
					}
				}

				final View descriptionHeadingText=trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine=trackInfoView.findViewById(R.id.description_line);
				name=(TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription==null) || (trackInfoDescription.length()==0))
				{
					if (descriptionHeadingText!=null)
						descriptionHeadingText.setVisibility(View.GONE);
					if (descriptionLine!=null)
						descriptionLine.setVisibility(View.GONE);
					if (name!=null)
						name.setVisibility(View.GONE);
				}
				else
				{
					if (descriptionHeadingText!=null)
						descriptionHeadingText.setVisibility(View.VISIBLE);
					if (descriptionLine!=null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (name!=null)
					{
						name.setText(trackInfoDescription);
						name.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView!=null)
						{
							// The scroll is posted so it runs after the new text has been laid
							// out. Otherwise scrollTo would be clamped to the old height.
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
				break;
			case TRACK_INFO_PROGRESS_DIALOG_ID:
				// pendingItem was set by the track-info menu action or restored from the bundle in
				// onCreate.
				final AudioItem item=pendingItem;
				// A progress dialog restored without an item cannot fetch anything, so the
				// missing-info runnable is posted instead.
				if (item==null)
				{
					if (handler!=null)
						handler.post(new Radio85788$18(this));
					return;
				}
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem=item;
						Radio85788$15 callback=new Radio85788$15(this,item);
						StreamInfoTask streamTask=new StreamInfoTask(callback);
						pendingTask=streamTask;
						streamTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item,TrackInfo2.empty());
					}
					return;
				}

				pendingItem=item;
				TrackInfoCallback callback=new Radio85788$16(this,item);
				// Bundled assets are read through an AssetFileDescriptor. Any other item is
				// fetched by RemoteInfoTask from its URI.
				if (item.isAsset())
				{
					AssetInfoTask assetTask=new AssetInfoTask(callback);
					pendingTask=assetTask;
					try
					{
						String assetPath=item.uri;
						String assetFolder=playlist!=null ? playlist.folder : null;
						// Asset paths are relative to the playlist folder. For example, folder
						// "music" and uri "a.mp3" give "music/a.mp3". A null or empty folder uses
						// the uri unchanged.
						if ((assetFolder!=null) && (!"".equals(assetFolder)))
							assetPath=assetFolder+"/"+assetPath;
						AssetFileDescriptor descriptor=getAssets().openFd(assetPath);
						assetTask.execute(descriptor);
					}
					catch (IOException e)
					{
						// On an open failure, the pending fields are cleared first so the progress
						// dialog's cancel handler has nothing left to cancel.
						e.printStackTrace();
						pendingTask=null;
						pendingItem=null;
						if (handler!=null)
							handler.post(new Radio85788$17(this,item));
					}
				}
				else
				{
					RemoteInfoTask downloadTask=new RemoteInfoTask(callback);
					pendingTask=downloadTask;
					downloadTask.execute(item.uri);
				}
				break;
		}

	}

	/**
	 * Every known group returns true, even when its action is refused or does nothing, so only
	 * unknown groups reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Menu items carry the playlist position as their id and the request type as their group.
		// An id of -1 is not a track and goes to super.
		int selectedIndex=item.getItemId();
		if (selectedIndex==-1)
			return super.onContextItemSelected(item);

		Intent shareIntent=null;
		int groupId=item.getGroupId();
		AudioItem audioItem;

		switch (groupId)
		{

			// The three sound types share one route. With write-settings access, the flow
			// continues to the storage check. Without it, the user is sent to grant access, and
			// onActivityResult resumes the request.
			case SET_ALARM_REQUEST:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(SET_ALARM_REQUEST, selectedIndex);
					else
						requestWriteSettingsPermission(SET_ALARM_REQUEST, selectedIndex);
				}
				return true;

			case SET_NOTIFICATION_REQUEST:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(SET_NOTIFICATION_REQUEST, selectedIndex);
					else
						requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, selectedIndex);
				}
				return true;

			case SET_RINGTONE_REQUEST:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(SET_RINGTONE_REQUEST, selectedIndex);
					else
						requestWriteSettingsPermission(SET_RINGTONE_REQUEST, selectedIndex);
				}
				return true;

			case SHARE_REQUEST:
				if (shareAllowed)
				{
					if (playlist!=null)
					{
						audioItem=playlist.getItem(selectedIndex);
						if (audioItem!=null)
						{
							// describeTrack supplies the text. The app-name fallback applies only
							// if that text comes back empty.
							String trackText=describeTrack(audioItem);
							if (trackText.length()==0)
								trackText=getString(R.string.listening_to, AppResources.getAppName(this, appIconId));
							shareIntent=new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,trackText);
						}
						else
							Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();

					if (shareIntent!=null)
						startActivity(shareIntent);
				}
				return true;

			case TRACK_INFO_REQUEST:
				if (playlist!=null)
				{
					audioItem=playlist.getItem(selectedIndex);
					if (audioItem!=null)
					{
						if (audioItem.type.isLiveStream())
						{
						}
						// pendingItem must be set before showDialog, because onPrepareDialog reads
						// it to choose the task.
						pendingItem=audioItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
				return true;

			case 11: // download, then play
				if (playlist!=null)
				{
					audioItem=playlist.getItem(selectedIndex);
					if ((audioItem!=null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator.next().
						// Intents that differ only in extras would otherwise resolve to the same
						// PendingIntent and overwrite each other.
						int requestCode=IdGenerator.next();
						Playlist currentPlaylist=playlist;
						String title=audioItem.title;
						Intent playIntent=new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX",selectedIndex);
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE",3);
						if (currentPlaylist!=null)
							playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID",currentPlaylist.id);
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio85788_PlaylistManager.getActionPrefix());
						if ((title!=null) && !title.isEmpty())
							playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE",title);
						// The play intent also carries a second PendingIntent that loads the saved
						// list, with its own request code from IdGenerator.
						Intent loadIntent=Radio85788_PlaylistManager.createLoadIntent(this,"Radio85788_playlist.json");
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent=PendingIntent.getService(this, requestCode, playIntent, 0);
						// Without a PendingIntent the download cannot trigger playback, so nothing
						// is started.
						if (autoplayIntent==null)
						{
							Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly. Otherwise the same request
						// goes through a started-service intent.
						if (audioCacheService!=null)
						{
							audioCacheService.queueDownload(audioItem.uri,false,true,autoplayIntent);
						}
						else
						{
							Intent downloadIntent=new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI",audioItem.uri);
							downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY",true);
							downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT",autoplayIntent);
							startService(downloadIntent);
						}
						final String mAction=getEventName();
						final String mLabel=getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;

			case 12: // download
				if (playlist!=null)
				{
					audioItem=playlist.getItem(selectedIndex);
					if ((audioItem!=null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A plain download needs no PendingIntent, and the intent route marks
						// AUTOPLAY as false.
						if (audioCacheService!=null)
						{
							audioCacheService.download(audioItem.uri);
							return true;
						}
						Intent downloadIntent=new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI",audioItem.uri);
						downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY",false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;

			// Cancelling needs the bound cache service, because there is no intent route for it.
			case 13: // cancel download
				if ((playlist!=null) && (audioCacheService!=null))
				{
					audioItem=playlist.getItem(selectedIndex);
					if (audioItem!=null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;

			case 14:
			case 15: // play
				{
					playTrack(selectedIndex);
					final String mAction=getEventName();
					final String mLabel=getActivityTitleForAnalytics();
				}
				return true;

			// Pause and stop act only when the selected row is the current track of the list the
			// service is playing. Otherwise the selection is consumed silently.
			case 16: // pause
				if ((audioService!=null) && (playlist!=null)
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
				{
					audioService.playerType=3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;

			case 17: // stop
				if ((audioService!=null) && (playlist!=null)
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
				{
					audioService.playerType=3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;

			case 18: // stop and rewind
				if ((audioService!=null) && (playlist!=null))
				{
					boolean changed=false;
					// Rewinding the playing track stops it and resets its cached position to 0.
					// For any other track, only the cached position is reset, and only when the
					// cache service is bound.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex))
					{
						audioService.playerType=3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService!=null)
							audioCacheService.setItemProgress(playlist.getUri(selectedIndex),0);
						changed=true;
					}
					else if (audioCacheService!=null)
					{
						audioCacheService.setItemProgress(playlist.getUri(selectedIndex),0);
						changed=true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter=recyclerView.getAdapter();
						if (adapter!=null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;

			// The cached file is deleted by the bound service directly, or through a DELETE intent
			// otherwise.
			case 19: // delete cached file
				if (playlist!=null)
				{
					audioItem=playlist.getItem(selectedIndex);
					if (audioItem!=null)
					{
						if (audioCacheService!=null)
						{
							audioCacheService.deleteItem(audioItem.uri);
							return true;
						}
						Intent deleteIntent=new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI",audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;

			default:
				break;

		}

		return super.onContextItemSelected(item);
	}

	/**
	 * After the superclass's delayed load, the content ad is loaded into contentAdLayout.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * tintColor is passed on unchanged, so -1 makes applyThemeColor fall back to the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int tintColor)
	{
		// -1 means no background colour was extracted, so the controls keep their current
		// background.
		if (backgroundColor!=-1)
		{
			toolbarColor=backgroundColor;
			LinearLayout layout=(LinearLayout)findViewById(R.id.music_controls);
			if (layout!=null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(tintColor);
	}

	/**
	 * Sets up the controls and the list, restores saved track-info and refresh state, and reads
	 * the auto-play extra. It then gets the list in one of three ways. It loads it from file when
	 * tracks need expanding, builds it from resources when they don't, or leaves it to a manager
	 * that is still busy from an earlier instance.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager=LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio85788_activity_title);

		ViewStub stub=(ViewStub)findViewById(R.id.music_controls);
		if (stub!=null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated=stub.inflate();
			if (inflated==null)
				stub.setVisibility(View.GONE);
		}

		if (playButton==null)
			playButton=(ImageButton)findViewById(R.id.play);
		if (playButton!=null)
			playButton.setOnClickListener(this);
		if (pauseButton==null)
			pauseButton=(ImageButton)findViewById(R.id.pause);
		if (pauseButton!=null)
			pauseButton.setOnClickListener(this);
		if (stopButton==null)
			stopButton=(ImageButton)findViewById(R.id.stop);
		if (stopButton!=null)
			stopButton.setOnClickListener(this);

		// Later code calls recyclerView.getAdapter() directly, so the layout must provide
		// R.id.recycler.
		recyclerView=(RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager=new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIconId==-1)
			appIconId=AppResources.getThemeId(this);

		boolean restoringTrackInfo=false;

		if (savedInstanceState!=null)
		{
			// This flag decides whether onPrepareDialog fills the info dialog after recreation.
			restoringTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo=restoringTrackInfo;
			lastBadHtml=savedInstanceState.getString("LastBad7Html");
			pendingItem=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem!=null)
			{
				// A saved pending item means a track-info request was in flight, so the playlist
				// is loaded as if info were showing.
				restoringTrackInfo=true;
			}
			trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear=savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);

			statusText=savedInstanceState.getString("StatusText");
			if (statusText!=null)
				setTrackTitle(statusText);

			// Restored so that onCreateOptionsMenu can restart a spinner that was running before
			// recreation.
			refreshInProgress=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent!=null)
		{
			autoPlayTrack=intent.getIntExtra("AutoPlayTrack",-1);
			boolean fromNotification=intent.getBooleanExtra("fromNotification",false);
		}
		// A new instance never starts with a pending track-0 request.
		pendingAutoPlay=false;

		// When the manager is idle, this instance decides how to obtain the list.
		if (!Radio85788_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable=Playlist.isExpandable(this,R.array.Radio85788_track_types,
				R.array.Radio85788_track_files);
			if (playlistExpandable)
			{
				// The refresh item is offered for every expandable list.
				needsRefresh=true;
				// A max age of 0 is passed while track info is shown or being restored. Otherwise
				// it is 86400000 ms, which is 24 h (24×60×60×1000).
				loadPlaylist(((showingTrackInfo) || (restoringTrackInfo)) ? 0 : 86400000);
			}
			else
			{
				Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
				expander.path="Radio85788/radio_playlist_403328_432666_85788";
				// addTracks returns the expander that the remaining settings and build() are
				// applied to.
				Playlist.PlaylistExpander expander2 = expander.addTracks(this, R.array.Radio85788_track_files, R.array.Radio85788_track_titles, R.array.Radio85788_track_descriptions, R.array.Radio85788_track_types);
				expander2.source = Playlist.PlaylistSource.AUTOMATIC;
				expander2.shuffleMode = getPlaylistMode();
				expander2.repeatMode = Playlist.RepeatMode.OFF;
				expander2.ownerClassName = getClass().getName();
				// A non-expandable list is complete at this point, so the view is filled without
				// waiting for a broadcast.
				playlist = expander2.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On recreation, the bundle values read above are kept. Only a fresh start recomputes
			// whether the playlist is expandable.
			if (savedInstanceState==null)
			{
				playlistExpandable=Playlist.isExpandable(this,R.array.Radio85788_track_types,
					R.array.Radio85788_track_files);
				needsRefresh=playlistExpandable;
			}
			// The manager may still be expanding from an earlier instance, so the spinner is
			// resumed.
			if (Radio85788_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,(LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm=(WindowManager)getSystemService(WINDOW_SERVICE);
		Display display=wm.getDefaultDisplay();
		if (display!=null)
			displayRotation=display.getRotation();

		// -1 asks applyThemeColor for the toolbar theme's text colour until a swatch arrives.
		applyThemeColor(-1);

	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the control bar. Play, pause and stop need the bound service. Previous and next move
	 * the service when it plays this list, and otherwise only move this list's current index.
	 * Shuffle and repeat cycle their modes with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view==null)
			return;

		int id=view.getId();

		if (id==R.id.play)
		{
			if (audioService!=null)
			{
				// The service is handed this list before playing, so the play button always
				// switches playback to this screen's list.
				audioService.setPlaylist(playlist);
				audioService.playerType=3;
				Intent playIntent=new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				int trackIndex=0;
				if (playlist!=null)
					trackIndex=playlist.getCurrentIndex();
				playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX",trackIndex);
				playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE",3);
				startService(playIntent);
				final String mAction=getEventName();
				final String mLabel=getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService!=null)
			{
				Intent stopIntent=new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService!=null)
			{
				Intent stopIntent=new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list, it moves to the previous track. Otherwise only the
			// highlighted track moves.
			if (isPlayingCurrentPlaylist())
			{
				Intent stopIntent=new Intent(
					audioService.getPreviousAction(),
					null,
					this,
					audioService.getClass());
				startService(stopIntent);
			}
			else if (playlist!=null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				Intent stopIntent=new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass());
				startService(stopIntent);
			}
			else if (playlist!=null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter=recyclerView.getAdapter();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
			}
		}
		else if (id==R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode=getPlaylistMode();
			// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
			if (mode==Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
		}
		else if (id==R.id.indicator_repeat)
		{
			// The button steps on from the mode setRepeatMode stored last.
			Playlist.RepeatMode mode=Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name()));
			// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
					break;
			}
		}

	}

	/**
	 * Does nothing unless the service is playing this list. In that case it refreshes the title
	 * only when the view is not cached and shows the position or 0:00. It then starts the progress
	 * chain while playing and sets the buttons.
	 */
	private void updatePlaybackUi()
	{
		if ((audioService!=null) && isPlayingCurrentPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView==null)
					setTrackTitle(audioService.getNowPlayingText());
				int progress=audioService.getPosition();
				if (progress!=-1)
				{
					setTimeText(TimeFormatter.format(progress));
				}
				else
				{
					setTimeText("0:00");
				}

				// Starts the progress updater chain one second from now.
				if (audioService.isPlaying() && (currentTimeView!=null))
					currentTimeView.postDelayed(progressUpdater,1000);
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this,"material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title=getString(R.string.Radio85788_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		String title="Radio";
		return title;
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

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName()
	{
		String eventName = "Radio".toLowerCase()+"_"+ "event";
		return eventName;
	}

	/**
	 * Creates the two managed dialogs. showDialog builds each one once per id, and onPrepareDialog
	 * refills it on every show. removeDialog discards the instance, so the next show creates a
	 * fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder;

	    switch(id)
	    {
	    	case TRACK_INFO_PROGRESS_DIALOG_ID:
		        {
		        ProgressDialog progressDialog = new ProgressDialog(this);
		        progressDialog.setMessage(getString(R.string.getting_track_info));
			    progressDialog.setIndeterminate(true);
			    progressDialog.setOnCancelListener(
			        new DialogInterface.OnCancelListener()
			        {

						@Override
						public void onCancel(DialogInterface dialog)
						{
							if (pendingTask!=null)
							{
								// cancel(true) may interrupt the running task. The dialog is
								// removed only when a task was actually pending.
								pendingTask.cancel(true);
								pendingTask=null;
								pendingItem=null;
								removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
							}
						}

			        });

		        dialog=progressDialog;
		        break;
	        }
	        case TRACK_INFO_DIALOG_ID:
		        {
		        LayoutInflater inflater = LayoutInflater.from(this);
		        // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its
		        // child views.
		        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

		        builder=new AlertDialog.Builder(this)
		        .setTitle(R.string.track_info_dialog_title)
		        .setView(trackInfoView)
		        .setPositiveButton(android.R.string.ok,
		        new DialogInterface.OnClickListener()
		                {
				            @Override
				            public void onClick(DialogInterface dialog, int which)
				            {
					            // Clearing the flag on dismiss keeps the dialog from reappearing
					            // after the activity is recreated.
					            showingTrackInfo=false;
				            }

				        })
				 .setOnCancelListener(new DialogInterface.OnCancelListener()
					        {

								@Override
								public void onCancel(DialogInterface dialog)
								{
									showingTrackInfo=false;
								}

							});

		        dialog=builder.create();
		        break;
	        }
	        default:
	            dialog=super.onCreateDialog(id);
		}

	    return dialog;
	}

	/**
	 * The share and refresh items are removed when not wanted. The refresh item is kept in
	 * refreshMenuItem so the spinner can be shown on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem item;

		if (shareMenuVisible)
		{
			item=menu.findItem(R.id.share);
			if (item!=null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item!=null)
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

		if (needsRefresh)
		{
			refreshMenuItem=menu.findItem(R.id.refresh);
			// The menu item has just been assigned, so this call runs the spinner and clears
			// refreshInProgress.
			if (refreshInProgress)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem=null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater,menu,false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for items handled here. For all others, including the shuffle items, super's
	 * answer decides.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled=false;

		switch (item.getItemId())
		{

			case R.id.share:

				String text = "";
				// Uses the service's now-playing text, ignoring the no-track string, and appends
				// the URI for remote items. If that leaves nothing, it falls back to the station
				// name.
				if ((audioService!=null) && audioService.hasTrack())
				{
					String title=audioService.getNowPlayingText();
					if ((title!=null) && (title.length()>0) && (!title.equals(getString(R.string.no_track))))
						text=getString(R.string.listening_to,title);
					AudioItem currentTrack=audioService.getCurrentItem();
					if ((currentTrack!=null) && (currentTrack.hasShareableUrl()))
					{
						if (text.length()>0)
							text=text+" ";
						text=text+ currentTrack.uri;
					}
				}
				else if ((playlist!=null) && (playlist.getCurrentIndex()!=-1))
				{
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length()==0)
					text=getString(R.string.listening_to, AppResources.getAppName(this, appIconId));
				Intent shareIntent=new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT,text);
				startActivity(shareIntent);
				handled=true;
				break;

			case R.id.goto_current_track:
				// This item always reports that there is no current track.
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
				handled=true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,null);
				// The shuffle items leave handled false, so super also receives the selection
				// after the mode changes.
				handled=false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				handled=false;
				break;

			case R.id.repeat_mode_off:
				// Without a playlist, the repeat items are not handled here and go to super.
				if (playlist!=null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF,null);
					handled=true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist!=null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
					handled=true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist!=null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
					handled=true;
				}
				break;

			case R.id.stop:
				if (audioService!=null)
				{
					Intent stopIntent=new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(stopIntent);
				}
				handled=true;
				break;

			case R.id.refresh:
				// The scroll position and track are stored first so refreshPlaylistView can
				// restore them after expansion.
				savePlaybackState();
				expandPlaylist();
				final String mAction=getEventName();
				final String mLabel=getActivityTitleForAnalytics();
				handled=true;
				break;

			default:
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		}

		return handled?true:false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// nothing to do when the user leaves the activity
	}

	/**
	 * Saving here keeps the scroll row and track up to date for the next refreshPlaylistView.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		wasRetained=false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * For expandable lists, this picks up from the manager's last recorded state. It expands again
	 * after EXPANDED, reloads with a 24-hour age limit after SAVED, and otherwise does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status=Radio85788_PlaylistManager.readStatus(this);
			// EXPANDED means the manager holds an expanded list that has not been saved yet, so it
			// is expanded again rather than loaded.
			if (status==PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status==PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		wasRetained=true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// Written only when set. onCreate treats its presence as an interrupted track-info request
		// and loads the list with a max age of 0.
		if (pendingItem!=null)
			savedInstanceState.putParcelable("GettingTrackInfo",pendingItem);
		savedInstanceState.putString("LastBad7Html",lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);
		if (showingTrackInfo && (trackInfoView!=null))
		{
			View scrollView=trackInfoView.findViewById(R.id.scrollview);
			if (scrollView!=null)
			{
				// The scroll offset is only captured while the dialog is showing. Otherwise no key
				// is written and onCreate restores 0.
				trackInfoScrollY=scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear",trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction",needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText",statusText);
	}

	/**
	 * Binds both services and registers the four receivers. onStop undoes each step, so each start
	 * is paired with one stop.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType=PodcastPreferences.getPlayerType(this);

		// The two flags prevent a second bind while one is pending or established.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding=true;
			Intent serviceIntent=new Intent(
				"com.pelsazo.Dubstep.Radio.audio.action.START",
				null,
				this,
				AudioService.class);
			serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE",3);
			// BIND_AUTO_CREATE creates the service if it is not running, so binding alone brings
			// it up.
			bindService(serviceIntent,playerConnection,BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			bindService(new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.START",null,this,AudioCacheService.class),cacheConnection,BIND_AUTO_CREATE);

		// Each receiver is registered once per start. onStop unregisters and nulls it, so the next
		// onStart registers it again.
		if (audioServiceReceiver==null)
		{
			IntentFilter audioFilter=new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver=new AudioServiceReceiver();
			if (audioServiceReceiver!=null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}
		if (ringtoneReceiver==null)
		{
			IntentFilter ringtoneFilter=new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver=new SetRingtoneReceiver();
			if (ringtoneReceiver!=null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver==null)
		{
			IntentFilter playlistFilter=new IntentFilter("com.pelsazo.Dubstep.Radio.Radio85788.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.pelsazo.Dubstep.Radio.Radio85788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.pelsazo.Dubstep.Radio.Radio85788.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.pelsazo.Dubstep.Radio.Radio85788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.pelsazo.Dubstep.Radio.Radio85788.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver=new PlaylistManagerReceiver();
			if (playlistReceiver!=null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
		if (cacheReceiver==null)
		{
			IntentFilter cacheFilter=new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver=new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		// On a first start audioService is still null here, so nothing changes until
		// onServiceConnected refreshes the UI.
		updatePlaybackUi();
	}

	/**
	 * Stops blinking and saves an expandable list unless the manager is already saving. It then
	 * cancels cache reconciliation, unbinds both services, unregisters the receivers and drops the
	 * cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if ((blinker!=null) && (currentTimeView!=null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// An expandable list that the manager has not saved yet is saved before the activity goes
		// to the background.
		if (playlistExpandable && !Radio85788_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask!=null)
		{
			cacheTask.cancel(true);
			cacheTask=null;
		}

		if (serviceBound)
		{
			// Unbinding leaves running a service that was also started with startService.
			unbindService(playerConnection);
			// Both flags are reset so onStart binds again.
			serviceBound=false;
			serviceBinding=false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound=false;
		}

		if (audioServiceReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}
		if (ringtoneReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver=null;
		}
		if (playlistReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver=null;
		}
		if (cacheReceiver!=null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver=null;
		}

		// The cached views are dropped so they are looked up again after the activity returns.
		trackTitleView=null;
		seekBar=null;

		stopRefreshSpinner();
	}

	/**
	 * Cancels any in-flight info fetch and drops the service reference before the superclass tears
	 * down.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask!=null)
		{
			pendingTask.cancel(true);
			pendingTask=null;
		}
		pendingItem=null;
		audioService=null;
		super.onDestroy();
	}

	/**
	 * Reconciles each playlist entry's cache record with the files on disk and with what the
	 * service is playing. It returns whether anything changed.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object,Void,Object>
	{
		/**
		 * Set by the cache connection before execute. doInBackground reads the activity's fields
		 * on the worker thread.
		 */
		Radio85788 activity;

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean changed=false;

			Playlist current = activity.playlist;
			if ((current!=null) && (activity.audioCacheService!=null))
			{
				// Both settings are read once per run, so changes during the loop are not seen.
				boolean autoSave=NetworkState.isStorageAvailable();
				boolean autoDownload=NetworkState.isAutoDownloadEnabled();

				if (activity.audioService!=null)
				{
					// When the service plays another list, no item here counts as current, so
					// every PLAYING or STREAMING record is reset below.
					boolean samePlaylist=current.matches(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used in place of
					// its current item.
					AudioItem currentAudioItem=samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count=current.size();
					for (int index=0;index < count;index++)
					{
						// Cancellation is checked per item, so cancel(true) from onStop stops the
						// loop between items.
						if (isCancelled())
							break;
						AudioItem item=current.getItem(index);
						if (item!=null)
						{
							String fromUri=item.uri;
							boolean currentAudioItemMatches=(item.isSameAs(currentAudioItem));
							if (activity.audioCacheService.isDownloaded(fromUri))
							{
								CacheItem cacheItem=activity.audioCacheService.getItemInfo(fromUri);
								if (cacheItem.saved)
								{
									boolean validFile=false;
									// A file counts as valid only with auto-save on and a
									// non-empty filename that exists. With auto-save off, every
									// saved entry is marked unsaved.
									if ((autoSave) && (activity.audioCacheService!=null))
									{
										if ((cacheItem.fileName!=null) && (cacheItem.fileName.length()>0))
										{
											File file=new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
											validFile=file.exists();
										}
									}
									if (!validFile)
									{
										activity.audioCacheService.setItemSaved(fromUri,false);
										changed=true;
									}
								}
								else if (cacheItem.state== CacheItem.CacheState.DOWNLOADED)
								{
									boolean validFile=false;
									if ((autoSave) && (activity.audioCacheService!=null))
									{
										if ((cacheItem.fileName!=null) && (cacheItem.fileName.length()>0))
										{
											File file=new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
											validFile=file.exists();
										}
									}
									// A downloaded entry with its file present becomes saved.
									// Without its file, it drops back to NONE.
									if (validFile)
										activity.audioCacheService.setItemSaved(fromUri,true);
									else
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									changed=true;
								}
								CacheItem.CacheState cacheState=cacheItem.state;
								// With auto-download on, a queued downloadable item starts
								// downloading here.
								if ((autoDownload) && (cacheState== CacheItem.CacheState.QUEUED))
								{
									if ((item.isDownloadable()) && (!item.type.isLiveStream()))
										activity.audioCacheService.download(item.uri);
								}
								else if (((cacheState==CacheItem.CacheState.PLAYING) ||
									 (cacheState==CacheItem.CacheState.STREAMING)) &&
									 ((!samePlaylist) || (!currentAudioItemMatches)))
								{
									activity.audioCacheService.setItemStatus(fromUri,CacheItem.CacheState.STOPPED);
									changed=true;
								}
							}
							// The current item's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (samePlaylist && currentAudioItemMatches)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(fromUri,CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(fromUri,CacheItem.CacheState.PLAYING);
									changed=true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(fromUri,CacheItem.CacheState.PAUSED);
									changed=true;
								}
							}
						}
					}
				}
				else
				{
					int count=current.size();
					for (int index=0;index < count;index++)
					{
						if (isCancelled())
							break;
						AudioItem item=current.getItem(index);
						if (item!=null)
						{
							String fromUri=item.uri;
							if (activity.audioCacheService.isDownloaded(fromUri))
							{
								CacheItem cacheItem=activity.audioCacheService.getItemInfo(fromUri);
								if (cacheItem.saved)
								{
									boolean validFile=false;
									if ((autoSave) && (activity.audioCacheService!=null))
									{
										if ((cacheItem.fileName!=null) && (cacheItem.fileName.length()>0))
										{
											File file=new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
											validFile=file.exists();
										}
									}
									// A saved entry with a valid file needs no change.
									if (validFile)
										continue;
									activity.audioCacheService.setItemSaved(fromUri,false);
									changed=true;
								}
								else if (cacheItem.state== CacheItem.CacheState.DOWNLOADED)
								{
									boolean validFile=false;
									if ((autoSave) && (activity.audioCacheService!=null))
									{
										if ((cacheItem.fileName!=null) && (cacheItem.fileName.length()>0))
										{
											File file=new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
											validFile=file.exists();
										}
									}
									if (validFile)
										activity.audioCacheService.setItemSaved(fromUri,true);
									else
										activity.audioCacheService.setItemStatus(fromUri,CacheItem.CacheState.NONE);
									changed=true;
								}
							}
						}
					}
				}
			}
			else if (current!=null)
			{
				AudioCacheService cacheService=activity.audioCacheService;
			}

			// The flag is boxed because the task's result type is Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// onPostExecute runs on the main thread, so the adapter can be notified here.
			boolean changed=((Boolean)result).booleanValue();

			// The list is redrawn only when a cache record actually changed.
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView!=null)
				{
					RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
					if (adapter!=null)
						adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
