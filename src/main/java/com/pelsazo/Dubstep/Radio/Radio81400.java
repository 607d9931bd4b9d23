/*
 * Runs a radio station screen: a list of stations or tracks in a RecyclerView, playback controls,
 * an options menu and per-row context menus, while separate services do the real work. The
 * playlist either comes from resource arrays built on the spot or, when those arrays need
 * expanding, from Radio81400_PlaylistManager, which loads, expands and saves it as a JSON file and
 * answers with local broadcasts. onStart binds AudioService and AudioCacheService and registers
 * four LocalBroadcastManager receivers, and onStop undoes each step, so service and receiver
 * fields are usable only between the two. Once the lists match, the playlist field is the same
 * object AudioService holds, so both sides see one current index. Ringtone actions walk a chain of
 * permission requests whose target waits in two pending fields, and track-info actions run an
 * async fetch behind a progress dialog before showing an info dialog.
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
 * Acts as click listener for the control buttons and as item-click and context-menu listener for
 * PlaylistAdapter, which is given this activity three times when initRecycler creates it.
 */
public class Radio81400
    extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Keys in the activity's own preferences (getPreferences), written by saveListIndex on pause
     * and on refresh; initRecycler reads LIST_INDEX back to scroll the list to the row that was
     * first fully visible.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * The group ID chooses the action, while each entry's item ID carries the playlist position of
     * the row; onContextItemSelected switches on the group and looks the track up by that
     * position. The cache actions use the literal groups 11, 12, 13, 18 and 19 instead of named
     * constants.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP_ID  = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP_ID= 2;
    private static final int CONTEXT_MENU_ALARM_GROUP_ID     = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID     = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID= 6;

    /**
     * Managed dialog IDs for showDialog, built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID            = 2;
    private static final int PROGRESS_DIALOG_ID              = 3;

    /**
     * Codes 1 to 3 name the sound slot a track should go to. They are passed to requestPermissions
     * unchanged and mapped back to RingtoneManager types by requestStoragePermission and
     * onRequestPermissionsResult, so they must stay distinct from each other.
     */
    private static final int MEDIA_STORE_PERMISSION_FOR_RINGTONE      = 1;
    private static final int MEDIA_STORE_PERMISSION_FOR_NOTIFICATION  = 2;
    private static final int MEDIA_STORE_PERMISSION_FOR_ALARM         = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult;
     * onActivityResult acts only on this value.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST        = 50;

    private static boolean initialFlag = true;

    /**
     * One helper shared by every instance, used by isParentReachable.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string before the title is cleared.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * Set from the binder in audioServiceConnection and cleared only in onDestroy, so after onStop
     * it still points at the last bound service. Code that uses it either tests it for null or
     * goes through isPlayingThisPlaylist, which is false while it is null.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters it and sets it back to null, so a
     * repeated onStart cannot register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the result of bindService, so onStop calls unbindService only for a bind that was
     * accepted.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Most recent cache check. A new cache broadcast cancels it before starting another, and
     * onStop cancels it as well.
     */
    private Radio81400.PlaylistCacheTask cacheTask;

    /**
     * Root of the inflated track-info layout, kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * These values are what the track-info dialog shows: setTrackInfo or the TrackInfoCallback
     * fill them, onPrepareDialog displays them, and the instance state bundle carries them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means the progress dialog is up or about to be
     * prepared. It is saved in the bundle so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, cancelled on destroy and when the progress dialog is cancelled.
     */
    TrackInfoTask metadataTask;
    /**
     * Set by the StreamInfoTask error callback and read by isNewHtml; volatile makes a write from
     * another thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays must be expanded by the playlist manager. It then gates the
     * asynchronous load in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, the first track starts once both the playlist and the service exist;
     * onServiceConnected and initRecycler reset it after acting.
     */
    private boolean autoPlayPending;
    private boolean activityPaused;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Captured only when the menu keeps the refresh entry and null otherwise, in which case
     * requests to show progress are deferred.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to expand the refresh action that arrived before the menu existed;
     * onCreateOptionsMenu applies it. It is saved in the bundle so it survives rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog should be visible; its OK and cancel handlers clear it, and
     * it is saved in the bundle.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown by the adapter. It is replaced by the service's own instance when the two
     * match, and by the manager's loaded or expanded playlist when a broadcast arrives.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoadTask;
    /**
     * -1 until onCreate fills it from AppResources; it is passed back to AppResources to get the
     * station name used when sharing.
     */
    int genreId = -1;

    /**
     * Target of a ringtone request while permission dialogs are in flight: the MEDIA_STORE code
     * and the row position, each -1 when nothing is pending. Every decline, cancel and permission
     * result puts both back to -1.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionItemId = -1;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the shown one instead
     * of queuing another.
     */
    private Toast toast = null;

    /**
     * Control tint and accent colors, replaced by setRingtoneTypeColor.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * serviceBindRequested covers the gap between bindService and onServiceConnected, so onStart
     * does not bind again while a bind is pending; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the context-menu entries and the share action; nothing in the class changes
     * them after these initializers.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Visibility that the next blink tick applies to the time text.
     */
    private boolean blinkVisible = false;

    /**
     * Created with no Looper argument while the activity is built, so it posts to the main thread;
     * async callbacks use it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    private int rotationAtCreate = -1;

    /**
     * View references found lazily with findViewById; onStop drops seekBar and trackTitleView so
     * they are looked up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Row to play as soon as playlist and service are ready, taken from the AutoPlayTrack intent
     * extra; -1 means none, and it goes back to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * The small overrides below answer fixed questions from the base activity about layout,
     * toolbar, parent navigation and analytics labels.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81400_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the screen, restores saved state, then gets the playlist either directly or through
     * the manager service. Binding the services is left to onStart, so nothing of playback shows
     * here beyond the restored title.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio81400_activity_title);

        // Swaps the stub for the radio control bar; View.NO_ID keeps the ID that the inflated root
        // has in its layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            int layoutToUse = R.layout.radio_controls;
            stub.setLayoutResource(layoutToUse);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be set. Each one found gets this activity as listener, and
        // onClick tells them apart by view ID.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no station chosen yet; it is replaced by the AppResources default.
        if (genreId == -1) {
            genreId = AppResources.getThemeId(this);
        }

        // Preserve state when orientation changes
        boolean gettingTrackInfo = false;
        // Restores the fields written by onSaveInstanceState. A non-null pending track means a
        // fetch was running, which later relaxes the playlist age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent playbackIntent = getIntent();
        if (playbackIntent != null) {
            // -1 when the extra is absent, which leaves autoplay off.
            autoPlayTrack = playbackIntent.getIntExtra("AutoPlayTrack", -1);
            playbackIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, either start a load (expandable arrays) or build the playlist
        // in place. When it is busy, only the refresh state is restored, and the result arrives
        // through PlaylistManagerReceiver once onStart registers it.
        if (! Radio81400_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio81400_track_types, R.array.Radio81400_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;

                // 1000 * 60 * 60 * 24 = 86,400,000, well inside int range, so the product does not
                // overflow before it widens to long.
                long desiredMaxAge = 1000 * 60 * 60 * 24; // 24 hours in milliseconds
                if (showingTrackInfo || gettingTrackInfo) {
                    // While the activity is being reconstructed with track info showing,
                    // any saved playlist is acceptable.
                    desiredMaxAge = 0;
                }

                // The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED; until then playlist is null and the list has no adapter.
                requestPlaylistLoad(desiredMaxAge);
            } else {
                // Non-expandable case: the tracks are read straight from the four resource arrays,
                // with shuffle from preferences and repeat off, and the list is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio81400/radio_playlist_403328_432666_81400";
                // addTracks returns the expander to keep using, so the result is reassigned.
                expander = expander.addTracks(
                    this,
                    R.array.Radio81400_track_files,
                    R.array.Radio81400_track_titles,
                    R.array.Radio81400_track_descriptions,
                    R.array.Radio81400_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();
                initRecycler();
            }

        } else {
            // On a fresh start the refresh flag is computed here; after recreation it came from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio81400_track_types, R.array.Radio81400_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }

            // An expansion is already running, so progress is shown in the refresh slot, or
            // deferred if the menu does not exist yet.
            if (Radio81400_PlaylistManager.isExpanding(this)) {
                hideRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotationAtCreate = d.getRotation();
        }

        // Take the control colors from the toolbar theme
        setRingtoneTypeColor(-1);

    }

    /**
     * Palette callback from the base activity. -1, the int value of 0xFFFFFFFF, means no swatch,
     * so the control bar keeps its background; the text color is passed on and the same value is
     * handled there.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != 0xFFFFFFFF) {
            toolbarColor = backgroundColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        
        setRingtoneTypeColor(textColor);
    }

    /**
     * Tints the play, pause and stop images and colors the title and time text with primaryColor.
     * A textColor of -1 takes the text color of the toolbar theme instead; if that theme attribute
     * resolves to 0, primaryColor keeps its previous value.
     */
    private void setRingtoneTypeColor(int textColor) {
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

        if (textColor != 0xFFFFFFFF) {
            primaryColor = textColor;
        } else {
            // A value of -1 means no swatch color. In that case, we use the color
            // from the toolbar theme.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }

        // Accent defaults to the primary color and is replaced by the theme's accent when a
        // toolbar theme exists.
        accentColor = primaryColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, mode);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, mode);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView resetImage = (ImageView) findViewById(R.id.stop);
        if (resetImage != null) {
            resetImage.setColorFilter(primaryColor, mode);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int msgId;
        switch (ringtoneType){
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(msgId);
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a null manager
     * also counts as a phone. Example: a device reporting PHONE_TYPE_NONE returns false and so
     * gets neither the ringtone entry nor a ringtone set.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From API 23, writing system settings needs the special grant checked here; below that, the
     * grant comes with the app.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of the ringtone chain when system settings are not writable. The target is stored
     * and OK opens the system screen for this package; its result reaches onActivityResult, which
     * continues with the storage permission. Any other button, or a cancel, drops the target.
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int itemId) {
        pendingPermissionRequestCode = permissionRequestCode;
        pendingPermissionItemId = itemId;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.pelsazo.Dubstep.Radio"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequestCode = -1;
                            pendingPermissionItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequestCode = -1;
                    pendingPermissionItemId = -1;
                }
            }
        );
    }

    /**
     * Last step of the ringtone chain. The checks run in order: external storage mounted, playlist
     * present, valid index, not a live stream, and a phone for ringtones; each failure shows a
     * toast. On success SetRingtoneService receives the item, the playlist folder and the type,
     * and reports back by local broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }

                if (item != null) {

                    // A live stream has no finite file to copy, so it cannot become a sound.
                    if (item.type.isLiveStream()) {

                        String typeName = ringtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(Radio81400.this, msg, Toast.LENGTH_LONG).show();

                    } else {

                        // Setting a ringtone needs a phone
                        if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                            Toast.makeText(
                                Radio81400.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        } else {
                            Intent intent = new Intent(Radio81400.this, SetRingtoneService.class);
                            intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);

                        }
                    }
                } else {
                    Toast.makeText(
                        Radio81400.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    Radio81400.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {

            String typeName = ringtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Radio81400.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of the ringtone chain. The first parameter carries a MEDIA_STORE code (1 to 3),
     * not a RingtoneManager type. Without the storage grant the code goes to requestPermissions,
     * after a rationale dialog when the platform asks for one, and the result lands in
     * onRequestPermissionsResult. With the grant, the switch maps the code directly; for example 2
     * becomes TYPE_NOTIFICATION.
     */
    private void requestStoragePermission(int ringtoneType, int itemId) {
        pendingPermissionRequestCode = ringtoneType;
        pendingPermissionItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener(){
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionRequestCode still holds the code stored on
                                    // entry, since only a decline or cancel resets it.
                                    ActivityCompat.requestPermissions(
                                        Radio81400.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequestCode = -1;
                                    pendingPermissionItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequestCode = -1;
                            pendingPermissionItemId = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case MEDIA_STORE_PERMISSION_FOR_RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MEDIA_STORE_PERMISSION_FOR_NOTIFICATION:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MEDIA_STORE_PERMISSION_FOR_ALARM:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request finished synchronously, so nothing is pending any more.
            pendingPermissionRequestCode = -1;
            pendingPermissionItemId = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps, which press no button.
     */
    private void showPermissionDialog(
        String msg,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Handles only the write-settings screen. Its result code is not used: canWriteSettings is
     * asked again, and the chain moves on to the storage permission only if the grant exists and a
     * target is still pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequestCode != -1 && pendingPermissionItemId != -1) {
                        requestStoragePermission(pendingPermissionRequestCode, pendingPermissionItemId);
                    }
                } else {
                    pendingPermissionRequestCode = -1;
                    pendingPermissionItemId = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * The result carries only the request code, so the row comes from pendingPermissionItemId. An
     * empty grantResults array, as after an interrupted request, sets nothing. The pending target
     * is cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case MEDIA_STORE_PERMISSION_FOR_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MEDIA_STORE_PERMISSION_FOR_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MEDIA_STORE_PERMISSION_FOR_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequestCode = -1;
        pendingPermissionItemId = -1;
    }


    /**
     * Each tick applies blinkVisible and then flips it, so consecutive ticks alternate the time
     * text between visible and invisible; it runs while playback is paused.
     */
    private BlinkTimer blinkController = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    int visibility = View.INVISIBLE;
                    if (blinkVisible) {
                        visibility = View.VISIBLE;
                    }
                    timeCurrentView.setVisibility(visibility);

                    blinkVisible = ! blinkVisible;
                }
            }
        }
    );

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stopping always leaves the time text visible, so a blink stopped mid-cycle cannot leave it
     * hidden.
     */
    private void stopBlink() {
        if (blinkController != null) {
            if (timeCurrentView != null) {
                blinkController.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Reads the service position, shows it, and reposts itself every 1000 ms while the service is
     * playing; once playback stops the chain ends until updatePlayback starts it again. A position
     * of -1 means none is known and shows 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Keep updating only while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Details in parentheses follow the title, comma-separated
     * in the order artist, album, year, skipping empty ones: title Song with artist A and year
     * 1999 gives Song (A, 1999). An item with a shareable URL gets its URI appended after a space.
     * With no title the URI alone is used, and the result is always wrapped in the listening_to
     * string.
     */
    private String formatPlaybackTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Append the known details as a comma-separated list in parentheses
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to load the saved playlist file only if it is no older than maxAge
     * milliseconds; the outcome arrives as a broadcast to PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
            "com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.action.LOAD",
            null,
            this,
            Radio81400_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio81400_playlist.json");
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds the menu for one row, and each entry's item ID is that row position. An invalid
     * position or a missing playlist gives an empty menu. An item that cannot be fetched gets a
     * generic header and no track-info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(
                        CONTEXT_MENU_TRACK_INFO_GROUP_ID,
                        position,
                        0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only on devices with phone service, matching the check in
                // setRingtone.
                if (ringtoneMenuEnabled && isCellularPhone()) {
                    menu.add(
                        CONTEXT_MENU_RINGTONE_GROUP_ID,
                        position,
                        0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled){
                    menu.add(
                        CONTEXT_MENU_NOTIFICATION_GROUP_ID,
                        position,
                        0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(
                        CONTEXT_MENU_ALARM_GROUP_ID,
                        position,
                        0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(
                            CONTEXT_MENU_SHARE_GROUP_ID,
                            position,
                            0, R.string.audio_context_menu_share);
                }
                // Cache entries for files that can be downloaded; live streams have no end.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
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
     * Routes a context-menu choice by group ID. The labeled outer switch lets nested cases leave
     * both switches with break groupSwitch, while a plain break inside the nested switch runs the
     * analytics calls first. Apart from an item ID of -1 and the nested default, every path ends
     * in return true. Track info is handled outside the switch: the item goes into
     * pendingTrackItem, the progress dialog is shown, and onPrepareDialog starts the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId != -1) {

            int groupId = item.getGroupId();
            if (groupId != CONTEXT_MENU_TRACK_INFO_GROUP_ID) {
                groupSwitch:
                switch (groupId) {
                    // Ringtone, notification and alarm share one flow: the write-settings grant
                    // first, then storage, then setRingtone with the stored row.
                    case CONTEXT_MENU_RINGTONE_GROUP_ID: {
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(
                                    MEDIA_STORE_PERMISSION_FOR_RINGTONE, itemId);
                            } else {
                                requestWriteSettingsPermission(
                                    MEDIA_STORE_PERMISSION_FOR_RINGTONE, itemId);
                            }
                            return true;
                        }
                        break;
                    }

                    case CONTEXT_MENU_NOTIFICATION_GROUP_ID: {
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(
                                    MEDIA_STORE_PERMISSION_FOR_NOTIFICATION, itemId);
                            } else {
                                requestWriteSettingsPermission(
                                    MEDIA_STORE_PERMISSION_FOR_NOTIFICATION, itemId);
                            }
                            return true;
                        }
                        break;
                    }

                    case CONTEXT_MENU_ALARM_GROUP_ID: {
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(
                                    MEDIA_STORE_PERMISSION_FOR_ALARM, itemId);
                            } else {
                                requestWriteSettingsPermission(
                                    MEDIA_STORE_PERMISSION_FOR_ALARM, itemId);
                            }
                            return true;
                        }
                        break;
                    }

                    // Shares the row's formatted title as plain text, falling back to the station
                    // name when nothing was formatted; without a playlist or item only an error
                    // toast is shown.
                    case CONTEXT_MENU_SHARE_GROUP_ID: {
                        if (shareMenuEnabled) {
                            Intent sendIntent = null;

                            if (playlist != null) {
                                AudioItem playbackItem = playlist.getItem(itemId);
                                if (playbackItem != null) {
                                    String dataToShare = formatPlaybackTitle(playbackItem);
                                    if (dataToShare.length() == 0) {
                                        String stationName = AppResources.getAppName(this, genreId);
                                        dataToShare = getString(R.string.listening_to, stationName);
                                    }
                                    sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, dataToShare);
                                } else {
                                    Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            }

                            if (sendIntent != null) {
                                startActivity(sendIntent);
                                return true;
                            }
                        }
                        break;
                    }

                    default: {
                        switch (groupId) {
                            // Download and play: a PLAY intent for AudioService with the row index
                            // is wrapped in a PendingIntent and handed to the cache service, which
                            // can start playback once the file is downloaded.
                            case 11: {
                                if (playlist != null) {
                                    AudioItem playbackItem = playlist.getItem(itemId);
                                    if (playbackItem != null && playbackItem.isDownloadable()
                                            && !playbackItem.type.isLiveStream()) {

                                        // Each PendingIntent gets a fresh request code. With flags
                                        // 0, the platform would otherwise hand back an existing
                                        // PendingIntent for an equal intent and keep its old
                                        // extras.
                                        int intentRequestCode = IdGenerator.next();

                                        Playlist pending = playlist;
                                        String title = playbackItem.title;

                                        Intent playIntent = new Intent(
                                            "com.pelsazo.Dubstep.Radio.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                                        playIntent.putExtra(
                                            "com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX",
                                            itemId);
                                        playIntent.putExtra(
                                            "com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE",
                                            3);
                                        if (pending != null) {
                                            playIntent.putExtra(
                                                "com.pelsazo.Dubstep.Radio.extra.PLAYLIST_ID",
                                                pending.id);
                                        }

                                        playIntent.putExtra(
                                            "com.pelsazo.Dubstep.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio81400_PlaylistManager.getPrefix());

                                        if ((title != null) && ! title.isEmpty()) {
                                            playIntent.putExtra(
                                                "com.pelsazo.Dubstep.Radio.extra.TITLE",
                                                title);
                                        }

                                        // The play intent also carries a PendingIntent that starts
                                        // the manager's load of the same playlist file.
                                        Intent loadIntent = Radio81400_PlaylistManager.createLoadIntent(this, "Radio81400_playlist.json");
                                        playIntent.putExtra(
                                            "com.pelsazo.Dubstep.Radio.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                        PendingIntent pi = PendingIntent.getService(
                                            this,
                                            intentRequestCode,
                                            playIntent,
                                            0);

                                        // A bound cache service is called directly; otherwise the
                                        // request goes out as a DOWNLOAD intent with the autoplay
                                        // extras. Both paths break to the analytics step.
                                        if (pi != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.queueDownload(playbackItem.uri, false, true, pi);
                                                break;
                                            }
                                            Intent queueIntent = new Intent(
                                                "com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                            queueIntent.putExtra(
                                                "com.pelsazo.Dubstep.Radio.extra.FROM_URI",
                                                playbackItem.uri);
                                            queueIntent.putExtra(
                                                "com.pelsazo.Dubstep.Radio.extra.AUTOPLAY",
                                                true);
                                            queueIntent.putExtra(
                                                "com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT",
                                                pi);
                                            startService(queueIntent);
                                            break;
                                        }

                                        Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            }

                            // Download only: the same two paths as above, with no play intent and
                            // autoplay false.
                            case 12: {
                                if (playlist != null) {
                                    AudioItem playbackItem = playlist.getItem(itemId);
                                    if (playbackItem != null && playbackItem.isDownloadable()
                                            && !playbackItem.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(playbackItem.uri);
                                            return true;
                                        }
                                        Intent queueIntent = new Intent(
                                            "com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                        queueIntent.putExtra(
                                            "com.pelsazo.Dubstep.Radio.extra.FROM_URI",
                                            playbackItem.uri);
                                        queueIntent.putExtra(
                                            "com.pelsazo.Dubstep.Radio.extra.AUTOPLAY",
                                            false);
                                        startService(queueIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            }

                            // Cancel works only through a bound cache service; without one the
                            // choice is consumed and nothing happens.
                            case 13: {
                                if ((playlist != null) &&
                                        (audioCacheService != null)) {
                                    AudioItem playbackItem = playlist.getItem(itemId);
                                    if (playbackItem != null) {
                                        audioCacheService.cancelDownload(playbackItem.uri);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            }

                            // Both groups simply play the row.
                            case 14:
                            case 15: {
                                playTrackAt(itemId);
                                break;
                            }

                            // Pause and stop act only when the service plays this playlist and the
                            // row is its current track, so another row's entry cannot touch
                            // unrelated playback.
                            case 16: {
                                boolean canPause = (audioService != null) &&
                                    (playlist != null) &&
                                    playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId);
                                if (canPause) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groupSwitch;
                            }

                            case 17: {
                                boolean canStop = (audioService != null) &&
                                    (playlist != null) &&
                                    playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId);
                                if (canStop) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break groupSwitch;
                            }

                            // Reset: for the track now playing, playback stops first and its saved
                            // progress is zeroed; for any other row only the progress is zeroed,
                            // through the cache service. The rows are redrawn if anything changed.
                            case 18: {
                                if (audioService != null && playlist != null) {
                                    boolean changed = false;
                                    if (playlist.matches(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoPlay(false);
                                        audioService.stopPlayback();
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groupSwitch;
                            }

                            // Delete uses the bound cache service when possible, otherwise a
                            // DELETE intent with the item's URI.
                            case 19: {
                                if (playlist != null) {
                                    AudioItem playbackItem = playlist.getItem(itemId);
                                    if (playbackItem != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteItem(playbackItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(
                                            "com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                        deleteIntent.putExtra(
                                            "com.pelsazo.Dubstep.Radio.extra.FROM_URI",
                                            playbackItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groupSwitch;
                            }

                            default: {
                                return super.onContextItemSelected(item);
                            }
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(PROGRESS_DIALOG_ID);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Saves what onCreate restores. The dialog's scroll offset is written only while the info
     * dialog shows and its scroll view exists; otherwise the restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position before the activity may be killed.
        saveListIndex();
        activityPaused = false;
    }

    /**
     * Runs after the activity was stopped. For an expandable playlist the manager's stored status
     * decides: EXPANDED expands again from resources, and SAVED reloads the file with a 24-hour
     * limit (86,400,000 ms, as in onCreate). Other statuses load nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio81400_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromIntent();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Share is forced into the toolbar with its own icon when enabled and removed otherwise. The
     * refresh entry is kept only when needRefreshAction is set, and a deferred progress request is
     * applied once that item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                hideRefreshAction();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view; without the item, the request waits in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else {

            // Wait until the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view and drops any deferred request, so a later menu build does
     * not expand it again.
     */
    private void hideProgressAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * skipCallSuper false passes the item to the base class as well; shuffle items, repeat items
     * with no playlist, and unknown IDs go there. Everything else is consumed here and returns
     * true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean skipCallSuper = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                skipCallSuper = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                skipCallSuper = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    skipCallSuper = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    skipCallSuper = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    skipCallSuper = false;
                }
                break;
            }

            // Share text priority: the service's now-playing text (unless it is the no_track
            // string) plus the current item's shareable URI; else the playlist's current item;
            // else the station name. Example: now playing Song on a shareable item gives the
            // listening_to text for Song, a space and the URI.
            case R.id.share: {
                String dataToShare = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        ! title.equals(getString(R.string.no_track))) {
                        dataToShare = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUrl()) {
                        // Include the stream URI in what we share
                        if (dataToShare.length() > 0) {
                            dataToShare += " ";
                        }
                        dataToShare += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    dataToShare = formatPlaybackTitle(playlist.getCurrentItem());
                }

                if (dataToShare.length() == 0) {
                    String stationName = AppResources.getAppName(this, genreId);
                    dataToShare = getString(R.string.listening_to, stationName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, dataToShare);
                startActivity(sendIntent);
                break;
            }

            // Saves the scroll position, then re-expands the playlist; progress shows until
            // PLAYLIST_EXPANDED or an expand error arrives.
            case R.id.refresh: {
                saveListIndex();
                loadPlaylistFromIntent();

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }

            default : {
                skipCallSuper = false;
                break;
            }
        }

        if (! skipCallSuper) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Applies the mode to the service and the local playlist and stores its enum name under
     * REPEAT_MODE, which onClick reads back with valueOf; commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The mode goes to the local playlist, to the service's playlist (often the same object after
     * onServiceConnected) and to PLAYLIST_MODE, where getPlaybackMode finds it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the two services and registers the four receivers, each only once. updatePlayback runs
     * last: on a restart audioService still holds the reference from before onStop, so the
     * controls can refresh before the new connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                "com.pelsazo.Dubstep.Radio.audio.action.START",
                null,
                this,
                AudioService.class);
            intent.putExtra(
                "com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE",
                3);
            // The START intent carries PLAYER_TYPE 3, the same value every play intent in this
            // class carries.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                "com.pelsazo.Dubstep.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelsazo.Dubstep.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
            filter.addAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        updatePlayback();
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless the manager is already saving,
     * cancels the cache check, unbinds both services, unregisters every receiver and forgets
     * cached views. Collapsing the progress action last keeps a deferred request from expanding it
     * when the menu is rebuilt.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopBlink();
        if (playlistExpandable &&
            ! Radio81400_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // With trackTitleView null, the next updatePlayback writes the service's now-playing text
        // into the title again.
        trackTitleView = null;
        seekBar = null;

        hideProgressAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels the fetch so its callback cannot show dialogs for a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView, and its OK
     * and cancel handlers clear showingTrackInfo so it is not restored. Cancelling the progress
     * dialog stops a running fetch and removes the dialog, so the next showDialog builds a fresh
     * one; with no task running, a cancel only dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        switch (which) {
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();

                return dialog;
            }
            
            case PROGRESS_DIALOG_ID: {
                ProgressDialog fragment = new ProgressDialog(this);
                fragment.setMessage(getString(R.string.getting_track_info));
                fragment.setIndeterminate(true);
                fragment.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });

                return fragment;
            }
        }

        return super.onCreateDialog(which);
    }

    /**
     * Runs on every showDialog and on restore. The info dialog gets one row per field: heading,
     * divider and text are shown when the field is non-empty and all three are GONE otherwise,
     * while the title falls back to track_has_no_title. The progress dialog starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);

        if (which == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        String msg = getString(R.string.track_has_no_title);
                        titleText.setText(msg);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the dialog
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // at once would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else 
        if (which == PROGRESS_DIALOG_ID) {
            // Starts here (when we 'Get track info')
            final AudioItem item = pendingTrackItem;
            // Three fetch paths: a live stream uses StreamInfoTask unless its URI equals
            // lastBadHtml, an asset is opened from the app's assets, and any other URI uses
            // RemoteInfoTask. Each task is stored in metadataTask so cancel and destroy can stop
            // it.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml is not fetched again. It goes straight
                    // to the info dialog with TrackInfo2.empty(), which setTrackInfo treats as
                    // having no statistics.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;

                        StreamInfoTask.LoadCallback listener = new StreamInfoTask.LoadCallback(){
                            public final void onLoaded(TrackInfo2 info) {

                                showTrackInfo(item, info);

                            }

                            public final void onError(String html, int code) {
                                // Only codes -3 and -1 keep the page in lastBadHtml, so it is not
                                // asked again.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = html;
                                }
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});

                    } else {

                        // The HTML that we got is the same as last time, presume the stream is down.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoCallback listener = new TrackInfoCallback(){
                        // Clears the fetch state and removes the progress dialog before showing
                        // the result, so a later cancel finds no task to stop. Tags that were read
                        // fill artist, album and year; the statistics row stays empty and the
                        // scroll starts at the top.
                        public final void onTrackInfo(TrackInfo info) {
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                            // Found tags are shown with the item's own title and description. Tags
                            // that could not be read give the error toast.
                            if (info == null) {
                                Toast.makeText(Radio81400.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                return;
                            }
                            trackInfoTitle = item.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "F" and URI "a.mp3" give "F/a.mp3"; with a null or
                            // empty folder the URI is used alone, as is a playlist that is still
                            // loading.
                            String path = fileName;
                            if ((folder != null) && (! "".equals(folder))) {
                                path = folder + "/" + fileName;
                            }
                            // openFd throws IOException when the asset cannot be opened, for
                            // example a missing path, which drops to the catch.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            pendingTrackItem = null;

                            // Posted rather than run in place, so the dialog swap happens after
                            // the current onPrepareDialog returns; null info leaves only title and
                            // description.
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Show the track info without its metadata
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, as when a restored activity has no track, so the progress
                // dialog is removed on a later main-thread turn instead of while it is being
                // prepared.
                if (uiHandler != null) {
                    uiHandler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(PROGRESS_DIALOG_ID);
                                }
                            });
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then does the dialog work through uiHandler, so it runs on
     * the main thread whichever thread calls this: remove progress, fill the fields, reset the
     * scroll, show the info dialog.
     */
    private void showTrackInfo(
            final AudioItem item,
            final TrackInfo2 liveStreamInfo) {

        metadataTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(
                new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(PROGRESS_DIALOG_ID);
                        setTrackInfo(item, liveStreamInfo);

                        Radio81400.this.trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                        isNewHtml(item.uri);
                    }
                });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false and so goes
     * straight to the empty info.
     */
    private boolean isNewHtml(String streamUri) {
        if (streamUri != null && ! streamUri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Asks the cache service for the local path of the given string and checks that the file
     * exists; false when the service is not bound or the string is null or empty.
     */
    private boolean isFileCached(String streamUri) {
        boolean found = false;
        if ((audioCacheService != null) && (streamUri != null) && (streamUri.length() > 0)) {
            // Does the local copy of this URI exist?
            String localResourcePath = audioCacheService.getItemPath(streamUri);
            File localResource = new File(localResourcePath);
            found = localResource.exists();
        }
        return found;
    }

    /**
     * Fills the fields that onPrepareDialog shows. Artist, album and year are always emptied, so
     * their rows are hidden; only the title, the statistics block and the description remain.
     * TrackInfo2.empty() is compared by identity and counts as no statistics.
     */
    private void setTrackInfo(
            AudioItem item,
            TrackInfo2 liveStreamInfo) {

        String formattedTrackInfo = "";

        // TrackInfo2.empty() is compared by identity, so only that shared instance counts as no
        // statistics.
        if (liveStreamInfo != null && liveStreamInfo != TrackInfo2.empty()) {

            String newLine = System.getProperty("line.separator");

            if (liveStreamInfo.getSongTitle().length() > 0) {
                // Example: station title Radio with song Tune gives Radio, an empty line, then
                // Tune.
                trackInfoTitle = item.title +  newLine + newLine + liveStreamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String status = "";
            // Any nonzero status counts as online.
            if (liveStreamInfo.status != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }

            String currentListeners = getString(
                R.string.metadata_current_listeners,
                Integer.valueOf(liveStreamInfo.currentListeners),
                Integer.valueOf(liveStreamInfo.uniqueListeners));
            String peakListeners = getString(
                R.string.metadata_peak_listeners,
                Integer.valueOf(liveStreamInfo.peakListeners));
            String maxListeners = getString(
                R.string.metadata_max_listeners,
                Integer.valueOf(liveStreamInfo.maxListeners));
            String bitrate = getString(
                R.string.metadata_bitrate,
                Integer.valueOf(liveStreamInfo.bitrate));

            // Five lines: status, current and unique listeners, peak, maximum and bitrate; the
            // last has no trailing separator.
            formattedTrackInfo += status + newLine;
            formattedTrackInfo += currentListeners + newLine;
            formattedTrackInfo += peakListeners + newLine;
            formattedTrackInfo += maxListeners + newLine;
            formattedTrackInfo += bitrate;

        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = formattedTrackInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created once with empty text; later messages only replace the text.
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
     * A named preferences file shared with any code that opens the same name, unlike
     * getPreferences in saveListIndex, which is private to this activity class; it holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.pelsazo.Dubstep.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins; otherwise the local playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf accepts only ShuffleMode constant names, which is what setShuffleMode
     * stores.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode playlistMode = getPrefs().contains("PLAYLIST_MODE") ? Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", "")) : null;

        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Saves the first fully visible row, storing NO_POSITION (no row fully visible, or an empty
     * list) as 0, plus the playlist's player state and current index.
     */
    private void saveListIndex() {
        if ( layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());

                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On connect, the service reference comes from the binder and the screen is brought in line
     * with it: controls refresh, and blinking starts if this playlist is paused. A non-empty
     * matching service playlist replaces the local one so both share one object, an empty one gets
     * the local playlist, and a non-matching one is left alone. Pending autoplay then runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
            ComponentName className, IBinder binder) {

            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlayback();

            if (audioService != null &&
                    Radio81400.this.isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null) {
                if (audioService != null) {

                    Playlist svcPlaylist = audioService.getPlaylist();
                    if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                        if (playlist.matches(svcPlaylist)) {
                            playlist = svcPlaylist;

                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // A requested row wins over autoPlayPending, and both are consumed so a
                    // reconnect does not replay.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrackAt(0);
                            autoPlayPending = false;
                        }
                    }

                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at its working file and merges this screen's own cache file into
     * it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
            ComponentName className, IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Radio81400_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Marks the row current, then asks the service to play it. The item is looked up through the
     * adapter, so nothing plays before initRecycler has attached one or while no service is bound.
     * If the binding was lost, the play intent binds again; otherwise the controls refresh at
     * once.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra(
                "com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX",
                index);
            startService(intent);

            // Forces updatePlayback to write the new now-playing text into the title.
            trackTitleView = null;

            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayback();
            }
        }
    }

    /**
     * Refreshes title, time and buttons only when the service plays this playlist. The title is
     * written only when trackTitleView is null, which happens after onStop or playTrackAt, and a
     * playing service starts the one-second position updater.
     */
    private void updatePlayback() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns radio_event.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the control bar. Next and previous go to the service when it plays this playlist;
     * otherwise they only move the local playlist cursor and redraw the rows. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
     * again, starting from the stored name with OFF as default. Play hands the playlist to the
     * service with its current index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();
            Intent intent;
            if (itemId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(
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
                        Toast.makeText(
                            Radio81400.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(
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
                        Toast.makeText(
                            Radio81400.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }

            } else if (itemId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }

            } else if (itemId == R.id.indicator_repeat) {
                // The stored value must be a RepeatMode constant name, as setRepeatMode writes;
                // valueOf throws for anything else.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }

            } else if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                    // Index 0 is used when there is no playlist.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra(
                        "com.pelsazo.Dubstep.Radio.extra.TRACK_INDEX",
                        trackIndex);
                    intent.putExtra(
                        "com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE",
                        3);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
        }
    }

    /**
     * Brings the cache service's records in line with the files on disk and with the player, off
     * the main thread. The Boolean result tells onPostExecute whether to redraw the list, and a
     * cancelled task never redraws.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Activity to read from, set by AudioCacheServiceReceiver before execute.
         */
        Radio81400 radio;

        /**
         * Checks the cache state of every playlist item.
         *
         * @return true if a UI update needs to be performed, otherwise false
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist current = radio.playlist;
            Playlist currentPlaylist = current;
            boolean updateAll = false;

            // Needs both a playlist and a bound cache service; otherwise the result is false.
            if (currentPlaylist != null && radio.audioCacheService != null) {
                // When useWifi is false, every file check below counts as missing, so saved marks
                // are removed and downloaded records reset.
                boolean useWifi = NetworkState.isStorageAvailable();
                boolean cacheOverWifiOnly = NetworkState.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    boolean currentItemIsCurrentPlaylist =
                            current.matches(radio.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison is made against
                    // AudioItem.empty(); isCurrentItem only takes effect together with
                    // currentItemIsCurrentPlaylist.
                    AudioItem currentItem = currentItemIsCurrentPlaylist
                            ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = current.size();
                    // isCancelled is checked on every row, so the cancel from a newer broadcast
                    // stops this pass early.
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem audioItem = current.getItem(index);
                        if (audioItem != null) {
                            String sourceUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // For a downloaded record: a saved mark whose file is gone is removed,
                            // and an unsaved DOWNLOADED record is marked saved if its file exists
                            // or reset to NONE if not.
                            if (radio.audioCacheService.isDownloaded(sourceUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItemInfo(sourceUri);
                                if (cacheItem.saved) {
                                    boolean isCached = useWifi && radio.isFileCached(cacheItem.fileName);
                                    if (!isCached) {
                                        radio.audioCacheService.setItemSaved(sourceUri, false);
                                        updateAll = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Validate that cache file exists
                                    boolean isCached = useWifi && radio.isFileCached(cacheItem.fileName);
                                    if (isCached) {
                                        radio.audioCacheService.setItemSaved(sourceUri, true);
                                    } else {
                                        // Local file is not found
                                        radio.audioCacheService.setItemStatus(
                                            sourceUri,
                                            CacheItem.CacheState.NONE);
                                    }

                                    updateAll = true;
                                }

                                CacheItem.CacheState currentState = cacheItem.state;

                                // QUEUED items start downloading when auto-download is on and the
                                // item is a finite file; a PLAYING or STREAMING record that is not
                                // the service's current track becomes STOPPED.
                                if (cacheOverWifiOnly &&
                                        (currentState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (((currentState == CacheItem.CacheState.PLAYING) ||
                                        (currentState == CacheItem.CacheState.STREAMING)) &&
                                        (!currentItemIsCurrentPlaylist || !isCurrentItem)) {

                                    radio.audioCacheService.setItemStatus(
                                            sourceUri,
                                            CacheItem.CacheState.STOPPED);

                                    updateAll = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused, and is left as it is when stopped.
                            if (currentItemIsCurrentPlaylist && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(
                                                sourceUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(
                                                sourceUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updateAll = true;
                                } else if (radio.audioService.isPaused()) {

                                    radio.audioCacheService.setItemStatus(
                                            sourceUri,
                                            CacheItem.CacheState.PAUSED);

                                    updateAll = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the file checks run; the continue
                    // statements skip rows that need no change.
                    int count = current.size();
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem audioItem = current.getItem(index);
                        if (audioItem != null) {
                            String sourceUri = audioItem.uri;
                            if (radio.audioCacheService.isDownloaded(sourceUri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItemInfo(sourceUri);
                                if (cacheItem.saved) {
                                    if (useWifi && radio.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemSaved(sourceUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useWifi && radio.isFileCached(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemSaved(sourceUri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(
                                                sourceUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                updateAll = true;
                            }
                        }
                    }
                }
            } else if (current != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return new Boolean(updateAll);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled, a record changed, and the list view
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateAll = (Boolean) result;
            if (! isCancelled() && updateAll && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A playlist built
     * with this screen's path and modes is set as the manager's loaded playlist first, the
     * expanded result comes back through PLAYLIST_EXPANDED, and progress shows until then.
     */
    private void loadPlaylistFromIntent() {
        Intent intent = new Intent(
            "com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio81400_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio81400/radio_playlist_403328_432666_81400";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        Radio81400_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio81400_track_files);

        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio81400_track_titles);

        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio81400_track_descriptions);

        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio81400_track_types);

        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio81400_playlist.json");

        // The manager is asked to save after expanding; the EXPANDED branch of
        // PlaylistManagerReceiver does not save on its own.
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        hideRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through its static loaded-playlist slot and asks
     * it to write the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.action.SAVE",
            null,
            this,
            Radio81400_PlaylistManager.class);
        intent.putExtra("com.pelsazo.Dubstep.Radio.PlaylistManager.extra.FILENAME", "Radio81400_playlist.json");

        Radio81400_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * False when the service is unbound or no playlist exists, so callers can use it as the null
     * check for audioService.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                playing = playlist.matches(servicePlaylist);
            }
        }

        return playing;
    }

    /**
     * Shows pause while this playlist is playing and play otherwise; the stop button is not
     * changed here.
     */
    private void updateControls(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache records changed, so they are checked again against the files and the player.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            // A new task each time, since an AsyncTask instance runs only once; the field also
            // lets onStop cancel it.
            cacheTask = new PlaylistCacheTask();
            cacheTask.radio = Radio81400.this;
            cacheTask.execute();
        }
    }


    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's playlist with
     * repeat OFF and the stored shuffle mode, sync it with the service and refill the list; LOADED
     * also saves it and refreshes the controls. NOT_LOADED falls back to expanding from resources.
     * An ERROR with an expand status collapses the progress action, and the other statuses are
     * ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed against the old playlist before it is replaced: the service takes the
                // new one when it has none or plays the same list.
                boolean playlistMatch = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null ||
                        svcPlaylist.matches(playlist)) {
                        playlistMatch = true;
                    }
                }

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newPlaylistMode = getPlaybackMode();

                Playlist loadedPlaylist = Radio81400_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newPlaylistMode;
                    // Carries the service's current track and state onto the new playlist before
                    // the adapter shows it.
                    syncPlaylist(playlist);
                    initRecycler();
                    savePlaylist();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayback();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else  if ("com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // The playlist could not be loaded.
                loadPlaylistFromIntent();
            } else if ("com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){

                boolean playlistMatch = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null ||
                            svcPlaylist.matches(playlist)) {
                        playlistMatch = true;
                    }
                }

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newPlaylistMode = getPlaybackMode();

                Playlist expandedPlaylist = Radio81400_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newPlaylistMode;
                    syncPlaylist(playlist);
                    initRecycler();
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideProgressAction();

            } else if ("com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelsazo.Dubstep.Radio.Radio81400.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusExtra = intent.getStringExtra(
                    "com.pelsazo.Dubstep.Radio.PlaylistManager.extra.STATUS");
                if (playlistStatusExtra != null) {

                    // The STATUS extra must be a PlaylistStatus constant name; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideProgressAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives a new playlist to the service while keeping the service's position. When the service
     * holds a different, matching object, its current index is reused if that row still holds the
     * service's current item; otherwise the item is searched in the new playlist, first as an item
     * and then by URI. Example: current index -1 while the service still holds an item found at
     * row 5 of the new playlist makes row 5 current. A non-matching service playlist returns early
     * and keeps playing its own list.
     */
    private  void syncPlaylist(Playlist newPlaylist) {

        if (audioService != null) {
            if (newPlaylist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null) {
                    Playlist.prepare();
                    if (svcPlaylist != playlist) {
                        if (!svcPlaylist.matches(newPlaylist)) {
                            // The service plays another playlist
                            return;
                        }

                        int currentTrackNumber = svcPlaylist.getCurrentIndex();

                        if (currentTrackNumber == -1 ||
                                !AudioItem.areSame(svcPlaylist.getItem(currentTrackNumber), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentTrackNumber = newPlaylist.indexOf(currentItem);
                                if (currentTrackNumber == -1) {
                                    // Fall back to matching by URI
                                    currentTrackNumber = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentTrackNumber = -1;
                            }
                        }

                        if (newPlaylist.isValidIndex(currentTrackNumber)) {
                            newPlaylist.setCurrentIndex(currentTrackNumber);
                        }
                    }

                    // Player state is copied even when the service already holds this very object.
                    newPlaylist.playerState = audioService.getState();
                }

                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * Attaches an adapter on the first call and afterwards only swaps the playlist, then restores
     * the saved scroll position. An autoplay request runs only if the service is stopped, or
     * paused on a different playlist, so anything playing and a pause on this playlist are left
     * alone. The requested row is consumed even when it does not play.
     */
    private void initRecycler() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio81400));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        // With no service, autoplay waits for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && ! playlistMatch)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    boolean playlistMatch = playlist.matches(audioService.getPlaylist());
                    boolean isStopped = audioService.isStopped();
                    if (isStopped || (audioService.isPaused() && ! playlistMatch)) {
                        playTrackAt(0);
                    }
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.pelsazo.Dubstep.Radio.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.STATE");
                    intent.getIntExtra(
                        "com.pelsazo.Dubstep.Radio.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be a PlaybackState constant name; valueOf throws for
                    // anything else.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Stopped resets time and buttons and clears the title, keeping it only
                        // when it already shows no_track.
                        case Stopped:
                            resetSeekBar();
                            updateControls(false);
                            stopBlink();

                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updateControls(false);
                            startBlink();
                            break;

                        case Playing:
                            updatePlayback();
                            updateControls(true);
                            stopBlink();
                            break;

                        // Preparing shows the new title and the pause button at once and zeroes
                        // the position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updateControls(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so each row can show the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else  if ("com.pelsazo.Dubstep.Radio.broadcast.POSITION_CHANGED".equals(action)){
                    // The assignment inside the condition looks the seek bar up when the cached
                    // reference is missing.
                    if (seekBar != null || (seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
                        int seekPosition = intent.getIntExtra(
                            "com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra(
                            "com.pelsazo.Dubstep.Radio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.pelsazo.Dubstep.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. While the service is stopped, a non-empty text
                    // blanks the title unless it already reads no_track; for example, stopped with
                    // title Song, a new text Song gives an empty title.
                    String nowPlayingText = intent.getStringExtra(
                        "com.pelsazo.Dubstep.Radio.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.pelsazo.Dubstep.Radio.broadcast.TRACK_CHANGED".equals(action)){

                } else if ("com.pelsazo.Dubstep.Radio.broadcast.ERROR".equals(action)){
                    // An error replaces the title with its message; a missing message leaves the
                    // title unchanged.
                    String message = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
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

}
