/*
 * Runs a radio screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService, with a second bound AudioCacheService for downloads. onCreate builds the
 * playlist directly from string-array resources, or, when the playlist is expandable, asks
 * Radio76010_PlaylistManager to load or expand it; the results come back as local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds both services and registers four local receivers,
 * and onStop undoes each of them, so the binding and receiver fields must stay paired across those
 * two methods. Track info, ringtone, share and download actions start from each row's context
 * menu, and the trackInfo* fields survive recreation through onSaveInstanceState.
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

/**
 * Activity that is also the click listener for the transport buttons and the item-click and
 * context-menu listener for PlaylistAdapter, which is why updateList passes this instance to the
 * adapter three times.
 */
public class Radio76010 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	@Override
	protected boolean isParentReachable() {
		// Asks the shared static ActivityHelper, passing this activity and the fixed key
		// "material".
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int txtColor) {
		// -1 means the swatch supplied no background colour, so the toolbar colour and control
		// strip are left unchanged; the text colour below is applied either way.
		if(bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// applyThemeColor treats -1 as "derive from the toolbar theme", so a missing text colour
		// also falls back to the theme.
		applyThemeColor(txtColor);
	}

	@Override
	protected void setContentView() {
		// The layout must contain the music_controls stub and the recycler and contentAdLayout
		// views that onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio76010_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Obtained here because onStart registers and onStop unregisters the four receivers
		// through it, and onStart always follows onCreate in the lifecycle.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio76010_activity_title);

		// The controls are inflated into the stub at runtime. NO_ID leaves the inflated root with
		// the id from radio_controls instead of replacing it with a stub-assigned id.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			// If inflation yields no view there are no controls, so the stub is hidden.
			if(controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Each button field is looked up only if it is still null. A button missing from the
		// layout gets no listener rather than causing a failure.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The recycler is used without a null check, so the layout must contain it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the theme id as unresolved. The resolved value is later passed to
		// AppResources.getAppName for the fallback share text.
		if(themeColor == -1) {
			themeColor = AppResources.getThemeId(this);
		}

		// trackInfoPending becomes true when the saved state shows the info dialog open or a
		// lookup still waiting for its item. It makes loadPlaylist below pass a maximum age of 0
		// instead of a day.
		boolean trackInfoPending;
		if(savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadPage = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Going through setTrackTitle also writes the text to the title view, so the restored
			// message shows immediately.
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			// progressWhenReady records a refresh spinner that was requested before the options
			// menu existed; onCreateOptionsMenu starts it later.
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if(intent != null) {
			// AutoPlayTrack names a row to start once both the playlist and the service are ready;
			// -1 means none. updateList or onServiceConnected consume it and reset it to -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		// If the manager is not already loading, the way to build the playlist is decided afresh.
		// Otherwise its broadcast will deliver the playlist, so only the refresh flags and spinner
		// are restored.
		if(!Radio76010_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76010_track_types,
					R.array.Radio76010_track_files);
			if(playlistExpandable) {
				// Expandable playlists are built by the manager service, so the refresh action
				// stays in the menu, and the finished playlist arrives in PlaylistManagerReceiver.
				needRefreshAction = true;
				// Use a cached playlist for up to a day, unless track info is being shown
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A static playlist is built synchronously from the four parallel string arrays
				// and shown at once, with no round trip to the manager. Shuffle comes from the
				// saved preference and repeat starts OFF.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_PATH;
				Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio76010_track_files,
						R.array.Radio76010_track_titles,
						R.array.Radio76010_track_descriptions,
						R.array.Radio76010_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				updateList();
			}
		} else {
			// After recreation these flags were already restored from the bundle, so only a fresh
			// start recomputes them.
			if(savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio76010_track_types,
						R.array.Radio76010_track_files);
			}
			// An expansion already in progress should show the spinner. updateRefreshMenu defers
			// this if the menu has not been created yet.
			if(Radio76010_PlaylistManager.isExpanding(this)) {
				updateRefreshMenu();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			rotation = display.getRotation();
		}

		// Colours the controls from the toolbar theme before any swatch arrives through
		// onToolbarSwatchReady.
		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// The ad was first requested in onCreate; request it again now.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Stops any running track-info lookup and drops the references to the task, item and
		// service before the activity goes away.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// showShareAction is only set in its declaration, so the share item is shown as an
		// always-visible toolbar action with a share icon.
		if(showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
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

		// The refresh item is kept only when a refresh action is needed. refreshItem is what
		// updateRefreshMenu and stopRefreshAnimation expand and collapse, and while it is null
		// they only update progressWhenReady.
		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that the item is
			// available.
			if(progressWhenReady)
			{
				updateRefreshMenu();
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
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		switch(item.getItemId())
		{
			// Saves the list scroll position before the playlist is rebuilt, then asks the manager
			// to expand the playlist afresh.
			case R.id.refresh: {
				savePosition();
				refreshPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			// The share text prefers what the service is playing: its now-playing text unless
			// empty or the "no track" placeholder, followed by the item URL when shareable.
			// Without a service track it describes the playlist's current item, and as a last
			// resort it names the app.
			case R.id.share: {
				String share = "";
				if(audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						share = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (share.length() > 0) {
							share += " ";
						}
						share += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					share = buildNowPlayingText(playlist.getCurrentItem());
				}
				if(share.length() == 0) {
					share = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(sendIntent);
				break;
			}

			// Stop is sent as a service intent built from the service's own stop action and class,
			// not as a direct method call.
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// This item only shows a toast; the list is not scrolled.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Each repeat choice needs a playlist; without one, the item is passed on to the base
			// class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			// Shuffle is applied even without a playlist, because setPlaylistMode also updates the
			// service playlist and the preferences. handled stays false, so the base class also
			// receives the item.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				handled = false;
				break;
			default:
				handled = false;
				break;
		}

		if(!handled) {
			// If the base class can handle it, pass it up the line
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}

		// false is returned only when neither this switch nor the base class handled the item.
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll position and player state are stored on every pause, so updateList can scroll
		// back after the activity is recreated.
		savePosition();

		retaining = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system write-settings screen: if access was granted, the ringtone
		// choice stored by requestWriteSettingsPermission is resumed; otherwise the pending choice
		// is dropped.
		if(requestCode == REQUEST_MODIFY_SETTINGS)
		{
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingItemIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				// Permission was not granted
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the ringtone type chosen in the context menu (1, 2 or 3), which
		// setRingtoneWithPermission passes to requestPermissions. Only a granted first result goes
		// on to set the sound.
		switch(requestCode) {
			case REQUEST_SET_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending choice is cleared after every result, granted or not, so a later result
		// cannot reuse a stale index.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// After the activity has been stopped, an expandable playlist is checked against the
		// manager's saved status. EXPANDED triggers a new expansion, SAVED reloads with a one-day
		// limit, and any other status changes nothing.
		if(playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio76010_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				// 86400000 ms is 24 hours times 3600 seconds times 1000 ms.
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is being recreated for a configuration change; onPause clears it
		// again.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// Saving the pending item lets onCreate treat the restored state as a track-info request
		// that is still in progress.
		if(trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadPage);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is open; otherwise no offset is
		// saved and onCreate restores 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", progressWhenReady);

		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The blink shown while paused is stopped and the time label is left visible, so the label
		// is not stuck hidden when the screen returns.
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Expandable playlists are saved on stop, but no save is started while the manager is
		// already saving or expanding.
		if(playlistExpandable && !Radio76010_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The cache sync task holds a reference to this activity. It is cancelled here, and a new
		// one starts each time the cache service connects.
		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding resets both flags so that onStart binds again. audioService itself is kept
		// until onDestroy.
		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if(audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if(cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Views are looked up lazily. Nulling them here forces a fresh findViewById the next time
		// they are used.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding prevents a second bindService call while the first connection is still
		// pending. In this class it is cleared only in onStop.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent startIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.START", null,
					this, AudioService.class);
			// The value 3 is the same player type that this screen writes to
			// audioService.playerType wherever it hands the service a playlist.
			startIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheConnection starts a CacheSyncTask each time this binding connects.
		if(!cacheBound) {
			bindService(new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and nulls the field, so there is at most one registration per field.
		if(audioReceiver == null) {
			// Local broadcasts from the audio service: state, now-playing text, seek position,
			// track change and error.
			IntentFilter f = new IntentFilter("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
			f.addAction("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED");
			f.addAction("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED");
			f.addAction("com.pelsazo.Dubstep.Radio.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, f);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter f = new IntentFilter("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, f);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter f = new IntentFilter("com.pelsazo.Dubstep.Radio.Radio76010.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.pelsazo.Dubstep.Radio.Radio76010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.pelsazo.Dubstep.Radio.Radio76010.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.pelsazo.Dubstep.Radio.Radio76010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.pelsazo.Dubstep.Radio.Radio76010.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, f);
			}
		}
		if(cacheReceiver == null) {
			IntentFilter f = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.STATUS_CHANGE");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, f);
		}

		// If the service is still bound from before, the controls are updated now; otherwise
		// onServiceConnected does it.
		refreshPlaybackUi();
	}

	/**
	 * Syncs the title, elapsed time and play/pause buttons with the service, but only when the
	 * service is playing this screen's playlist, so another screen's track never shows here.
	 */
	private void refreshPlaybackUi() {
		if(audioService == null || !isPlayingThisPlaylist()) {
			return;
		}
		if(audioService.hasTrack()) {
			// The title is reset only when its view was dropped in onStop or playTrack, so a newer
			// message already on screen is not overwritten.
			if(trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			// A position of -1 from the service means it is unknown, and the label falls back to
			// 0:00.
			if(position != -1) {
				setCurrentTime(TimeFormatter.format(position));
			} else {
				setCurrentTime("0:00");
			}
			// While playing, the once-a-second progressUpdater loop starts; it reschedules itself
			// until isPlaying turns false.
			if(audioService.isPlaying()) {
				if(currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		} else {
			setCurrentTime("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Builds the two managed dialogs. Their contents are filled, and the lookup started, in
	 * onPrepareDialog each time showDialog is called.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;
		switch(dialogId)
		{

			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its rows and scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// Both OK and cancel clear showingTrackInfo, so recreating the
							// activity does not reopen the dialog.
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling aborts the lookup and removes the dialog, so the next request builds
				// it afresh. With no task running, cancelling only dismisses the dialog.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progress;
				break;
			}

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		if(dialogId == DIALOG_TRACK_INFO) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(textView != null) {
					String text = "";
					// An empty title falls back to the "no title" string instead of hiding the
					// row.
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text = trackInfoTitle;
					} else {
						text = getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}

				// Each optional row (artist, album, year, stream status, description) shows its
				// heading, divider and text only when the text is non-empty; otherwise all three
				// are set to GONE.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					String text = trackInfoArtist;
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					String text = trackInfoAlbum;
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					String text = trackInfoYear;
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					String text = trackInfoShoutcast;
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					String text = trackInfoDescription;
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
						// Restoring the scroll position is tied to the description row being
						// shown.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Restore the scroll position once the dialog is laid out
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if(dialogId == DIALOG_GETTING_TRACK_INFO) {
			// The lookup starts when the progress dialog is shown. The item was set by the context
			// menu or restored from saved state.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams query their status through StreamInfoTask unless isNewPage rejects
				// the URI; in that case an empty info is shown at once without another request.
				if(item.type.isLiveStream()) {
					if(isNewPage(item.uri)) {
						trackInfoItem = item;
						StreamInfoTask.LoadCallback callback = new StreamInfoTask.LoadCallback() {
							public void onLoaded(TrackInfo2 trackInfo) {
								showTrackInfo(item, trackInfo);
							}
							public void onError(String message, int error) {
								// Only codes -3 and -1 record the message.
								if ((error == -3) || (error == -1))
									lastBadPage = message;
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				// Other tracks read their tags: asset files through AssetInfoTask, anything else
				// through RemoteInfoTask. Both report to the same callback.
				trackInfoItem = item;
				TrackInfoCallback callback = new TrackInfoCallback() {
					public void onTrackInfo(final TrackInfo trackInfo) {
						trackInfoTask = null;
						trackInfoItem = null;
						// Dialog changes are posted to handler, which was created on the main
						// thread together with the activity.
						if(handler != null) {
							handler.post(new Runnable() {
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									// Passing the empty info sets the title and description from
									// the playlist item and blanks the other rows before the tag
									// values are copied in.
									setTrackInfo(item, TrackInfo2.empty());
									// The tags fill the rows the stream path leaves empty.
									if (trackInfo != null) {
										trackInfoArtist = trackInfo.artist;
										trackInfoAlbum = trackInfo.album;
										trackInfoYear = trackInfo.year;
									}
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				if(item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String filename = item.uri;
						// Asset paths are relative to the playlist's folder when it has one; for
						// example, folder "music" and uri "a.mp3" give "music/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						AssetFileDescriptor afd = getAssets().openFd(filename);
						task.execute(afd);
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(callback);
				trackInfoTask = task;
				task.execute(item.uri);
				return;
			}
			// With no item to look up, the progress dialog shown for it is removed again.
			if(handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Finishes a stream lookup. It clears the pending task and item at once, then, on the handler,
	 * replaces the progress dialog with the filled info dialog scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewPage(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields for a stream. The title gets the current song as a separate
	 * paragraph, and the status row lists online state, listeners, peak, maximum and bitrate, one
	 * per line. Artist, album and year are blanked unconditionally; callers set them afterwards if
	 * tags exist.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		// TrackInfo2.empty() is compared by identity, so only that returned empty instance counts
		// as "no info".
		if (info != null && info != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			// Example: item title "Radio X" with song "Tune" gives "Radio X", a blank line, then
			// "Tune". An empty song title leaves just "Radio X".
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							info.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							info.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate,
							info.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Returns false for a null URI, or when the URI equals lastBadPage, which holds the message
	 * from the last stream lookup that failed with code -3 or -1.
	 */
	private boolean isNewPage(String uri) {
		if(uri == null || uri.equals(lastBadPage)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The playlist itself travels through the manager's static setLastPlaylist slot, which is set
	 * before SAVE starts; the intent carries only the JSON file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76010.PlaylistManager.action.SAVE", null, this,
				Radio76010_PlaylistManager.class);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_PREF_FILE);
		Radio76010_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row (0 if there is none) and the playlist's player state and
	 * current index in this activity's private preferences. updateList scrolls back to listIndex.
	 */
	private void savePosition() {
		if(layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", position);
					if (playlist != null) {
						prefEditor.putString("playerState", playlist.playerState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the method
					// returns.
					prefEditor.commit();
				}
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				// When the service holds a different object, the new playlist takes over the
				// service's current track. It uses the service index if that still points at the
				// current item; otherwise it searches the new list for the item, then for its URI.
				// A playlist that does not match is not handed over.
				if(servicePlaylist != playlist) {
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied from the service whenever the service already has a
				// playlist, even when it is the same object.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles the manager's broadcasts. LOADED and EXPANDED both take the playlist from the
	 * manager's static slot, set repeat OFF and the saved shuffle mode, and refresh the list.
	 * LOADED also saves the playlist and updates the controls, while EXPANDED stops the spinner.
	 * NOT_LOADED starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelsazo.Dubstep.Radio.Radio76010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean changeMainPlaylist = false;
				// Decided before playlist is replaced: the service receives the new list only if
				// it had none or was playing the old one.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					changeMainPlaylist = true;
				}
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio76010_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);

					updateList();

					// Save the new playlist to prefs
					savePlaylist();
					if(changeMainPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Updates the controls, and restarts the blink if the service is paused on
					// this playlist.
					refreshPlaybackUi();
					if(audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if(blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.pelsazo.Dubstep.Radio.Radio76010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist, the playlist is expanded from the resources
				// instead.
				refreshPlaylist();
			} else if ("com.pelsazo.Dubstep.Radio.Radio76010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean changeMainPlaylist = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
					changeMainPlaylist = true;
				}
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio76010_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					syncServicePlaylist(playlist);

					updateList();

					if(changeMainPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.pelsazo.Dubstep.Radio.Radio76010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pelsazo.Dubstep.Radio.Radio76010.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is a PlaylistStatus name. Only ERROR_EXPANDING has an effect,
				// which is to stop the spinner.
				String status = intent.getStringExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
				if(status != null) {
					PlaylistStatus pstat = PlaylistStatus.valueOf(status);
					switch (pstat) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!"com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Pause shows only while this playlist is the one playing; otherwise play shows, even while
	 * another screen's track is running.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio76010.this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Radio76010.this, audioService.getClass()));
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Radio76010.this, audioService.getClass()));
				}
			} else if(id == R.id.prev) {
				if(isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Radio76010.this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.previous();
					// Without the service, the selection moves locally, and every row is redrawn
					// so the new current index shows.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio76010.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Radio76010.this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio76010.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
				if(currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Currently sequential; going to random
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// Currently random; going to sequential
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// The button steps on from the mode setRepeatMode stored last.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				switch(repeatMode) {
					case OFF: {
						// One time through -> Repeat just this track
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						// Repeat just this track -> Repeat all tracks
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						// Repeat all tracks -> back to one time through
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * A single Toast is reused, so each new message replaces the previous one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Applies the mode to the service and the local playlist, then stores its name under
	 * REPEAT_MODE, where the repeat indicator in onClick reads it back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * A named preferences file, unlike the per-activity getPreferences used for listIndex.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * The saved preference wins. Without one, the local playlist's mode is used, then the
	 * service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if(mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	/**
	 * Sets shuffle on the local playlist and on the service's playlist (which may be the same
	 * object), then stores it under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Playback controls and broadcast handling use this check to ignore a service that is playing
	 * another playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem details = playlist.getItem(position);
			if (details != null) {
				menu.setHeaderTitle(details.title);
				menu.add(CONTEXT_MENU_GROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on phone-capable devices. isPhoneCapable also
			// returns true when no TelephonyManager is available.
			if(ringtoneMenuEnabled && isPhoneCapable()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
			// Downloadable tracks get the cache entries that onContextItemSelected handles.
			if(details != null && details.isDownloadable() && !details.type.isLiveStream()) {
				// Group ids 11, 12, 13, 18 and 19 match the download-and-play, download, cancel,
				// reset and delete branches of onContextItemSelected.
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				menu.add(18, position, 0, R.string.audio_context_menu_reset);
				menu.add(19, position, 0, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateContextMenu; NO_POSITION is passed to the
		// base class.
		int position = item.getItemId();
		if(position == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch(group) {

			case CONTEXT_MENU_GROUP_RINGTONE: {
				if(ringtoneMenuEnabled) {
					// On Android M and later, writing system settings needs a separate user grant.
					// Without it, the choice is stored and the user is sent to the settings screen
					// first.
					if(canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_NOTIFICATION: {
				if(notificationMenuEnabled) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_ALARM: {
				if(alarmMenuEnabled) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_ALARM, position);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_SHARE: {
				if(shareMenuEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String description = buildNowPlayingText(item2);
							if(description.length() == 0) {
								description = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			}

			case CONTEXT_MENU_GROUP_TRACKINFO: {
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if(item2 != null) {
						item2.type.isLiveStream();
						// The item is stored before showDialog so that onPrepareDialog, which
						// starts the lookup, can find it.
						trackInfoItem = item2;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			case 11: {
				// Download the track, then play it
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if(item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// The two PendingIntents get distinct request codes from
						// IdGenerator.next(). Intents that differ only in extras would otherwise
						// resolve to the same PendingIntent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item2.title;
						Intent playIntent = new Intent("com.pelsazo.Dubstep.Radio.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 3);
						if(currentPlaylist != null) {
							playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio76010_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) {
							playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TITLE", title);
						}
						// Besides the track index, playlist id and title, the play intent carries
						// a PendingIntent for the manager's LOAD action on this screen's playlist
						// file.
						Intent loadIntent = Radio76010_PlaylistManager.newLoadIntent(this, PLAYLIST_PREF_FILE);
						playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(autoplayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}
						// Uses the bound cache service directly when it is connected; otherwise it
						// starts the service with a DOWNLOAD intent carrying the same URI and
						// autoplay intent.
						if(cacheService != null) {
							cacheService.queueDownload(item2.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item2.uri);
							downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			case 12: {
				// Download the track only
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if(item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if(cacheService != null) {
							cacheService.download(item2.uri);
						} else {
							Intent downloadIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item2.uri);
							downloadIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}

			case 13: {
				// Cancel a download
				if(playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if(item2 != null) {
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			}

			// Groups 14 and 15 both play the chosen row.
			case 14:
			case 15: {
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: {
				// Pause the current track
				if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case 17: {
				// Stop the current track
				if(audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case 18: {
				// Rewind the track to its start
				if(audioService != null && playlist != null) {
					boolean changed = false;
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if(cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if(cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if(changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: {
				// Delete the downloaded file
				if(playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if(item2 != null) {
						if(cacheService != null) {
							cacheService.deleteItem(item2.uri);
						} else {
							Intent deleteIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", item2.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager's static slot with a playlist built from the expander settings alone, with
	 * no tracks added. It then asks the manager to EXPAND the four resource arrays and save the
	 * result to the JSON file. The spinner starts at once and stops when EXPANDED or
	 * ERROR_EXPANDING arrives.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76010.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio76010_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_PATH;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio76010_PlaylistManager.setLastPlaylist(expander.build());

		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76010_track_files);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76010_track_titles);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio76010_track_descriptions);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio76010_track_types);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_PREF_FILE);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshMenu();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the new playlist, then restores the
	 * saved scroll row and handles any pending autoplay. Playback starts only when the service is
	 * stopped, or paused on another playlist, so a paused track of this list is not restarted.
	 */
	private void updateList() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio76010);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if(playlist != null && audioService != null) {
			// autoPlayTrack takes precedence over playFirstPending, and both are cleared once
			// handled, whether or not a track started. Without a playlist or service, the flags
			// stay set for onServiceConnected.
			if (autoPlayTrack >= 0) {
				boolean mainPlaylistIsThis = playlist.isSameAs(audioService.getPlaylist());
				if((audioService.isStopped()) || (audioService.isPaused() && !mainPlaylistIsThis)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(playFirstPending) {
				boolean mainPlaylistIsThis = playlist.isSameAs(audioService.getPlaylist());
				if((audioService.isStopped()) || (audioService.isPaused() && !mainPlaylistIsThis)) {
					playTrack(0);
				}
			}
			else {
				return;
			}
			playFirstPending = false;
		}
	}

	/**
	 * Selects the row. Then, if the adapter has an item there and the service is known, it hands
	 * the playlist to the service and sends a play intent with the index.
	 */
	private void playTrack(int position) {
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playItem = null;
		if(adapter != null) {
			playItem = adapter.getItem(position);
		}
		if(playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio76010.this, audioService.getClass());
			playIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX", position);
			startService(playIntent);
			trackTitleView = null; // might need to reacquire
			if(!serviceBound) {
				// If the service is not bound, the play intent is reused to bind, so
				// onServiceConnected syncs the controls; when already bound, the controls are
				// refreshed directly.
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Asks the manager to LOAD the JSON file with the given maximum age; PlaylistManagerReceiver
	 * handles the resulting broadcasts.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.pelsazo.Dubstep.Radio.Radio76010.PlaylistManager.action.LOAD", null, this,
				Radio76010_PlaylistManager.class);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_PREF_FILE);
		intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * True only when the cache service is bound and the file at its mapped path exists; a null or
	 * empty name counts as not cached.
	 */
	private boolean isFileCached(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Brings the cache state of the playlist's items up to date with the files and the player.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Set by cacheConnection before execute(). The task reads the activity's playlist and
		 * services directly from the background thread.
		 */
		Radio76010 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;
			Playlist current = activity.playlist;
			if(current != null && activity.cacheService != null) {
				boolean isOnWifi = NetworkState.isStorageAvailable();
				boolean canDownload = NetworkState.isAutoDownloadEnabled();
				if(activity.audioService != null) {
					boolean mainPlaylistIsThis = current.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current track, so no row is treated as playing.
					AudioItem audioTrack = mainPlaylistIsThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = current.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = current.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean matches = item.isSameAs(audioTrack);
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItemInfo(uri);
								// A saved item loses its saved flag when the isOnWifi check fails
								// or its file is missing. A DOWNLOADED item becomes saved if both
								// hold, and otherwise goes back to NONE.
								if (cacheItem.saved) {
									if (!(isOnWifi && activity.isFileCached(cacheItem.fileName))) {
										// If the file was removed, get rid of its 'cached' flag
										activity.cacheService.setItemSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isOnWifi && activity.isFileCached(cacheItem.fileName)) {
										// If the track was in cache, set its flag as cached
										activity.cacheService.setItemSaved(uri, true);
									} else {
										// If the cache file no longer exists to support it, erase its existence
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are downloaded now if auto-download is enabled.
								// PLAYING or STREAMING marks on rows the service is not playing
								// are reset to STOPPED.
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!mainPlaylistIsThis || !matches)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The row matching the service's current track gets STREAMING, PLAYING
							// or PAUSED. When the service is in none of those states, the loop
							// moves on without a mark.
							if (mainPlaylistIsThis && matches) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									playState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.cacheService.setItemStatus(uri, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service, only the file bookkeeping runs and play states
					// are left untouched.
					int count = current.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = current.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItemInfo(uri);
								if (cacheItem.saved) {
									if (isOnWifi && activity.isFileCached(cacheItem.fileName)) {
										continue;
									}
									// If the cache file no longer exists to support it, erase its existence
									activity.cacheService.setItemSaved(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isOnWifi && activity.isFileCached(cacheItem.fileName)) {
										// If the track was in cache, set its flag as cached
										activity.cacheService.setItemSaved(uri, true);
									} else {
										// If the cache file no longer exists to support it, erase its existence
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			Boolean result = new Boolean(changed);
			return result;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// Redraws only when something changed and the task was not cancelled by onStop.
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	// Constants
	static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. onContextItemSelected switches on these together with the literal
	 * ids 11 to 19.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACKINFO = 6;

	/**
	 * These request codes also select the ringtone type in setRingtoneWithPermission and
	 * onRequestPermissionsResult; 50 identifies the return from the write-settings screen.
	 */
	static final int REQUEST_SET_RINGTONE = 1;
	static final int REQUEST_SET_NOTIFICATION = 2;
	static final int REQUEST_SET_ALARM = 3;
	static final int REQUEST_MODIFY_SETTINGS = 50;

	private static boolean controlsEnabled = true;

	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	// Preference keys
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Used as the expander path for both the static playlist and the refresh seed.
	 */
	private static final String PLAYLIST_PATH = "Radio76010/radio_playlist_403328_432666_76010";
	/**
	 * The file name passed to the manager for LOAD, SAVE and EXPAND, and to the LOAD
	 * PendingIntent.
	 */
	private static final String PLAYLIST_PREF_FILE = "Radio76010_playlist.json";

	// Members
	int themeColor = -1;
	/**
	 * -1 means no ringtone request is pending. Both fields are set by setRingtoneWithPermission or
	 * requestWriteSettingsPermission and cleared once a result or cancellation arrives.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private PlayerType playerType = PlayerType.STREAM;
	private PlaylistLoader cacheLoader;

	private int toolbarColor;
	private int textColor = -0x20000001;
	private int tintColor = -0x20000001;

	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding
	 * covers the time between bindService and the connection.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;

	private CacheSyncTask cacheTask;
	AudioItem trackInfoItem;

	private boolean playlistExpandable;
	private boolean playFirstPending;
	private boolean retaining;
	private int rotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread with the activity; track-info callbacks post their dialog changes
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the time label between visible and invisible, which produces the blink
	 * while paused. Callers make the label visible again after stopping the blinker.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
			public void run() {
				if(currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	private int autoPlayTrack = -1;

	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile because the stream lookup's error callback can write it from outside the UI thread,
	 * while isNewPage reads it on the UI thread.
	 */
	volatile String lastBadPage;

	/**
	 * On connect, the service reference comes from the binder's serviceRef and the controls are
	 * synced. The playlists are then reconciled: an empty service receives this playlist, and a
	 * matching one replaces the local object so both share state. Pending autoplay then starts,
	 * without the stopped-or-paused check that updateList applies.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();
			if(audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinker != null) {
					blinker.start();
				}
			}
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					// The service has an empty playlist, so give it the current one
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// The service already has a playlist, so check if it is the same playlist
					if(playlist.isSameAs(servicePlaylist)) {
						// If it is, use the pre-existing one.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if(playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its last reference.
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// On each connection, the service is set to the shared cache file and mergeCache is
			// called with this screen's cache file, then a fresh CacheSyncTask runs.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCache("Radio76010_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio76010.this;
			cacheTask.execute();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Runs once a second while the service is playing. It updates the seek bar, if one is held,
	 * and the time label, and stops rescheduling itself as soon as isPlaying is false.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if(audioService == null) {
				return;
			}

			if(seekBar != null) {

				int position = audioService.getPosition();
				if(position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}

			} else {
				int position = audioService.getPosition();
				if(position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				} else {
					setCurrentTime("0:00");
				}
				if(audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Ignores every broadcast while the service plays another playlist. STATE_CHANGED maps each
	 * PlaybackState onto the controls and redraws the list, POSITION_CHANGED updates progress, and
	 * NOW_PLAYING_TEXT_CHANGED and ERROR change the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingThisPlaylist()) {
				// The service is in use by another playlist
				return;
			}
			if("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
				intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);
				// The state extra is a PlaybackState name.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
				switch(newState) {
					case Preparing: {
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused keeps the last time on screen and starts the blink.
					case Paused: {
						updatePlayPauseButtons(false);
						if(blinker != null) {
							blinker.start();
						}
						break;
					}
					case Stopped: {
						if(seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Stopping clears the track title but keeps the "no track" placeholder.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newTitle = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
				// An empty text shows the "no track" placeholder. A non-empty title that arrives
				// while the service is stopped is blanked, unless the current status is null or
				// already the placeholder.
				if(newTitle != null && newTitle.length() != 0) {
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						newTitle = "";
					}
				} else {
					newTitle = getString(R.string.no_track);
				}
				setTrackTitle(newTitle);
			} else if("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Example: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)", with the
	 * URI appended after a space when the item has a shareable URL. Without a title, the URI alone
	 * is used. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if(hasArtist) {
						details += artist;
						if(hasAlbum) {
							details += ", " + album;
						}
						if(hasYear) {
							details += ", " + year;
						}
					} else if(!hasAlbum) {
						if(hasYear) {
							details += year;
						}
					} else {
						details += album;
						if(hasYear) {
							details += ", " + year;
						}
					}
					title = details + ")";
				}
				text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise it sets
	 * progressWhenReady so that onCreateOptionsMenu starts it.
	 */
	private void updateRefreshMenu() {
		boolean pending;
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// Applied once the menu has been created
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void stopRefreshAnimation() {
		if(refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * -1 asks for the toolbar theme's text colour, and if that theme attribute is missing,
	 * textColor keeps its previous value. textColor is then applied to the play, pause and stop
	 * icons and to the title and time labels.
	 */
	private void applyThemeColor(int fColor) {
		if(fColor == -1) {
			int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeAttr != 0) {
				fColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
				this.textColor = fColor;
			}
		} else {
			this.textColor = fColor;
		}
		this.tintColor = this.textColor;
		int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeAttr != 0) {
			this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeAttr), this.textColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(this.textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(this.textColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if(imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Also needs WRITE_EXTERNAL_STORAGE. Without it, the choice stays in the pending fields and
	 * the runtime request is made, preceded by an explanatory dialog when Android suggests a
	 * rationale; onRequestPermissionsResult then resumes the choice. If the permission is already
	 * granted, the matching type is set at once and the pending fields are cleared.
	 */
	private void setRingtoneWithPermission(int setting, int position) {
		pendingRequestCode = setting;
		pendingItemIndex = position;
		// Do we have this permission?
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain it to the user
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio76010.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// Ask for permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, setting);
			}
			return;
		}
		switch(setting) {
			case REQUEST_SET_RINGTONE: {
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_SET_NOTIFICATION: {
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_SET_ALARM: {
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	// Request user permission to modify system settings
	private void requestWriteSettingsPermission(int setting, int position) {
		// Remembered until the settings screen returns in onActivityResult
		pendingRequestCode = setting;
		pendingItemIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
						startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * The same listener receives both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			// Permission is always granted on older versions
			return true;
		}
	}


	/**
	 * Requires mounted external storage and a valid item that is not a live stream; a ringtone
	 * also needs a phone-capable device. The work itself runs in SetRingtoneService, which
	 * receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(int index, int type) {
		String storageState = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(storageState)) {
			if(playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem item = null;
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					} else if(!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					} else {
						Intent ringtoneService = new Intent(this, SetRingtoneService.class);
						ringtoneService.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneService.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneService.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneService);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The view is cached lazily. statusText is updated even when no view exists, so
	 * onSaveInstanceState still saves it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types offered by the context menu are accepted; any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
}
