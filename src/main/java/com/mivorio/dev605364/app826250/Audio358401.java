/*
 * Runs the audio playlist screen: a list of tracks, header controls for play, pause, skip, seek,
 * shuffle and repeat, and a context menu per track. The activity binds to AudioService in onStart
 * and mirrors the player's local broadcasts into the header, while Audio358401_PlaylistManager
 * loads, expands and saves the playlist and hands the result back through a static slot plus a
 * broadcast. The playlist, the service reference and the pending track info fetch are shared by
 * the receivers, the connection callbacks and the menus. onStop unbinds and unregisters everything
 * that onStart set up. Shuffle and repeat modes live in a named preferences file and are copied
 * onto both the local and the service playlist.
 */
package com.mivorio.dev605364.app826250;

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
import android.view.SubMenu;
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
 * Audio player screen showing a playlist with music controls.
 */
public class Audio358401 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

//----------------------------------------
// Constants
//----------------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the two managed dialogs used with showDialog: DIALOG_TRACK_INFO shows the collected
     * track details, and this one is the indeterminate progress dialog whose preparation in
     * onPrepareDialog starts the metadata fetch for pendingItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the sound-setting permission flow. The first three choose the
     * RingtoneManager type in checkStoragePermission and onRequestPermissionsResult;
     * REQUEST_CODE_WRITE_SETTINGS marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. onContextItemSelected switches on the group and reads the track
     * position from the item id, because each entry is added with the row position as its id. Only
     * the track info, ringtone, notification, alarm and share groups are added by
     * onCreateItemContextMenu.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE_SOUND = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_NOW = 14;
    private static final int MENU_GROUP_PLAY_AS_INDICATED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Local broadcast actions from the player; onStart puts all five into one IntentFilter, and
     * AudioServiceReceiver dispatches on the action string.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev605364.app826250.broadcast.ERROR";

    /**
     * Extra keys read from and written to player intents; the names must match on both sides for
     * the values to arrive.
     */
    private static final String EXTRA_STATE = "com.mivorio.dev605364.app826250.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev605364.app826250.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev605364.app826250.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev605364.app826250.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev605364.app826250.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev605364.app826250.extra.TRACK_INDEX";

    /**
     * INTENT_ACTION_START is the action of the bind intent for AudioService, and the three
     * PlaylistManager actions select load, expand or save in Audio358401_PlaylistManager.
     * INTENT_PARAM_TRACK_INDEX is the launching intent's extra naming a track to start
     * automatically, read with -1 as the default.
     */
    private static final String INTENT_ACTION_START = "com.mivorio.dev605364.app826250.audio.action.START";
    private static final String INTENT_ACTION_LOAD = "com.mivorio.dev605364.app826250.Audio358401.PlaylistManager.action.LOAD";
    private static final String INTENT_ACTION_EXPAND = "com.mivorio.dev605364.app826250.Audio358401.PlaylistManager.action.EXPAND";
    private static final String INTENT_ACTION_SAVE = "com.mivorio.dev605364.app826250.Audio358401.PlaylistManager.action.SAVE";
    private static final String INTENT_PARAM_TRACK_INDEX = "AutoPlayTrack";

    /**
     * Keys in the getPrefs file holding the repeat and shuffle enum names; the getters turn them
     * back into constants with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

//----------------------------------------
// Static Variables
//----------------------------------------

    private static boolean initialized = true;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it with the tag
     * "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

//----------------------------------------
// Variables
//----------------------------------------

    int themeColor = -1;

    /**
     * Track info dialog state. fillTrackInfo fills these strings, onSaveInstanceState and onCreate
     * carry them across recreation, and onPrepareDialog shows each one, hiding any section whose
     * string is null or empty.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * -1 in both means no sound-setting request is in progress. Both permission checks store the
     * request code and the track position here so the asynchronous answer can finish the job;
     * every result, refusal or cancel puts them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * volatile makes writes to it visible across threads. isNewHtml treats a uri equal to this
     * value as not new, and onSaveInstanceState keeps it under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTitleText. Comparisons with the no_track string use it to decide
     * whether a stopped player blanks the title and whether bindPlayerUi may overwrite it;
     * onCreate restores it into the title after recreation.
     */
    private String statusText;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested stops onStart from calling
     * bindService again while a bind is still outstanding; onStop clears both only after unbinding
     * a connected service.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Header colours: activeTint for play, pause, skip, both times, the title and shuffle or
     * repeat when on; inactiveTint for shuffle and repeat when off. applyThemeColors recomputes
     * both from the toolbar theme.
     */
    private int activeTint = 0xdfffffff, inactiveTint = 0xdfffffff;
    private int toolbarColor;

    // Context menuitem enable switches
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each of these flags is tested twice: when onCreateItemContextMenu decides whether to add its
     * entry and again in onContextItemSelected before acting on it.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState captures it from the live view
     * while the dialog shows, and onPrepareDialog reapplies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Phase of the paused-time blink: the blink runnable applies the current value and then flips
     * it, so successive ticks alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    private boolean shareActionEnabled = true;

    /**
     * When true and no auto-play track is waiting, the service connection or refreshList starts
     * playback at track 0 and clears it again; onCreate starts it at false.
     */
    private boolean refreshPending;
    /**
     * The refresh menu item whose action view is expanded as a progress indicator; null when the
     * menu hasn't been created yet or the item was removed because the playlist isn't expandable.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh progress should show once the menu exists: showRefreshItem sets
     * it when refreshItem is still null, onCreateOptionsMenu then expands the item, and
     * hideRefreshItem clears it.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true only where the
     * playlist turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resource arrays describe a playlist that Audio358401_PlaylistManager
     * expands. It switches onCreate to the load path, makes onStop save the playlist and lets
     * onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a non-configuration instance across a configuration change,
     * and cleared again in onPause.
     */
    private boolean retainedInstance;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and refilled in
     * onPrepareDialog; null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown, read when
     * that dialog is prepared, saved as a parcelable across recreation, and cleared when the
     * result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo and the asset failure path set it back to null.
     */
    MetadataTask pendingTask;

    /**
     * Track info listener steps: the fetch is over, the dialog opens at the top, and no item is
     * pending any more.
     */
    void clearTrackInfo() {
        pendingTask = null;
    }

    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    void updateTrackInfoState() {
        pendingItem = null;
    }
    private boolean cacheBound;
    /**
     * Track index to play once both the playlist and the service are available; -1 means none. The
     * service connection and refreshList each reset it to -1 after acting on it, so it is used at
     * most once.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Background cache-state sweep; onStop cancels it with interruption and drops the reference.
     */
    private CacheSyncTask syncTask;

