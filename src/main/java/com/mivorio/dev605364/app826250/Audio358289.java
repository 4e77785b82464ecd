/*
 * Runs a music screen that shows a playlist, drives playback through a bound AudioService, and
 * mirrors the service's state in a seek bar, time labels, play/pause buttons and shuffle/repeat
 * indicators. The playlist is either built at once from resource arrays or loaded, expanded and
 * saved by the Audio358289_PlaylistManager service; that service reports back through local
 * broadcasts that PlaylistManagerReceiver handles by replacing the `playlist` field and syncing it
 * into AudioService. Playback broadcasts reach AudioServiceReceiver, and onStart binds the service
 * and registers all three receivers, while onStop undoes both. Row context menus lead to ringtone
 * setting (after write-settings and storage permission steps), sharing, cache actions, and a
 * track-info lookup that runs in a background task and ends in a managed dialog. Shuffle and
 * repeat modes persist in a named preferences file, while list position and player state go to the
 * activity's own preferences.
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
 * Serves as the click listener for every control-bar button and as both callbacks of
 * PlaylistAdapter, which is constructed with this activity passed in for each listener role.
 */
public class Audio358289 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
@Override
public void onBackPressed() {
	super.onBackPressed();
}
@Override
protected void onUserLeaveHint() {
}
@Override
protected boolean getHandleCustomWindowColor() {
	return false;
}
	@Override
	protected boolean isParentReachable() {
		// The answer comes from the single static ActivityHelper shared by every instance, queried
		// with the fixed key "material".
		return activityHelper.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names are read from a string-array resource, so changing them needs no code
		// edit.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio358289_activity_title);
	}
/**
 * Static, so one helper instance serves every instance of this activity for the whole process.
 */
static private MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();


static private boolean defaultEnabled = true;
/**
 * -1 marks the value as unset; onCreate replaces it with AccentColors.getDefault, and the share
 * actions use its name as fallback text.
 */
int defaultColor = -1;
/**
 * Named preferences file read and written only through getPrefs; it holds the shuffle and repeat
 * modes, separate from getPreferences(MODE_PRIVATE), which savePlaybackState and
 * refreshPlaylistAdapter use for the list position and player state.
 */
private static final String PREFS_FILE_NAME = "com.mivorio.dev605364.app826250.AudioActivity";
private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
private static final String REPEAT_MODE = "REPEAT_MODE";
/**
 * When the cache service connects, this activity-specific cache file is merged into the service's
 * current file by mergeAndDelete.
 */
private static final String AUDIO_CACHE_FILENAME = "Audio358289_cache.dat";
/**
 * Keys in the activity's own preferences: the top visible row index, the player state enum name
 * and the playlist's current index.
 */
private static final String K_LIST_INDEX = "listIndex";
private static final String K_ACTIVITY_STATE = "playerState";
private static final String K_CURRENT_TRACK = "currentTrack";

/**
 * Keys for the saved-instance Bundle; the pending-task key holds the AudioItem parcel whose track
 * info was being fetched when the activity was torn down.
 */
private static final String K_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
private static final String K_SHOWING_TRACK_INFO = "ShowingTrackInfo";
private static final String K_LAST_BAD_HTML = "LastBad7Html";
private static final String K_PENDING_TASK_ITEM = "GettingTrackInfo";

/**
 * Request code for the system write-settings screen, matched in onActivityResult to resume the
 * ringtone flow.
 */
private static final int RC_WRITE_SETTINGS = 50;

/**
 * These codes serve as pendingPermissionType values and also as the requestCode passed to
 * requestPermissions, so onRequestPermissionsResult can switch on them directly to choose the
 * ringtone type.
 */
private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
private static final int PERMISSION_REQUEST_SET_ALARM = 3;

/**
 * Managed dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
 */
private static final int RADIO_STREAM_INFO_DIALOG_ID = 2;
private static final int METADATA_WAIT_DIALOG_ID = 3;

// Context menu group ids
private static final int CONTEXT_MENU_SET_RINGTONE = 1;
/**
 * Each context entry uses one of these as its group id and the row's playlist position as its item
 * id, which onContextItemSelected reads back as the index.
 */
private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
private static final int CONTEXT_MENU_SET_ALARM = 3;
private static final int CONTEXT_MENU_SHARE = 4;
private static final int CONTEXT_MENU_TRACK_INFO = 6;
private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
private static final int CONTEXT_MENU_ADD_TO_CACHE = 12;
private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 13;
private static final int CONTEXT_MENU_PLAY = 14;
private static final int CONTEXT_MENU_PLAY_IN_PLACE = 15;
private static final int CONTEXT_MENU_CACHE_PAUSE = 16;
private static final int CONTEXT_MENU_CACHE_STOP = 17;
private static final int CONTEXT_MENU_CACHE_RESTART = 18;
private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

/**
 * Remembers which ringtone type was requested, and for which row, across the confirm dialogs, the
 * settings screen and the permission callback; -1 means nothing is pending, and every exit path
 * resets both.
 */
private int pendingPermissionType = -1;
private int pendingItemIndex = -1;

// Track the preferred stream mode for detecting changes
private PlayerType preferredStreamMode = PlayerType.STREAM;

protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
private int toolbarColor;

private LocalBroadcastManager broadcastManager;

/**
 * One Toast is reused, so a new message replaces the text of the one on screen instead of queueing
 * behind it.
 */
private Toast toast = null;
private TextView titleView;
/**
 * Vertical scroll of the track-info dialog; it is saved when the dialog is showing and reapplied
 * in onPrepareDialog.
 */
int trackInfoScrollY;

/**
 * Mirrors the text last given to setTrackTitleText, even when the view was missing; comparisons
 * with the no_track string decide whether a real title is on screen.
 */
private String statusText;

private ImageButton pauseButton;
private ImageButton playButton;
private TextView currentTimeView;
private TextView totalTimeView;
private SeekBar seekBar;
private MenuItem refreshMenuItem;
/**
 * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
 * replays the progress once the item is inflated.
 */
private boolean startProgressPending;
/**
 * When false, onCreateOptionsMenu removes the refresh item; it is set true for playlists that the
 * manager service expands.
 */
private boolean needRefreshAction;

private int displayRotation = -1;

// Settings
private boolean ringtoneAllowed = true;
private boolean notificationAllowed = true;
private boolean alarmAllowed = true;
private boolean shareAllowed = true;
private boolean shareMenuEnabled = true;
/**
 * True when the playlist comes from the manager service rather than being built once from
 * resources; it decides whether onStop saves the playlist and whether onRestart reloads or
 * re-expands it.
 */
private boolean playlistExpandable;
/**
 * When set and no auto-play track is pending, the next adapter refresh or service connection
 * starts track 0; onCreate clears it.
 */
private boolean expandPending;

@Override
protected void onDestroy() {
	// Cancels a running metadata lookup so its listener is not left working for a destroyed
	// activity, and drops the pending item and service reference.
	if (currentTask != null) {
		currentTask.cancel(true);
		currentTask = null;
	}
	pendingAudioItem = null;
	audioService = null;
	super.onDestroy();
}
@Override
protected void setContentView() {
	setContentView(R.layout.audio_main);
}
private void savePlaylist() {
	// The playlist travels to the manager through its static setCurrentPlaylist before the service
	// is started, since the intent itself carries only the file name.
	Intent intent = new Intent("com.mivorio.dev605364.app826250.Audio358289.PlaylistManager.action.SAVE", null, this, Audio358289_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio358289_playlist.json");
	Audio358289_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent); // Save
}
private void savePlaybackState() {
	// Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION), plus
	// the player state and current index when a playlist exists; nothing is written if the layout
	// manager was never created.
	int topPos = 0;
	if (layoutManager != null) {
		topPos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (topPos == RecyclerView.NO_POSITION) {
			topPos = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(K_LIST_INDEX, topPos);
				if (playlist != null) {
					editor.putString(K_ACTIVITY_STATE, playlist.playerState.name());
					editor.putInt(K_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before an expand or stop
				// that follows.
				editor.commit();    // save changes
			}
		}
	}
}

/**
 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
 * saved row and, once both the playlist and the service exist, consumes any pending auto-play
 * request.
 */
private void refreshPlaylistAdapter() {
	if (recyclerView == null) {
		return;
	}
	if (recyclerView.getAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio358289);

        recyclerView.setAdapter(adapter);
	} else {
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setPlaylist(playlist);
		}
	}
	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	if (prefs != null) {
		int listIndex = prefs.getInt(K_LIST_INDEX, 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(listIndex);
		}
	}
	// Without a bound service, autoPlayTrack and expandPending are left as they are, and
	// onServiceConnected picks them up later.
	if (playlist != null && audioService != null) {
		if (autoPlayTrack >= 0) {
			final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// Example: with autoPlayTrack 3, track 3 starts if the service is stopped, or paused
			// on a different playlist; if it is paused on this same playlist nothing starts, but
			// the request is still cleared.
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
			expandPending = false;
		} else if (expandPending) {
			final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(0);
			}
			expandPending = false;
		}
	}
}
/**
 * The seek bar is looked up again on every call because onStop nulls the field; with no service,
 * or a service holding another playlist, every control is reset to its idle state.
 */
