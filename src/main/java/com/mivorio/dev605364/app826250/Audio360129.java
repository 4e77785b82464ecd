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

import com.mivorio.dev605364.app826250.AudioService.PlaybackState;
import com.mivorio.dev605364.app826250.Playlist.AdvanceReason;
import com.mivorio.dev605364.app826250.Playlist.PlaylistExpander;
import com.mivorio.dev605364.app826250.Playlist.PlaylistSource;
import com.mivorio.dev605364.app826250.Playlist.RepeatMode;
import com.mivorio.dev605364.app826250.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control buttons, and item clicks and context menu requests from
 * PlaylistAdapter. The toolbar, ads, parent navigation and analytics hooks come from
 * MivorioActivity and are overridden below.
 */
public class Audio360129 extends MivorioActivity implements View.OnClickListener, com.mivorio.dev605364.app826250.PlaylistAdapter.ItemClickListener, com.mivorio.dev605364.app826250.PlaylistAdapter.ContextMenuListener {
	
	/**
	 * These ids go through showDialog, onCreateDialog and onPrepareDialog. Preparing
	 * DIALOG_WAITING starts the track info lookup, and the lookup's result then opens
	 * DIALOG_TRACKINFO.
	 */
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_WAITING = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to continue a
	 * pending ringtone request, while runtime permission requests use the codes 1 to 3.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	
	/**
	 * Shuffle and repeat modes are stored as enum names in the named preferences file returned by
	 * getPrefs.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * The list scroll position, playback state and current index go into this activity's own
	 * preferences from getPreferences, written by savePlaybackPosition.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	
	/**
	 * One helper is shared by every instance, and isParentReachable asks it about this activity.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	
	private static boolean defaultEnabled = true;
	
	/**
	 * -1 means no accent color yet. onCreate replaces it with the default, and the share text
	 * falls back to that color's name when no track can be described.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Remembers which ringtone action (1 ringtone, 2 notification, 3 alarm) and which track wait
	 * for a permission answer. The settings screen and permission dialogs answer later, so these
	 * fields carry the request across; -1 means nothing is pending, and each outcome resets both
	 * to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Set by playerConnection when the bind completes and cleared in onDestroy. It is null before
	 * the first bind, so every use is guarded by a null check.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects. playTrackAt
	 * binds again when this is false.
	 */
	private boolean serviceBound = false;
	
	/**
	 * Set by cacheConnection. When it is null, the cache actions in onContextItemSelected send
	 * intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * The playlist shown in the list. It is built in onCreate for a fixed track list, or replaced
	 * by PlaylistManagerReceiver, and onServiceConnected swaps in the service's own instance when
	 * both describe the same playlist.
	 */
	private Playlist playlist;
	
	/**
	 * The receivers are created and registered in onStart and unregistered and nulled in onStop. A
	 * non-null field means registered, which stops a second registration.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Cancelled and dropped in onStop.
	 */
	private PlaylistCacheTask cacheTask;
	
	/**
	 * Inflated once in onCreateDialog for DIALOG_TRACKINFO and filled in by onPrepareDialog each
	 * time that dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * isNewBadHtml compares a track uri against this value, and it is saved and restored with the
	 * instance state. Being volatile, a write is visible to other threads without locking.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState captures it and onPrepareDialog
	 * scrolls back to it, so a rotation keeps the reader's place.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by DIALOG_TRACKINFO, saved and restored with the instance state. Any section
	 * whose text is null or empty is hidden along with its heading and divider.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being looked up. It is set before DIALOG_WAITING is shown, and
	 * onPrepareDialog reads it to start the lookup. It is saved as a parcelable, so a recreated
	 * activity knows a lookup was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup. Cancelling the waiting dialog or destroying the activity cancels
	 * it.
	 */
	MetadataTask infoTask;

	/**
	 * Track info listener steps: the lookup is over, the dialog opens at the top, and no item is
	 * pending any more.
	 */
	void clearInfoTask() {
		infoTask = null;
	}

	void resetInfoScroll() {
		trackInfoScrollY = 0;
	}

	void clearPendingItem() {
		pendingItem = null;
	}
	/**
	 * One Toast is reused, so each new message replaces the text of the one on screen instead of
	 * queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * ARGB colors: 0xdf alpha (223 of 255, about 87 percent opaque) over white. applyIconColors
	 * replaces both: iconColor tints the main controls and accentIconColor tints the inactive
	 * shuffle and repeat icons.
	 */
	private int iconColor = 0xdfffffff;
	private int accentIconColor = 0xdfffffff;
	
	// Set while a bind to the audio service is pending
	private boolean serviceStarting = false;
	
	/**
	 * True while the cache service is connected through cacheConnection.
	 */
	private boolean cacheBound;
	