//----------------------------------------
// Receivers
//----------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors player broadcasts into the header controls and the list. A broadcast about a
     * playlist other than the one on screen is ignored, so header state never shows another
     * screen's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingCurrentPlaylist needs both a service and a playlist; until both exist every
            // broadcast is dropped, and bindPlayerUi sets the controls later instead.
            if (!isPlayingCurrentPlaylist()) return;

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // Enum.valueOf throws IllegalArgumentException for a name that isn't a
                // PlaybackState constant and NullPointerException for a null one, so every state
                // broadcast must carry EXTRA_STATE with a valid name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Stopped:
                    // seekBar is set to null in onStop, so it is looked up again here before being
                    // reset to zero.
                    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Blanks the title only when it currently shows something other than the
                    // no-track message; that message, or a null status, is left as it is.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;

                // While preparing, the service's now-playing text replaces the title, the time
                // restarts at 0:00 and the pause button is shown, since
                // updatePlayPauseButtons(true) shows pause when this playlist is the player's.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                // Starting the blink timer makes the current time flash while paused; the Stopped,
                // Preparing and Playing cases all call stopBlinking, which leaves the time
                // visible.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                // bindPlayerUi reads duration, position and title from the service and posts
                // progressUpdater when it plays, so the seek bar starts moving from here.
                case Playing:
                    bindPlayerUi();

                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                default:
                    break;
                }

                // Rows are redrawn after every state broadcast so the list reflects the player's
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position broadcasts are skipped while seekBar is null, as between onStop and the
                // next bindPlayerUi.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }

            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty or missing text becomes the no-track message. A real text is replaced
                // by an empty string when the player is stopped and the title shows something
                // other than no_track, matching the Stopped case; with the player playing, the
                // text is shown as sent.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTitleText(text);
            }

            else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // currently do nothing in response
            }

            else if (BROADCAST_ERROR.equals(action)) {
                // A missing message leaves the title as it was; a present one replaces it and
                // becomes statusText.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // currently do nothing in response
            }
            else if ("com.mivorio.dev605364.app826250.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles results from Audio358401_PlaylistManager. A loaded or expanded playlist is taken
     * from the manager's static current playlist, given the modes stored in preferences, merged
     * with the player's position, shown in the list and given to the player when it holds no
     * playlist or this one. A failed load falls back to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev605364.app826250.Audio358401.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so the comparison is against the playlist
                // this screen showed until now; a service with no playlist at all also counts as
                // holding it.
                boolean serviceHasCurrentPlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // reset modes from saved state
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // The manager hands its result over through this static slot; expandPlaylist and
                // savePlaylist fill the same slot before starting the service.
                Playlist loadedPlaylist = Audio358401_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // apply saved modes to the loaded playlist
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // updatePlaylistFrom may copy the player's current index and state into the
                    // new playlist and then gives it to the service, after which refreshList
                    // rebuilds the rows from it.
                    updatePlaylistFrom(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved back at once. The expanded branch below has no
                    // such call, since expandPlaylist already sends SAVE_AFTER_EXPANDING set to
                    // true.
                    savePlaylist();

                    if (serviceHasCurrentPlaylist) {
                        // Update playlist stored in player
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Runs after the swap so isPlayingCurrentPlaylist compares the service with
                    // the newly loaded playlist.
                    bindPlayerUi();

                    // Restores the paused-time blink for a paused player of this playlist, the
                    // same test that the service connection makes.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev605364.app826250.Audio358401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist only if it can't be loaded
                expandPlaylist();
            }
            else if ("com.mivorio.dev605364.app826250.Audio358401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case apart from the save and the blink restart.
                boolean serviceHasCurrentPlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // reset modes from saved state
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio358401_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // apply saved modes to the expanded playlist
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updatePlaylistFrom(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceHasCurrentPlaylist) {
                        // Update playlist stored in player
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a playlist came back, so the progress started by
                // expandPlaylist always stops here.
                hideRefreshItem();
            }
            else if ("com.mivorio.dev605364.app826250.Audio358401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev605364.app826250.Audio358401.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name, parsed with valueOf. Only an
                // expansion error needs action, ending the refresh progress; load and save errors
                // change nothing on screen.
                String stringStatus = intent.getStringExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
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

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

//----------------------------------------
// Service Connections
//----------------------------------------

    private AudioService audioService;

    /**
     * On connection the service is taken from the binder, the controls are refreshed, and the
     * playlists are reconciled: an empty service receives this screen's playlist, while a service
     * already holding an equal playlist keeps its instance and this screen adopts it. A pending
     * auto-play track or refresh then starts playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the player service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;

            // The code below checks audioService for null, and bindPlayerUi shows the no-track
            // state while it is null.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            bindPlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            // Both branches turn auto-resume off and reset startPosition; a service playing a
            // different, non-empty playlist is left untouched here.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // The service's instance replaces this screen's and goes to the adapter, so
                    // the list and the player work on one object.
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // Make sure we refresh list view
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An auto-play track takes priority over a pending refresh, and both flags are
                // cleared so a later reconnection doesn't start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons come from the stored preferences, with the playlist and the service only as
            // fallbacks when no preferences object is returned.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its reference until onDestroy sets it to
            // null.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;

    // Connection to download service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the cache service, cast the IBinder and get
            // the service instance
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef
                    .get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio358401_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; the track info paths use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private AudioCacheController cacheHelper;


//----------------------------------------
// Timers
//----------------------------------------

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up; each tick applies
            // blinkVisible and then flips it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }

        }
    });

//----------------------------------------
// Runnables
//----------------------------------------

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the player once a second while it plays and reschedules itself on the seek
            // bar; once isPlaying is false the chain ends until bindPlayerUi posts it again. A
            // position of -1 is passed to the seek bar unchanged, while the time text shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update playhead every second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

//----------------------------------------
// Lifecycle
//----------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio358401_activity_title);

        // Init header music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls layout replaces the stub; NO_ID leaves the inflated root with the id
        // from its own layout instead of one set on the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(android.view.ViewGroup.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The activity is the click listener for every header button, and onClick tells them apart
        // by view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler: the receivers, the service connection and
        // playTrack call recyclerView.getAdapter() without a null test.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so a new instance always takes the default accent here; it is
        // used by AccentColors.getName for the fallback share text.
        if (themeColor == -1) {
            themeColor = AccentColors.getDefault(this);
        }

        // True when a track info dialog was showing or a fetch was under way before recreation; it
        // makes the playlist load below pass an age limit of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the progress dialog was up. The framework restores that
            // managed dialog, and onPrepareDialog then starts a new fetch for this item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            // bindPlayerUi in onStart replaces this with the no-track text when no service plays
            // this playlist.
            if (statusText != null) {
                setTitleText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A launching intent carrying the auto-play extra asks for that track once the playlist
        // and the service are both ready.
        if (intent != null) {
            // Automatically start the audio at the selected track index
            autoPlayTrack = intent.getIntExtra(INTENT_PARAM_TRACK_INDEX, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // While the manager is already loading, no second request is sent; the result arrives
        // through PlaylistManagerReceiver.
        if (!Audio358401_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio358401_track_types, R.array.Audio358401_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is one day in milliseconds, 1000 × 60 × 60 × 24 = 86,400,000,
                // unless track info was showing or being fetched, in which case 0 is passed.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 1000 * 60 * 60 * 24 : 0);
            }
            else { // Regular playlist, or next-previous
                // A non-expandable playlist is built right here from the four resource arrays with
                // the stored modes, so the list appears without a round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio358401/playlist_826250_605364_358401";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio358401_track_files, R.array.Audio358401_track_titles, R.array.Audio358401_track_descriptions, R.array.Audio358401_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same id expandPlaylist gives its
                // playlist.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else {
            // After recreation the two flags come back from the saved state; a first start during
            // a running load works them out from the resource arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio358401_track_types, R.array.Audio358401_track_files);
            }
            // Shows the progress for an expansion already running, or records it in
            // progressPending when the menu doesn't exist yet.
            if (Audio358401_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the tint from the toolbar theme's primary text colour.
        applyThemeColors(-1);
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 writing system settings needs no runtime grant, so true is returned;
        // from 6.0 on Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // One bind per start; onStop unbinds a connected service and clears both flags, so the
        // next onStart binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(INTENT_ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when absent, so repeated onStart calls never
        // register twice; onStop unregisters them and sets them to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev605364.app826250.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev605364.app826250.Audio358401.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev605364.app826250.Audio358401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev605364.app826250.Audio358401.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev605364.app826250.Audio358401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev605364.app826250.Audio358401.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Sets the controls from whatever service reference is currently held; onServiceConnected
        // refreshes them again once the bind completes.
        bindPlayerUi();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int toolbarTheme)
    {
        // -1 means no title colour was found: the controls' background is left as it is, but the
        // tints are still recomputed from toolbarTheme.
        if (titleColor != -1) {
            toolbarColor = titleColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(toolbarTheme);
    }

    private void applyThemeColors(int themeColor)
    {
        // With -1, activeTint becomes the toolbar theme's primary text colour; if the theme
        // attribute doesn't resolve, activeTint keeps its previous value, which starts as
        // 0xdfffffff.
        if (themeColor == -1) {
            int resource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resource != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resource));
                activeTint = themeColor;
            }
        }
        else {
            activeTint = themeColor;
        }

        // inactiveTint starts equal to activeTint and becomes the theme's secondary text colour
        // when the attribute resolves. Shuffle and repeat are painted inactive here;
        // updateShuffleIcon and updateRepeatIcon switch them by mode later.
        inactiveTint = activeTint;
        int resource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resource != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resource), activeTint);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeTint);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeTint);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeTint);
        }
    }

    private void setCurrentTimeText(String text)
    {
        // Found lazily on first use; unlike seekBar and titleView, onStop keeps this reference.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTitleText(String titleText)
    {
        // statusText is recorded even when the view can't be found, so later comparisons with
        // no_track see the intended title.
        statusText = titleText;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(titleText);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Needs both references; a null service playlist is passed to isSameAs as it is, and that
        // method decides the answer.
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Written only while a fetch is pending; onCreate treats its presence as the cue to
        // restart the fetch.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view only while it is showing; otherwise the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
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

        // Keys here must match those read back in onCreate.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs before every display of a managed dialog. For DIALOG_TRACK_INFO each section
        // (artist, album, year, stream status, description) shows its heading, line and text only
        // when its field is non-empty, and hides all three otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View body = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (body != null) body.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (body != null) body.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                body = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (body != null) body.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (body != null) body.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                body = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (body != null) body.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (body != null) body.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                body = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (body != null) body.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (body != null) body.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                body = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The saved scroll position is reapplied only when a description is shown, since
                // that call sits inside this branch.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (body != null) body.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the scroll position once the view is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (body != null) body.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Each callback is made for the captured item, so a late answer opens the dialog for
            // the track it was asked for.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // Live streams start the HTML fetch only for a uri not equal to lastBadHtml; an
                // equal uri shows the track at once with StreamStatus.empty(), which fillTrackInfo
                // treats as carrying no stream data.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewHtml(pendingItem.uri)) {
                        // The field gets the same reference back before the task starts, so a
                        // cancel, onDestroy or onSaveInstanceState during the fetch still sees it.
                        this.pendingItem = pendingItem;
                        MetadataFetchTask.DownloadListener taskCallback = new Audio358401$TrackInfoDownloadListener(this, pendingItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(taskCallback);
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[] { pendingItem.uri });
                    }
                    else {
                        showTrackInfo(pendingItem, StreamStatus.empty());
                    }
                }
                else {
                    this.pendingItem = pendingItem;

                    TrackInfoListener taskCallback = new Audio358401$TrackInfoLoadedListener(this, pendingItem);

                    // Assets are opened through a file descriptor from the app's asset manager;
                    // other items hand their uri to StreamInfoTask.
                    if (pendingItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(taskCallback);
                        pendingTask = assetTask;
                        try {
                            String filePath = pendingItem.uri;
                            // A non-empty playlist folder prefixes the asset path: folder "music"
                            // and uri "a.mp3" open "music/a.mp3", and a null or empty folder
                            // leaves the uri alone.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }

                            // openFd throws for a missing asset or one stored compressed. The
                            // catch then drops the pending fetch and shows the track's own title
                            // and description.
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            this.pendingItem = null;
                            // The runnable gets the captured local item, not the field just
                            // cleared, so it still has a track to show.
                            if (handler != null) handler.post(new Audio358401$ShowTrackInfoRunnable(this, pendingItem));
                        }
                    }
                    else {
                        StreamInfoTask streamTask = new StreamInfoTask(taskCallback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[] { pendingItem.uri });
                    }
                }
            }
            else {
                // Without a pending item there is nothing to fetch, so the failure runnable is
                // posted instead.
                if (handler != null) handler.post(new Audio358401$TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the list scroll position, the current track and the player state in the
        // activity's preferences each time the screen leaves the foreground.
        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart, and the content ad is refreshed on the
        // same path.
        if (playlistExpandable) {
            // Refresh Ad
            AdHelper.refresh();

            // The manager's stored status chooses the follow-up: EXPANDED asks for a new
            // expansion, SAVED reloads the file with the one-day age limit, and any other status
            // does nothing.
            PlaylistStatus status = Audio358401_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // A fetch still running is cancelled and both fetch references are cleared; the service
        // reference is dropped last, its binding already released in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving it.
        if (playlistExpandable && !Audio358401_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Only a connected service is unbound. A bind still outstanding keeps bindRequested true,
        // so onStart won't ask again until that connection completes.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These two views are looked up again on their next use; the other cached views are kept.
        titleView = null;
        seekBar = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        // audio_main holds every view this class looks up by id.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same container that onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    //----------------------------------------
    // Option Menu
    //----------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item always sits in the action bar with the share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // remove the option.
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. If expandPlaylist ran before
        // the menu existed, progressPending is true and the progress shows now.
        if (needRefreshAction) {
            // store the refresh item reference so
            // that we can show a progress indicator
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Only SEQUENTIAL maps to the off entry; any other shuffle mode checks the on
                // entry. The check is redone each time the menu opens.
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selected = subMenu.findItem(shuffleItemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;

                // default is listed before OFF and falls through to it, so an unknown mode checks
                // the off entry.
                switch (repeatMode) {
                default:
                case OFF:
                    repeatItemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem selected = subMenu.findItem(repeatItemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the write-settings screen, a granted permission resumes the stored
        // request through the storage check, while a refusal discards it.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    checkStoragePermission(pendingRequestCode, pendingSoundType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean done = true;
        switch (item.getItemId()) {

        // Stop, like pause and play, is sent as a service intent with the service's own action
        // rather than a direct method call.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());

                startService(intent);
            }
            break;

        // Text priority: a prepared player's now-playing title plus its current item's shareable
        // uri; otherwise the local playlist's current item; otherwise a generic line naming the
        // accent colour. For example, title "Song" with a shareable uri U gives listening_to
        // applied to "Song", then a space, then U.
        case R.id.share: {
            String linkText = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                    linkText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareableUri()) {
                    if (linkText.length() > 0) linkText += " ";
                    linkText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                linkText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (linkText.length() == 0) {
                linkText = getString(R.string.listening_to, AccentColors.getName(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
            startActivity(shareIntent);
            break;
        }

        case R.id.refresh: {
            // The list position is stored first so refreshList scrolls back to it after the
            // expansion.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // done stays false for the shuffle items, so the base class also receives them.
            done = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            done = false;
            break;


        case R.id.repeat_mode_off:
            // Repeat items are consumed only when a playlist exists; without one they go to the
            // base class and the mode is left unchanged.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                done = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                done = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                done = false;
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                .show();
            break;

        default:
            done = false;
            break;
        }

        if (!done) {
            // Let the superclass handle anything not consumed here.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Saves the list position and playlist state.
    private void savePlaybackState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that is stored as 0.
            int visibleFirst = layoutManager.findFirstCompletelyVisibleItemPosition();
            int visiblePosition = visibleFirst == -1 ? 0 : visibleFirst;

            // save list position and playlist state to our preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // These activity-private preferences are separate from the named file in getPrefs;
            // refreshList reads listIndex back from here.
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio358401_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //----------------------------------------
    // Dialogs
    //----------------------------------------

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        // Managed dialogs are created once per id and reused; onPrepareDialog refills them on
        // every show, and removeDialog makes the next show build a new one.
        switch (id) {
        case DIALOG_TRACK_INFO:

            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both ways of closing the dialog clear showingTrackInfo, so a later
                        // recreation neither reopens it nor passes a zero age limit to the
                        // playlist load.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the running fetch, clears the pending state and removes the dialog
            // so the next request builds a fresh one; with no task running, the cancel only
            // dismisses it.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    //----------------------------------------
    // Button routines
    //----------------------------------------

    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        // Play gives the service this screen's playlist first, so pressing play takes over from
        // any other playlist, and starts at the playlist's current index, or 0 without a playlist.
        if (view.getId() == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

                intent.putExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : 0);

                intent.putExtra(EXTRA_PLAYER_TYPE, 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());

                startService(intent);
            }
        }
        else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());

                startService(intent);
            }
        }

        else if (view.getId() == R.id.prev) {
            // The skip buttons act on the player only when it holds this playlist; otherwise they
            // move the local current index and redraw the list without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());

                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (view.getId() == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());

                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (view.getId() == R.id.indicator_shuffle) {
            // Toggles between the two modes; anything other than SEQUENTIAL is treated as on and
            // switched to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (view.getId() == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Preferences come first with OFF's name as the default, so the playlist and service
        // fallbacks apply only when getPrefs returns null. valueOf throws for a stored name that
        // is not a RepeatMode constant.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                // Default repeat mode
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Same order as getRepeatMode, with SEQUENTIAL as the stored default and as the last
        // fallback.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                // Default shuffle mode
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applies the mode to the service, the local playlist, the icon and the preferences in
        // that order; a missing service or playlist is skipped while the preference is still
        // written.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Switching to SHUFFLE reshuffles the local playlist each time; switching to SEQUENTIAL
        // only changes the mode field and leaves the current order.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist gets the mode too, and is shuffled only when hasSameOrder reports
        // an order different from the local one, or when there is no local playlist.
        Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
        if (svcList != null) {
            svcList.shuffleMode = shuffleMode;

            boolean shuffleService = playlist != null ? !svcList.hasSameOrder(playlist) : true;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && shuffleService) {
                svcList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text of one still on screen
            // instead of queuing another.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // OFF and unknown modes show the plain repeat icon in inactiveTint; ONE_TRACK shows
            // the repeat-one icon and ALL_TRACKS the plain icon, both ending in activeTint.
            switch (mode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                int accent = ThemeUtils.resolveColor(Audio358401.this, R.attr.colorPrimary);
                repeatIcon.setColorFilter(accent);
                repeatIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;

            // SHUFFLE changes only the tint and keeps the drawable currently set on the button.
            case SHUFFLE:
                shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // The named file used by the mode getters and setters, separate from the activity
        // preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev605364.app826250.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The result comes from the shared static helper and the "material" tag.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void expandPlaylist() {
        // Puts a playlist built from an expander with only path, source, modes and id into the
        // manager's static slot, then starts the manager with the four resource array ids, the
        // json file name and the save-after-expanding flag. The progress started here ends with
        // the PLAYLIST_EXPANDED or expansion ERROR broadcast.
        Intent intent = new Intent(INTENT_ACTION_EXPAND, null,
            getApplicationContext(), Audio358401_PlaylistManager.class);

        // initialize modes to default
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio358401/playlist_826250_605364_358401";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // Set before startService so the slot is filled when the request is sent.
        Audio358401_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio358401_track_files);
        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio358401_track_titles);
        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio358401_track_descriptions);
        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio358401_track_types);

        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio358401_playlist.json");
        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    private void loadPlaylist(long secondsOld)
    {
        // The value passed as secondsOld goes into the MAX_AGE_MILLISECS extra; callers pass
        // 86,400,000, one day in milliseconds, or 0.
        Intent intent = new Intent(INTENT_ACTION_LOAD, null, this, Audio358401_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio358401_playlist.json");
        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS", secondsOld);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(INTENT_ACTION_SAVE, null,
            this, Audio358401_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio358401_playlist.json");

        // The intent carries only the file name; the playlist itself goes into the manager's
        // static slot just before the request is sent.
        Audio358401_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void hideRefreshItem() {
        // Collapsing the action view ends the progress display, and progressPending is cleared so
        // onCreateOptionsMenu won't show it again.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    private void showRefreshItem() {
        // remember to show the progress once the refresh item exists
        boolean start = false;

        // With the item present it expands now and leaves progressPending false; without it the
        // flag makes onCreateOptionsMenu expand it later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            start = true;
        }

        progressPending = start;
    }

    // Takes over the service's current position for the given playlist and hands it to the service.
    private void updatePlaylistFrom(Playlist target)
    {
        // Does nothing without a service or a target. When the service holds a playlist,
        // Playlist.sync() runs first; if that playlist doesn't match this screen's but is the same
        // as target, its current position is carried over to target. A service playlist unrelated
        // to target ends the method before target is handed over.
        if (audioService != null && target != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(target)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it points at the item the player is
                    // actually playing; otherwise the current item is looked up in target by
                    // identity, then by uri, and a missing current item gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = target.indexOf(current);
                            if (index == -1) {
                                index = target.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves target's current index unchanged.
                    if (target.isValidIndex(index)) {
                        target.setCurrentIndex(index);
                    }
                }

                // Reached when the service playlist matches this screen's or is the same as
                // target; target then takes the player's current state.
                target.playerState = audioService.getState();
            }

            audioService.setPlaylist(target);
            audioService.startPosition = 0;
        }
    }

    private void bindPlayerUi()
    {
        // Refreshes every header control from the service. Without a service playing this playlist
        // it disables the seek bar, shows 0:00 twice, the no-track title and the play button,
        // stops the blink and returns. Otherwise it enables seeking and, for a prepared player,
        // copies duration, position and title and starts progressUpdater while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTitleText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The service's title replaces the header only when nothing or the no-track text
                // is shown, so an error message or blank title set by a broadcast stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // The duration is read again for the total time text, where -1 shows 0:00.
                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop run by progressUpdater.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // A fresh listener is set on every call. Only user drags seek, and only while the
            // player holds this playlist; the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });


            // Shows pause while the player is playing this playlist and play otherwise; an
            // unprepared player reaches this too.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void fillTrackInfo(AudioItem item, StreamStatus info)
    {
        String shoutcastText;
        // StreamStatus.empty() is compared by reference, so only a real result adds the stream
        // status block.
        if (info != null && info != StreamStatus.empty()) {
            String separator = System.getProperty("line.separator");

            // With a song title in the status, the track title and the song are joined by two line
            // separators, so "Radio" and "Song" become "Radio", a blank line, then "Song".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // A non-zero status reads as online and zero as offline; the listener, peak, maximum
            // and bitrate lines follow, one per separator.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                + separator
                + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator
                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator
                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;

        // Artist, album and year are always emptied, which hides their dialog sections; the
        // description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamStatus info)
    {
        // Clears the fetch state at once and posts the dialog work to the handler, so it runs on
        // the handler's thread whichever thread calls this.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {

            @Override
            public void run() {
                // The progress dialog is removed, not just dismissed, so the next request builds a
                // new one.
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                fillTrackInfo(item, info);
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewHtml(item.uri);
            }

        });
    }

    private boolean isNewHtml(String uri)
    {
        // A null uri is never new; any other uri is new unless it equals lastBadHtml.
        boolean result = uri != null && !uri.equals(lastBadHtml);
        return result;
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void stopBlinking()
    {
        // Does nothing until currentTimeView has been looked up; it leaves the time visible so a
        // stop between blinks never leaves it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean updatePausePlayState)
    {
        // Pause shows only when the caller asks for the playing state and the player holds this
        // playlist; in every other case play shows, so with both buttons found exactly one is
        // visible after each call.
        boolean done = false;

        if (updatePausePlayState && isPlayingCurrentPlaylist()) {
            done = true;
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (done) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (done) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private String getSoundTypeName(int type)
    {
        String typeName;
        // Accepts only the three RingtoneManager types used by the sound menu entries; any other
        // value throws IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry is added with the row position as its item id and the action as its group,
        // which is how onContextItemSelected recovers both. A null item gets a generic header and
        // no track info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony; hasTelephony also counts a device with no
            // TelephonyManager as having it.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE_SOUND, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // An item id of -1 carries no row position and goes straight to the base class.
        if (itemId != -1) {
            switch (item.getGroupId()) {
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onContextItemSelected(item);

            case MENU_GROUP_TRACK_INFO: {
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch for pendingItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }

            case MENU_GROUP_RINGTONE:
                // The sound entries need write access to system settings first. With it, the
                // storage permission check follows; without it the user is sent to the settings
                // screen and the request resumes in onActivityResult.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_CODE_RINGTONE, itemId);
                    }
                    else {
                        checkWriteSettingsPermission(REQUEST_CODE_RINGTONE, itemId);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_CODE_NOTIFICATION, itemId);
                    }
                    else {
                        checkWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, itemId);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_CODE_ALARM, itemId);
                    }
                    else {
                        checkWriteSettingsPermission(REQUEST_CODE_ALARM, itemId);
                    }
                }
                break;

            case MENU_GROUP_SHARE_SOUND:
                // buildNowPlayingText supplies the share text for the chosen row; a missing item
                // or playlist shows a toast and nothing is shared.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AccentColors.getName(this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Both play groups start the chosen row through playTrack.
            case MENU_GROUP_PLAY_NOW:
            case MENU_GROUP_PLAY_AS_INDICATED:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop apply only when the player holds this playlist and the row is its
                // current track; they reset startPosition and turn auto-resume off before sending
                // the action.
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());

                    startService(intent);
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                    startService(intent);
                }
                break;

            case MENU_GROUP_RESET_POSITION:
                // Resetting the current track seeks the player to 0 and clears its cached
                // position; any other row only clears its cached position, which needs the cache
                // service. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(itemId), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling a download needs a connected cache service; without one nothing
                // happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_GROUP_DELETE:
                // Delete uses the bound cache service when connected, or else sends the DELETE
                // action to AudioCacheService with the item's uri.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                "com.mivorio.dev605364.app826250.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI",
                                audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only cacheable, non-live items are downloaded; the intent fallback sets
                    // AUTOPLAY to false.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                "com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY",
                                false);

                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Builds a pending play request carrying the track index, playlist id,
                        // manager prefix, title and a pending load intent, and asks the cache
                        // service to download the track and fire it afterwards. Distinct ids from
                        // IdGenerator keep the two PendingIntents from replacing each other.
                        int requestCode = IdGenerator.nextId();
                        Playlist audioPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev605364.app826250.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        if (audioPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_ID", audioPlaylist.id);
                        }

                        // Pass prefix to receiver
                        playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_MANAGER_PREFIX", Audio358401_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev605364.app826250.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio358401_PlaylistManager.createLoadIntent(this, "Audio358401_playlist.json");
                        PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);

                        playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_LOAD_INTENT", loadPending);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent means the play request couldn't be prepared, and
                        // the user is told the audio service can't start.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                // Start the download service with autoplay
                                Intent downloadIntent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Every recognised group ends here as handled, even when its conditions prevented any
            // action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void playTrack(int audioIndex) {
        if (playlist != null) {
            // The local current index changes first, so it is updated even when no service is
            // bound.
            playlist.setCurrentIndex(audioIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        final int position = audioIndex;
        // The item comes from the adapter at the same position; without an adapter, an item or a
        // service the method stops after the index change.
        final AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (selectedItem != null && audioService != null) {
            // Hands this playlist to the service and sends the play action for the index through
            // startService, which keeps the service running beyond the binding.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);

            // titleView is dropped so the next setTitleText looks it up again.
            titleView = null;

            // Without a binding, the play intent doubles as the bind intent and onServiceConnected
            // refreshes the controls; with one, the controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                bindPlayerUi();
            }
        }
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds "title (artist, album, year)" from the parts that exist, appends a shareable uri,
        // and wraps the result in the listening_to string. Artist A and year Y give "T (A, Y)",
        // album B alone gives "T (B)". With no title the uri alone is used, and with neither
        // listening_to gets an empty string.
        String linkText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += trackArtist;

                        if (hasAlbum) {
                            title += ", " + trackAlbum;
                        }

                        if (hasYear) {
                            title += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        title += trackAlbum;

                        if (hasYear) {
                            title += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        title += trackYear;
                    }

                    title += ")";
                }

                // Add the url if the item has one.
                if (audioItem.isShareableUri()) {
                    // A space separates the uri from the title text before it.
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }

                linkText = title;
            }
            else {
                // Without a title only a non-empty uri is used; otherwise linkText stays empty.
                String link = audioItem.uri;

                if (link != null && link.length() > 0) {
                    linkText = audioItem.uri;
                }
            }
        }

        linkText = getString(R.string.listening_to, linkText);

        return linkText;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // No TelephonyManager counts as having telephony; otherwise any phone type other than
        // PHONE_TYPE_NONE does.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Permission Support
    ///////////////////////////////////////////////////////////////////////////

    private void checkStoragePermission(int requestCode, int index) {
        // The request is recorded first so the asynchronous answer in onRequestPermissionsResult
        // knows the sound type and the track position. If already granted, the sound is set at
        // once and the record cleared; if not, the rationale dialog shows when the system advises
        // it, otherwise the permission is requested directly with the sound's request code.
        pendingRequestCode = requestCode;
        pendingSoundType = index;

        // First, check if permission was granted for the storage data
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // If permission was previously denied, show reason
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks for the permission, while Cancel, dismissal or any other button clears
                // the stored request.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is read when the button is pressed, after the dialog
                                // has waited for the user.
                                ActivityCompat.requestPermissions(Audio358401.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                        }
                    });
            }
            else {
                // Otherwise, request permission
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // If permission has been granted, continue as normal
            switch (requestCode) {
            // Maps the request code to the RingtoneManager type; an unknown code sets nothing but
            // still clears the record.
            case REQUEST_CODE_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_CODE_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    private void checkWriteSettingsPermission(int requestCode, int index)
    {
        // Explains the need, then opens the system's manage-write-settings screen for this
        // package. The answer returns to onActivityResult as REQUEST_CODE_WRITE_SETTINGS, which
        // re-runs the storage check with the stored values; refusing or cancelling clears them.
        pendingRequestCode = requestCode;
        pendingSoundType = index;

        // show settings permission dialog
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // startActivityForResult is what brings control back to onActivityResult
                        // once the user leaves the settings screen.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev605364.app826250"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
            });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel and tells them apart by the button argument
        // it receives.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionString, int[] grantResults)
    {
        // Handle all permissions requested
        switch (requestCode) {
        // The request code selects the sound type and pendingSoundType gives the track position;
        // an empty grantResults, as for an interrupted request, counts as denied.
        case REQUEST_CODE_RINGTONE:
            // If request was denied, do nothing
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_CODE_NOTIFICATION:
            // If request was denied, do nothing
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_CODE_ALARM:
            // If request was denied, do nothing
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissionString, grantResults);
            break;
        }

        // Cleared in every case, including codes passed on to the base class.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    private void setAsSound(int index, int type) {
        // Checks in order: external storage mounted, playlist present, valid position, not a live
        // stream, telephony for ringtones. Each failure shows its own toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String soundTypeName = getSoundTypeName(type);

            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                boolean isStream = audioItem.type.isLiveStream();
                if (isStream) {
                    String soundTypeName = getSoundTypeName(type);

                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds don't need telephony; only the ringtone does.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist folder and the type go to SetRingtoneService; its result
                // comes back as a local broadcast to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void refreshList()
    {
        if (recyclerView == null) return;

        // The adapter is created on the first call, with this activity as item-click and
        // context-menu listener; later calls only swap in the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio358401));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Load the position in the list and scroll to it
        int listIndex = 0;

        // Scrolls to the position savePlaybackState stored in the activity preferences, 0 when
        // none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With both playlist and service present, a waiting auto-play track starts only when the
        // player is stopped, or paused on another playlist, so playing or paused playback of this
        // playlist isn't interrupted. Paused on this playlist with autoPlayTrack 2, the 2 is
        // discarded without playing.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceHasCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (refreshPending) {
                boolean serviceHasCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceHasCurrentPlaylist) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            // Cleared after an auto-play or refresh attempt, whether or not playback started.
            refreshPending = false;
        }
    }

    /**
     * Background sweep that brings the cache service's per-track records into line with the files
     * on disk and with the player, returning whether anything changed so onPostExecute redraws the
     * list. It reads the activity's fields from the worker thread and stops early once cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio358401 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean done = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Network state is read once per run and used for every row.
                boolean hasWifi = NetworkUtils.isWifiConnected();
                boolean hasNetwork = NetworkUtils.isConnected();

                if (activity.audioService != null) {
                    boolean serviceHasCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current item comes from the player only when it holds this playlist;
                    // otherwise each row is compared with AudioItem.empty().
                    AudioItem current =  serviceHasCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(current);

                            // Fix states and remove bad cached files
                            if (activity.cacheService.isDownloaded(uri)) {
                                boolean exists;

                                // Only downloaded entries are checked. A record flagged cached
                                // loses the flag when its file is missing; a DOWNLOADED record
                                // gains the flag when the file exists and falls back to NONE when
                                // it doesn't. The existence test needs Wi-Fi and a file name, and
                                // without Wi-Fi it counts as missing.
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    exists = hasWifi && activity.cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        ? new File(
                                        activity.cacheService.getFilePath(cacheItem.fileName)).exists()
                                        : false;

                                    if (!exists) {
                                        activity.cacheService.setCachedFlag(uri, false);
                                        done = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = hasWifi && activity.cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        ? new File(
                                        activity.cacheService.getFilePath(cacheItem.fileName)).exists()
                                        : false;

                                    if (exists) {
                                        activity.cacheService.setCachedFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    done = true;
                                }

                                // Start queued downloads once a connection is available
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED download starts when any network is up and the item is
                                // cacheable and not live.
                                if (hasNetwork && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                    // Reset tracks that are no longer playing
                                    if (!serviceHasCurrentPlaylist || !currentTrack) {
                                        // A PLAYING or STREAMING record that is no longer the
                                        // player's current track becomes STOPPED.
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        done = true;
                                    }
                                }
                            }

                            // Update currently playing track
                            if (serviceHasCurrentPlaylist && currentTrack) {
                                // The current track's record follows the player: STREAMING or
                                // PLAYING while it plays, PAUSED when paused; any other player
                                // state skips the rest of the row without marking a change.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }

                                done = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the cached-flag and DOWNLOADED checks run, and rows
                    // where nothing changes continue without marking a change.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            // Fix states and remove bad cached files
                            if (activity.cacheService.isDownloaded(uri)) {
                                boolean exists;

                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached record whose file still exists is left alone; a missing
                                // file clears the flag and marks a change.
                                if (cacheItem.cached) {
                                    exists = hasWifi && activity.cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        ? new File(
                                        activity.cacheService.getFilePath(cacheItem.fileName)).exists()
                                        : false;

                                    if (!exists) {
                                        activity.cacheService.setCachedFlag(uri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = hasWifi && activity.cacheService != null && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        ? new File(
                                        activity.cacheService.getFilePath(cacheItem.fileName)).exists()
                                        : false;
                                    if (exists) {
                                        activity.cacheService.setCachedFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }

                                done = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(done);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean done = (Boolean) result;
            // Redraws only when the sweep changed something and wasn't cancelled.
            if (!isCancelled() && done) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