private void refreshPlaybackUi() {
	seekBar = (SeekBar)findViewById(R.id.seekbar);

	if (seekBar != null) {
		if (audioService == null || !isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			resetBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);
			// The seek bar's max is the duration in the same units as getPosition; -1 from either
			// call means unknown and shows "0:00".
			if (audioService.isPrepared()) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				
				// The title is replaced only when no real title is shown, or when playTrackAt has
				// nulled titleView to force a rewrite, so an error or broadcast text is not
				// overwritten on every refresh.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				// progressUpdater then re-posts itself every 1000 ms until the service stops
				// playing.
				if (audioService.isPlaying()) {
					// Update the progress bar
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener seeks only for user drags, and only while the service holds this
			// playlist; the time label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
}
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	broadcastManager = LocalBroadcastManager.getInstance(this);
	final int titleResId = R.string.Audio358289_activity_title;
	setToolbarTitle(titleResId);

	// With NO_ID as the inflated id, the inflated root keeps the id from its own layout, which
	// onToolbarSwatchReady later finds as the music_controls layout.
	ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
	if (stub != null) {
		stub.setLayoutResource(R.layout.music_controls);
		stub.setInflatedId(View.NO_ID); // Not referenced elsewhere.
		View stubInflated = stub.inflate();
		if (stubInflated == null) {
			stub.setVisibility(View.GONE);
		}
	}
	// Buttons are cached in fields so that updatePlayPauseButtons can toggle their visibility
	// without repeated lookups.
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
	ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
	if (prevButton != null) {
		prevButton.setOnClickListener(this);
	}
	ImageButton nextButton = (ImageButton) findViewById(R.id.next);
	if (nextButton != null) {
		nextButton.setOnClickListener(this);
	}
	ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
	if (shuffleIndicator != null) {
		shuffleIndicator.setOnClickListener(this);
	}
	ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
	if (repeatIndicator != null) {
		repeatIndicator.setOnClickListener(this);
	}
	// The recycler view must exist in audio_main; its layout manager is kept in a field for saving
	// and restoring the scroll position.
	recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

	if (defaultColor == -1) {
		defaultColor = AccentColors.getDefault(this);
	}
	// Becomes true when a pending track-info item is restored, which forces the playlist load
	// below to use a maximum age of 0.
	boolean settingNewList = false;
	// Restores the track-info dialog fields, title text and menu flags saved by
	// onSaveInstanceState.
	if (savedInstanceState != null) {
		showingTrackInfo = savedInstanceState.getBoolean(K_SHOWING_TRACK_INFO, false);
		lastBadHtml = savedInstanceState.getString(K_LAST_BAD_HTML);
		AudioItem parcel = savedInstanceState.getParcelable(K_PENDING_TASK_ITEM);
		if (parcel != null) {
			pendingAudioItem = parcel;
			settingNewList = true;
		}
		trackInfoTitle = savedInstanceState.getString(K_TRACK_INFO_TITLE);
		trackInfoAlbum = savedInstanceState.getString(K_TRACK_INFO_ALBUM);
		trackInfoArtist = savedInstanceState.getString(K_TRACK_INFO_ARTIST);
		trackInfoYear = savedInstanceState.getString(K_TRACK_INFO_YEAR);
		trackInfoShoutcast = savedInstanceState.getString(K_TRACK_INFO_SHOUTCAST);
		trackInfoDescription = savedInstanceState.getString(K_TRACK_INFO_DESCRIPTION);
		trackInfoScrollY = savedInstanceState.getInt(K_TRACK_INFO_SCROLL_Y, 0);
		statusText = savedInstanceState.getString(K_STATUS_TEXT);
		
		if (statusText != null) {
			setTrackTitleText(statusText);
		}
		startProgressPending = savedInstanceState.getBoolean(K_START_PROGRESS_WHEN_ACTION_READY);
		needRefreshAction = savedInstanceState.getBoolean(K_NEED_REFRESH_ACTION);
		playlistExpandable = savedInstanceState.getBoolean(K_PLAYLIST_EXPANDABLE);
	}
	Intent intent = getIntent();
	if (intent != null) {
		// AutoPlayTrack names a track index to start once both the playlist and the service are
		// ready; -1 means none.
		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		intent.getBooleanExtra("fromNotification", false);
	}
	expandPending = false;
	// Three paths: when the manager is idle and the playlist is expandable, load it through the
	// manager; when idle and not expandable, build a fixed playlist now; when the manager is
	// already loading, only set the menu flags and possibly show progress.
	if (!Audio358289_PlaylistManager.isLoading(this)) {
		playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio358289_track_types, R.array.Audio358289_track_files);
		if (playlistExpandable) {
			needRefreshAction = true; // Update menu
			final boolean forceExpand = showingTrackInfo || settingNewList;
			// The maximum age passed is 0 ms when restoring the track-info state, otherwise
			// 86,400,000 ms, which is one day.
			startPlaylistLoad(forceExpand ? 0L : 86400000L);
		} else {
			// Build a fixed playlist from the contents of this application only
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			// The fixed playlist takes its tracks from four parallel resource arrays plus the
			// stored shuffle and repeat modes, and is identified by this class name.
			expander.path = "Audio358289/playlist_826250_605364_358289";
			expander = expander.addTracks(this,
					R.array.Audio358289_track_files, R.array.Audio358289_track_titles,
					R.array.Audio358289_track_descriptions, R.array.Audio358289_track_types);
			expander.source = Playlist.PlaylistSource.AUTOMATIC;
			expander.shuffleMode = getShuffleModeSetting();
			expander.repeatMode = getRepeatModeSetting();
			expander.id = getClass().getName();
			playlist = expander.build();
			refreshPlaylistAdapter();
		}
	} else {
		// After a configuration change the flags have already been restored from the Bundle, so
		// they are recomputed only on a fresh start.
		if (savedInstanceState == null) {
			// PlaylistManager is already loading the playlist for this activity.
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Audio358289_track_types, R.array.Audio358289_track_files);
			needRefreshAction = playlistExpandable;
		}
		if (Audio358289_PlaylistManager.isExpanding(this)) {
			showRefreshProgress();
		}
	}

	// The hardware volume keys adjust the music stream while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	AdHelper.loadContentAd(this, adLayout);

	WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	Display d = w.getDefaultDisplay();
	if (d != null) {
		displayRotation = d.getRotation();
	}
	// -1 asks applyToolbarTheme to take its tint from the toolbar theme attributes.
	applyToolbarTheme(-1);
}
/**
 * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the result
 * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
 */
private void startPlaylistLoad(long maxAge) {
	Intent intent = new Intent("com.mivorio.dev605364.app826250.Audio358289.PlaylistManager.action.LOAD", null, this, Audio358289_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio358289_playlist.json");
	intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	startService(intent); // Load only
}
/**
 * Seeds the manager with an empty playlist carrying this screen's id, path and stored modes, then
 * asks it to fill the list from the four resource arrays and save it afterwards; PLAYLIST_EXPANDED
 * or ERROR ends the refresh progress.
 */
private void enqueueExpandPlaylist() {
	Intent intent = new Intent("com.mivorio.dev605364.app826250.Audio358289.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio358289_PlaylistManager.class);
	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	expander.path = "Audio358289/playlist_826250_605364_358289";
	expander.source = Playlist.PlaylistSource.AUTOMATIC;
	expander.shuffleMode = getShuffleModeSetting();
	expander.repeatMode = getRepeatModeSetting();
	expander.id = getClass().getName();
	Audio358289_PlaylistManager.setCurrentPlaylist(expander.build());
	intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358289_track_files);
	intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358289_track_titles);
	intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358289_track_descriptions);
	intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358289_track_types);
	intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio358289_playlist.json");
	intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);
	showRefreshProgress();
}
/**
 * True whenever the service holds this same playlist, whether it is playing, paused or stopped.
 */
private boolean isCurrentPlaylistPlaying() {
	return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
}
/**
 * Only the three RingtoneManager types have labels; any other value throws
 * IllegalArgumentException.
 */
