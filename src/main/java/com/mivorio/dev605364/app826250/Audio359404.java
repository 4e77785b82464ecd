/*
 * Shows an audio playlist with player controls and drives playback through AudioService.
 * AudioCacheService is called directly once its connection has delivered it, and is reached
 * through intents otherwise. onStart binds the player service and registers three local broadcast
 * receivers. onStop saves an expandable playlist, unbinds, unregisters and drops cached views,
 * which are looked up again later. The playlist is either built at once from resource arrays or
 * loaded and expanded by the playlist manager service, whose broadcasts replace it and reconcile
 * it with the service's copy. Ringtone requests pass a write-settings check and a storage
 * permission check, with pendingType and pendingTrackIndex carrying them across dialogs and
 * results.
 */
package com.mivorio.dev605364.app826250;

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
 * The adapter reports row taps to onItemClick and builds row context menus through
 * onCreateItemContextMenu. The player buttons register this object in onCreate, so every button
 * tap goes through the single onClick method.
 */
public class Audio359404 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means unset, and onCreate replaces it with AccentColors.getDefault. Both share paths use
	 * its name as the fallback text when no track text can be built.
	 */
	int accentColor = -1;
	/**
	 * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission dialog or settings
	 * screen is open, and -1 when nothing waits. The same number doubles as the permission request
	 * code.
	 */
	private int pendingType = -1;
	/**
	 * Row index of the track waiting for the pending ringtone action. It is reset to -1 together
	 * with pendingType on every cancel, grant or denial path.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * applyThemeColor replaces this starting value when a color is passed or the toolbar theme
	 * resolves. Icons and texts use it, and the shuffle and repeat indicators use it for their
	 * active state.
	 */
	private int normalColor = -536870913;
	private int toolbarColor;
	private int tintColor = -536870913;
	/**
	 * serviceBound is set only by onServiceConnected. bindRequested stops onStart and playTrack
	 * from binding again while a bind is still pending. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the context menu entries and the matching cases in
	 * onContextItemSelected. A flag turned off therefore hides the entry and also ignores a stale
	 * selection.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
	 */
	private boolean showShareOption = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Flipped on each blink tick, so the time view alternates between shown and hidden while
	 * playback is paused.
	 */
	private boolean blinkState = false;
	private LocalBroadcastManager localBroadcastManager;
	private static boolean debugEnabled = true;
	/**
	 * Created with the activity, so runnables posted here run on the thread that built it.
	 * showTrackInfo and the track info fetch use it to change dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	private boolean retainingInstance;
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static MivorioActivity.ActivityHelper sParentChecker = new MivorioActivity.ActivityHelper();
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * The running metadata fetch for the track info dialog. It is cancelled by the progress
	 * dialog's cancel listener and by onDestroy, and cleared when results arrive.
	 */
	MetadataTask pendingInfoTask;
	private CacheSyncTask pendingTask;
	/**
	 * isNewHtml compares an item's uri against this value. The value is saved and restored under
	 * the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched. onSaveInstanceState stores it, and onCreate restores
	 * it, so a recreated activity treats the fetch as saved state.
	 */
	AudioItem pendingItem;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState and
	 * reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Track info listener steps: the fetch is over, the dialog opens at the top, and no item is
	 * pending any more.
	 */
	static void clearTrackInfoTask(Audio359404 activity){
		activity.pendingInfoTask = null;
	}

	static void resetTrackInfoScroll(Audio359404 activity){
		activity.trackInfoScrollY = 0;
	}

	static void clearPendingItem(Audio359404 activity){
		activity.pendingItem = null;
	}
	/**
	 * Text for the sections of the track info dialog (id 2). They are filled by showTrackInfo,
	 * read by onPrepareDialog, and saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 should be shown. The dialog's OK button and cancel listener clear it,
	 * and onCreate uses it to choose an immediate reload.
	 */
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private AudioCacheController playlistLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Mirrors the last text given to setTrackTitle, even when the view is missing. Other methods
	 * compare it with the no_track string to tell the placeholder from real text.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;
	/**
	 * When false, the refresh item is removed from the menu. It is set true only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * replays it, and it is saved in the bundle.
	 */
	private boolean progressPending;
	/**
	 * onCreate resets it to false. When true, refreshList or onServiceConnected, whichever has
	 * both a playlist and the service, plays track 0 and clears it.
	 */
	private boolean startPlaybackPending;
	private int displayRotation = -1;
	/**
	 * Taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
	 * consumed once, either by onServiceConnected or by refreshList.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Toggles the time between VISIBLE and INVISIBLE. INVISIBLE keeps the space, so the
	 * controls do not shift.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable(){
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
	
	/**
	 * Called on the main thread after a bind. It keeps a reference to the service, redraws the
	 * controls and reconciles the two playlists.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection(){
        public final void onServiceConnected(ComponentName name, IBinder serviceToken) {
            // The binder carries a reference that can yield null, which is why every later use of
            // audioService checks it first.
            audioService = (AudioService) ((ServiceBinder) serviceToken).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // Playback of this playlist that is already paused starts the time blink at once,
            // instead of waiting for a STATE_CHANGED broadcast.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // If the service has no playlist, it is given ours. If its playlist is the same list,
            // the activity adopts the service's instance so both share index and state. A
            // different playlist on the service is left alone.
            if (!(playlist == null || audioService == null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the intent wins over the generic start at track 0. Both
                // pending values are cleared so playback starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // The shuffle and repeat indicators are redrawn from preferences, because a redraw
            // before binding may have run with other colors or modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference stays, and onDestroy is the
            // only place shown that drops it.
            serviceBound = false;
        }
    };
    
	private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder serviceToken) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceToken).serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at the shared cache file before the activity's own
            // cache file is passed to mergeAndDelete.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio359404_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the loader together with the connection, so later code cannot reach it through
            // a dead service.
            playlistLoader = null;
        }
    };
    
    /**
     * Runs every 1000 ms while the service plays. It stops rescheduling itself once playback
     * pauses or stops, and updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the text shows "0:00"
                // instead of a formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

	/**
	 * Builds the share line for an item. With title "Song", artist "A", no album and year "1999",
	 * the text is "Song (A, 1999)". With only an album "B", it is "Song (B)". With only a year, it
	 * is "Song (1999)". A null item, or one with neither title nor uri, gives empty text inside
	 * the listening_to string.
	 */
	private String getListeningToText(AudioItem audioitem){
		String text = "";
		if(audioitem != null){
			String title = audioitem.title;
			if(title != null && title.length() > 0){
				boolean hasArtist = audioitem.artist != null && audioitem.artist.length() > 0;
				boolean hasAlbum = audioitem.album != null && audioitem.album.length() > 0;
				boolean hasYear = audioitem.year != null && audioitem.year.length() > 0;
				if(hasArtist || hasAlbum || hasYear){
					String details = title + " (";
					if(hasArtist){
						details = details + audioitem.artist;
						if(hasAlbum){
							details = details + ", " + audioitem.album;
						}
						if(hasYear){
							details = details + ", " + audioitem.year;
						}
					} else if(!hasAlbum){
						if(hasYear){
							details = details + audioitem.year;
						}
					} else {
						details = details + audioitem.album;
						if(hasYear){
							details = details + ", " + audioitem.year;
						}
					}
					title = details + ")";
				}
				// The title is non-empty at this point, so a shareable uri always follows a space,
				// as in "Song (A) " plus the uri.
				if(audioitem.isShareableUri()){
					text = (title.length() > 0 ? title + " " : title) + audioitem.uri;
				} else {
					text = title;
				}
			} else {
				// Without a title, the uri alone is used; an empty uri leaves the text empty.
				String uri = audioitem.uri;
				if(uri != null && uri.length() > 0){
					text = audioitem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request, then checks WRITE_EXTERNAL_STORAGE. If the permission is missing, a
	 * rationale dialog may come first, and the system request uses the type as its request code,
	 * so onRequestPermissionsResult can map 1, 2 or 3 back. If it is granted, the action runs at
	 * once.
	 */
	private void handleStoragePermission(int type, int trackIndex){
		pendingType = type;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED){
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")){
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){
					public final void onClick(DialogInterface dialog, int which){
						switch(which){
							// Any button other than positive drops the waiting request.
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is passed as the request code, so a grant resumes
								// the same action with the stored pendingTrackIndex.
								ActivityCompat.requestPermissions(Audio359404.this, new String[]{
									"android.permission.WRITE_EXTERNAL_STORAGE"
								}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener(){
					public final void onCancel(DialogInterface dialog){
						pendingType = -1;
						pendingTrackIndex = -1;
					}

				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
					"android.permission.WRITE_EXTERNAL_STORAGE"
				}, type);
			}
		} else {
			// The menu type differs from the ringtone type for alarms. Type 3 maps to
			// RingtoneManager.TYPE_ALARM, whose value is 4, while types 1 and 2 match their
			// RingtoneManager values.
			switch(type){
				case 1:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared only on this path. When a permission request is outstanding,
			// onRequestPermissionsResult clears them instead.
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	protected boolean isParentReachable(){
		return sParentChecker.isReachable(this, "material");
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing a maximum age in
	 * milliseconds. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver. onCreate passes 86400000 (24 hours) on a fresh start and 0 when
	 * restoring, and onRestart passes 86400000.
	 */
	private void loadPlaylist(long milliSeconds){
		Intent intent = new Intent("com.mivorio.dev605364.app826250.Audio359404.PlaylistManager.action.LOAD", null, this, Audio359404_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio359404_playlist.json");
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS", milliSeconds);
		startService(intent);
	}

	/**
	 * Called when a metadata fetch ends, possibly off the main thread. The dialog work is posted
	 * to the handler, which removes the progress dialog 3 and fills the text fields before dialog
	 * 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus trackInfo){
		pendingInfoTask = null;
		pendingItem = null;
		if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // StreamStatus.empty() is compared by reference, so only that exact object, or
                    // null, means no stream data.
                    if (trackInfo == null || trackInfo == StreamStatus.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // With a song title, the item title and the song title are separated
                            // by a blank line, for example "Radio" + eol + eol + "Song".
                            trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online. The listener counts and bitrate
                        // follow, each on its own line.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + eol + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + eol + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + eol + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                    }
                    // Stream info has no artist, album or year, so these sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Reset so the new dialog opens at the top rather than at the scroll of an
                    // earlier one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
		
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist. It then redraws
	 * the indicator, stores the mode name under PLAYLIST_MODE for getShuffleMode to read back, and
	 * shows the message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message){
		if(playlist != null){
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE){
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if(audioService != null){
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null){
			servicePlaylist.shuffleMode = mode;
			// When both objects are one adopted instance, the first shuffle already reordered it
			// and hasSameOrder reports a match, so the list is not shuffled twice.
			if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))){
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after this reads the
				// new value.
				editor.commit();
			}
		}
		if(message != null && message.length() > 0){
			showToast(message);
		}
	}

	private static String getAnalyticsEvent(){
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Opens the system screen for changing system settings for this package, using request code
	 * 50. onActivityResult resumes the stored request through handleStoragePermission when the
	 * permission was granted.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex){
		pendingType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){
			public final void onClick(DialogInterface dialog, int which){
				switch(which){
					case DialogInterface.BUTTON_POSITIVE:
						// Only the positive button opens the screen. The negative button, any
						// other button and a cancel all drop the waiting request.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev605364.app826250"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener(){
			public final void onCancel(DialogInterface dialog){
				pendingType = -1;
				pendingTrackIndex = -1;
			}

		});
	}

	// Keeps the playlist's current track in line with the track the service is playing.
	private void syncWithServicePlaylist(Playlist newPlaylist){
		if(audioService != null && newPlaylist != null){
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null){
				Playlist.sync();
				if(!servicePlaylist.matches(playlist)){
					if(!servicePlaylist.isSameAs(newPlaylist)){
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service's index 4 points at an item other than the one playing,
					// so the playing item is looked up in newPlaylist. Suppose it is found at 2:
					// index becomes 2 and is applied only if newPlaylist accepts it as valid.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())){
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null){
							index = newPlaylist.indexOf(currentItem);
							if(index == -1){
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)){
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a playlist, even when the
				// current index was left unchanged.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service holds no playlist, so it simply receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the shown one instead of queueing behind it.
	 */
	private void showToast(String message){
		// Empty or null messages are ignored, so the setters can pass null to change modes
		// silently.
		if(message != null && message.length() > 0){
			if(toast == null){
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null){
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up only once. After onStop, only seekBar and trackTitleView are cleared,
	 * so this view keeps its first lookup.
	 */
	private void setTotalTimeText(String time){
		if(totalTimeView == null){
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null){
			totalTimeView.setText(time);
		}
	}

	/**
	 * A color of -1 means none was given, and the primary text color of the toolbar theme is used
	 * instead. tintColor is the theme's secondary text color, derived from normalColor. It marks
	 * the inactive shuffle and repeat indicators, while all other controls use normalColor.
	 */
	private void applyThemeColor(int color){
		if(color == -1){
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0){
				normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			normalColor = color;
		}
		// When the toolbar theme does not resolve, tintColor equals normalColor, so active and
		// inactive indicators look alike.
		tintColor = normalColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0){
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), normalColor);
		}
		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null){
			play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null){
			pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null){
			trackTitle.setTextColor(normalColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null){
			currentTime.setTextColor(normalColor);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if(prev != null){
			prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if(next != null){
			next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffle != null){
			shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeat != null){
			repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null){
			totalTime.setTextColor(normalColor);
		}
	}

	/**
	 * Refuses with a toast when external storage is not mounted, the playlist is missing, the
	 * index is invalid or the item is a live stream. Otherwise it starts SetRingtoneService with
	 * the item, the playlist folder and the ringtone type. getRingtoneTypeName accepts only 1, 2
	 * and 4, which are the only types passed here.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType){
		if("mounted".equals(Environment.getExternalStorageState())){
			if(playlist != null){
				AudioItem audioItem = null;
				if(playlist.isValidIndex(trackIndex)){
					audioItem = playlist.getItem(trackIndex);
				}
				if(audioItem != null){
					if(audioItem.type.isLiveStream()){
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE){
						// Only a ringtone needs telephony; notification and alarm sounds are
						// allowed on any device.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String time){
		if(currentTimeView == null){
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null){
			currentTimeView.setText(time);
		}
	}

	/**
	 * Sets the current index, hands the playlist to the service and sends a play action with
	 * TRACK_INDEX. If the service is not yet bound, the same intent is used to bind, and
	 * onServiceConnected refreshes the controls. The item comes from the adapter, so nothing plays
	 * before refreshList has created it.
	 */
	private void playTrack(int position){
		if(playlist != null){
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null){
			audioItem = (AudioItem)adapter.getItem(position);
		}
		if(audioItem != null && audioService != null){
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view forces a fresh lookup on the next setTrackTitle call.
			trackTitleView = null;
			if(!serviceBound){
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * 1, 2 and 4 are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType){
		String name = null;
		switch(ringtoneType){
			case 1:
				name = getString(R.string.ringtone);
				break;
			case 2:
				name = getString(R.string.notification_sound);
				break;
			case 4:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * statusText is stored even when the view cannot be found, so it still reaches the saved state
	 * and the placeholder checks.
	 */
	private void setTrackTitle(String title){
		statusText = title;
		if(trackTitleView == null){
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null){
			trackTitleView.setText(title);
		}
	}

	/**
	 * Publishes an empty playlist descriptor (path, modes and id, but no tracks) through the
	 * manager's static slot. It then asks the manager to expand it from the four track resource
	 * arrays and save the result. The spinner stays until a PLAYLIST_EXPANDED broadcast or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist(){
		Intent intent = new Intent("com.mivorio.dev605364.app826250.Audio359404.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio359404_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio359404/playlist_826250_605364_359404";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio359404_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359404_track_files);
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359404_track_titles);
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359404_track_descriptions);
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359404_track_types);
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio359404_playlist.json");
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It restores the
	 * scroll position saved under "listIndex", then runs any pending automatic start once the
	 * service is available.
	 */
	private void refreshList(){
		if(recyclerView != null){
			if(recyclerView.getAdapter() == null){
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio359404));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null){
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null){
				int listIndex = prefs.getInt("listIndex", 0);
				if(layoutManager != null){
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if(playlist != null && audioService != null){
				// Example: with autoPlayTrack 3 and the service paused on another playlist, track
				// 3 plays. If the service is playing anything, nothing plays. In both cases
				// autoPlayTrack returns to -1.
				if(autoPlayTrack < 0){
					if(!startPlaybackPending){
						return;
					}
					boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)){
						playTrack(0);
					}
				} else {
					boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)){
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file. List position and player state go to the
	 * activity's own preferences file instead.
	 */
	private SharedPreferences getPrefs(){
		return getSharedPreferences("com.mivorio.dev605364.app826250.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored name is turned back into the enum, defaulting to OFF when the key is absent. The
	 * playlist, then the service, are consulted only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode(){
		Playlist.RepeatMode playlistRepeatMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null){
			playlistRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(playlistRepeatMode == null){
			if(playlist != null){
				playlistRepeatMode = playlist.repeatMode;
			} else if(audioService != null){
				playlistRepeatMode = audioService.getRepeatMode();
			} else {
				playlistRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return playlistRepeatMode;
	}

	protected String getActivityTitleForAnalytics(){
		return getString(R.string.Audio359404_activity_title);
	}

	protected boolean getHandleCustomWindowColor(){
		return false;
	}

	/**
	 * Works like getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode(){
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null){
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(shuffleMode == null){
			if(playlist != null){
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null){
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The position is RecyclerView.NO_POSITION when no row is fully visible, and the list
	 * then restores to the top. These keys go to the activity's own preferences file, not the
	 * shared file from getPrefs.
	 */
	private void savePlaylistPosition(){
		if(layoutManager != null){
			int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisibleItemPosition == RecyclerView.NO_POSITION){
				firstVisibleItemPosition = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if(sharedPreferences != null){
				SharedPreferences.Editor edit = sharedPreferences.edit();
				if(edit != null){
					edit.putInt("listIndex", firstVisibleItemPosition);
					if(playlist != null){
						// The player state is stored by enum name, and the current track by its
						// index, which may be -1.
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that isSameAs ours, whether it is playing, paused
	 * or stopped. A missing service or playlist gives false.
	 */
	private boolean isPlaylistPlaying(){
		boolean playing = false;
		if(!(audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()))){
			playing = true;
		}
		return playing;
	}

	private boolean canWriteSettings(){
		boolean flag = true;
		// Before API 23 (M), apps could write system settings without this check, so the method
		// reports true there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			flag = Settings.System.canWrite(this);
		}
		return flag;
	}

	/**
	 * A missing manager counts as telephony. Without
	 * telephony the ringtone menu entry is hidden and a phone ringtone is refused.
	 */
	private boolean hasTelephony(){
		boolean flag = false;
		// "phone" is the name of the telephony system service.
		TelephonyManager phone = (TelephonyManager)getSystemService("phone");
		if(phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE){
			flag = true;
		}
		return flag;
	}

	/**
	 * If the menu has not been built yet, progressPending remembers the request, and
	 * onCreateOptionsMenu shows the spinner once the item exists.
	 */
	private void showRefreshSpinner(){
		if(refreshItem != null){
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		progressPending = refreshItem == null;
	}

	private void hideRefreshSpinner(){
		if(refreshItem != null){
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Redraws the controls in two states. When the service holds no playlist of ours, the controls
	 * reset to "0:00", the no_track title and a disabled bar. Otherwise the bar is enabled, its
	 * range and times come from the service once prepared, and the progress updater starts if
	 * playback is running.
	 */
	private void updatePlayerUi(){
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null){
			if(audioService == null || !isPlaylistPlaying()){
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				String timeText = null;
				int position = 0;
				if(audioService.isPrepared()){
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when no title is set or the
					// placeholder shows, so an error text from a broadcast is not overwritten.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))){
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getPosition();
					if(position != -1){
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					// The same variable now holds the duration. A value of -1 shows "0:00" as the
					// total.
					position = audioService.getDuration();
					if(position != -1){
						timeText = TimeFormatter.format(position);
					} else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);
					if(audioService.isPlaying()){
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser){
						// Only user drags seek. The setProgress calls from the updater and from
						// broadcasts arrive with fromUser false and do not feed back into the
						// service.
						if(fromUser && audioService != null){
							if(isPlaylistPlaying()){
								// When another playlist is on the service, a drag moves only the
								// bar and the time text, not the player.
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar bar){
					}

					public final void onStopTrackingTouch(SeekBar bar){
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Builds the controls, restores dialog and menu state from the bundle, and reads the auto-play
	 * track from the intent. It then either asks the playlist manager to load an expandable
	 * playlist or builds a fixed one at once.
	 */
	public void onCreate(Bundle bundle){
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio359404_activity_title);
		// The music control layout is inflated into the stub before any button lookup, since the
		// play, pause and other controls are found inside it.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if(viewStub != null){
			viewStub.setLayoutResource(R.layout.music_controls);
			// The inflated view keeps the id from its own layout.
			viewStub.setInflatedId(View.NO_ID);
			View inflate = viewStub.inflate();
			if(inflate == null){
				viewStub.setVisibility(View.GONE);
			}
		}
		if(playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null){
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if(prev != null){
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if(next != null){
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffle != null){
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeat != null){
			repeat.setOnClickListener(this);
		}
		// The layout must contain the recycler: setHasFixedSize is called without a null check,
		// and other methods read its adapter.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(accentColor == -1){
			accentColor = AccentColors.getDefault(this);
		}
		boolean hasSavedState;
		if(bundle != null){
			// hasSavedState starts with whether the info dialog was showing and becomes true when
			// a fetch was pending. It later selects a 0 ms maximum age, which forces a reload.
			hasSavedState = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hasSavedState;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if(pendingItem != null){
				hasSavedState = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if(statusText != null){
				setTrackTitle(statusText);
			}
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			hasSavedState = false;
		}
		Intent intent = getIntent();
		if(intent != null){
			// getBooleanExtra here has no effect on any field.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;
		// If the manager is not loading or expanding the playlist, an expandable one is loaded in
		// the background and a fixed one is built at once from the resource arrays. Otherwise the flags are recomputed
		// only on a fresh start, since a restored bundle already carries them.
		if(!Audio359404_PlaylistManager.isLoading(this)){
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio359404_track_types, R.array.Audio359404_track_files);
			if(playlistExpandable){
				needRefreshAction = true;
				long milliSeconds;
				// Example: a fresh launch with no bundle uses 86400000 ms, so a saved playlist up
				// to 24 hours old is accepted. A restore with the info dialog open or a pending
				// fetch uses 0.
				if(!showingTrackInfo && !hasSavedState){
					milliSeconds = 86400000L;
				} else {
					milliSeconds = 0L;
				}
				loadPlaylist(milliSeconds);
			} else {
				// A non-expandable playlist is built synchronously from the four track arrays, so
				// refreshList can show it without waiting for a broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio359404/playlist_826250_605364_359404";
				expander = expander.addTracks(this, R.array.Audio359404_track_files, R.array.Audio359404_track_titles, R.array.Audio359404_track_descriptions, R.array.Audio359404_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}else {
			if(bundle == null){
				// On a fresh start during a manager load, the flags are computed the same way as
				// above. A restored bundle keeps its saved values.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio359404_track_types, R.array.Audio359404_track_files);
			}
			if(Audio359404_PlaylistManager.isExpanding(this)){
				showRefreshSpinner();
			}
		}
		// The volume keys change media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if(display != null){
			// The rotation is read once here.
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColor to take colors from the toolbar theme until onToolbarSwatchReady
		// passes a real color.
		applyThemeColor(-1);
		
	}

	protected boolean isToolbarEnabled(){
		return true;
	}

	protected boolean isDetailActivity(){
		return false;
	}

	/**
	 * Stops the blink and leaves the time visible. It does nothing until
	 * currentTimeView has been looked up.
	 */
	private void stopBlinking(){
		if(blinkController != null && currentTimeView != null){
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	protected void onStart(){
		super.onStart();
		// The player type is read from podcast preferences each time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !bindRequested){
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev605364.app826250.audio.action.START", null, this, AudioService.class);
			// The service is bound with the START action and player type 0. It is only bound here,
			// not started; playTrack starts it separately when a track plays.
			intent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
			// Binding creates the service if it is not running.
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null. onStop unregisters and nulls
		// all three, so each start registers one of each.
		if(audioServiceReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev605364.app826250.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null){
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if(setRingtoneReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev605364.app826250.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null){
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev605364.app826250.Audio359404.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev605364.app826250.Audio359404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev605364.app826250.Audio359404.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev605364.app826250.Audio359404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev605364.app826250.Audio359404.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null){
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Drawn at once from whatever service reference is still held. onServiceConnected draws
		// again after the bind completes.
		updatePlayerUi();
	}

	public String[] getParentClassNamesArray(){
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns true only for a non-null uri that differs from lastBadHtml. For example, with
	 * lastBadHtml null and uri "a", the result is true. A null uri is always false.
	 */
	private boolean isNewHtml(String html){
		boolean flag = false;
		if(html != null && !html.equals(lastBadHtml)){
			flag = true;
		}
		return flag;
	}

	/**
	 * These are managed dialogs: onCreateDialog runs once per id, and onPrepareDialog runs on
	 * every showDialog. removeDialog(3) discards the progress dialog, so each showDialog(3) builds
	 * a new one and starts a new fetch.
	 */
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		switch(id){
			case 2:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					public final void onClick(DialogInterface dialogInterface, int which){
						showingTrackInfo = false;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener(){
					public final void onCancel(DialogInterface dialogInterface){
						showingTrackInfo = false;
					}

				}).create();
				break;
				case 3:
					dialog = new ProgressDialog(this);
					ProgressDialog progressDialog = (ProgressDialog)dialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public final void onCancel(DialogInterface dialogInterface){
							// Cancelling the progress dialog stops the fetch only while one is
							// pending. The interrupt flag is passed, and the dialog is removed so
							// the next request starts over.
							if(pendingInfoTask != null){
								pendingInfoTask.cancel(true);
								pendingInfoTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}

					});
					break;
				default:
					break;
		}
		if(dialog == null){
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if(showShareOption){
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null){
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always sits in the toolbar instead
				// of the overflow menu.
				shareItem.setShowAsAction(2);
				if(shareItem != null){
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}else {
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction){
			// The item is kept so the spinner can be expanded later, and a spinner requested
			// before this point is shown now.
			refreshItem = menu.findItem(R.id.refresh);
			if(progressPending){
				showRefreshSpinner();
			}
		}else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	protected void onDestroy(){
		// The fetch is cancelled so its listener finds no pending task, and the service reference
		// is dropped with the activity.
		if(pendingInfoTask != null){
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item){
		// Despite its name, this is a handled flag: 1 consumes the selection and 0 passes it to
		// the superclass. The shuffle items are always passed on after being applied, and the
		// repeat items only when there is no playlist.
		int itemId = 1;
		switch(item.getItemId()){
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String stringBuilder = "";
				// Before the service is prepared, the share text comes from the playlist's current
				// item. After that, it comes from the service's now-playing text plus the current
				// item's uri when that uri is shareable. The placeholder title never counts as
				// text.
				if (audioService == null || !audioService.isPrepared()) {
	                if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
	                    stringBuilder = getListeningToText(playlist.getCurrentItem());
	                }
	            } else {
	                String title = audioService.getNowPlayingText();
	                if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
	                    stringBuilder = getString(R.string.listening_to, title);
	                }
	                AudioItem currentItem = audioService.getCurrentItem();
	                if (currentItem != null && currentItem.isShareableUri()) {
	                    if (stringBuilder.length() > 0) {
	                    	stringBuilder += " ";
	                    }
	                    stringBuilder += currentItem.uri;
	                }
	            }
				// When no text was built, the share falls back to the listening_to string filled
				// with the accent color's name.
				String shareString = stringBuilder.length() == 0 ? getString(R.string.listening_to, AccentColors.getName(this, accentColor)) : stringBuilder;
				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", shareString);
				startActivity(sendIntent);
				break;

			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				if(playlist != null){
					switch(item.getItemId()){
						case R.id.repeat_mode_off:
							setRepeatMode(Playlist.RepeatMode.OFF, null);
							break;
						case R.id.repeat_mode_single:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
							break;
						case R.id.repeat_mode_all:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
							break;
					}
				} else {
					itemId = 0;
				}
				break;
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				setShuffleMode(item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
				itemId = 0;
				break;
			case R.id.stop:
				if(audioService != null){
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				itemId = 0;
				break;
		}
		if(itemId == 0){
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public boolean onContextItemSelected(MenuItem item){
		// The item id is the row position given in onCreateItemContextMenu, and the group id
		// selects the action. Ids of -1 are passed straight to the superclass.
		int itemId = item.getItemId();
		if(itemId == -1){
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info: the item is stored for onPrepareDialog, and showing the progress dialog 3 is
		// what starts the fetch.
		if(groupId == 6){
			if(playlist != null){
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem != null){
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch(groupId){
			// Groups 1 to 3 first need permission to write system settings and then external
			// storage. The second check runs at once only when the first already passes.
			case 1:
				if(ringtoneEnabled){
					if(canWriteSettings()){
						handleStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if(notificationEnabled){
					if(canWriteSettings()){
						handleStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if(alarmEnabled){
					if(canWriteSettings()){
						handleStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if(shareEnabled){
					Intent sendIntent = null;
					if(playlist != null){
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null){
							String text = getListeningToText(audioItem);
							String shareString = text.length() == 0 ? getString(R.string.listening_to, AccentColors.getName(this, accentColor)) : text;
							sendIntent = new Intent("android.intent.action.SEND");
							sendIntent.setType("text/plain");
							sendIntent.putExtra("android.intent.extra.TEXT", shareString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(sendIntent != null){
						startActivity(sendIntent);
					}
				}
				break;
			case 11:
				if(playlist != null){
					AudioItem audioItem = playlist.getItem(itemId);
					// Only cacheable items that are not live streams are downloaded. The play
					// intent is wrapped in a PendingIntent handed to the cache service, so
					// playback can start once the download finishes.
					if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()){
						// Each PendingIntent gets its own request code from IdGenerator.nextId, so
						// the play and load intents are not matched to each other or to an earlier
						// one.
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev605364.app826250.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
						if(currentPlaylist != null){
							playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_MANAGER_PREFIX", Audio359404_PlaylistManager.getPrefix());
						if(title != null && !title.isEmpty()){
							playIntent.putExtra("com.mivorio.dev605364.app826250.extra.TITLE", title);
						}
						// The playlist load intent travels inside the play intent, so the service
						// can reload this playlist file when it acts on the play request.
						Intent loadIntent = Audio359404_PlaylistManager.createLoadIntent(this, "Audio359404_playlist.json");
						playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(service != null){
							if(audioCacheService != null){
								// A connected cache service is called directly. Otherwise the same
								// request goes out as a DOWNLOAD intent with AUTOPLAY true and the
								// play PendingIntent.
								audioCacheService.download(audioItem.uri, false, true, service);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY_INTENT", service);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if(playlist != null){
					AudioItem audioItem = playlist.getItem(itemId);
					// Same download without autoplay: no PendingIntent, and AUTOPLAY false on the
					// intent path.
					if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()){
						if(audioCacheService != null){
							audioCacheService.download(audioItem.uri);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the connected cache service; there is no intent fallback.
				if(playlist != null && audioCacheService != null){
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null){
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Pause applies only when our playlist is on the service and the row is its current
			// track. Other rows are ignored.
			case 16:
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)){
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)){
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if(audioService != null && playlist != null){
					boolean changed = false;
					// For the playing row, the player seeks to 0 and the cached position is reset.
					// For any other row, only the cached position is reset. The rows redraw only
					// if one of these happened.
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)){
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if(audioCacheService != null){
							audioCacheService.setPosition(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if(audioCacheService != null){
						audioCacheService.setPosition(playlist.getUri(itemId), 0);
						changed = true;
					}
					if(changed){
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletion goes to the connected cache service, or else to a DELETE intent with
				// the item's uri.
				if(playlist != null){
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null){
						if(audioCacheService != null){
							audioCacheService.deleteFromCache(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	protected void onPause(){
		super.onPause();
		// Saving on pause stores the scroll position before the activity can be stopped or
		// destroyed.
		savePlaylistPosition();
		retainingInstance = false;
	}

	protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);
		if(id == 2){
			// Each section is hidden with GONE when its text is null or empty and shown with
			// VISIBLE otherwise. Empty fields therefore leave no heading or divider.
			if(showingTrackInfo && trackInfoView != null){
				String artistText;
				String albumText;
				String yearText;
				String shoutcastText;
				String descriptionText;
				// artistText first holds the title text; the same locals are reused for each
				// section below.
				TextView title_text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(title_text != null){
					if(trackInfoTitle != null && trackInfoTitle.length() > 0){
						artistText = trackInfoTitle;
					} else {
						// An empty or null title shows the track_has_no_title string instead of a
						// blank line.
						artistText = getString(R.string.track_has_no_title);
					}
					title_text.setText(artistText);
				}
				View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
				View artist_line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0){
					artistText = trackInfoArtist;
					if(artist_heading != null){
						artist_heading.setVisibility(View.VISIBLE);
					}
					if(artist_line != null){
						artist_line.setVisibility(View.VISIBLE);
					}
					if(artist_text != null){
						artist_text.setText(artistText);
						artist_text.setVisibility(View.VISIBLE);
					}
				} else {
					if(artist_heading != null){
						artist_heading.setVisibility(View.GONE);
					}
					if(artist_line != null){
						artist_line.setVisibility(View.GONE);
					}
					if(artist_text != null){
						artist_text.setVisibility(View.GONE);
					}
				}
				View album_heading = trackInfoView.findViewById(R.id.album_heading);
				View album_line = trackInfoView.findViewById(R.id.album_line);
				TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
					albumText = trackInfoAlbum;
					if(album_heading != null){
						album_heading.setVisibility(View.VISIBLE);
					}
					if(album_line != null){
						album_line.setVisibility(View.VISIBLE);
					}
					if(album_text != null){
						album_text.setText(albumText);
						album_text.setVisibility(View.VISIBLE);
					}
				} else {
					if(album_heading != null){
						album_heading.setVisibility(View.GONE);
					}
					if(album_line != null){
						album_line.setVisibility(View.GONE);
					}
					if(album_text != null){
						album_text.setVisibility(View.GONE);
					}
				}
				View year_heading = trackInfoView.findViewById(R.id.year_heading);
				View year_line = trackInfoView.findViewById(R.id.year_line);
				TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0){
					yearText = trackInfoYear;
					if(year_heading != null){
						year_heading.setVisibility(View.VISIBLE);
					}
					if(year_line != null){
						year_line.setVisibility(View.VISIBLE);
					}
					if(year_text != null){
						year_text.setText(yearText);
						year_text.setVisibility(View.VISIBLE);
					}
				} else {
					if(year_heading != null){
						year_heading.setVisibility(View.GONE);
					}
					if(year_line != null){
						year_line.setVisibility(View.GONE);
					}
					if(year_text != null){
						year_text.setVisibility(View.GONE);
					}
				}
				View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
					shoutcastText = trackInfoShoutcast;
					if(shoutcast_heading != null){
						shoutcast_heading.setVisibility(View.VISIBLE);
					}
					if(shoutcast_line != null){
						shoutcast_line.setVisibility(View.VISIBLE);
					}
					if(shoutcast_text != null){
						shoutcast_text.setText(shoutcastText);
						shoutcast_text.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcast_heading != null){
						shoutcast_heading.setVisibility(View.GONE);
					}
					if(shoutcast_line != null){
						shoutcast_line.setVisibility(View.GONE);
					}
					if(shoutcast_text != null){
						shoutcast_text.setVisibility(View.GONE);
					}
				}
				View description_heading = trackInfoView.findViewById(R.id.description_heading);
				View description_line = trackInfoView.findViewById(R.id.description_line);
				TextView description_text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0){
					descriptionText = trackInfoDescription;
					if(description_heading != null){
						description_heading.setVisibility(View.VISIBLE);
					}
					if(description_line != null){
						description_line.setVisibility(View.VISIBLE);
					}
					if(description_text != null){
						description_text.setText(descriptionText);
						description_text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null){
							// The scroll is posted so it runs after the dialog's views have been
							// laid out. Before layout, the scroll view has no content height to
							// scroll within.
							scrollView.post(new Runnable(){
								public final void run(){
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				} else {
					if(description_heading != null){
						description_heading.setVisibility(View.GONE);
					}
					if(description_line != null){
						description_line.setVisibility(View.GONE);
					}
					if(description_text != null){
						description_text.setVisibility(View.GONE);
					}
				}
				
			}
		}else if(id == 3){
			// Dialog 3 starts the fetch. Live streams get stream status, unless isNewHtml rejects
			// the uri, in which case the info shows with empty status. Asset tracks are read
			// through a file descriptor. Other tracks are read by uri. Each listener ends in
			// showTrackInfo, which removes this dialog.
			final AudioItem audioItem = pendingItem;
			if(audioItem != null){
				if(audioItem.type.isLiveStream()){
					if(isNewHtml(audioItem.uri)){
						pendingItem = audioItem;
						MetadataFetchTask.DownloadListener metadataListener = new Audio359404$TrackInfoDownloadListener(this, audioItem);
						MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
						pendingInfoTask = metadataTask;
						metadataTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, StreamStatus.empty());
					}
				} else {
					pendingItem = audioItem;
					TrackInfoListener metadataListener = new Audio359404$TrackInfoLoadedListener(this, audioItem);
					if(audioItem.isAsset()){
						AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
						pendingInfoTask = assetTask;
						try{
							String uri = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder prefixes the asset path. For example, folder
							// "music" and uri "a.mp3" open "music/a.mp3".
							if(folder != null && !"".equals(folder)){
								uri = folder + "/" + uri;
							}
							assetTask.execute(new AssetFileDescriptor[]{
									getAssets().openFd(uri)
								});
						}catch(IOException e){
							// If the asset cannot be opened, the fetch is abandoned and the info
							// dialog is shown from the item alone through a posted runnable.
							e.printStackTrace();
							pendingInfoTask = null;
							pendingItem = null;
							if(handler != null){
								handler.post(new Audio359404$ShowTrackInfoRunnable(this, audioItem));
							}
						}
					} else{
							StreamInfoTask infoTask = new StreamInfoTask(metadataListener);
							pendingInfoTask = infoTask;
							infoTask.execute(new String[]{audioItem.uri});
						
					}
				}
			} else if(handler != null){
				// With no item to fetch for, the progress dialog is removed, with an error toast,
				// through the handler rather than while it is still being prepared.
				handler.post(new Audio359404$TrackInfoFailedRunnable(this));
			}
		}
	}

	/**
	 * The checked submenu entries are recomputed from preferences each time the menu is about to
	 * show, so they follow changes made with the indicator buttons.
	 */
	public boolean onPrepareOptionsMenu(Menu menu){
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null){
			SubMenu submenu = item.getSubMenu();
			if(submenu != null){
				MenuItem sitem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(sitem != null){
					sitem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null){
			SubMenu submenu = repeatItem.getSubMenu();
			if(submenu != null){
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int ritem = R.id.repeat_mode_off;
				switch(repeatMode){
					case ONE_TRACK:
						ritem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						ritem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem oitem = submenu.findItem(ritem);
				if(oitem != null){
					oitem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from handleStoragePermission. An empty result array, which arrives
	 * when the request is interrupted, counts as not granted. The pending values are cleared after
	 * every code, including ones passed to the superclass.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		switch(requestCode){
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	public void onBackPressed(){
		super.onBackPressed();
	}

	/**
	 * Only expandable playlists are refreshed on return. A manager status of EXPANDED triggers a
	 * new expansion, and SAVED reloads the saved file with a 24-hour maximum age.
	 */
	protected void onRestart(){
		super.onRestart();
		if(!playlistExpandable){
			return;
		}
		AdHelper.refresh();
		PlaylistStatus status = Audio359404_PlaylistManager.getStatus(this);
		if(status == PlaylistStatus.EXPANDED){
			expandPlaylist();
		}else if(status == PlaylistStatus.SAVED){
			loadPlaylist(86400000L);
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume(){
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance(){
		// Set only during a configuration change; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys here match the reads in onCreate. The scroll is stored only while the info dialog
	 * shows; otherwise the restore falls back to 0.
	 */
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if(pendingItem != null){
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null){
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null){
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	protected void onStop(){
		super.onStop();
		// An expandable playlist that the manager is not already saving or expanding is written out
		// before the activity stops.
		if (playlistExpandable && !Audio359404_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
		if(pendingTask != null){
			pendingTask.cancel(true);
			pendingTask = null;
		}
		// bindRequested is reset only with an active binding. If a bind was still pending, the
		// flag stays set and onStart will not bind again.
		if(serviceBound){
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(audioServiceReceiver != null){
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null){
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null){
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping these cached views makes the next updates look them up again from the current
		// layout.
		trackTitleView = null;
		seekBar = null;
		if(blinkController != null){
			blinkController.stop();
		}
		hideRefreshSpinner();
	}

	protected void onToolbarSwatchReady(int bgColor, int textColor){
		// A background color of -1 leaves the control bar as it is. A text color of -1 makes
		// applyThemeColor fall back to the toolbar theme.
		if (bgColor != -1) {
			toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
      }
		applyThemeColor(textColor);
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the indicator and stores the name
	 * under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message){
		if(audioService != null){
			audioService.setRepeatMode(mode);
		}
		if(playlist != null){
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0){
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode){
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(indicator != null){
			// OFF shows the plain repeat icon in tintColor. ONE_TRACK shows the repeat-one icon,
			// and ALL_TRACKS the plain icon, both in normalColor.
			switch(repeatMode){
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					return;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					return;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
		
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener){
		// Both buttons share one listener, so the caller switches on which button was pressed.
		// Back or an outside touch goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only when play is true and this playlist is on the service; otherwise
	 * the play button shows. GONE takes the hidden button out of layout.
	 */
	private void updatePlayPauseButtons(boolean play){
		boolean z;
		if(!play || !isPlaylistPlaying()){
			z = false;
		} else {
			z = true;
		}
		if(playButton == null){
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null){
			if(z){
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null){
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null){
			if(z){
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	public void onClick(View v){
		if(v != null){
			int id = v.getId();
			if(id == R.id.play){
				// Play restarts the current index of our playlist, or index 0 when there is none.
				// The service is given this activity's playlist first.
				if(audioService != null){
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause){
				if(audioService != null){
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.stop){
				if(audioService != null){
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id == R.id.prev){
				// When our playlist is on the service, the service moves to the previous track.
				// Otherwise only the local current index moves, and the rows redraw to show it.
				if(isPlaylistPlaying()){
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if(playlist != null){
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio359404.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}else if(id == R.id.next){
				if(isPlaylistPlaying()){
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if(playlist != null){
					// A local move is passed as a MANUAL advance, so the playlist applies its
					// rules for a user skip.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio359404.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}else if(id == R.id.indicator_shuffle){
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL){
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}else if(id == R.id.indicator_repeat){
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode newRepeatMode = getRepeatMode();
				switch(newRepeatMode){
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					default:
					return;
				}
			}
		}
	}

	protected String getActivityTypeForAnalytics(){
		return "Audio";
	}

	protected void setContentView(){
		setContentView(R.layout.audio_main);
	}

	private void savePlaylist(){
		// The playlist reaches the manager through its static current-playlist slot, not through
		// the intent. The slot must be set before the service runs.
		Intent intent = new Intent("com.mivorio.dev605364.app826250.Audio359404.PlaylistManager.action.SAVE", null, this, Audio359404_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio359404_playlist.json");
		Audio359404_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// The result code is ignored, and the permission is checked directly. The request resumes
		// only when permission was granted and both pending values are set; otherwise it is
		// dropped.
		if(requestCode == 50){
			if (canWriteSettings()){
				 if (!(pendingType == -1 || pendingTrackIndex == -1)) {
					 handleStoragePermission(pendingType, pendingTrackIndex);
			 	}
			} else {
				pendingType = -1;
			 	pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onUserLeaveHint(){
	}

	@Override
	public final void onItemClick(int position){
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(position < 0){
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position){
		if(playlist != null && playlist.isValidIndex(position)){
			AudioItem audioItem = playlist.getItem(position);
			if(audioItem != null){
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasTelephony()){
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled){
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled){
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled){
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Returns true when the cached file exists in the audio cache.
	private boolean cachedFileExists(String fileName){
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Every broadcast is ignored unless this activity's playlist is on the service, so another
	 * screen's playback does not change these controls. The action decides which part of the UI
	 * changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(isPlaylistPlaying()){
			if("com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED".equals(action)){
				// The state arrives as an enum name and is turned back into PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev605364.app826250.extra.STATE"));
				intent.getIntExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
				switch(state){
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkController != null){
							blinkController.start();
						}
						break;
					case Preparing:
						if(audioService != null){
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null){
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar may have been cleared in onStop, so it is looked up again
						// before being reset.
						if(seekBar == null){
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null){
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						String nowPlayingText = getString(R.string.no_track);
						// After a stop, a real title is blanked, while the no_track placeholder is
						// left in place.
						if(statusText != null && !statusText.equals(nowPlayingText)){
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				return;
			}else if("com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED".equals(action)){
				if(seekBar != null){
					int position = intent.getIntExtra("com.mivorio.dev605364.app826250.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}else if("com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the placeholder. When the service is stopped and a real title
				// shows, the title is blanked instead, as in the Stopped case above.
				if(nowPlayingText == null || nowPlayingText.length() == 0){
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
				setTrackTitle(nowPlayingText);
				return;
			}else if("com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED".equals(action)){
			}else if("com.mivorio.dev605364.app826250.broadcast.ERROR".equals(action)){
				String errorMessage = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.ERROR_MESSAGE");
				if(errorMessage != null){
					setTrackTitle(errorMessage);
				}
				return;
			}}
		}
	}	

	public class AudioCacheServiceReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent){
			
		}
	}

	/**
	 * Reacts to the playlist manager's results. A load or expansion replaces the activity's
	 * playlist, reapplies the modes from preferences, syncs it with the service and redraws the
	 * list. A failed load triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist merged = null;
			boolean servicePlaylistIsCurrent = true;
			if("com.mivorio.dev605364.app826250.Audio359404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
				// Computed before the playlist is replaced. It is true only when the service
				// exists and either holds no playlist or the same list as the old one, so the
				// service then receives the new instance.
				if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))){
					servicePlaylistIsCurrent = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				merged = Audio359404_PlaylistManager.getCurrentPlaylist();
				if(merged != null){
					playlist = merged;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded playlist is saved again. After an expansion no save is sent
					// here, because the expansion request asked the manager to save afterwards.
					savePlaylist();
					if(servicePlaylistIsCurrent){
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					if(audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused){
						if(blinkController != null){
							blinkController.start();
						}
					}
				}
			}else if("com.mivorio.dev605364.app826250.Audio359404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				expandPlaylist();
			}else if("com.mivorio.dev605364.app826250.Audio359404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
				if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))){
					servicePlaylistIsCurrent = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				merged = Audio359404_PlaylistManager.getCurrentPlaylist();
				if(merged != null){
					playlist = merged;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(servicePlaylistIsCurrent){
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshSpinner();
			}else if("com.mivorio.dev605364.app826250.Audio359404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
				return;
			}else if("com.mivorio.dev605364.app826250.Audio359404.PlaylistManager.broadcast.ERROR".equals(action)){
				
				String status = intent.getStringExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS");
				if(status != null){
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus){
						
						// Only an expansion error hides the spinner, since only expandPlaylist
						// shows it.
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						case ERROR_LOADING:	
							break;
						case ERROR_SAVING:	
						break;	
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver{
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if(!"com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_SET".equals(action)){
				"com.mivorio.dev605364.app826250.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Runs off the main thread to match cache records with files and playback state. activity must
	 * be set before execute. Cached flags stay only when Wi-Fi is connected and the file exists.
	 * Queued downloads resume when any network is connected. A PLAYING or STREAMING state on a
	 * track other than the service's current one becomes STOPPED.
	 */
	final class CacheSyncTask extends AsyncTask{
		Audio359404 activity;
		protected final Object doInBackground(Object[] p1){
			boolean changed = false;
			if(activity.playlist != null && activity.audioCacheService != null){
				boolean wifiOK = NetworkUtils.isWifiConnected();
				boolean mobileOK = NetworkUtils.isConnected();
				if(activity.audioService != null){
					boolean servicePlaylistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is on the service, the empty item stands in as the
					// current one. The later test also requires servicePlaylistIsCurrent.
					AudioItem serviceAudioItem = servicePlaylistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					// Checking isCancelled on each pass lets cancel(true) from onStop end the scan
					// early.
					for(int i = 0; i < itemCount && !isCancelled(); i++){
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null){
							String trackUri = audioItem.uri;
							boolean currentItem = audioItem.isSameAs(serviceAudioItem);
							if(activity.audioCacheService.isDownloaded(trackUri)){
								CacheItem cachedItem = activity.audioCacheService.getCacheItem(trackUri);
								if(cachedItem.cached){
									// A cached flag is cleared when Wi-Fi is down or the file is
									// missing.
									if(!(wifiOK && activity.cachedFileExists(cachedItem.fileName))){
										activity.audioCacheService.setCachedFlag(trackUri, false);
										changed = true;
									}
								}else if(cachedItem.state == CacheItem.CacheState.DOWNLOADED){
									// A DOWNLOADED record without the flag gets it when the file
									// checks out. Otherwise it falls back to NONE.
									if(wifiOK && activity.cachedFileExists(cachedItem.fileName)){
										activity.audioCacheService.setCachedFlag(trackUri, true);
									}else{
										activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cachedItem.state;
								if(mobileOK && cacheState == CacheItem.CacheState.QUEUED){
									if(audioItem.isCacheable() && !audioItem.type.isLiveStream()){
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!servicePlaylistIsCurrent || !currentItem)){
									activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while it plays, PAUSED when paused. In any other state, continue
							// leaves it unchanged.
							if(servicePlaylistIsCurrent && currentItem){
								CacheItem.CacheState cacheState;
								if(activity.audioService.isPlaying()){
									if(activity.audioService.isStreaming()){
										cacheState = CacheItem.CacheState.STREAMING;
									}else{
										cacheState = CacheItem.CacheState.PLAYING;
									}
								}else{
									if(!activity.audioService.isPaused()){
										continue;
									}
									cacheState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(trackUri, cacheState);
								changed = true;
							}
						}
					}
				}else{
					// Without the player service, only the cached flag and DOWNLOADED checks run.
					int itemCount = activity.playlist.size();
					for(int i = 0; i < itemCount && !isCancelled(); i++){
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(trackUri)) {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(trackUri);
                                if (cachedItem.cached) {
                                    if (wifiOK && activity.cachedFileExists(cachedItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(trackUri, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiOK && activity.cachedFileExists(cachedItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
					}
				}
			}
			return new Boolean(changed);
		}
		
		protected final void onCancelled(){
		}
		protected final void onPostExecute(Object result){
			Boolean changed = (Boolean)result;
			// The rows redraw only for a finished, uncancelled scan that changed something.
			if(!isCancelled() && changed && activity.recyclerView != null){
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
		}	
	}
	
	/**
	 * SEQUENTIAL resets the plain shuffle icon in tintColor. SHUFFLE keeps the current drawable
	 * and uses normalColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode){
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if(indicator != null){
			int color;
			switch(shuffleMode){
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				case SHUFFLE:
					color = normalColor;
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	
}