	/**
	 * Binds the player service. On connect it reconciles this activity's playlist with the
	 * service's playlist and runs any auto-play that was waiting for the bind.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			
			Playlist lastPlaylist;
			
			// The binder exposes the service through serviceRef. Its get() result is stored as is,
			// and the null checks below handle a null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			
			serviceBound = true;
			
			// Refreshes the controls before the playlist comparison, so the seek bar and title
			// show the service's current state right away.
			refreshPlayerUi();
			
			if (audioService != null) {
				// A paused track on this playlist makes the current time blink, the same as the
				// Paused broadcast does.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			}
			
			if (playlist != null && audioService != null) {
				
				// See if the service has a different playlist than the one we are currently using
				lastPlaylist = audioService.getPlaylist();
				// The service has no tracks, so it takes this playlist, starting from position 0
				// with auto-resume off.
				if (lastPlaylist == null || lastPlaylist.size() == 0) {
					// Service doesn't have a playlist or it is empty - just preserve our current playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(lastPlaylist)) {
					playlist = lastPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					
					PlaylistAdapter ra = (PlaylistAdapter) recycler.getAdapter();
					if (ra != null)
						ra.setPlaylist(lastPlaylist);
				}
				
				// An AutoPlayTrack extra from the launching intent takes precedence over
				// pendingStart. Both are cleared, so the start happens once even when the service
				// reconnects.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingStart = false;
				} else if (pendingStart) {
					playTrackAt(0);
					pendingStart = false;
				}
			}
			
			// The icons follow the stored preferences, not the service's modes.
			updateShuffleIcon(loadShuffleMode());
			
			updateRepeatIcon(loadRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			
			serviceBound = false;
		}
	};

	/**
	 * Connection to the audio cache service. On connect it switches the cache to the shared data
	 * file and merges this activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio360129_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The cache controller is dropped along with the connection.
			connectionHolder = null;
		}
	};
	
	private AudioCacheController connectionHolder;
	/**
	 * Flips on every blink tick, so the current time alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * BlinkTimer runs this action repeatedly between start and stop, which makes the position text
	 * blink while playback is paused.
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
	
	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				// getPosition returns -1 when there is no position, and the text then falls back
				// to 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				// Reposts itself one second later only while the service reports playing, so the
				// updates stop by themselves on pause or stop.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Read once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack launch extra, or -1 for none. It is consumed by
	 * onServiceConnected or refreshTrackList, whichever finds both playlist and service first.
	 */
	private int autoPlayTrack = -1;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Mirrors the title text even when the title view is missing. It is saved in the instance
	 * state and compared with the no_track string to decide whether to replace the title.
	 */
	private String statusText;
	/**
	 * Feature switches: they decide which context menu entries onCreateItemContextMenu adds and
	 * which actions onContextItemSelected performs, and showShareAction decides whether the
	 * toolbar keeps its share item.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotificationSound = true;
	private boolean canSetAlarmSound = true;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * True when the track list comes from the playlist manager instead of fixed resource arrays.
	 * Saving on stop, reloading on restart and the refresh action depend on it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are available. onCreate
	 * resets it to false.
	 */
	private boolean pendingStart;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
	 * onPause.
	 */
	private boolean retaining;
	
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * The refresh item whose expanded action view serves as a progress indicator. It is null
	 * before the menu is created or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a show request made before the menu existed, so onCreateOptionsMenu can replay it.
	 * It is saved in the instance state.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the options menu keeps the refresh item. It is set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	
	/**
	 * True while the track info dialog is open. OK and cancel clear it, and it is saved so the
	 * dialog can be rebuilt.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Builds the share text for a track. With title "Intro", artist "Band" and album "Live" the
	 * inner text is "Intro (Band, Live)". A shareable uri is appended after a space, and a track
	 * with no title uses its uri alone. The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem currentTrack) {
		
		String trackTitle = "";
		
		if (currentTrack != null) {
			String t = currentTrack.title;
			
			if (t != null && t.length() > 0) {
				
				String artist = currentTrack.artist;
				String album = currentTrack.album;
				String year = currentTrack.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// Details are joined with ", " in artist, album, year order, and only those
				// present are used. Example: album "Live" with no artist and no year gives "
				// (Live)".
				if (hasArtist || hasAlbum || hasYear) {
					t += " (";
					if (hasArtist) {
						t += artist;
						if (hasAlbum)
							t += ", " + album;
						if (hasYear)
							t += ", " + year;
					} else if (hasAlbum) {
						t += album;
						if (hasYear)
							t += ", " + year;
					} else if (hasYear)
						t += year;
					t += ")";
				}
				if (currentTrack.isShareableUri()) {
					if (t.length() > 0)
						t += " ";
					t += currentTrack.uri;
				}
				trackTitle = t;
			} else {
				t = currentTrack.uri;
				if (t != null && t.length() > 0)
					trackTitle = currentTrack.uri;
			}
		}
		
		String area = trackTitle;
		// Even an empty trackTitle yields the template text of listening_to.
		return getString(R.string.listening_to, area);
	}
	
	/**
	 * Makes sure the storage permission is granted before a ringtone, notification or alarm sound
	 * is set. The pending fields are written first because the rationale dialog and
	 * onRequestPermissionsResult read them later, after this method has returned.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		
		// Remember the request so it can be continued when the permission result arrives
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			
			// After an earlier refusal, the system recommends an explanation, so the rationale
			// dialog asks first and only its OK button sends the real permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				showChoiceDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case Dialog.BUTTON_POSITIVE:
									// Uses the pending code instead of the parameter, because the
									// dialog's click arrives later.
									ActivityCompat
											.requestPermissions(Audio360129.this, new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE
											}, pendingRequestCode);
									break;
								
								default:
									// Cancel button tapped, clear pending values
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
						
					}, new DialogInterface.OnCancelListener() {
						
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				
				// The answer comes back in onRequestPermissionsResult with this request code, and
				// that method performs the ringtone step.
				ActivityCompat
						.requestPermissions(this, new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE
						}, requestCode);
			}
		} else {
			// Permission is already granted - go ahead and set the audio as appropriate
			switch (requestCode) {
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
			
			// Clear pending values
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager service to load the saved playlist JSON. maxAge goes along as
	 * MAX_AGE_MILLISECS. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver, and NOT_LOADED starts expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAge) {
		
		Intent intent = new Intent("com.mivorio.dev605364.app826250.Audio360129.PlaylistManager.action.LOAD", null, this, Audio360129_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio360129_playlist.json");
		
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	/**
	 * Completes a track info lookup. The lookup fields are cleared at once, and the dialog work is
	 * posted to the handler, which belongs to the thread that built the activity, so showDialog
	 * and removeDialog run on the UI thread even when a background task calls this.
	 */
	void onTrackInfoLoaded(final AudioItem item, final StreamStatus result) {
		
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			//noinspection ConstantConditions
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_WAITING);
					String shoutcast;
					// StreamStatus.empty() is compared by identity and means "no metadata". Only the
					// item title and description are then shown.
					if (result != null && result != StreamStatus.empty()) {

						String lineSeparator = System.getProperty("line.separator");
						// With a song title in the stream metadata, the dialog title reads the
						// item title, a blank line, then the song title. Otherwise it reads the
						// item title only.
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;

						// A non-zero status shows as online. Listener counts, peak, maximum and
						// bitrate follow, one per line.
						shoutcast = "" + getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are emptied, which hides their sections in
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Applies a shuffle mode to this activity's playlist and to the service's playlist. The
	 * service's copy is shuffled only when its order differs from ours, so a shared or identical
	 * list is not shuffled a second time. The mode is then saved, and a non-empty announcement is
	 * shown as a toast; menu callers pass null and get no toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String announcement) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist)))
				audioPlaylist.shuffle();
		}
		
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so loadShuffleMode reads the new value right after
				// this.
				editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (announcement != null && announcement.length() > 0)
			showToast(announcement);
	}
	
	/**
	 * ONE_TRACK and ALL_TRACKS are drawn in the full icon color, while OFF and any other mode get
	 * the dimmer accent color. ONE_TRACK also uses its own drawable.
	 */
	private void updateRepeatIcon(RepeatMode repeat) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			int color;
			switch (repeat) {
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = iconColor;
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(Audio360129.this, R.attr.colorPrimary));
					color = iconColor;
					break;

				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentIconColor;
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = accentIconColor;
					break;
			}

			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, updates the icon, saves the mode
	 * and, if given, announces it.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String announcement) {
		
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (announcement != null && announcement.length() > 0)
			showToast(announcement);
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by which (BUTTON_POSITIVE or
	 * negative). Back or a tap outside the dialog goes to the cancel listener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener receiver, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, receiver)
				.setNegativeButton(android.R.string.cancel, receiver).setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when the service plays this playlist, so a track from another playlist
		// leaves the play button visible. Exactly one of the two buttons is visible afterwards.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * False without a cache service or for a null or empty file name. Otherwise it checks that the
	 * file exists at the cache service's path for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * True for a non-null value that differs from lastBadHtml. With a null lastBadHtml, any
	 * non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		
		if (html == null || html.equals(lastBadHtml))
			return false;
		
		return true;
	}
	
	/**
	 * Asks to open the system screen where the user grants this package permission to modify
	 * system settings. The screen's return reaches onActivityResult with
	 * REQUEST_CODE_WRITE_SETTINGS, which continues to the storage permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showChoiceDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev605364.app826250"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						
						default:
							// Cancel button tapped, clear pending values
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
				
			}, new DialogInterface.OnCancelListener() {
				
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	// Keep the service's current track selected in the new playlist and hand it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		
		// Nothing happens without a service or a new playlist. When the service has no playlist,
		// the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.sync();
				if (!audioPlaylist.matches(playlist)) {
					
					// The service plays some other playlist entirely, so it keeps that playlist
					// and the method returns without touching it.
					if (!audioPlaylist.isSameAs(newPlaylist))
						return;
					
					// The service's own index is trusted only if it still points at the item being
					// played. Otherwise that item is looked up in the new playlist, by item first
					// and then by uri. If nothing matches, the index stays -1.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem mediaItem = audioService.getCurrentItem();
						if (mediaItem != null) {
							index = newPlaylist.indexOf(mediaItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(mediaItem.uri);
						} else
							index = -1;
					}
					// An invalid or -1 index leaves the new playlist's current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes over the service's playback state. Then it is handed to
				// the service and the start position goes back to 0.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACKINFO) {
			// The view does not exist until onCreateDialog has run, and the flag is false once the
			// dialog has been dismissed.
			if (!showingTrackInfo || trackInfoView == null) {
				// Nothing to show yet
				
			} else {
				
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				// A missing or empty title falls back to the track_has_no_title string.
				if (textView != null)
					textView.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(R.string.track_has_no_title)
							: trackInfoTitle);
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, stream status, description) hides its
				// heading, divider line and text together when its value is null or empty.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} else {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
			}
		} else if (id == DIALOG_WAITING) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams fetch stream metadata only when the uri differs from lastBadHtml.
				// Otherwise the dialog opens at once with the empty result, which shows only title
				// and description.
				if (item.type.isLiveStream()) {
					final boolean newErrorHtml = isNewBadHtml(item.uri);
					if (newErrorHtml) {
						pendingItem = item;
						
						MetadataFetchTask.DownloadListener callback = new Audio360129$TrackInfoDownloadListener(this, item);
						MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
						infoTask = fetchTask;
						fetchTask.execute(new String[] { item.uri });
					} else
						onTrackInfoLoaded(item, StreamStatus.empty());
				} else {
					pendingItem = item;
					
					TrackInfoListener callback = new TrackInfoLoadCallback(this, item);
					// Bundled assets are opened through the asset manager, relative to the
					// playlist folder when it has one. Example: folder "audio" and uri "a.mp3"
					// open "audio/a.mp3".
					if (item.isAsset()) {
						
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						infoTask = assetTask;
						try {
							String path = item.uri;
							
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
							
							AssetFileDescriptor assetFd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[] { assetFd });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							
							if (handler != null) {
								//noinspection ConstantConditions
								handler.post(new TrackInfoFallbackTask(this, item));
							}
						}
					} else {
						// Any other track is read by StreamInfoTask from its uri.
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// No item to look up - close the progress dialog with an error toast
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}
			}
		}
	}
	
	/**
	 * Chooses and applies the control colors. -1 means derive the main color from the toolbar
	 * theme's primary text color, and the accent color comes from the theme's secondary text
	 * color. When the theme attribute is missing, the accent equals the main color. onCreate calls
	 * this with -1, and onToolbarSwatchReady passes the contrast color of the toolbar swatch.
	 */
	private void applyIconColors(int iconColor) {
		if (iconColor == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0)
				this.iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
		} else
			this.iconColor = iconColor;
		
		accentIconColor = this.iconColor;
		
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0)
			accentIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), this.iconColor);
		
		// Play, pause, previous, next, title and both times get the main color. Shuffle and repeat
		// get the accent color until their update methods choose per mode.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		play = (ImageView) findViewById(R.id.pause);
		if (play != null)
			play.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(this.iconColor);
		
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(this.iconColor);
		
		play = (ImageView) findViewById(R.id.prev);
		if (play != null)
			play.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		play = (ImageView) findViewById(R.id.next);
		if (play != null)
			play.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		
		play = (ImageView) findViewById(R.id.indicator_shuffle);
		if (play != null)
			play.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		play = (ImageView) findViewById(R.id.indicator_repeat);
		if (play != null)
			play.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(this.iconColor);
	}
	
	/**
	 * Runs the checks in order: external storage mounted, a playlist exists, the index is valid,
	 * the track is not a live stream, and for the ringtone type the device has telephony. Each
	 * failure shows its own long toast. Only when all checks pass does SetRingtoneService receive
	 * the item, its folder and the type.
	 */
	private void startSetRingtone(int trackIndex, int type) {
		
		String sdStatus = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdStatus)) {

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			
		} else if (playlist != null) {
			
			// If the track index position on the playlist is invalid,
			// the track variable will be null
			AudioItem track = null;
			
			if (playlist.isValidIndex(trackIndex))
				track = playlist.getItem(trackIndex);
			
			if (track != null) {
				
				if (track.type.isLiveStream()) {
					
					String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					
				} else {
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTimeText(String text) {
		
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	/**
	 * Starts a track: it sets the playlist index, hands the playlist to the service and sends a
	 * play intent with the index. Without a service or without an adapter item at that index, only
	 * the index changes. titleView is dropped so the next title update looks the view up again.
	 */
	private void playTrackAt(int trackIndex) {
		
		if (playlist != null) {
			// Set the index on the playlist
			playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter ra = (PlaylistAdapter) recycler.getAdapter();
		AudioItem track = ra != null ? ra.getItem(trackIndex) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			
			Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio360129.this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);
			titleView = null;
			
			// Binding with the same play intent brings the service back when the activity is not
			// bound. onServiceConnected then refreshes the controls; when already bound, they are
			// refreshed here.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(startIntent,
					playerConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}
	
	private void setCurrentTimeText(String text) {
		
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	/**
	 * Returns "audio_event".
	 */
	private static String buildAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		
		int nameResId;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(nameResId);
	}
	
	/**
	 * statusText is updated even when the title view cannot be found, so the text still survives
	 * in the instance state.
	 */
	private void setTrackTitle(String trackTitle) {
		
		statusText = trackTitle;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(trackTitle);
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from four parallel resource arrays (files,
	 * titles, descriptions, types) and save it to the JSON file afterwards. A skeleton playlist
	 * carrying the path, the stored modes and this class's name as id is registered with the
	 * manager first. The refresh spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		
		Intent intent = new Intent("com.mivorio.dev605364.app826250.Audio360129.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio360129_PlaylistManager.class);
		
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Audio360129/playlist_826250_605364_360129";
		expander.source = PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.id = getClass().getName();
		Audio360129_PlaylistManager.setCurrentPlaylist(expander.build());
		
		int arrayId = R.array.Audio360129_track_files;
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILES_RES_ID", arrayId);
		
		arrayId = R.array.Audio360129_track_titles;
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TITLES_RES_ID", arrayId);
		
		arrayId = R.array.Audio360129_track_descriptions;
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrayId);
		
		arrayId = R.array.Audio360129_track_types;
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TRACK_TYPES_RES_ID", arrayId);
		
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio360129_playlist.json");
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		showRefreshAction();
	}
	/**
	 * Shows the current playlist: it creates the adapter on the first call and later only swaps
	 * its playlist, then scrolls to the position saved by savePlaybackPosition. After that it runs
	 * a pending auto-play if both the playlist and the service exist.
	 */
	private void refreshTrackList() {
		
		if (recycler == null)
			return;
		// Update our list view
		if (recycler.getAdapter() == null)
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio360129));
		else {
			PlaylistAdapter ra = (PlaylistAdapter) recycler.getAdapter();
			if (ra != null)
				ra.setPlaylist(playlist);
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstPosition = prefs.getInt(KEY_LIST_INDEX, 0);
			//noinspection ConstantConditions
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstPosition);
		}
		
		if (playlist != null && audioService != null) {
			
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||. Playback starts when the service is stopped, or when
				// it is paused on a different playlist, so a track of this playlist that is
				// already playing or paused is not restarted.
				if (audioService.isStopped()
					|| audioService.isPaused() && !isSamePlaylist)
					playTrackAt(autoPlayTrack);
				// Cleared even when nothing started, so the launch extra acts at most once.
				autoPlayTrack = -1;
			} else {
				if (!pendingStart)
					return;
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
					|| audioService.isPaused() && !isSamePlaylist)
					playTrackAt(0);
			}
			pendingStart = false;
		}
	}
	/**
	 * A named file instead of getPreferences, which would be keyed by this activity's class name.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev605364.app826250.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Reads the stored repeat mode, defaulting to OFF when the key is missing. valueOf throws if
	 * the stored text is not a RepeatMode name. The fallback chain below runs only when no
	 * preferences object is returned.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeat = null;
		SharedPreferences prefs = getPrefs();
		String name = prefs != null ? prefs.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name()) : null;
		if (name != null)
			repeat = RepeatMode.valueOf(name);
		if (repeat == null)
			if (playlist != null)
				repeat = playlist.repeatMode;
			else if (audioService != null)
				repeat = audioService.getRepeatMode();
			else
				repeat = RepeatMode.OFF;
		return repeat;
	}
	/**
	 * Same as loadRepeatMode, for shuffle with SEQUENTIAL as the default.
	 */
	private ShuffleMode loadShuffleMode() {
		
		ShuffleMode shuffle = null;
		SharedPreferences prefs = getPrefs();
		String name = prefs != null ? prefs.getString(KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()) : null;
		if (name != null)
			shuffle = ShuffleMode.valueOf(name);
		if (shuffle == null) {
			// Fall back - see if we have saved this value anywhere else
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else if (audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}
	
	/**
	 * Saves the scroll position, playback state and current index. It runs on pause and before a
	 * refresh, so refreshTrackList can restore the scroll position after the list is rebuilt.
	 */
	private void savePlaybackPosition() {
		
		//noinspection ConstantConditions
		if (layoutManager != null) {
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			// If the list has nothing completely visible, go with 0.
			if (firstPosition == RecyclerView.NO_POSITION)
				firstPosition = 0;
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, firstPosition);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * True only when the service's playlist is the same playlist as this activity's. Most UI
	 * updates and every broadcast in AudioServiceReceiver depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Settings.System.canWrite exists from API level 23. Earlier versions have no runtime check,
	 * so true is returned.
	 */
	private boolean canWriteSettings() {
		
		boolean canWrite = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	/**
	 * Only PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager returns true.
	 */
	private boolean hasTelephony() {
		
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		if (mgr != null && mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			return false;
		
		return true;
	}
	
	/**
	 * Expands the refresh item's action view as a busy indicator. Before the menu exists, the
	 * request is remembered in progressStartPending and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else
			progressStartPending = true;
	}
	
	private void hideRefreshAction() {
		
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		
		progressStartPending = false;
	}
	
	// Refreshes the seek bar, times, track title and play/pause buttons
	private void refreshPlayerUi() {
	
		// The seek bar is looked up on every call because onStop drops the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Show state transitions in the seek bar slider
			if (audioService != null && isPlayingThisPlaylist()) {
				
				seekBar.setEnabled(true);
				// Until the service is prepared, duration and position are not read and the bar
				// stays at 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no view yet, no text yet, or the
					// no_track placeholder, so an error message set by a broadcast survives.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int pos = audioService.getPosition();
					String posText;
					if (pos != -1) {
						seekBar.setProgress(pos);
						posText = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						posText = "0:00";
					}
					setCurrentTimeText(posText);
					int totalTime = audioService.getDuration();
					// A duration of -1 shows as 0:00.
					posText = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
					setTotalTimeText(posText);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {}
					
					@Override
					public void onStartTrackingTouch(SeekBar arg0) {}
					
					@Override
					public void onProgressChanged(SeekBar sb, int pos, boolean fromTouch) {
						// Only touches by the user seek, because setProgress from the updater also
						// fires this listener. A touch while another playlist plays updates the
						// time text only.
						if (fromTouch && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(pos);
							setCurrentTimeText(TimeFormatter.format(pos));
						}
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
				
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				// Tell the list to repaint
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The manager reads the playlist from its static holder, so it is stored there before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev605364.app826250.Audio360129.PlaylistManager.action.SAVE", null, this, Audio360129_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", "Audio360129_playlist.json");
		Audio360129_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Stops the blinker and leaves the time visible. A blink phase may have hidden it.
	 */
	private void stopBlinking() {
		
		if (blinker != null && currentTimeView != null) {
			// Return to constant visibility
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the full icon color. SEQUENTIAL and other modes
	 * reset the drawable and use the dimmer accent color.
	 */
	private void updateShuffleIcon(ShuffleMode shuffle) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffle) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentIconColor;
					break;

				case SHUFFLE:
					color = iconColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = accentIconColor;
					break;
			}

			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Passes this activity and "material" to the shared helper.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent classes come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio360129_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Called on return from the write-settings screen. If access is now granted and a request is
	 * pending, the chain moves on to the storage permission. Otherwise the pending request is
	 * dropped. super always runs, so other request codes still reach the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			
			if (canWriteSettings()) {
				
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
			} else {
				// Clear pending values
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}
	
	/**
	 * Dispatches the control bar buttons by view id.
	 */
	@Override
	public void onClick(View v) {
		
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				
				if (audioService != null) {
					// Play hands this playlist to the service and starts the current index (0
					// without a playlist). This can switch the service away from another playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio360129.this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					buildAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
				
			} else if (id == R.id.pause) {
				
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, Audio360129.this, audioService.getClass()));
				
			} else if (id == R.id.stop) {
				
				// Stop anything (from the service) playing in the background
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Audio360129.this, audioService.getClass()));
				
			} else if (id == R.id.prev) {
				
				// When this playlist is active, the service changes the track. Otherwise only the
				// playlist index moves and the list repaints, so no playback starts.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, Audio360129.this, audioService.getClass()));
				else {
					if (playlist != null) {
						playlist.previous();
						
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				
			} else if (id == R.id.next) {
				
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, Audio360129.this, audioService.getClass()));
				else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				
			} else if (id == R.id.indicator_shuffle) {
				
				// Shuffle toggles between the two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
				// then back to OFF.
				if (loadShuffleMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				
			} else if (id == R.id.indicator_repeat) {

				RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	/**
	 * The item id carries the track position and the group id carries the action.
	 * onCreateItemContextMenu adds groups 1 to 4 and 6 this way. An id of -1 or an unknown group
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		int type = -1;
		
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			
			type = item.getGroupId();
			
			AudioItem selectedItem;
			
			switch (type) {
				case 1:
					
					// Ringtone, notification and alarm entries all check write-settings access
					// first and storage permission second. Each step continues the chain in its
					// own result callback.
					if (canSetRingtone) {
						
						if (canWriteSettings()) {
							// Make sure we have access to write to external storage
							requestStoragePermission(1, trackIndex);
						} else {
							// Ask for permission to modify system settings first
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				
				case 2:
					
					if (canSetNotificationSound) {
						
						if (canWriteSettings()) {
							// Make sure we have access to write to external storage
							requestStoragePermission(2, trackIndex);
						} else {
							// Ask for permission to modify system settings first
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				
				case 3:
					
					if (canSetAlarmSound) {
						
						if (canWriteSettings()) {
							// Make sure we have access to write to external storage
							requestStoragePermission(3, trackIndex);
						} else {
							// Ask for permission to modify system settings first
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
					
				case 4:
					
					if (canShare) {
						Intent intent = null;
						selectedItem = playlist != null ? playlist.getItem(trackIndex) : null;

						if (selectedItem != null) {
							String trackName = describeTrack(selectedItem);

							// describeTrack wraps even an empty text in listening_to, so this
							// fallback applies only when that string comes out empty.
							if (trackName.length() == 0)
								trackName = getString(R.string.listening_to, AccentColors.getName(Audio360129.this, themeColor));

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
						} else {
							int resId = playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item;
							Toast.makeText(Audio360129.this, resId, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
							startActivity(intent);
					}

					break;
					
				case 6:
					selectedItem = playlist != null ? playlist.getItem(trackIndex) : null;
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						
						// Showing the waiting dialog runs onPrepareDialog, which starts the lookup
						// for this item.
						pendingItem = selectedItem;
						showDialog(DIALOG_WAITING);
					}
					break;
					
				case 11:
					if (playlist != null) {
						selectedItem = playlist.getItem(trackIndex);
						// Download then play, for cacheable non-stream tracks. The play intent is
						// wrapped in a PendingIntent that the cache side fires once the download
						// is done.
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							// Every PendingIntent gets a fresh request code. The system treats a
							// PendingIntent with equal intents and the same code as the same one,
							// so a fixed code would overwrite earlier requests.
							int onPlayId = IdGenerator.nextId();
							Playlist currentPlaylist = playlist;
							String title = selectedItem.title;
							Intent play = new Intent("com.mivorio.dev605364.app826250.audio.action.PLAY", null, Audio360129.this, AudioService.class);
							play.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", trackIndex);
							play.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
								play.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_ID", currentPlaylist.id);
							play.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_MANAGER_PREFIX", Audio360129_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								play.putExtra("com.mivorio.dev605364.app826250.extra.TITLE", title);
							// A second PendingIntent, carried inside the play intent, reloads the
							// saved playlist file.
							Intent load = Audio360129_PlaylistManager.createLoadIntent(Audio360129.this, "Audio360129_playlist.json");
							int loadId = IdGenerator.nextId();
							PendingIntent onLoad = PendingIntent.getService(Audio360129.this, loadId, load, 0);
							play.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_LOAD_INTENT", onLoad);
							PendingIntent onPlay = PendingIntent.getService(Audio360129.this, onPlayId, play, 0);
							if (onPlay != null) {
								// A connected cache service is called directly. Otherwise a
								// DOWNLOAD intent with AUTOPLAY true starts it and carries the
								// play PendingIntent.
								if (cacheService != null)
									cacheService.download(selectedItem.uri, false, true, onPlay);
								else {
									Intent download = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", selectedItem.uri);
									download.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", true);
									download.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY_INTENT", onPlay);

									startService(download);
								}
								
								buildAnalyticsEvent();
								getActivityTitleForAnalytics();
							} else
								Toast.makeText(Audio360129.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}

					}
					break;
				
				case 12:
					
					if (playlist != null) {
						selectedItem = playlist.getItem(trackIndex);
						// Download only: the same checks as above, with AUTOPLAY false and no play
						// intent.
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							if (cacheService != null)
								cacheService.download(selectedItem.uri);
							else {
								Intent download = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", selectedItem.uri);
								download.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", false);
								startService(download);
							}
						}
					}
					break;
					
				case 13:
					
					if (playlist != null && cacheService != null) {
						selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null)
							cacheService.cancelDownload(selectedItem.uri);
					}
					
					break;
				
				// Groups 14 and 15 both play the track.
				case 14:
					
				case 15:
					playTrackAt(trackIndex);
					
					buildAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
					
				case 16:
					if (audioService != null && playlist != null) {
						
						boolean handled = false;
						
						// Pause and stop act only on the current track of the active playlist. For
						// any other track the item falls through and is still reported as handled.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							
							Intent pause = new Intent(audioService.getPauseAction(), null, Audio360129.this, audioService.getClass());
							startService(pause);
							
							handled = true;
						}
						
						if (handled)
							return true;
					}
					break;
					
				case 17:
					if (audioService != null && playlist != null) {
						
						boolean handled = false;
						
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							
							Intent stop = new Intent(audioService.getStopAction(), null, Audio360129.this, audioService.getClass());
							startService(stop);
							
							handled = true;
						}
						
						if (handled)
							return true;
					}
					break;
					
				case 18:
					
					String uri = null;
					boolean needsUpdate = false;
					
					if (audioService != null && playlist != null) {
						
						// Rewinds a track. The current track of the active playlist seeks to 0 in
						// the service and its cached position is reset. Any other track only has
						// its stored cache position reset, which needs the cache service.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							
							if (cacheService != null)
								cacheService.setPosition(playlist.getUri(trackIndex), 0);
							
							needsUpdate = true;
						} else if (cacheService != null) {
							
							uri = playlist.getUri(trackIndex);
							cacheService.setPosition(uri, 0);
							
							needsUpdate = true;
						}
						
						if (needsUpdate) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					
					break;
					
				case 19:
					selectedItem = playlist != null ? playlist.getItem(trackIndex) : null;
					if (selectedItem != null) {
						
						if (cacheService != null)
							cacheService.deleteFromCache(selectedItem.uri);
						else {
							Intent delete = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", selectedItem.uri);
							startService(delete);
						}
					}
					break;
				
				default:
					// Let the parent class handle it
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
	/**
	 * Sets up the screen in order: inflate the control stub and wire the buttons, create the list,
	 * restore the instance state, read the auto-play extra, then choose the playlist source. The
	 * source is, in order of checks, a load already running in the manager, a saved or expanded
	 * playlist, or a fixed list built from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio360129_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		// Inflate the music controls
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so lookups by R.id.music_controls still
			// find it.
			stub.setInflatedId(View.NO_ID);
			
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton b = (ImageButton) findViewById(R.id.prev);
		if (b != null)
			b.setOnClickListener(this);
		b = (ImageButton) findViewById(R.id.next);
		if (b != null)
			b.setOnClickListener(this);

		b = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (b != null)
			b.setOnClickListener(this);
		b = (ImageButton) findViewById(R.id.indicator_repeat);
		if (b != null)
			b.setOnClickListener(this);
		
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		
		if (themeColor == -1)
			themeColor = AccentColors.getDefault(this);
		
		// A local copy that becomes true also when a lookup was under way at save time
		// (pendingItem restored). The field keeps only the saved open state.
		boolean showingTrackInfo = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launch intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		pendingStart = false;
		
		// A load or expansion is already running, so none is started. A fresh start only works out
		// whether the playlist is expandable, and an expansion in progress shows the spinner
		// again.
		if (Audio360129_PlaylistManager.isLoading(Audio360129.this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio360129_track_types, R.array.Audio360129_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// Show the progress indicator again while the playlist is expanding
			if (Audio360129_PlaylistManager.isExpanding(Audio360129.this)) {
				
				showRefreshAction();
			}
		} else {
			
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio360129_track_types, R.array.Audio360129_track_files);
			if (playlistExpandable) {
				
				needRefreshAction = true;
				
				long maxAge = 0L;
				// 86400000 ms is 24 hours. With a track info dialog being restored, 0 is passed
				// instead.
				if (!this.showingTrackInfo && !showingTrackInfo)
					maxAge = 86400000L; // 24 hours
				loadPlaylistFile(maxAge);
			} else {
				// Create non-expandable Playlist object
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Audio360129/playlist_826250_605364_360129";
				expander = expander.addTracks(this, R.array.Audio360129_track_files, R.array.Audio360129_track_titles, R.array.Audio360129_track_descriptions, R.array.Audio360129_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				
				refreshTrackList();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyIconColors(-1);
	}
	
	/**
	 * Called once per id. Later shows reuse the dialog and go through onPrepareDialog, while
	 * removeDialog forces a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		switch (id) {
			case DIALOG_TRACKINFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog adb = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							
							// OK and cancel both clear the flag, so a rotation does not reopen a
							// dismissed dialog.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				return adb;
			
			case DIALOG_WAITING:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					// Cancelling the waiting dialog interrupts the lookup. removeDialog discards
					// the dialog, so the next lookup builds a new one.
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							
							removeDialog(DIALOG_WAITING);
						}
					}
				});
				return pd;
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Keeps share as an always-visible action and keeps refresh only for expandable playlists.
	 * Once refreshMenuItem exists, a spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		
		// Add items present on every screen
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		MenuItem share = showShareAction ? menu.findItem(R.id.share) : null;
		
		if (showShareAction) {
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {

			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressStartPending)
				showRefreshAction();
		} else {

			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * Cancels the lookup so no callback reaches this instance after it is gone, and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy() {
		
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Shuffle items report unhandled after applying the mode, so the superclass also receives
	 * them. Repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch (item.getItemId()) {
			case R.id.stop:
				
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, Audio360129.this, audioService.getClass()));
				
				handled = true;
				break;
				
			case R.id.goto_current_track:
				
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				handled = true;
				break;
			
			case R.id.refresh:
				
				// The scroll position is saved before expanding, so refreshTrackList can restore
				// it when PLAYLIST_EXPANDED arrives.
				savePlaybackPosition();
				expandPlaylist();
				
				buildAnalyticsEvent();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;

			case R.id.share:
				
				String trackName = "";
				
				// The text comes from the service's now-playing text when it is prepared,
				// otherwise from the current playlist item, otherwise from the accent color name.
				if (audioService != null && audioService.isPrepared()) {
					
					String area = audioService.getNowPlayingText();
					if (area != null && area.length() > 0 && !area.equals(getString(R.string.no_track)))
						trackName = getString(R.string.listening_to, area);
					
					AudioItem mediaItem = audioService.getCurrentItem();
					if (mediaItem != null && mediaItem.isShareableUri()) {
						if (trackName.length() > 0)
							trackName += " ";
						trackName += mediaItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					
					trackName = describeTrack(playlist.getCurrentItem());
				}
				
				if (trackName.length() == 0)
					trackName = getString(R.string.listening_to, AccentColors.getName(Audio360129.this, themeColor));
				
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
				
				startActivity(share);
				
				handled = true;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				} else
					handled = false;
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				} else
					handled = false;
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else
					handled = false;
				break;
			
			default:
				handled = false;
		}
		
		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
			
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		savePlaybackPosition();
		retaining = false;
	}

	/**
	 * Checks the submenu items that match the stored modes. Any repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleSub = menu.findItem(R.id.shuffle_mode);
		if (shuffleSub != null) {

			SubMenu shuffleOptions = shuffleSub.getSubMenu();
			if (shuffleOptions != null) {

				ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem option = shuffleOptions.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (option != null)
					option.setChecked(true);
			}
		}

		MenuItem repeatSub = menu.findItem(R.id.repeat_mode);
		if (repeatSub != null) {

			SubMenu repeatOptions = repeatSub.getSubMenu();
			if (repeatOptions != null) {

				int id = R.id.repeat_mode_off;
				RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				MenuItem option = repeatOptions.findItem(id);
				if (option != null)
					option.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The permission answer carries only the request code, so the track comes from
	 * pendingTrackIndex. The pending values are cleared for every code, including codes that go to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear pending values
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, a playlist that was expanded is expanded again, and a saved one is
	 * reloaded with a 24-hour maximum age. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			
			AdHelper.refresh();
			
			PlaylistStatus status = Audio360129_PlaylistManager.getStatus(Audio360129.this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				
				loadPlaylistFile(86400000L);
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
	
	/**
	 * Sets the retaining flag during a configuration change. onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read live, and only while the dialog is showing. Otherwise the
	 * last stored offset is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		super.onSaveInstanceState(savedInstanceState);
		
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// The activity is about to become visible.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;

			Intent startIntent = new Intent("com.mivorio.dev605364.app826250.audio.action.START", null, Audio360129.this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
			
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Broadcast receivers

		if (audioReceiver == null) {
			// Receivers are registered with the LocalBroadcastManager, so only broadcasts sent
			// inside this app process arrive.
			IntentFilter filter = new IntentFilter("com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev605364.app826250.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev605364.app826250.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev605364.app826250.Audio360129.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev605364.app826250.Audio360129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev605364.app826250.Audio360129.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev605364.app826250.Audio360129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev605364.app826250.Audio360129.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// The controls are refreshed now, before the bind completes, so they show a reset state
		// until onServiceConnected refreshes them again.
		refreshPlayerUi();
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();

		// The playlist is saved when the screen stops, unless the manager is already saving.
		if (playlistExpandable && !Audio360129_PlaylistManager.isSaving(Audio360129.this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The activity is no longer visible (it is now "stopped")
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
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
		// The cached views are dropped, and setTrackTitle and refreshPlayerUi look them up again
		// later.
		titleView = null;
		seekBar = null;
		if (blinker != null)
			blinker.stop();
		hideRefreshAction();
	}

	/**
	 * A background of -1 means no swatch color, and the control bar keeps its background. The
	 * contrast color always goes to applyIconColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int contrastColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;

			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(toolbarColor);
		}

		applyIconColors(contrastColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		
		if (position < 0)
			return;
		
		playTrackAt(position);
		
		buildAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its action as the group id and the track position as the item id, which is
	 * how onContextItemSelected decodes them. The ringtone entry appears only on devices with
	 * telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (canSetRingtone && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (canSetNotificationSound)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (canSetAlarmSound)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (canShare)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the player service's broadcasts into the controls. Every event is ignored unless the
	 * service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			// Ignore events if we are not the active player
			if (!isPlayingThisPlaylist())
				return;
			
			if ("com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED".equals(action)) {
				
				String state = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.STATE");
				intent.getIntExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
				
				// valueOf throws when the STATE extra is missing or not a PlaybackState name.
				switch (PlaybackState.valueOf(state)) {
					case Preparing:
						
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						
						break;
					
					case Playing:

						refreshPlayerUi();
						
						updatePlayPauseButtons(true);
						stopBlinking();
						
						break;
					
					// Paused keeps the position and starts the blinker on the time text.
					case Paused:

						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						
						break;
					
					case Stopped:
						
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						
						updatePlayPauseButtons(false);
						stopBlinking();
						// The stop clears the title, except when the no_track placeholder is
						// already showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
				}
				
				// After every state change the list repaints, so the row markers follow the
				// playing track.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED".equals(action)) {
				
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev605364.app826250.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				
			} else if ("com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				String trackTitle = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. New text arriving while the service
				// is stopped blanks the title, except when the placeholder is showing.
				if (trackTitle == null || trackTitle.length() == 0)
					trackTitle = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					trackTitle = "";
				setTrackTitle(trackTitle);
				
			} else if ("com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev605364.app826250.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}
	
	/**
	 * Applies the playlist manager's results. The LOADED and EXPANDED broadcasts install the
	 * manager's current playlist with the stored modes and sync it into the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.mivorio.dev605364.app826250.Audio360129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// isActive is worked out before the playlist field is replaced, so it compares the
				// service's playlist with the old playlist. The result decides whether the new one
				// is handed to the service.
				boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio360129_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// A loaded playlist is saved straight back through the manager.
					savePlaylist();
					if (isActive) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					refreshPlayerUi();
					
					if (audioService != null && isPlayingThisPlaylist())
						if (audioService.getState() == PlaybackState.Paused)
							if (blinker != null)
								blinker.start();
				}
				
			} else if ("com.mivorio.dev605364.app826250.Audio360129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// No usable saved playlist exists, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
				
			} else if ("com.mivorio.dev605364.app826250.Audio360129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				boolean isActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio360129_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (isActive) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// The spinner started by expandPlaylist is hidden, whether or not a playlist came
				// back.
				hideRefreshAction();
				
			} else if ("com.mivorio.dev605364.app826250.Audio360129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.mivorio.dev605364.app826250.Audio360129.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				String statusType = intent.getStringExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS");
				
				if (statusType != null) {
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING causes a
					// change: the spinner is hidden.
					PlaylistStatus status = PlaylistStatus.valueOf(statusType);
					switch (status) {
						case ERROR_SAVING:
							
							break;
						
						case ERROR_LOADING:
							
							break;
						
						case ERROR_EXPANDING:
							
							hideRefreshAction();
							
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Background pass that reconciles each track's cache entry with the network state, the files
	 * on disk and what the service is playing. owner must be set before execute. The Boolean
	 * result tells onPostExecute whether any entry changed and the list needs repainting.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		
		Audio360129 owner;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			
			boolean changed = false;
			
			if (owner.playlist != null && owner.cacheService != null) {
				boolean onWifi = NetworkUtils.isWifiConnected();
				boolean onMobile = NetworkUtils.isConnected();
				
				if (owner.audioService != null) {
					
					boolean isActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When this playlist is not active, an empty item is used as the current item.
					// The later checks that use isCurrent also require isActive.
					AudioItem current = isActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem mediaItem = owner.playlist.getItem(i);
						if (mediaItem == null)
							continue;
						String uri = mediaItem.uri;
						boolean isCurrent = mediaItem.isSameAs(current);
						if (owner.cacheService.isDownloaded(uri)) {
							
							CacheItem info = owner.cacheService.getCacheItem(uri);
							if (info.cached) {
								
								// A cached flag is cleared when Wi-Fi is off or the file is
								// missing. A DOWNLOADED entry without the flag gets the flag back
								// when on Wi-Fi with the file present, and otherwise falls back to
								// NONE.
								if (!onWifi
									|| !owner.cachedFileExists(info.fileName)) {
									owner.cacheService.setCachedFlag(uri, false);
									changed = true;
								}
							} else if (info.state == CacheItem.CacheState.DOWNLOADED) {
								if (onWifi
									&& owner.cachedFileExists(info.fileName))
									owner.cacheService.setCachedFlag(uri, true);
								else
									owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
							
							CacheItem.CacheState state = info.state;
							// A queued download is restarted when NetworkUtils reports a
							// connection. A PLAYING or STREAMING mark on any track other than the
							// active current one becomes STOPPED.
							if (onMobile && state == CacheItem.CacheState.QUEUED) {
								if (mediaItem.isCacheable() && !mediaItem.type.isLiveStream())
									owner.cacheService.download(mediaItem.uri);
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!isActive || !isCurrent) {
									owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The active current track gets STREAMING or PLAYING from the service, or
						// PAUSED. Any other service state leaves its entry unchanged and does not
						// count as a change.
						if (isActive && isCurrent) {
							if (owner.audioService.isPlaying())
								owner.cacheService.setState(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							else if (owner.audioService.isPaused())
								owner.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
							else
								continue;
							changed = true;
						}
					}
				} else {
					// Without a service, only the cached-flag and DOWNLOADED rules run. An entry
					// that is still cached on Wi-Fi with its file is skipped.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem mediaItem = owner.playlist.getItem(i);
						if (mediaItem == null)
							continue;
						String uri = mediaItem.uri;
						if (owner.cacheService.isDownloaded(uri)) {
							
							CacheItem info = owner.cacheService.getCacheItem(uri);
							if (info.cached) {
								
								if (!onWifi || !owner.cachedFileExists(info.fileName))
									owner.cacheService.setCachedFlag(uri, false);
								else
									continue;
								changed = true;
							} else if (info.state == CacheItem.CacheState.DOWNLOADED) {
								if (onWifi
									&& owner.cachedFileExists(info.fileName))
									owner.cacheService.setCachedFlag(uri, true);
								else
									owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
								changed = true;
							}
						}
					}
				}
				
			}
			
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Nothing repaints after a cancel or when no entry changed.
			if (!isCancelled() && changed && owner.recycler != null) {
				RecyclerView.Adapter adapter = owner.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService. Both
	 * actions are accepted and leave the screen as it is.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev605364.app826250.SetRingtoneService.ERROR".equals(action)) {
			}
			
		}
	}
}