private String ringtoneTypeLabel(int ringtoneType) {
	int resId = 0;
	switch (ringtoneType) {
	case RingtoneManager.TYPE_RINGTONE:
		resId = R.string.ringtone;
		break;
	case RingtoneManager.TYPE_NOTIFICATION:
		resId = R.string.notification_sound;
		break;
	case RingtoneManager.TYPE_ALARM:
		resId = R.string.alarm_sound;
		break;
	default:
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
	return getString(resId);
}
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);

	// A share item kept in the menu is always shown as an action button with the share icon.
	if (shareMenuEnabled) {
		MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null) {
			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
	} else {
		menu.removeItem(R.id.share);
	}
	// The refresh item is kept only for expandable playlists; a progress request made before the
	// menu existed is replayed now that the item is available.
	if (needRefreshAction) {
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (startProgressPending) {
			showRefreshProgress();
		}
	} else {
		refreshMenuItem = null;
		menu.removeItem(R.id.refresh);
	}
	return super.onCreateOptionsMenu(inflater, menu, false /* suppressSortMenuItems */ );
}
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	SubMenu subMenu;
	// Check marks are recomputed from the stored settings each time the menu opens, so they follow
	// changes made with the indicator buttons.
	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
	if (shuffleItem != null) {
		subMenu = shuffleItem.getSubMenu();
		if (subMenu != null) {
			int selectedModeId = getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ?
							R.id.shuffle_mode_off : R.id.shuffle_mode_on;
			MenuItem selectedItem = subMenu.findItem(selectedModeId);
			if (selectedItem != null) {
				selectedItem.setChecked(true);
			}
		}
	}
	MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
	if (repeatItem != null) {
		subMenu = repeatItem.getSubMenu();
		if (subMenu != null) {
			Playlist.RepeatMode repeatMode = getRepeatModeSetting();
			int selectedModeId = R.id.repeat_mode_off;
			switch (repeatMode) {
			case ONE_TRACK:
				selectedModeId = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				selectedModeId = R.id.repeat_mode_all;
				break;
			default:
				break;
			}
			MenuItem selectedItem = subMenu.findItem(selectedModeId);
			if (selectedItem != null) {
				selectedItem.setChecked(true);
			}
		}
	}
	return super.onPrepareOptionsMenu(menu);
}
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean result = false;

	switch (item.getItemId()) {
	// The playback state is saved before expanding, so the list position and current track survive
	// the reload that follows.
	case R.id.refresh:
		savePlaybackState();
		enqueueExpandPlaylist();
		analyticsEventName();
		getActivityTitleForAnalytics();
		result = true;
		break;
	case R.id.stop:
		if (audioService != null) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		result = true;
		break;
	case R.id.goto_current_track:
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		result = true;
		break;
	// Share text prefers the service's now-playing title plus any shareable URI; failing that it
	// is built from the selected row; with neither it falls back to the accent colour name.
	// Example: title "Song" with URI "u" gives the listening_to text for "Song" followed by " u".
	case R.id.share: {
		String prefaceText = "";
		if (audioService != null && audioService.isPrepared()) {
			// Something is playing or paused
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				prefaceText = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item2AudioItem = audioService.getCurrentItem();
			if (item2AudioItem != null && item2AudioItem.isShareableUri()) {
				if (prefaceText.length() > 0) {
					// Add a space if a title already exists
					prefaceText += " ";
				}
				prefaceText += item2AudioItem.uri;
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			// Something selected, but not playing or paused
			AudioItem item2AudioItem = playlist.getCurrentItem();
			prefaceText = buildNowPlayingText(item2AudioItem);
		}
		final String share2Subject;
		if (prefaceText.length() == 0) {
			share2Subject = getString(R.string.listening_to, AccentColors.getName(this, defaultColor));
		} else {
			share2Subject = prefaceText;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, share2Subject);
		startActivity(intent);
		result = true;
		break;
	}
	// The shuffle items leave result false, so after the mode is set, super.onOptionsItemSelected
	// also receives them.
	case R.id.shuffle_mode_off:
		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		break;
	case R.id.shuffle_mode_on:
		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		break;
	// Repeat changes are handled only when a playlist exists; otherwise the item falls through to
	// the superclass.
	case R.id.repeat_mode_off:
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.OFF, null);
			result = true;
		}
		break;
	case R.id.repeat_mode_single:
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			result = true;
		}
		break;
	case R.id.repeat_mode_all:
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			result = true;
		}
		break;
	default:
		// Nothing to do
		break;
	}
	if (!result) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		} else {
			return false;
		}
	} else {
		return true;
	}
}
@Override
public void onClick(View v) {
	if (v != null) {
		switch (v.getId()) {
		// The service is given this playlist before the play intent is sent, and the track index
		// comes from the playlist's current index; with no playlist, index 0 is sent.
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// startPosition 0 makes playback start at the beginning of the track. Without a
				// playlist, track index 0 is sent.
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
				startService(intent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		// When the service holds this playlist it moves to the previous track itself; otherwise
		// only the local selection moves and the list is redrawn.
		case R.id.prev:
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous(); // Skip back
				RecyclerView.Adapter adapter = (RecyclerView.Adapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL); // Skip forward
				RecyclerView.Adapter adapter = (RecyclerView.Adapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
		// new mode.
		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatModeSetting();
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
			break;
		case R.id.indicator_shuffle:
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			final Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		default:
			break;
		}
	}
}
/**
 * Builds the title followed by the non-empty artist, album and year fields in brackets, then any
 * shareable URI, all wrapped in the listening_to string. Example: title "Song", artist "A", empty
 * album, year "1999" gives "Song (A, 1999)". An item without a title shows only its URI.
 */
private String buildNowPlayingText(AudioItem audioItem) {
	String title = "";
	if (audioItem != null) {
		if (audioItem.title != null && audioItem.title.length() > 0) {
			title = audioItem.title;
			final String arrangerName = audioItem.artist;
			final String conductorName = audioItem.album;
			final String composerName = audioItem.year;
			final boolean haveArranger = (arrangerName != null && arrangerName.length() > 0);
			final boolean haveConductor = (conductorName != null && conductorName.length() > 0);
			final boolean haveComposer = (composerName != null && composerName.length() > 0);
			if (haveArranger || haveConductor || haveComposer) {
				title += " (";
				if (haveArranger) {
					title += arrangerName;
					if (haveConductor) {
						title += ", " + conductorName;
					}
					if (haveComposer) {
						title +=  ", " + composerName;
					}
				} else if (haveConductor) {
					title +=  conductorName;
					if (haveComposer) {
						title +=  ", " + composerName;
					}
				} else if (haveComposer) {
					title +=  composerName;
				}
				title += ")";
			}
			if (audioItem.isShareableUri()) {
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.uri;
			}
		} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
			title = audioItem.uri; // No title; just show URI
		}
	}
	return getString(R.string.listening_to, title);
}
private int autoPlayTrack = -1;
/**
 * Produces "audio_event" from the lower-cased activity type.
 */
private static String analyticsEventName() {
	return "Audio".toLowerCase() + "_event";
}
@Override
public void onItemClick(int index) {
	// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	if (index < 0) {
		return;
	}
	playTrackAt(index);
	analyticsEventName();
	getActivityTitleForAnalytics();
}
/**
 * Marks the index as current, then starts it through the service only when the adapter has an item
 * at that index and the service is bound; it binds first if needed, otherwise it refreshes the
 * controls.
 */
private void playTrackAt(int index) {
	if (playlist != null) {
		playlist.setCurrentIndex(index);
	}
	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
	if (item != null) {
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling titleView makes the next refreshPlaybackUi rewrite the title with the new
			// track's text.
			titleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
}
private AudioService audioService;
private boolean cacheBound;
private AudioCacheController cacheServiceHolder;
/**
 * On connection, the shown controls are refreshed from the service, blinking starts if this
 * playlist is paused, and the two playlists are reconciled before any pending auto-play runs.
 */
private ServiceConnection serviceConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
		serviceBound = true;

		refreshPlaybackUi();
		if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
			if (blinkTimer != null) {
				blinkTimer.start();
			}
		}
		if (playlist != null && audioService != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			// An empty service receives this playlist without auto-play; a service already holding
			// the same playlist has its instance adopted here, so the screen and the service share
			// one current index and state.
			if (currentPlaylist == null || currentPlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false); // Don't autoplay
			} else if (playlist.isSameAs(currentPlaylist)) {
				playlist = currentPlaylist;
				audioService.startPosition = 0;
				audioService.setAutoResume(false); // Don't autoplay
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(currentPlaylist);
				}
			}
			// The same pending auto-play handling as refreshPlaylistAdapter, covering the case
			// where the playlist was ready before the service bound.
			if (autoPlayTrack >= 0) {
				playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
				expandPending = false;
			} else if (expandPending) {
				playTrackAt(0);
				expandPending = false;
			}
		}
		updateShuffleIndicator(getShuffleModeSetting());
		updateRepeatIndicator(getRepeatModeSetting());
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
		serviceBound = false;
	}
};
/**
 * Points the cache service at its shared file and merges this activity's cache file into it,
 * deleting the source.
 */
private ServiceConnection cacheServiceConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		cacheBound = true;
		audioCacheService.setCurrentFile("audio_cache.dat");
		audioCacheService.mergeAndDelete(AUDIO_CACHE_FILENAME);
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
		cacheBound = false;
		cacheServiceHolder = null;
	}
};
/**
 * Created on the main thread, so the track-info runnables posted to it run on the UI thread.
 */
private final Handler handler = new Handler();
/**
 * Refreshes the position once and re-posts itself one second later only while playing, so the loop
 * ends by itself on pause or stop.
 */
private Runnable progressUpdater = new Runnable() {
	@Override
	public void run() {
		if (audioService != null && seekBar != null) {
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				// Update the progress bar (another second from now)
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	}
};
/**
 * statusText is updated even when the view cannot be found, so onSaveInstanceState still saves the
 * latest title.
 */
private void setTrackTitleText(String text) {
	statusText = text;
	if (titleView == null) {
		titleView = (TextView)findViewById(R.id.track_title);
	}
	if (titleView != null) {
		titleView.setText(text);
	}
}
private void setCurrentTimeText(String text) {
	if (currentTimeView == null) {
		currentTimeView = (TextView)findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
		currentTimeView.setText(text);
	}
}
private void setTotalTimeText(String text) {
	if (totalTimeView == null) {
		totalTimeView = (TextView)findViewById(R.id.time_total);
	}
	if (totalTimeView != null) {
		totalTimeView.setText(text);
	}
}
private boolean serviceBound = false;
private boolean bindRequested = false;
private boolean blinkVisible = false;
/**
 * Each tick flips the current-time label between visible and invisible; it is started on pause,
 * and resetBlink stops it and leaves the label visible.
 */
private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
	@Override
	public void run() {
		if (currentTimeView != null) {
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	}
});
@Override
protected void onResume() {
	super.onResume();
}
/**
 * bindRequested blocks a second bind while one is in flight; the three receivers are registered on
 * the local broadcast manager only if onStop has released them.
 */
@Override
protected void onStart() {
	super.onStart();
	
	preferredStreamMode = PodcastPreferences.getPlayerType(this);

	if (!serviceBound && !bindRequested) {
		bindRequested = true;
		Intent intent = new Intent("com.mivorio.dev605364.app826250.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	}
	if (audioServiceReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED");
		intentFilter.addAction("com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intentFilter.addAction("com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED");
		intentFilter.addAction("com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED");
		intentFilter.addAction("com.mivorio.dev605364.app826250.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
	}
	if (setRingtoneReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_SET");
		intentFilter.addAction("com.mivorio.dev605364.app826250.SetRingtoneService.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		setRingtoneReceiver = new SetRingtoneReceiver();
		if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
	}
	if (playlistManagerReceiver == null) {
		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev605364.app826250.Audio358289.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intentFilter.addAction("com.mivorio.dev605364.app826250.Audio358289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intentFilter.addAction("com.mivorio.dev605364.app826250.Audio358289.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intentFilter.addAction("com.mivorio.dev605364.app826250.Audio358289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intentFilter.addAction("com.mivorio.dev605364.app826250.Audio358289.PlaylistManager.broadcast.ERROR");
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
	}

	// Redraws the controls in case playback changed while the activity was stopped.
	refreshPlaybackUi();
}
/**
 * For expandable playlists, a manager status of EXPANDED leads to a new expand and save, and SAVED
 * leads to a load with a one-day maximum age; any other status does nothing.
 */
@Override
protected void onRestart() {
	super.onRestart();

	if (playlistExpandable) {
		AdHelper.refresh();
		PlaylistStatus status = Audio358289_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			// Re-expand and save.
			enqueueExpandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			startPlaylistLoad(86400000L);
		}
	}
}
/**
 * Reconciles the cache service's records with every playlist item on a background thread and
 * returns a Boolean saying whether the list must be redrawn; the `activity` field must be set
 * before execute, since it is dereferenced without a check.
 */
final class CacheSyncTask extends AsyncTask {
	Audio358289 activity;
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean needUiRefresh = false;
		if (activity.playlist != null && activity.audioCacheService != null) {
			// A cached file counts as usable only on Wi-Fi, while queued downloads start on any
			// connection.
			final boolean canUseCache = NetworkUtils.isWifiConnected();
			final boolean canDownload = NetworkUtils.isConnected();
			if (activity.audioService != null) {
				final boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When the service is playing another playlist, items are compared against
				// AudioItem.empty() instead of the service's current item.
				final AudioItem currentItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
				final int size = activity.playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem != null) {
						String streamUri = audioItem.uri;
						final boolean currentAudioItem = audioItem.isSameAs(currentItem);
						if (activity.audioCacheService.isDownloaded(streamUri)) {
							// Update item status
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUri);
							// A set cached flag is cleared when the file is missing or Wi-Fi is
							// off.
							if (cacheItem.cached) {
								if (!(canUseCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
									// Cached flag is set, but the cached file cannot be used: just clear the cached flag.
									activity.audioCacheService.setCachedFlag(streamUri, false);
									needUiRefresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (canUseCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setCachedFlag(streamUri, true);
								} else {
									activity.audioCacheService.setState(streamUri, CacheItem.CacheState.NONE);
								}
								needUiRefresh = true;
							}
							CacheItem.CacheState oldStatus = cacheItem.state;
							// Queued items start downloading only when cacheable and not live
							// streams; a PLAYING or STREAMING record for any item other than the
							// service's current one is reset to STOPPED.
							if (canDownload && oldStatus == CacheItem.CacheState.QUEUED) {
								if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.download(audioItem.uri);
								}
							} else if (oldStatus == CacheItem.CacheState.PLAYING ||
											oldStatus == CacheItem.CacheState.STREAMING) {
								if (!isCurrentPlaylist || !currentAudioItem) {
									// Stale status
									activity.audioCacheService.setState(streamUri, CacheItem.CacheState.STOPPED);
									needUiRefresh = true;
								}
							}
						}
						// The service's current item takes STREAMING, PLAYING or PAUSED from the
						// live player state.
						if (isCurrentPlaylist && currentAudioItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(streamUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(streamUri, CacheItem.CacheState.PLAYING);
								}
								needUiRefresh = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(streamUri, CacheItem.CacheState.PAUSED);
								needUiRefresh = true;
							}
						}
					}
				}
			} else {
				// Without a service, only the cached flags and DOWNLOADED states are reconciled.
				final int size = activity.playlist.size();
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem != null) {
						String streamUri = audioItem.uri;
						if (activity.audioCacheService.isDownloaded(streamUri)) {
							// Update item status
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUri);
							if (cacheItem.cached) {
								if (!(canUseCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setCachedFlag(streamUri, false);
									needUiRefresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (canUseCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setCachedFlag(streamUri, true);
								} else {
									activity.audioCacheService.setState(streamUri, CacheItem.CacheState.NONE);
								}
								needUiRefresh = true;
							}
						}
					}
				}
			}
		} else if (activity.playlist != null) {
			AudioCacheService cacheService = activity.audioCacheService;
		}
		return new Boolean(needUiRefresh);
	}
	@Override
	protected final void onPostExecute(Object result) {
		Boolean needUiRefresh = (Boolean)result;
		// A cancelled task, or one whose activity no longer has a list, leaves the adapter alone.
		if (!isCancelled() && needUiRefresh && activity.recyclerView != null) {
			RecyclerView.Adapter adapter = (RecyclerView.Adapter)activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	@Override
	protected final void onCancelled() {
	}
}
private CacheSyncTask cacheSyncTask;
private AudioCacheService audioCacheService;

/**
 * True only with a connected cache service, a non-empty file name, and an existing file at the
 * path the service reports.
 */
private boolean isCachedFileAvailable(String fileName) {
	return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
}

// Stop blinking and leave the current time visible
private void resetBlink() {
	if (blinkTimer != null && currentTimeView != null) {
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
}
/**
 * Saves an expandable playlist unless the manager is already saving or expanding, unbinds and
 * clears bindRequested so onStart binds again, and nulls each receiver so onStart registers a new
 * one.
 */
@Override
protected void onStop() {
	super.onStop();

	if (playlistExpandable && !Audio358289_PlaylistManager.isSavingOrExpanding(this)) {
		savePlaylist();
	}
	if (cacheSyncTask != null) {
		cacheSyncTask.cancel(true);
		cacheSyncTask = null;
	}
	if (serviceBound) {
		unbindService(serviceConnection);
		serviceBound = false;
		bindRequested = false;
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
	// Dropped view references are looked up again on next use by the setters and
	// refreshPlaybackUi.
	titleView = null; // Cleaned up and released by system
	seekBar = null; // Cleaned up and released by system
	if (blinkTimer != null) {
		blinkTimer.stop();
	}
	hideRefreshProgress();
}
private int activeTint = -536870913;
private int inactiveTint = -536870913;
/**
 * With -1, the active tint is the toolbar theme's primary text colour, and it stays unchanged if
 * no toolbar theme is set; the inactive tint is derived from the theme's secondary text colour.
 * Transport buttons, the title and the times take the active tint, while the shuffle and repeat
 * indicators take the inactive one.
 */
private void applyToolbarTheme(int activeColor) {
	if (activeColor == -1) {
		// Use theme attrs
		final int tbar_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tbar_theme_id != 0) {
			activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, tbar_theme_id));
		}
	} else {
		activeTint = activeColor;
	}
	inactiveTint = activeTint; // Use active by default
	// Overlay toolbar theme
	final int tbar_theme_id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	if (tbar_theme_id != 0) {
		inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, tbar_theme_id), activeTint);
	}

	ImageView playControl = (ImageView)findViewById(R.id.play);
	if (playControl != null) {
		playControl.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	}
	ImageView pauseControl = (ImageView)findViewById(R.id.pause);
	if (pauseControl != null) {
		pauseControl.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	}
	TextView trackTitle = (TextView)findViewById(R.id.track_title);
	if (trackTitle != null) {
		trackTitle.setTextColor(activeTint);
	}
	TextView currentTime = (TextView)findViewById(R.id.time_current);
	if (currentTime != null) {
		currentTime.setTextColor(activeTint);
	}
	ImageView prevControl = (ImageView)findViewById(R.id.prev);
	if (prevControl != null) {
		prevControl.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	}
	ImageView nextControl = (ImageView)findViewById(R.id.next);
	if (nextControl != null) {
		nextControl.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	}
	ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
	if (shuffleIndicator != null) {
		shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	}
	ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
	if (repeatIndicator != null) {
		repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	}
	TextView totalTime = (TextView)findViewById(R.id.time_total);
	if (totalTime != null) {
		totalTime.setTextColor(activeTint);
	}
}
/**
 * A title colour of -1 leaves the control bar background as it is; the tints are reapplied in
 * either case, and an adaptive tint of -1 falls back to the theme colours.
 */
@Override
protected void onToolbarSwatchReady(int titleTextColor, int adaptiveActiveControlTint) {
	if (titleTextColor != -1) {
		toolbarColor = titleTextColor;
		LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
		if (controlLayout != null) {
			controlLayout.setBackgroundColor(toolbarColor);
		}
	}
	applyToolbarTheme(adaptiveActiveControlTint);
}
private final static String K_STATUS_TEXT = "StatusText";
private final static String K_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
private final static String K_NEED_REFRESH_ACTION = "NeedRefreshAction";
private final static String K_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
@Override
public Object onRetainCustomNonConfigurationInstance() {
	// Recorded when the activity is being recreated with a retained instance.
	retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
}
private boolean retainingInstance;
/**
 * The pending item is written only when present, and the dialog's scroll offset is read from the
 * live view only while the info dialog is showing.
 */
@Override
public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	if (pendingAudioItem != null) {
		outState.putParcelable(K_PENDING_TASK_ITEM, pendingAudioItem);
	}
	outState.putString(K_LAST_BAD_HTML, lastBadHtml);
	outState.putBoolean(K_SHOWING_TRACK_INFO, showingTrackInfo);
	if (showingTrackInfo && trackInfoView != null) {
		View scroller = trackInfoView.findViewById(R.id.scrollview);
		if (scroller != null) {
			trackInfoScrollY = scroller.getScrollY();
			outState.putInt(K_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
		}
	}
	outState.putString(K_TRACK_INFO_TITLE, trackInfoTitle);
	outState.putString(K_TRACK_INFO_ALBUM, trackInfoAlbum);
	outState.putString(K_TRACK_INFO_ARTIST, trackInfoArtist);
	outState.putString(K_TRACK_INFO_YEAR, trackInfoYear);
	outState.putString(K_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
	outState.putString(K_TRACK_INFO_DESCRIPTION, trackInfoDescription);
	outState.putBoolean(K_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
	outState.putBoolean(K_NEED_REFRESH_ACTION, needRefreshAction);
	outState.putBoolean(K_PLAYLIST_EXPANDABLE, playlistExpandable);
	outState.putString(K_STATUS_TEXT, statusText);
}
@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
}
/**
 * After the service binds, this may be the same instance the service holds, so index changes made
 * here are seen there too.
 */
private Playlist playlist;
// Hands the loaded playlist to the service, keeping the service's current track and state.
private void syncServicePlaylist(Playlist loadedPlaylist) {
	if (audioService != null && loadedPlaylist != null) {
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.sync();
			if (!serviceList.matches(playlist)) {
				if (!serviceList.isSameAs(loadedPlaylist)) {
					return;
				}
				int trackIndex = serviceList.getCurrentIndex();
				if (trackIndex == -1 ||
						!AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						trackIndex = loadedPlaylist.indexOf(currentItem);
						if (trackIndex == -1) {
							trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						trackIndex = -1;
					}
				}
				if (loadedPlaylist.isValidIndex(trackIndex)) {
					loadedPlaylist.setCurrentIndex(trackIndex);
				}
			}
			loadedPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(loadedPlaylist);
		audioService.startPosition = 0;
	}
}
public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev605364.app826250.Audio358289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the field is replaced, so it tests the service against the previous
			// playlist.
			final boolean replacePlaylist = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
			Playlist.RepeatMode repeatMode = getRepeatModeSetting();
			Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
			Playlist loadedPlaylist = Audio358289_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
				// The stored modes override whatever the loaded file held, so the indicators and
				// the playlist agree.
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);
				refreshPlaylistAdapter();
				updateShuffleIndicator(getShuffleModeSetting());
				updateRepeatIndicator(getRepeatModeSetting());
				// Writes the loaded list back at once; replacing the service's list afterwards
				// covers the case where the service had none or held the old list.
				savePlaylist();
				if (replacePlaylist && audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
				}
                refreshPlaybackUi();
                if (audioService != null && isCurrentPlaylistPlaying() &&
                                audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
			}
		} else if ("com.mivorio.dev605364.app826250.Audio358289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			enqueueExpandPlaylist();
		} else if ("com.mivorio.dev605364.app826250.Audio358289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			final boolean replacePlaylist = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
			Playlist.RepeatMode repeatMode = getRepeatModeSetting();
			Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
			Playlist loadedPlaylist = Audio358289_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);
				refreshPlaylistAdapter();
				updateShuffleIndicator(getShuffleModeSetting());
				updateRepeatIndicator(getRepeatModeSetting());
				if (replacePlaylist && audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
				}
			}
			// Progress is hidden even when the manager returned no playlist.
			hideRefreshProgress();
		} else if ("com.mivorio.dev605364.app826250.Audio358289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Do nothing
		} else if ("com.mivorio.dev605364.app826250.Audio358289.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusString = intent.getStringExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant; only ERROR_EXPANDING changes the screen.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
				case ERROR_SAVING:
				case ERROR_LOADING:
					break;
				case ERROR_EXPANDING:
					hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
public class AudioCacheServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
public class AudioServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts are ignored unless the service holds this screen's playlist.
		if (!isCurrentPlaylistPlaying()) {
			return;
		}
		if ("com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED".equals(action)) {
			final String newState = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.STATE");
			intent.getIntExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
			// The STATE extra must be the name of a PlaybackState constant, or valueOf throws.
			switch (AudioService.PlaybackState.valueOf(newState)) {
			case Preparing:
				if (audioService != null) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
				updatePlayPauseButtons(true);
				resetBlink();
				if (seekBar != null) {
					seekBar.setProgress(0);
				}
				setCurrentTimeText("0:00");
				break;
			case Stopped:
				// The seek bar is looked up again here because onStop may have nulled it.
				if (seekBar == null) {
					seekBar = (SeekBar)findViewById(R.id.seekbar);
				}
				if (seekBar != null) {
					seekBar.setProgress(0);
				}
				setCurrentTimeText("0:00");
				updatePlayPauseButtons(false);
				resetBlink();

				// Track may still be visible, but it isn't real anymore
				if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
					setTrackTitleText("");
				}
				break;
			case Playing:
				refreshPlaybackUi();
				updatePlayPauseButtons(true);
				resetBlink();
				break;
			case Paused:
				updatePlayPauseButtons(false);
				if (blinkTimer != null) {
					blinkTimer.start();
				}
				break;
			default:
				break;
			}
			// The list is redrawn after every state change so that row highlights follow the
			// player.
			RecyclerView.Adapter adapter = (RecyclerView.Adapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED".equals(action)) {
			if (seekBar != null) {
				int position = intent.getIntExtra("com.mivorio.dev605364.app826250.extra.SEEK_POSITION", 0);
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
		} else if ("com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String newText = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.NOW_PLAYING_TEXT");
			// An empty text becomes the no_track placeholder; a new text that arrives while
			// stopped with a real title shown is blanked instead.
			if (newText == null || newText.length() == 0) {
				newText = getString(R.string.no_track);
			} else {
				final boolean stopped = (audioService != null &&
								audioService.getState() == AudioService.PlaybackState.Stopped);
				final boolean validStatus = (statusText != null &&
								!statusText.equals(getString(R.string.no_track)));
				if (stopped && validStatus) {
					newText = "";
				}
			}
			setTrackTitleText(newText);
		} else if ("com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED".equals(action)) {
			// Nothing to do
		} else if ("com.mivorio.dev605364.app826250.broadcast.ERROR".equals(action)) {
			String playerErrorText = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.ERROR_MESSAGE");
			if (playerErrorText != null) {
				setTrackTitleText(playerErrorText);
			}
		}
	}
}
public class SetRingtoneReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.mivorio.dev605364.app826250.SetRingtoneService.ERROR".equals(action);
		}
	}
}
private SetRingtoneReceiver setRingtoneReceiver;
private AudioServiceReceiver audioServiceReceiver;
private PlaylistManagerReceiver playlistManagerReceiver;
/**
 * OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with the
 * active tint, and ALL_TRACKS the plain icon, ending with the active tint.
 */
private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
	ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
	if (repeatIndicator != null) {
		switch (repeatMode) {
		case OFF:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			
			final int cFilter = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
			repeatIndicator.setColorFilter(cFilter);
			
			repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
			break;
		default:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
}
/**
 * SHUFFLE changes only the tint and keeps the current icon; every other mode sets the shuffle icon
 * with the inactive tint.
 */
private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
	ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
	if (shuffleIndicator != null) {
		switch (shuffleMode) {
		case SEQUENTIAL:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
			break;
		default:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
}
/**
 * A live-stream URI equal to this value skips the network lookup; isNewHtml returns false for null
 * and for that URI.
 */
volatile String lastBadHtml;
private boolean isNewHtml(String inputHtml) {
	if (inputHtml == null) {
		return false;
	}
	return !inputHtml.equals(lastBadHtml);
}
String trackInfoTitle;
String trackInfoAlbum;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
/**
 * Empty or null text shows nothing.
 */
private void showToast(String text) {
	if (text == null || text.length() == 0) {
		return;
	}
	if (toast == null) {
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	}
	if (toast != null) {
		toast.setText(text);
		toast.show();
	}
}
/**
 * The local list is reshuffled on SHUFFLE; the service's list is reshuffled only when its order
 * differs from ours, so when both fields hold one instance, as after onServiceConnected, it is not
 * shuffled twice. The mode is then stored in the named preferences.
 */
private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackText) {
	if (playlist != null) {
		playlist.shuffleMode = shuffleMode;
		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
			playlist.shuffle();
		}
	}
	Playlist serviceList = null;
	if (audioService != null) {
		serviceList = audioService.getPlaylist();
	}
	if (serviceList != null) {
		serviceList.shuffleMode = shuffleMode;
		if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
			final boolean playingOnlyList = playlist != null && serviceList.hasSameOrder(playlist);
			if (!playingOnlyList) {
				serviceList.shuffle();
			}
		}
	}
	updateShuffleIndicator(shuffleMode);
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(PLAYLIST_MODE, shuffleMode.name());
			editor.commit();
		}
	}
	if (feedbackText != null && feedbackText.length() > 0) {
		showToast(feedbackText);
	}
}
/**
 * Applies the mode to the service, the local list, the indicator and the stored setting, then
 * shows any feedback toast.
 */
private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackText) {
	if (audioService != null) {
		audioService.setRepeatMode(repeatMode);
	}
	if (playlist != null) {
		playlist.repeatMode = repeatMode;
	}
	updateRepeatIndicator(repeatMode);
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(REPEAT_MODE, repeatMode.name());
			editor.commit();
		}
	}
	if (feedbackText != null && feedbackText.length() > 0) {
		showToast(feedbackText);
	}
}
boolean showingTrackInfo;
/**
 * One listener receives both buttons, so callers must switch on the button constant.
 */
private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener);
	AlertDialog dialog = builder.create();
	dialog.show();
}
/**
 * The pause button shows only while playing a track from this playlist, and the play button shows
 * otherwise, so exactly one of the two is visible.
 */
private void updatePlayPauseButtons(boolean playing) {
	final boolean currentlyPlaying = playing && isCurrentPlaylistPlaying();
	if (playButton == null) {
		playButton = (ImageButton)findViewById(R.id.play);
	}
	if (playButton != null) {
		if (currentlyPlaying) {
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
	}
	if (pauseButton == null) {
		pauseButton = (ImageButton)findViewById(R.id.pause);
	}
	if (pauseButton != null) {
		if (currentlyPlaying) {
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			pauseButton.setVisibility(View.GONE);
		}
	}
}
/**
 * Entries are added only for valid positions; the ringtone entry also requires a device with
 * telephony.
 */
@Override
public void onCreateItemContextMenu(ContextMenu menu, int position) {
	if (playlist != null && playlist.isValidIndex(position)) {
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed) {
			if (hasTelephony()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed) {
			menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(CONTEXT_MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}
}
@Override
public boolean onContextItemSelected(MenuItem item) {
	// The item id is the playlist position set in onCreateItemContextMenu; -1 goes to the
	// superclass.
	int playlistIndex = item.getItemId();
	if (playlistIndex == -1) {
		return super.onContextItemSelected(item);
	}
	switch (item.getGroupId()) {
	// Each ringtone type first obtains write-settings access when it is missing, and only then
	// asks for storage permission.
	case CONTEXT_MENU_SET_RINGTONE:
		if (ringtoneAllowed) {
			if (canWriteSettings()) {
				requestStoragePermissionThenSet(PERMISSION_REQUEST_SET_RINGTONE, playlistIndex);
			} else {
				requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, playlistIndex);
			}
		}
		break;
	case CONTEXT_MENU_SET_NOTIFICATION:
		if (notificationAllowed) {
			if (canWriteSettings()) {
				requestStoragePermissionThenSet(PERMISSION_REQUEST_SET_NOTIFICATION, playlistIndex);
			} else {
				requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, playlistIndex);
			}
		}
		break;
	case CONTEXT_MENU_SET_ALARM:
		if (alarmAllowed) {
			if (canWriteSettings()) {
				requestStoragePermissionThenSet(PERMISSION_REQUEST_SET_ALARM, playlistIndex);
			} else {
				requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, playlistIndex);
			}
		}
		break;
	case CONTEXT_MENU_SHARE:
		if (shareAllowed) {
			Intent intent = null;
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(playlistIndex);
				if (audioItem != null) {
					String text = buildNowPlayingText(audioItem);
					if (text.length() == 0) {
						text = getString(R.string.listening_to, AccentColors.getName(this, defaultColor));
					}
					intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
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
	// Stores the item and opens the wait dialog; onPrepareDialog starts the actual lookup.
	case CONTEXT_MENU_TRACK_INFO:
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(playlistIndex);
			if (audioItem != null) {
				audioItem.type.isLiveStream();
				pendingAudioItem = audioItem;
				showDialog(METADATA_WAIT_DIALOG_ID);
			}
		}
		break;
	// The play intent for after the download is wrapped in a PendingIntent with a fresh request
	// code, so earlier ones are not reused; it carries the playlist id, a load intent and the
	// title, and goes to the cache service directly when bound, or by a started-service intent
	// otherwise.
	case CONTEXT_MENU_CACHE_AND_PLAY:
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(playlistIndex);
			if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
				final int requestCode = IdGenerator.nextId();
				final Playlist currentPlaylist = playlist;
				final String title = audioItem.title;
				Intent playIntent = new Intent("com.mivorio.dev605364.app826250.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", playlistIndex);
				playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_MANAGER_PREFIX",
						Audio358289_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					playIntent.putExtra("com.mivorio.dev605364.app826250.extra.TITLE", title);
				}
				Intent loadIntent = Audio358289_PlaylistManager.createLoadIntent(this, "Audio358289_playlist.json");
				playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
				PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (autoPlayIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
				if (audioCacheService != null) {
					audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
				} else {
					Intent intent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY_INTENT", autoPlayIntent);
					startService(intent);
				}
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		break;
	// Live streams and items that cannot be cached are skipped; otherwise the download is queued
	// without auto-play.
	case CONTEXT_MENU_ADD_TO_CACHE:
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(playlistIndex);
			if (audioItem == null) {
                break;
			}
			if (!audioItem.isCacheable() || audioItem.type.isLiveStream()) {
				break;
			}
			if (audioCacheService != null) {
				audioCacheService.download(audioItem.uri);
			} else {
				Intent intent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", audioItem.uri);
				intent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", false);
				startService(intent); // Not autoplaying
			}
			return true;
		}
		break;
	// Cancelling works only through a bound cache service.
	case CONTEXT_MENU_REMOVE_FROM_CACHE:
		if (playlist != null && audioCacheService != null) {
			AudioItem audioItem = playlist.getItem(playlistIndex);
			if (audioItem != null) {
				audioCacheService.cancelDownload(audioItem.uri);
				return true;
			}
		}
		break;
	case CONTEXT_MENU_PLAY:
	case CONTEXT_MENU_PLAY_IN_PLACE:
		playTrackAt(playlistIndex);
		analyticsEventName();
		getActivityTitleForAnalytics();
		return true;
	case CONTEXT_MENU_DELETE_FROM_CACHE:
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(playlistIndex);
			if (audioItem != null) {
				if (audioCacheService != null) {
					audioCacheService.deleteFromCache(audioItem.uri);
					return true;
				} else {
					Intent intent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", audioItem.uri);
					startService(intent);
					return true;
				}
			}
		}
		break;
	// Pause and stop act only when the row is the current item of the service's playlist; the menu
	// event is consumed either way.
	case CONTEXT_MENU_CACHE_PAUSE:
		if (audioService != null && playlist != null) {
			final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			boolean handled = false;
			final int pos = playlist.isCurrentIndex(playlistIndex) ? playlistIndex : -1;
			if (isCurrentPlaylist && pos == playlistIndex) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false); // Don't autoplay
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				handled = true;
			}
			if (handled) {
				return true;
			}
		}
		break;
	case CONTEXT_MENU_CACHE_STOP:
		if (audioService != null && playlist != null) {
			final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			boolean handled = false;
			final int pos = playlist.isCurrentIndex(playlistIndex) ? playlistIndex : -1;
			if (isCurrentPlaylist && pos == playlistIndex) {
				audioService.startPosition = 0;
				audioService.setAutoResume(false); // Don't autoplay
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				handled = true;
			}
			if (handled) {
				return true;
			}
		}
		break;
	// Restarting the current item seeks the player to 0 as well; any other row only has its cached
	// position reset, and the list is redrawn.
	case CONTEXT_MENU_CACHE_RESTART:
		if (audioService != null && playlist != null) {
			final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			boolean handled = false;
			final int pos = playlist.isCurrentIndex(playlistIndex) ? playlistIndex : -1;
			if (isCurrentPlaylist && pos == playlistIndex) {
				// Currently playing this item . . .
				audioService.startPosition = 0;
				audioService.setAutoResume(false); // Don't autoplay
				audioService.seekTo(0);
				if (audioCacheService != null) {
					audioCacheService.setPosition(playlist.getUri(playlistIndex), 0);
				}
				handled = true;
			} else if (audioCacheService != null) {
				// Some other item from the same playlist
				audioCacheService.setPosition(playlist.getUri(playlistIndex), 0);
				handled = true;
			}
			if (handled) {
				RecyclerView.Adapter adapter = (RecyclerView.Adapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					return true;
				}
			}
		}
		break;
	default:
		return super.onContextItemSelected(item);
	}
	return true;
}
/**
 * A missing TelephonyManager counts as having telephony.
 */
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
private boolean hasTelephony() {
	TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	if (tm == null) {
		return true;
	}
	return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
}
/**
 * Item whose track info is being fetched; it is saved across recreation, and restoring it forces a
 * fresh playlist load in onCreate.
 */
AudioItem pendingAudioItem;
MetadataTask currentTask;
/**
 * Track info listener steps: the lookup is over, the dialog opens at the top, and no item is
 * pending any more.
 */
static void resetTrackInfoState(Audio358289 activity) {
	activity.currentTask = null;
}
static void updateTrackInfoViews(Audio358289 activity) {
	activity.trackInfoScrollY = 0;
}
static void clearTrackInfoViews(Audio358289 activity) {
	activity.pendingAudioItem = null;
}
/**
 * Clears the task and pending item on the calling thread, then on the UI thread builds the title,
 * the status and listener lines and the description, and shows the info dialog. Example: a song
 * title "X" gives the item title, two line separators, then "X".
 */
void showTrackInfo(final AudioItem audioItem, final StreamStatus trackInfo) {
	currentTask = null;
	pendingAudioItem = null;
	if (handler != null) {
		handler.post(new Runnable() {
			public void run() {
				removeDialog(METADATA_WAIT_DIALOG_ID);
				String labels = "";
				// A result identical to the shared StreamStatus.empty() value counts as no data, and
				// only the item's title is shown.
				if (trackInfo != null && trackInfo != StreamStatus.empty()) {
					final String newLine = System.getProperty("line.separator");
					trackInfoTitle = audioItem.title;
					if (trackInfo.getSongTitle().length() > 0) {
						trackInfoTitle = trackInfoTitle + newLine + newLine + trackInfo.getSongTitle();
					}
					// A nonzero status is shown as online.
					labels += getString((trackInfo.status != 0) ?
									R.string.metadata_status_online : R.string.metadata_status_offline);
					labels += newLine;
					labels += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
					labels += newLine;
					labels += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
					labels += newLine;
					labels += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
					labels += newLine;
					labels += getString(R.string.metadata_bitrate, trackInfo.bitrate);
				} else {
					trackInfoTitle = audioItem.title;
				}
				trackInfoShoutcast = labels;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(RADIO_STREAM_INFO_DIALOG_ID);
				isNewHtml(audioItem.uri);
			}
		});
	}
}
final static private String K_TRACK_INFO_TITLE = "TrackInfoTitle";
final static private String K_TRACK_INFO_ALBUM = "TrackInfoAlbum";
final static private String K_TRACK_INFO_ARTIST = "TrackInfoArtist";
final static private String K_TRACK_INFO_YEAR = "TrackInfoYear";
final static private String K_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
final static private String K_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

/**
 * All shuffle and repeat settings go through this one private file.
 */
private SharedPreferences getPrefs() {
	return getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
}
/**
 * Defaults to OFF; a stored name that is not a RepeatMode constant makes valueOf throw, and the
 * playlist or service fallback applies only when no preferences object is returned.
 */
private Playlist.RepeatMode getRepeatModeSetting() {
	Playlist.RepeatMode mode = null;
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
		mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
	}
	if (mode == null) {
		if (playlist != null) {
			mode = playlist.repeatMode;
		} else if (audioService != null) {
			mode = audioService.getRepeatMode();
		} else {
			mode = Playlist.RepeatMode.OFF;
		}
	}
	return mode;
}
/**
 * The same lookup as the repeat setting, with SEQUENTIAL as the default.
 */
private Playlist.ShuffleMode getShuffleModeSetting() {
	Playlist.ShuffleMode newMode = null;
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
		newMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
	}
	if (newMode == null) {
		if (playlist != null) {
			newMode = playlist.shuffleMode;
		} else if (audioService != null) {
			newMode = audioService.getShuffleMode();
		} else {
			newMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
	}
	return newMode;
}
/**
 * Records the request; if the permission is missing, either explains first and requests on OK, or
 * requests at once. If it is already granted, the ringtone is set immediately and the pending
 * state is cleared.
 */
private void requestStoragePermissionThenSet(final int permissionType, final int playlistIndex) {
	pendingPermissionType = permissionType;
	pendingItemIndex = playlistIndex;
	if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
							PackageManager.PERMISSION_GRANTED) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						ActivityCompat.requestPermissions(Audio358289.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			};
			DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingItemIndex = -1;
				}
			};
			final String message = getString(R.string.file_save_permission_request);
			showConfirmDialog(message, onClickListener, onCancelListener);
		} else {
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							permissionType);
		}
	} else {
		// Permission granted
		switch (permissionType) {
		case PERMISSION_REQUEST_SET_RINGTONE:
			setRingtoneFromItem(playlistIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_REQUEST_SET_NOTIFICATION:
			setRingtoneFromItem(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_REQUEST_SET_ALARM:
			setRingtoneFromItem(playlistIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionType = -1;
		pendingItemIndex = -1;
	}
}
@SuppressWarnings("StatementWithEmptyBody")
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	// The pending row index comes from the stored field, since the callback itself carries only
	// the request code; pending state is cleared after every result.
	switch (requestCode) {
		case PERMISSION_REQUEST_SET_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Access granted
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			} else {
				// Access denied
			}
			break;
		}
		case PERMISSION_REQUEST_SET_NOTIFICATION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Access granted
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			} else {
				// Access denied
			}
			break;
		}
		case PERMISSION_REQUEST_SET_ALARM: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Access granted
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			} else {
				// Access denied
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	pendingPermissionType = -1;
	pendingItemIndex = -1;
}
/**
 * OK opens the system write-settings screen for this package; onActivityResult continues the
 * chain, while cancel or back clears the request.
 */
private void requestWriteSettingsPermission(int permissionType, int playlistIndex) {
	pendingPermissionType = permissionType;
	pendingItemIndex = playlistIndex;
	showConfirmDialog(
					getString(R.string.write_settings_permission_request),
					new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Jump to permission settings page for user to choose.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev605364.app826250"));
					startActivityForResult(intent, RC_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingItemIndex = -1;
			}
		}
	);
}
/**
 * Before Android M, writing settings needs no runtime grant, so this is always true.
 */
private boolean canWriteSettings() {
	boolean result = true;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		result = Settings.System.canWrite(this);
	}
	return result;
}
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
	case RC_WRITE_SETTINGS:
		// If access was granted on the settings screen, the stored request moves on to the storage
		// permission step; otherwise it is dropped.
		if (canWriteSettings()) {
			// Now we can write settings . . . continue to request storage access before setting anything
			if (pendingPermissionType != -1 && pendingItemIndex != -1) {
				requestStoragePermissionThenSet(pendingPermissionType, pendingItemIndex);
			}
		} else {
			pendingPermissionType = -1;
			pendingItemIndex = -1;
		}
		break;
	default:
		// Do nothing . . .
		break;
	}
	super.onActivityResult(requestCode, resultCode, data);
}
/**
 * Checks run in order: mounted external storage, a playlist, a valid item, not a live stream, and
 * telephony for the ringtone type; only then is SetRingtoneService started with the item, its
 * folder and the type.
 */
private void setRingtoneFromItem(int playlistIndex, int ringtoneType) {
	final String storageState = Environment.getExternalStorageState();
	if (Environment.MEDIA_MOUNTED.equals(storageState)) {
		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
									ringtoneTypeLabel(ringtoneType)),
									Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	} else {
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}
}
@Override
protected Dialog onCreateDialog(final int id) {
	switch (id) {
	// The inflated view is kept in trackInfoView, so that onPrepareDialog and onSaveInstanceState
	// can reach its fields; both OK and cancel clear showingTrackInfo.
	case RADIO_STREAM_INFO_DIALOG_ID:
		final LayoutInflater dialogInflater = LayoutInflater.from(this);
		trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);
		final AlertDialog.Builder builder =
			new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int itemIndex) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
		final AlertDialog dialog = builder.create();
		return dialog;
	case METADATA_WAIT_DIALOG_ID:
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		// Cancelling stops the lookup and removes the managed dialog, so the next showDialog
		// builds a new one.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				if (currentTask != null) {
					currentTask.cancel(true);
					currentTask = null;
					pendingAudioItem = null; // MUST clear to avoid re-display
					removeDialog(METADATA_WAIT_DIALOG_ID);
				}
			}
		});
		return progressDialog;
	default:
		return super.onCreateDialog(id);
	}
}
private View trackInfoView;
@SuppressWarnings({"ConstantConditions", "UnnecessaryReturnStatement"})
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);
	switch (id) {
	case RADIO_STREAM_INFO_DIALOG_ID:
		// Each later section is shown only when its string is non-empty, and hidden together with
		// its heading and divider otherwise.
		if (!showingTrackInfo || trackInfoView == null) {
			// No data to show
			return;
		}
		TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
		if (titleText != null) {
			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				titleText.setText(trackInfoTitle);
			} else {
				titleText.setText(getString(R.string.track_has_no_title));
			}
		}
		
		final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		final View artistLine = trackInfoView.findViewById(R.id.artist_line);
		final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
		
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
			if (artistText != null) {
				artistText.setText(trackInfoArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
			if (artistLine != null) artistLine.setVisibility(View.GONE);
			if (artistText != null) artistText.setVisibility(View.GONE);
		}
		
		final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		final View albumLine = trackInfoView.findViewById(R.id.album_line);
		final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
		
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
			if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
			if (albumText != null) {
				albumText.setText(trackInfoAlbum);
				albumText.setVisibility(View.VISIBLE);
			}
		} else {
			if (albumHeading != null) albumHeading.setVisibility(View.GONE);
			if (albumLine != null) albumLine.setVisibility(View.GONE);
			if (albumText != null) albumText.setVisibility(View.GONE);
		}
		
		final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		final View yearLine = trackInfoView.findViewById(R.id.year_line);
		final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
		
		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
			if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
			if (yearText != null) {
				yearText.setText(trackInfoYear);
				yearText.setVisibility(View.VISIBLE);
			}
		} else {
			if (yearHeading != null) yearHeading.setVisibility(View.GONE);
			if (yearLine != null) yearLine.setVisibility(View.GONE);
			if (yearText != null) yearText.setVisibility(View.GONE);
		}
		
		final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
			if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
			if (shoutcastText != null) {
				shoutcastText.setText(trackInfoShoutcast);
				shoutcastText.setVisibility(View.VISIBLE);
			}
		} else {
			if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
			if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
			if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
		}
		
		final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
		
		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
			if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
			if (descriptionText != null) {
				descriptionText.setText(trackInfoDescription);
				descriptionText.setVisibility(View.VISIBLE);
				
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Posted so the scroll is applied after the dialog has laid out its text.
					scrollView.post(new Runnable() {
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
			if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
			if (descriptionText != null) descriptionText.setVisibility(View.GONE);
		}
		break;
	case METADATA_WAIT_DIALOG_ID:
		// Starts a lookup each time the wait dialog is prepared: live streams use
		// MetadataFetchTask unless the URI matches lastBadHtml, assets use AssetMetadataTask, and
		// everything else uses StreamInfoTask.
		final AudioItem audioItem = pendingAudioItem;
		if (audioItem != null) {
			if (audioItem.type.isLiveStream()) {
				if (isNewHtml(audioItem.uri)) {
					// Keep pending state until the task finishes (or is cancelled)
					pendingAudioItem = audioItem;
					MetadataFetchTask streamTask = new MetadataFetchTask(new Audio358289$TrackInfoDownloadListener(this, audioItem));
					currentTask = streamTask;
					streamTask.execute(new String[]{audioItem.uri});
				} else {
					showTrackInfo(audioItem, StreamStatus.empty());
				}
				return;
			}
			// Keep pending state until the task finishes (or is cancelled)
			pendingAudioItem = audioItem;
			TrackInfoListener listener = new Audio358289$TrackInfoLoadedListener(this, audioItem);
			if (audioItem.isAsset()) {
				AssetMetadataTask assetTask = new AssetMetadataTask(listener);
				currentTask = assetTask;
				try {
					// Asset paths take the playlist folder as prefix. Example: folder "music" and
					// URI "a.mp3" open "music/a.mp3".
					String assetFileName = audioItem.uri;
					final String folderName = playlist != null ? playlist.folder : null;
					if (folderName != null && !"".equals(folderName)) {
						assetFileName = folderName + "/" + assetFileName;
					}
					AssetFileDescriptor descriptor = getAssets().openFd(assetFileName);
					assetTask.execute(new AssetFileDescriptor[]{descriptor});
				} catch (IOException e) {
					e.printStackTrace();
					currentTask = null;
					pendingAudioItem = null;
					if (handler != null) {
						handler.post(new Audio358289$ShowTrackInfoRunnable(this, audioItem));
					}
				}
				return;
			}
			StreamInfoTask remoteTask = new StreamInfoTask(listener);
			currentTask = remoteTask;
			remoteTask.execute(new String[]{audioItem.uri});
			return;
		}
		// With no pending item, the wait dialog is removed, with an error toast, on a later message
		// rather than during preparation.
		if (handler != null) {
			handler.post(new Audio358289$TrackInfoFailedRunnable(this));
		}
		break;
	default:
		break;
	}
}
/**
 * Example: before the menu exists, refreshMenuItem is null, so only startProgressPending is set
 * and onCreateOptionsMenu expands the item later.
 */
private void showRefreshProgress() {
	startProgressPending = refreshMenuItem == null;
	if (refreshMenuItem != null) {
		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}
}
/**
 * Collapses the progress action view and clears any pending request to show it.
 */
private void hideRefreshProgress() {
	if (refreshMenuItem != null) {
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	startProgressPending = false;
}
/**
 * Loads the content ad into the same layout that onCreate filled.
 */
@Override
public void onDelayedAdLoad() {
	super.onDelayedAdLoad();

	LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	AdHelper.loadContentAd(this, adLayout);
	
}
}
