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
 * An activity that lists the tracks of a playlist and controls their playback through the audio service.
 */
public class Audio359410 extends MivorioActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Request codes passed to the storage permission request; onRequestPermissionsResult and
   * setRingtoneAfterPermission turn each one back into its RingtoneManager type (ringtone,
   * notification, alarm).
   */
  private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
  private static final int REQUEST_SET_NOTIFICATION_PERMISSION = 2;
  private static final int REQUEST_SET_ALARM_PERMISSION = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume the
   * stored ringtone request.
   */
  private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

  /**
   * Dialog ids for showDialog; onCreateDialog builds and onPrepareDialog fills each one, and
   * removeDialog on either id discards the built dialog so the next showDialog builds it again.
   */
  private static final int DLG_TRACK_INFO = 2;
  private static final int DLG_GETTING_TRACK_INFO = 3;

  /**
   * Context menu group ids; every entry uses the track position as its item id, so
   * onContextItemSelected switches on the group and reads the position from the item id.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_AUDIO_INFO = 6;
  private static final int MENU_GROUP_CACHE_DOWNLOAD_PLAY_TRACK = 11;
  private static final int MENU_GROUP_CACHE_DOWNLOAD_TRACK = 12;
  private static final int MENU_GROUP_CACHE_CANCEL_TRACK = 13;
  private static final int MENU_GROUP_PLAY_TRACK = 14;
  private static final int MENU_GROUP_PLAY_CACHED_TRACK = 15;
  private static final int MENU_GROUP_PAUSE_TRACK = 16;
  private static final int MENU_GROUP_STOP_TRACK = 17;
  private static final int MENU_GROUP_RESTART_TRACK = 18;
  private static final int MENU_GROUP_CACHE_DELETE_TRACK = 19;

  /**
   * File name sent with every load, save and expand request to the playlist manager, so all three
   * work on the same stored playlist.
   */
  private static final String PLAYLIST_FILENAME = "Audio359410_playlist.json";

  private static boolean initialized = true;

  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
   */
  private static MivorioActivity.ActivityHelper appHelper = new MivorioActivity.ActivityHelper();

  /**
   * Last toolbar background from onToolbarSwatchReady, also painted behind the music controls.
   */
  private int toolbarColor;
  /**
   * Last text given to setTitleText, kept even when the title view is missing; it is saved in the
   * instance state and compared against the no_track string to decide whether new now-playing text
   * may replace it.
   */
  private String statusText;

  /**
   * Set from the binder in onServiceConnected and cleared in onDestroy; almost every use checks it
   * for null because it stays null until the bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;

  private boolean cacheServiceBound;
  /**
   * Set when the cache service connects; while it is null, the download, download-and-play and
   * delete menu actions send intents to AudioCacheService instead of calling it.
   */
  private AudioCacheService audioCacheService;

  private SetRingtoneReceiver setRingtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Cancelled and cleared in onStop so a sync does not run on after the activity stops.
   */
  private Audio359410.CacheSyncTask cacheSyncTask;

  /**
   * Root of the track info dialog layout, inflated in onCreateDialog; onPrepareDialog fills its
   * fields and onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track info dialog, saved across recreation and reapplied by a posted
   * scrollTo in onPrepareDialog; zero means the top.
   */
  int trackInfoScrollY;
  /**
   * Texts shown in the track info dialog, filled by setTrackInfo and saved and restored with the
   * instance state so a recreated dialog shows the same content; setTrackInfo sets artist, album
   * and year to empty strings, which makes onPrepareDialog hide those sections.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; onPrepareDialog reads it to start the fetch, it is saved as
   * a parcelable, and its presence on restore can make onCreate load the playlist with a zero
   * maximum age.
   */
  AudioItem pendingItem;
  MetadataTask currentTask;  // only for triggering cancellation
  /**
   * Compared with a live stream's uri by hasNewBadHtml: a matching uri skips the stream metadata
   * fetch and the dialog opens with empty stream data. Volatile so a value written on another
   * thread is seen by the UI thread; it is saved and restored with the instance state.
   */
  volatile String lastBadHtml;

  /**
   * Track info listener steps: the request is over, the dialog opens at the top, and the menu is
   * built again.
   */
  void cancelTrackInfo() {
    // Clearing both fields means onSaveInstanceState stores no pending item and the progress
    // dialog's cancel listener finds no task to cancel.
    currentTask = null;
    pendingItem = null;
  }

  void onTrackInfoReady() {
    // The next onPrepareDialog posts scrollTo(0, 0), so the info dialog opens at the top.
    trackInfoScrollY = 0;
  }

  void refreshOptionsMenu() {
    // Invalidating the menu makes onCreateOptionsMenu and onPrepareOptionsMenu run again, which
    // re-reads refreshNeeded, progressPending and the shuffle and repeat modes.
    supportInvalidateOptionsMenu();
  }

  /**
   * True when Playlist.isExpandable reports that the track arrays need expanding; it decides
   * whether onCreate loads through the manager, whether onRestart reloads and whether onStop
   * saves.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track starts once both a playlist and the service are present, in
   * onServiceConnected or refreshList; each of those clears it after use.
   */
  private boolean autoPlayPending;
  /**
   * Set while a configuration change retains the instance and reset in onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Refresh menu item, kept only when refreshNeeded; expanding its action view shows refresh
   * progress and collapsing it ends that.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when refresh progress should show but no refresh menu item exists yet;
   * onCreateOptionsMenu then calls updateRefreshMenu to show it. Saved in the instance state.
   */
  private boolean progressPending;
  /**
   * Whether the refresh menu item stays in the options menu; it is removed when false. Saved in
   * the instance state.
   */
  private boolean refreshNeeded;

  /**
   * True from the moment showTrackInfo opens the info dialog until OK or cancel; saved so a
   * recreated activity refills the dialog and, for an expandable playlist, loads it with a zero
   * maximum age.
   */
  boolean showingTrackInfo;

  /**
   * Playlist shown in the list; replaced by the service's own object in onServiceConnected when
   * both are the same playlist, and by the manager's playlist on load or expand broadcasts.
   */
  private Playlist playlist;

  /**
   * Cleared when the cache service disconnects.
   */
  private AudioCacheController pendingCacheConnection;

  /**
   * Player views, looked up lazily through findViewById and cached; onStop drops seekBar and
   * titleView so the next use looks them up again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 means not yet chosen; onCreate fills it with AccentColors.getDefault, and the share text
   * falls back to its name.
   */
  int accentColor = -1;
  /**
   * Request code and track position of a ringtone request that is waiting for a permission; -1 in
   * either means none is waiting, and each exit path of the permission flow sets both back to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so each new message is shown through the same Toast with its
   * text replaced.
   */
  private Toast toast = null;
  /**
   * Tint for the main controls and active mode indicators, and the tint for inactive indicators;
   * applyToolbarColors overwrites both from the theme or the toolbar swatch.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  /**
   * serviceBound is true between onServiceConnected and unbinding or disconnect;
   * serviceBindRequested stops onStart from binding again while a bind started by onStart or
   * playTrack is still pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;

  /** Config option: enable the ringtone menu option */
  private boolean ringtoneMenuEnabled = true;

  /** Config option: enable the notification sound menu option */
  private boolean notificationMenuEnabled = true;

  /** Config option: enable the alarm sound menu option */
  private boolean alarmMenuEnabled = true;

  /** Config option: enable the share menu item */
  private boolean shareMenuEnabled = true;

  /** Config option: enable the share action item */
  private boolean shareActionEnabled = true;

  /**
   * Visibility the next blink tick applies to currentTimeView; each tick flips it.
   */
  private boolean titleBlinkVisible = false;

  /**
   * Created with the activity on the main thread, so runnables posted from metadata callbacks run
   * there and may touch dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation when onCreate ran.
   */
  private int displayRotation = -1;

  /**
   * Track index from the AutoPlayTrack intent extra, -1 when absent; it is played and reset to -1
   * once the service and playlist are both ready.
   */
  private int autoPlayTrack = -1;

  /**
   * Binding callbacks for AudioService. On connect it takes the service instance, refreshes the
   * controls, and reconciles playlists: if the service holds a non-empty playlist that isSameAs
   * this one, the activity adopts the service's object so both share one current index and state;
   * if the service holds none or an empty one, this playlist is given to it; a different non-empty
   * playlist in the service is left alone.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The instance is read from the binder's serviceRef; the checks below still guard against it
      // being null.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      updateControls();

      // start title blinking if this playlist is paused
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        // A paused track of this playlist shows as a blinking time.
        startBlinking();
      }

      // if there is a playlist to share, inject the playlist into the service
      if (playlist != null && audioService != null) {
        Playlist origPlaylist = audioService.getPlaylist();
        if (origPlaylist != null && origPlaylist.size() != 0) {

          // use the service's playlist if it matches this one
          if (playlist.isSameAs(origPlaylist)) {
            // Adopting the service's object keeps its current index and state; startPosition is
            // set to 0, auto-resume is turned off, and the adapter is pointed at the adopted
            // object so rows reflect the service's view.
            playlist = origPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(origPlaylist);
            }
          }
        } else {

          // no playlist in service to resume from, so set this one
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        }

        // A track from the notification extra wins over autoPlayPending; both are cleared so
        // auto-play happens once per launch.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Mode indicators are refreshed last because getShuffleMode and getRepeatMode can fall back
      // to the service's modes once it is bound.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the bound flag is cleared; audioService keeps its last value.
      serviceBound = false;
    }
  };

  /**
   * Binding callbacks for AudioCacheService: connecting stores the service and points it at its
   * cache file; disconnecting clears the flag and pendingCacheConnection.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      // The shared cache file is set first, then the activity's own cache file name is passed to
      // mergeAndDelete.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio359410_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      pendingCacheConnection = null;
    }
  };

  /**
   * Each tick of the timer flips currentTimeView between visible and invisible, so the time blinks
   * while paused; stopBlinking stops the timer and leaves the view visible.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        if (currentTimeView != null) {

          // blink the view to indicate playback is paused
          if (titleBlinkVisible) {
            currentTimeView.setVisibility(View.VISIBLE);
          } else {
            currentTimeView.setVisibility(View.INVISIBLE);
          }

          // track the visibility
          titleBlinkVisible = !titleBlinkVisible;
        }
      }
    }
  );

  /**
   * Moves the seek bar and time text to the service's position and posts itself again 1000 ms
   * later while the service is playing; once playback stops, the chain ends until updateControls
   * posts it again.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          // update progress bar
          int msecs = audioService.getPosition();
          // A position of -1 means none is known, so the text shows 0:00.
          if (msecs != -1) {
            seekBar.setProgress(msecs);
            setCurrentTimeText(TimeFormatter.format(msecs));
          } else {
            seekBar.setProgress(msecs);
            setCurrentTimeText("0:00");
          }

          // repeat the update if still playing
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Lower-casing the literal gives "audio_event".
   */
  private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

  /**
   * Builds the share text for one track: the title, then artist, album and year in parentheses,
   * joined by commas and omitting empty ones, then the uri when isShareableUri, all wrapped in the
   * listening_to string. With title T, artist A, no album and year Y it gives T (A, Y); with only
   * year Y, T (Y). A track without a title uses its uri alone; a null item gives the listening_to
   * string around an empty title.
   */
  private String buildTrackDescription(AudioItem item) {
    // Build a title that includes the artist, album and year
    String title = "";
    if (item != null) {
      String ttl = item.title;
      if (ttl != null && ttl.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean artistDefined = (artist != null && artist.length() > 0);
        boolean albumDefined = (album != null && album.length() > 0);
        boolean yearDefined = (year != null && year.length() > 0);
        // Parentheses appear only when at least one of artist, album or year is non-empty;
        // otherwise the plain title is used.
        if (artistDefined || albumDefined || yearDefined) {
          title = ttl + " (";
          if (artistDefined) {
            title += artist;
            if (albumDefined) {
              title += ", " + album;
            }
            if (yearDefined) {
              title += ", " + year;
            }
          } else if (albumDefined) {
            title += album;
            if (yearDefined) {
              title += ", " + year;
            }
          } else {
            title += year;
          }
          title += ")";
        } else {
          title = ttl;
        }
        // A shareable uri is appended after a space so the shared text carries the track's uri.
        if (item.isShareableUri()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
      } else {
        String rawTitle = item.uri;
        if (rawTitle != null && rawTitle.length() > 0) {
          title = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, title);
  }

  /**
   * Maps a RingtoneManager type to its display name for error toasts; any other value throws
   * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String typeName = "";
    switch (ringtoneType) {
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return typeName;
  }

  /**
   * Gates the ringtone context menu entry and the ringtone case of setRingtone; a missing
   * TelephonyManager counts as telephony present, and only PHONE_TYPE_NONE counts as absent.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    // devices with PHONE_TYPE_NONE don't have telephony
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Null or empty messages are dropped; the Toast is created once with empty text and then only
   * its text changes, so repeated taps on a mode indicator go through one toast.
   */
  private void showToast(String message) {
    if (message == null || message.length() == 0) {
      // no message to show
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * Both buttons share one click listener, so each listener switches on which button was pressed;
   * dismissing with back or outside the dialog goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Settings.System.canWrite exists only from Android M, so older versions skip the check and
   * writing is treated as allowed.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(Audio359410.this);
    }

    return canWrite;
  }

  /**
   * Stores the request code and track position, then asks the user; OK opens the system
   * write-settings screen, whose result arrives in onActivityResult with
   * REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION. Cancel or dismissal clears the stored request.
   */
  private void requestWriteSettingsPermission(int sourceRequestCode, int position) {
    pendingRequestCode = sourceRequestCode;
    pendingRingtoneType = position;

    // confirm the request
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int whichButton) {
          switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
              // User clicked OK button
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package: uri opens the write-settings entry for this app rather than the full
              // list.
              intent.setData(Uri.parse("package:com.mivorio.dev605364.app826250"));
              startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
              break;
            default:
              // Cancel button selected
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
          } // end switch
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
      }
    );
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // resultCode is not read; on return from the settings screen the permission is checked again
    // directly. If granted and a request is stored, it continues into the storage permission step,
    // otherwise the stored request is dropped.
    if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        // continue the request
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          setRingtoneAfterPermission(pendingRequestCode, pendingRingtoneType);
        }
      } else {

        // permission not granted, cancel pending
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    // super runs for every request code, including this activity's own.
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the position is valid,
   * the track is not a live stream, and the device has telephony when the type is TYPE_RINGTONE;
   * the first failing check shows a toast. When all pass, SetRingtoneService is started with the
   * item, the playlist folder and the type; SetRingtoneReceiver is registered for its RINGTONE_SET
   * and ERROR broadcasts.
   */
  private void setRingtone(int position, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            // can't set live stream as ringtone
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              // can't set ringtone on wifi (no telephony)
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              // queue a request to set the ringtone
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          // Selected track item could not be determined
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        // error - no playlist object
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      // if external storage not mounted, can't save data
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Second step of a ringtone request, once write-settings access is available. Without
   * WRITE_EXTERNAL_STORAGE it asks for it, first through a rationale dialog when Android says one
   * should be shown, using the request code so onRequestPermissionsResult knows the type; with the
   * permission it calls setRingtone right away and clears the stored request.
   */
  private void setRingtoneAfterPermission(int requestCode, final int position) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = position;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        // confirm the request
        showConfirmDialog(getString(R.string.file_save_permission_request),

          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
              switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                  // User clicked OK button
                  ActivityCompat.requestPermissions(Audio359410.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                  break;
                default:
                  // Cancel button selected
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
              } // end switch
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
            }
          });
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      }
    } else {
      // permission is granted, apply ringtone
      switch (requestCode) {
        // The request code selects the type; any other code sets nothing but still clears the
        // stored request.
        case REQUEST_SET_RINGTONE_PERMISSION:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_SET_NOTIFICATION_PERMISSION:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_SET_ALARM_PERMISSION:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      } // end switch
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * Reads PLAYLIST_MODE from the preferences file, defaulting to SEQUENTIAL; a stored name
   * matching no ShuffleMode constant makes valueOf throw IllegalArgumentException. The fallback to
   * the playlist, then the service, then SEQUENTIAL runs only if getPrefs returns null.
   */
  private Playlist.ShuffleMode getShuffleMode() {

    // get pref for new mode
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      playlistMode = Playlist.ShuffleMode.valueOf(modeName);
    }

    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      } else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }

  /**
   * Same lookup for REPEAT_MODE: stored name, default OFF, and the playlist, service, OFF fallback
   * only without a preferences object.
   */
  private Playlist.RepeatMode getRepeatMode() {

    // get pref for new mode
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(modeName);
    }

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Applies a shuffle mode to the activity's playlist, then to the service's playlist, updates the
   * indicator, saves the mode and shows the optional message. Switching to SHUFFLE reshuffles the
   * activity's playlist on every call.
   */
  private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {

    // set playlist shuffle mode
    if (playlist != null) {
      playlist.shuffleMode = newShuffleMode;
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // set service shuffle mode
    Playlist audioPlaylist = null;
    if (audioService != null) {
      audioPlaylist = audioService.getPlaylist();
    }
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = newShuffleMode;
      // The service's playlist is shuffled only when its order differs from the activity's; when
      // both are the same object or already in the same order, the order the activity just
      // produced is kept.
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean shuffled = false;
        if (playlist != null) {
          shuffled = audioPlaylist.hasSameOrder(playlist);
        }
        if (!shuffled) {
          // service not sharing the shuffle playlist
          audioPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(newShuffleMode);

    // update saved value
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // commit writes synchronously and returns once the value is stored.
        editor.putString("PLAYLIST_MODE", newShuffleMode.name());
        editor.commit();
      }
    }

    // display the message
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SEQUENTIAL shows the plain shuffle icon dimmed with secondaryColor; SHUFFLE keeps the current
   * drawable and tints it primaryColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton iconView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (iconView != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Repeat mode is set on the service first, then on the activity's playlist, so both agree even
   * when they are different objects; the indicator, preference and message then follow as in
   * setShuffleMode.
   */
  private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {

    // set service repeat mode
    if (audioService != null) {
      audioService.setRepeatMode(newRepeatMode);
    }

    // set playlist repeat mode
    if (playlist != null) {
      playlist.repeatMode = newRepeatMode;
    }

    updateRepeatIndicator(newRepeatMode);

    // update saved value
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newRepeatMode.name());
        editor.commit();
      }
    }

    // display the message
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF uses the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
   * ALL_TRACKS the repeat icon in primaryColor; the filter applied after the switch replaces the
   * theme color set in the ALL_TRACKS case. Any other value returns early with the dimmed icon.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
    if (iconView != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iconView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Refreshes both indicators from the stored modes; called after the service connects and after a
   * new playlist arrives.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * True for a non-null uri that differs from lastBadHtml, so a stream is queried unless its uri
   * is the one stored there; with lastBadHtml null, every non-null uri counts as new.
   */
  private boolean hasNewBadHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * A cache file counts as present only with a connected cache service, a non-empty name, and a
   * file existing at the path the service builds for it; CacheSyncTask uses this to correct cache
   * flags.
   */
  private boolean isCachedFileAvailable(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
      && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Fixed type string reported for analytics.
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio359410_activity_title);
  }

  @Override
  protected boolean isParentReachable() {
    return appHelper.isReachable(this, "material");
  }

  /**
   * Sets up the player controls and list, restores dialog, status and refresh state from the
   * bundle, reads the auto-play extra, and then either asks the playlist manager to load, builds
   * the playlist directly, or, when the manager is already busy, only records whether refresh
   * applies.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // get instance of broadcast manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // set toolbar title
    setToolbarTitle(R.string.Audio359410_activity_title);

    // inflate the views for the player buttons
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated view keeps the id set in its own layout instead of taking one from
      // the stub.
      stub.setInflatedId(ViewStub.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // get references to the views, and set click handlers
    if (playButton == null) {
      // The lookups tolerate missing views, so a layout without some buttons still works; each
      // present button sends clicks to onClick.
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

    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list's own size does not depend on its contents, so adapter changes need no relayout of
    // the list itself.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(Audio359410.this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = AccentColors.getDefault(Audio359410.this);
    }

    // recreate becomes true when the track info dialog was open or a track info request was in
    // progress, which later shortens the playlist's maximum load age.
    boolean recreate = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      recreate = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        recreate = true;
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
        // Restoring the status text puts the last title back before the service reconnects.
        setTitleText(statusText);
      }
      // Refresh progress, the refresh item and the expandable flag come back so the menu and
      // onRestart behave as before recreation.
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // If the app was launched from a notification, autoPlayTrack will be set to trigger
    // playback of the specified track after the playlist loads.
    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent; a value of 0 or more is played once the playlist and service
      // are ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is idle, an expandable playlist is loaded from the stored file, and
    // otherwise built at once from the resource arrays.
    if (!Audio359410_PlaylistManager.isLoadingOrExpanding(this)) {

      // the playlist manager is not loading or expanding the playlist
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio359410_track_types, R.array.Audio359410_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // load the existing playlist
        long maxLoadAge = 1000 * 60 * 60 * 24; // one day in milliseconds
        // The maximum age drops from one day (1000*60*60*24 = 86,400,000 ms) to 0 when the info
        // dialog was open or a request was pending.
        if (showingTrackInfo || recreate) {
          maxLoadAge = 0L;
        }
        loadPlaylist(maxLoadAge);
      } else {
        // create a new playlist from the track resources
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Built synchronously from the files, titles, descriptions and types arrays, with the
        // stored modes and the class name as its id; refreshList then attaches it to the list.
        playlistExpander.path = "Audio359410/playlist_826250_605364_359410";
        Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
          R.array.Audio359410_track_files,
          R.array.Audio359410_track_titles,
          R.array.Audio359410_track_descriptions,
          R.array.Audio359410_track_types);
        trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        trackExpander.shuffleMode = getShuffleMode();
        trackExpander.repeatMode = getRepeatMode();
        trackExpander.id = getClass().getName();
        playlist = trackExpander.build();
        refreshList();
      }
    } else {
      // The manager is busy with this playlist; on a fresh start the expandable flag is worked out
      // again, and while it is expanding refresh progress is requested. refreshMenuItem is still
      // null in a new instance, so updateRefreshMenu only sets progressPending and
      // onCreateOptionsMenu shows the progress later.
      if (savedInstanceState == null) {
        // If the playlist manager already has an active playlist, check if it is an asset playlist
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio359410_track_types, R.array.Audio359410_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio359410_PlaylistManager.isExpanding(this)) {
        updateRefreshMenu();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // The content ad is loaded here and again in onDelayedAdLoad.
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // get display for later orientation state checking
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // setup for default toolbar color (override when image is ready)
    applyToolbarColors(-1);
  }

  @Override
  public final void onItemClick(int position) {
    // A tapped row plays its track; negative positions, such as RecyclerView.NO_POSITION, are
    // ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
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
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Share is forced to an always-visible action with the share icon when shareActionEnabled,
    // otherwise removed; the refresh item is kept only when refreshNeeded, and a refresh that
    // started before the menu existed starts its progress now.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled) {
      // show as an action icon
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
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        updateRefreshMenu();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // check the current shuffle mode
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
          ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    // check the current repeat mode
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem modeItem = subMenu.findItem(itemId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true for items it handles and passes the rest to super; the shuffle entries change
    // the mode but leave handled false, so super also receives them, and the repeat entries count
    // as handled only when a playlist exists.
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position and player state are saved before the manager rebuilds the playlist.
        savePlaybackState();
        Audio359410.this.expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // set to repeat all
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        // turn off repeat
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        // set to repeat current only
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      case R.id.share:
        // share a description of the current song (playing or playlist item focused)
        String title = "";

        // build song title based on service state
        if (audioService != null && audioService.isPrepared()) {

          // check track card
          String trackCard = audioService.getNowPlayingText();
          // With a prepared service the now-playing text is used unless it is the no_track
          // placeholder, and a shareable uri of the current item is appended; otherwise the
          // playlist's current track is described; if nothing gives text, the accent color name
          // fills the listening_to string.
          if (trackCard != null && trackCard.length() > 0 && !trackCard.equals(getString(R.string.no_track))) {
            title = getString(R.string.listening_to, trackCard);
          }

          AudioItem nowPlayingItem = audioService.getCurrentItem();
          if (nowPlayingItem != null && nowPlayingItem.isShareableUri()) {
            if (title.length() > 0) {
              title += " ";
            }
            title += nowPlayingItem.uri;
          }

        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // get currently selected track
          title = buildTrackDescription(playlist.getCurrentItem());
        }

        if (title.length() == 0) {
          title = getString(R.string.listening_to, AccentColors.getName(Audio359410.this, accentColor));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(sendIntent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        // set to ordered/sequential
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        // set to shuffle
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        // stop playback
        if (audioService != null) {
          // Stop goes to the service as a start intent carrying its stop action, like the pause
          // and stop buttons.
          Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio359410.this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      default:
        break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // pendingRingtoneType carries the track position here and the request code picks the type; a
    // denial does nothing, and the stored request is cleared whatever the outcome, including codes
    // passed to super.
    switch (requestCode) {
      case REQUEST_SET_RINGTONE_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_SET_NOTIFICATION_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_SET_ALARM_PERMISSION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  protected void onStart() {
    // Binds AudioService once per start and registers the service, ringtone and playlist-manager
    // receivers; each receiver is created only when its field is null, and onStop unregisters and
    // nulls it, so starts and stops stay balanced.
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    // serviceBindRequested keeps a second onStart, or a bind from playTrack, from binding again
    // before the first bind connects.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;

      // setup the background audio service
      Intent intent = new Intent("com.mivorio.dev605364.app826250.audio.action.START", null,
        Audio359410.this, AudioService.class);
      intent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // register for messages that need to trigger UI updates
    if (audioServiceReceiver == null) {
      // The filter covers state, now-playing text, position, track and error broadcasts;
      // AudioServiceReceiver acts on all of them except TRACK_CHANGED.
      IntentFilter filter = new IntentFilter("com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev605364.app826250.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev605364.app826250.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      // Playlist manager results for this activity's playlist: loaded, not loaded, saved, expanded
      // and error.
      IntentFilter filter = new IntentFilter("com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Controls are refreshed even before the bind completes; without a service they show the idle
    // state.
    updateControls();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Saves the list position and player state each time the activity leaves the foreground.
    savePlaybackState();

    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // For an expandable playlist the manager's last status decides what happens on return:
    // EXPANDED expands again and SAVED loads the stored copy up to one day old; any other status
    // leaves the playlist as it is. Ads are refreshed first.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus appPlaylistStatus = Audio359410_PlaylistManager.readStatus(this);
      if (appPlaylistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (appPlaylistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(1000 * 60 * 60 * 24); // 1 day
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Order: the playlist goes to the manager for saving, the cache sync is cancelled, the service
    // is unbound, all three receivers are unregistered, cached views are dropped, and blinking and
    // the refresh animation stop.
    if (playlistExpandable) {
      // The playlist is handed to the manager for saving only if the manager is not already
      // saving or expanding it.
      if (!Audio359410_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      // cancel(true) may interrupt the background thread; the task's loop also stops on its
      // isCancelled check.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // disconnect from the background service
    if (serviceBound) {
      // Both flags reset so the next onStart binds again.
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    // stop observing any state changes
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

    // release cached views
    titleView = null;
    seekBar = null;

    if (blinkHelper != null) {
      blinkHelper.stop();
    }

    // stop any icon animations
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // A background of -1 means no swatch color, so only the text color is applied; otherwise the
    // music controls also get the background.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  private SharedPreferences getPrefs() {
    // Private preferences file named from the package and "AudioActivity", holding PLAYLIST_MODE
    // and REPEAT_MODE; the list position and player state go to the activity's separate
    // getPreferences file instead.
    String appName = "com.mivorio.dev605364.app826250";
    String prefsFile = appName + "." + "AudioActivity";
    return getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
  }

  /**
   * Apply base and accent colors to UI, based on the specified primary UI color
   */
  private void applyToolbarColors(int primaryTextColor) {
    // -1 selects the theme's toolbar text color; when the theme defines no toolbar theme,
    // primaryColor keeps whatever it held before. The secondary color starts equal to the primary
    // and is then replaced by the toolbar theme's secondary text color when one exists.
    if (primaryTextColor == -1) {

      // use theme (which might define a custom toolbar color)
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        primaryTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        primaryColor = primaryTextColor;
      }
    } else {
      primaryColor = primaryTextColor;
    }

    // sync the secondary color with the (possibly default) primary color
    secondaryColor = primaryColor;

    // override secondary color
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
    }

    // apply main image button colors
    ImageView button = (ImageView) findViewById(R.id.play);
    // Main buttons, title and times get the primary color; the mode indicators get the secondary
    // color until updateShuffleIndicator or updateRepeatIndicator tints an active mode.
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.pause);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // apply text color to track card
    TextView titleText = (TextView) findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(primaryColor);
    }

    TextView currentText = (TextView) findViewById(R.id.time_current);
    if (currentText != null) {
      currentText.setTextColor(primaryColor);
    }

    button = (ImageView) findViewById(R.id.prev);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.next);
    if (button != null) {
      button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // apply styling to shuffle/repeat indicators
    button = (ImageView) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalText = (TextView) findViewById(R.id.time_total);
    if (totalText != null) {
      totalText.setTextColor(primaryColor);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is keeping this instance; onPause resets it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves everything onCreate restores. The dialog scroll is read from the live view only while
    // the dialog is showing; otherwise TrackInfoScrollY is not written and onCreate restores 0.
    super.onSaveInstanceState(outState);

    // Only a non-null pending item is stored, so on restore getParcelable returns null when no
    // request was running.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {

    // always call superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {

    // leave playback state unchanged if user leaving app
  }

  @Override
  protected void onDestroy() {

    // Cancels a running metadata task before the activity goes, and drops the pending item and the
    // service reference.
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Exactly one of play and pause is shown: pause only when playing and the service holds this
    // playlist, play otherwise.
    boolean showPause = isPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void startBlinking() {
    if (blinkHelper != null) {
      blinkHelper.start();
    }
  }

  private void stopBlinking() {
    // Acts only when the time view is known, and leaves it visible so blinking never ends on a
    // hidden time.
    if (blinkHelper != null && currentTimeView != null) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean isPlayingThisPlaylist() {
    // True when the service's playlist isSameAs this one, whether the service is playing, paused
    // or stopped.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private void savePlaylist() {

    // The playlist is put in the manager's static slot before the SAVE intent starts the service
    // with the shared file name.
    Intent intent = new Intent("com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.action.SAVE", null,
      Audio359410.this, Audio359410_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    Audio359410_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void loadPlaylist(long loadMaxAge) {

    // Asks the manager to load the stored playlist, no older than loadMaxAge milliseconds;
    // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts, and
    // a not-loaded result leads to expandPlaylist.
    Intent intent = new Intent("com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.action.LOAD", null,
      Audio359410.this, Audio359410_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

    // limit how much time can elapse before the cached playlist is refreshed
    intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.MAX_AGE_MILLISECS", loadMaxAge);

    startService(intent);
  }

  private void expandPlaylist() {

    // Seeds the manager with a playlist built from the path, source, current modes and class-name
    // id, then passes the resource array ids for the tracks with SAVE_AFTER_EXPANDING set. Refresh
    // progress starts at once and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
    Intent intent = new Intent("com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio359410_PlaylistManager.class);

    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio359410.this);
    playlistExpander.path = "Audio359410/playlist_826250_605364_359410";

    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    playlistExpander.shuffleMode = shuffleMode;
    Playlist.RepeatMode repeatMode = getRepeatMode();
    playlistExpander.repeatMode = repeatMode;
    playlistExpander.id = getClass().getName();

    Audio359410_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

    intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILES_RES_ID", R.array.Audio359410_track_files);
    intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio359410_track_titles);
    intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio359410_track_descriptions);
    intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio359410_track_types);
    intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // update playlist fetch state
    updateRefreshMenu();
  }

  private void refreshList() {

    // Attaches the playlist to the list, creating the adapter on first use, scrolls to the saved
    // list position, and then handles pending auto-play.
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
        playlist, R.layout.audio_list_row_audio359410));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // retrieve the last list position, and restore the item visibility
    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // listIndex was written by savePlaybackState; 0 when nothing was saved.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // start playback as soon as a playlist is available
    if (playlist != null && audioService != null) {
      // Auto-play happens only when the service is stopped, or paused on a different playlist,
      // since && binds before ||; a paused service holding this playlist gives false || (true &&
      // false), so nothing plays. A playing service is never interrupted. autoPlayTrack is reset
      // either way.
      if (autoPlayTrack >= 0) {

        // skip auto-play if service is already playing this playlist
        boolean playerPlaylistMatches = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playerPlaylistMatches) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }

        boolean playerPlaylistMatches = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !playerPlaylistMatches) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  @Override
  public void onClick(View v) {
    // Routes the player buttons: play hands this playlist to the service and starts its current
    // index, pause and stop send the service's actions, prev and next go to the service while it
    // holds this playlist and otherwise only move the playlist's index and redraw the list; the
    // indicators toggle shuffle and cycle repeat.
    if (v == null) {
      return;
    }
    int id = v.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // The service always receives this playlist before play, so play switches the service away
        // from any other playlist.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio359410.this, audioService.getClass());
        // A missing playlist sends index 0.
        playIntent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, Audio359410.this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, Audio359410.this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // if playlist is currently playing, send action to service
      if (isPlayingThisPlaylist()) {
        // While the service holds this playlist, it moves the track itself.
        startService(new Intent(audioService.getPreviousAction(), null, Audio359410.this, audioService.getClass()));
      } else if (playlist != null) {
        // move index for later play
        playlist.previous();
        // Without the service the index moves locally, and the redraw shows the new current row.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        // error - no playlist object
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      // if playlist is currently playing, send action to service
      if (isPlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, Audio359410.this, audioService.getClass()));
      } else if (playlist != null) {
        // move index for later play
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        // error - no playlist object
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // The toggle reads the stored mode, so it flips whatever was last saved.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Each tap advances one step around OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
      // naming the new mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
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
    }
  }

  private void setCurrentTimeText(String timeText) {
    // Looks the time view up once and caches it; the blink timer toggles the same cached view.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  private void setTitleText(String titleText) {

    // remember the latest text
    statusText = titleText;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(titleText);
    }
  }

  private void playTrack(int position) {

    // Sets the playlist's index, then, when the adapter has an item at that position and the
    // service is known, gives the playlist to the service from the start with auto-resume off and
    // sends a play intent with the index. titleView is dropped so updateControls looks it up again
    // and shows the new title.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null,
        Audio359410.this, audioService.getClass());
      intent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", position);
      startService(intent);

      titleView = null;

      // If the service is not bound yet, the same play intent is used to bind; updateControls then
      // runs from onServiceConnected instead of here.
      if (!serviceBound) {
        serviceBindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateControls();
    }
  }

  private void updateRefreshMenu() {
    // With a refresh item, its action view expands to show progress and progressPending clears;
    // without one, progressPending becomes true so onCreateOptionsMenu can start it later.
    boolean pendingOver = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pendingOver = false;
    }
    progressPending = pendingOver;
  }

  private void stopRefreshAnimation() {

    // stop icon animation
    if (refreshMenuItem != null) {
      // Collapses the refresh action view if present and clears progressPending, so a later menu
      // rebuild does not restart it.
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  private void savePlaybackState() {

    // Saves the first fully visible row and the playlist's player state and current index to the
    // activity's preferences; RecyclerView.NO_POSITION (-1), as when no row is fully visible, is
    // stored as 0. Nothing is saved before the layout manager exists.
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      // save the list state so player can continue later
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);

          // also update saved value for player state
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void resetSeekBar() {
    // Puts the seek bar at 0 and the time text at 0:00.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void updateControls() {
    // Always looks the seek bar up again. When the service holds this playlist the bar is enabled;
    // if the service is prepared its maximum becomes the duration, the title, position and total
    // time are shown, and progressUpdater starts while playing. Otherwise the controls show the
    // idle state with the no_track title, blinking stops and the list is redrawn. Nothing happens
    // without a seek bar view.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          // get/display the now-playing text unless a status text is already shown
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            // The now-playing text replaces the title only when the title view has not been looked
            // up yet, no status is recorded, or the status is the no_track placeholder; playTrack
            // clears titleView to force this.
            setTitleText(audioService.getNowPlayingText());
          }

          // get/display the playback position
          int position = audioService.getPosition();
          String timeText;
          if (position != -1) {
            seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTimeText(timeText);

          // get/display the track duration
          int duration = audioService.getDuration();
          // -1 means the duration is unknown, shown as 0:00.
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is set on every call; only user drags seek, and only while the service
        // still holds this playlist, while the time text follows any user drag.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }

              // update the UI components associated with playback position
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });

        // set the toggle state
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTitleText(getString(R.string.no_track));

      stopBlinking();

      // also refresh the list to show no item has been set
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  // brings the service's playlist state (current track, playback state) over to the given playlist
  private void syncPlaylistWithService(Playlist updatedPlaylist) {
    // Nothing happens without a service or a new playlist, and a service with no playlist simply
    // receives the new one. When the service's playlist does not match the activity's current one,
    // the new playlist takes the service's current index only if it isSameAs the service's
    // playlist, and the method returns unchanged otherwise. Finally the player state is copied and
    // the new playlist is given to the service from position 0.
    if (audioService != null && updatedPlaylist != null) {
      Playlist oldPlaylist = audioService.getPlaylist();
      if (oldPlaylist != null) {
        Playlist.sync();
        if (!oldPlaylist.matches(playlist)) {
          if (!oldPlaylist.isSameAs(updatedPlaylist)) {
            return;
          }
          int oldIndex = oldPlaylist.getCurrentIndex();
          // Example: the service's playlist has index 3 but its current item is a different track;
          // that track is looked up, first as an item and then by uri, and if found at index 5 of
          // the new playlist, 5 becomes its index. When index 3 does point at the current item, 3
          // itself is used; an invalid result such as -1 leaves the index unchanged.
          if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
            // look up the playing track in the new playlist
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              oldIndex = updatedPlaylist.indexOf(item);
              if (oldIndex == -1) {
                oldIndex = updatedPlaylist.indexOfUri(item.uri);
              }
            } else {
              oldIndex = -1;
            }
          }
          if (updatedPlaylist.isValidIndex(oldIndex)) {
            updatedPlaylist.setCurrentIndex(oldIndex);
          }
        }
        updatedPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(updatedPlaylist);
      audioService.startPosition = 0;
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {

    // configure menu only if track is in playlist
    if (playlist != null && playlist.isValidIndex(position)) {

      // provide headings and options specific to the track
      AudioItem ai = playlist.getItem(position);
      if (ai != null) {
        menu.setHeaderTitle(ai.title);
        menu.add(MENU_GROUP_AUDIO_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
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
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    // The item id carries the row position; -1 goes straight to super.
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case MENU_GROUP_AUDIO_INFO:
        // show info on the track selected
        if (playlist != null) {
          AudioItem ai = playlist.getItem(position);
          if (ai != null) {
            ai.type.isLiveStream();
            pendingItem = ai;
            showDialog(DLG_GETTING_TRACK_INFO);
          }
        }
        return true;
      case MENU_GROUP_RINGTONE:
        // Each sound type first needs write-settings access; with it the storage permission step
        // runs, without it the user is sent to the settings screen and onActivityResult resumes
        // the request.
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneAfterPermission(REQUEST_SET_RINGTONE_PERMISSION, position);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_RINGTONE_PERMISSION, position);
          }
        }
        return true;
      case MENU_GROUP_NOTIFICATION_SOUND:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneAfterPermission(REQUEST_SET_NOTIFICATION_PERMISSION, position);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_PERMISSION, position);
          }
        }
        return true;
      case MENU_GROUP_ALARM_SOUND:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneAfterPermission(REQUEST_SET_ALARM_PERMISSION, position);
          } else {
            requestWriteSettingsPermission(REQUEST_SET_ALARM_PERMISSION, position);
          }
        }
        return true;
      case MENU_GROUP_SHARE:
        // Share builds the text with buildTrackDescription for the chosen row and falls back to
        // the accent color name.
        if (shareMenuEnabled) {
          Intent sendIntent = null;

          // get track information
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              String title = buildTrackDescription(selectedItem);
              if (title.length() == 0) {
                title = getString(R.string.listening_to, AccentColors.getName(Audio359410.this, accentColor));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, title);
            } else {
              // Selected track item could not be determined
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            // error - no playlist object
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        return true;
      case MENU_GROUP_CACHE_DOWNLOAD_PLAY_TRACK:
        // Download and play: a PendingIntent that plays this track index from this playlist,
        // carrying the manager prefix, title and a nested PendingIntent that reloads the stored
        // playlist, goes to the cache service with the download, either by direct call or through
        // a DOWNLOAD intent with AUTOPLAY set. Live streams and items that are not cacheable are
        // skipped.
        if (playlist != null) {

          // get the item from the playlist
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {

            // generate a unique id for the pending intent
            int id = IdGenerator.nextId();

            // configure pending intent that will trigger the play operation
            Playlist currentPlaylist = playlist;
            String keyTitle = selectedItem.title;
            Intent playIntent = new Intent("com.mivorio.dev605364.app826250.audio.action.PLAY", null,
              Audio359410.this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev605364.app826250.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_MANAGER_PREFIX", Audio359410_PlaylistManager.getPrefix());
            if (keyTitle != null && !keyTitle.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev605364.app826250.extra.TITLE", keyTitle);
            }
            Intent loadPlaylistIntent = Audio359410_PlaylistManager.createLoadIntent(Audio359410.this,
              PLAYLIST_FILENAME);
            // The playlist load request travels inside the play intent as its own PendingIntent.
            playIntent.putExtra("com.mivorio.dev605364.app826250.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(Audio359410.this, IdGenerator.nextId(), loadPlaylistIntent, 0));
            // Each PendingIntent gets its own request code from IdGenerator, because
            // PendingIntents whose intents differ only in extras and share a request code are
            // treated as one, and with flags 0 the earlier extras would be kept.
            PendingIntent pendingIntent = PendingIntent.getService(Audio359410.this, id,
              playIntent, 0);
            if (pendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
              } else {

                // start caching the specified item
                Intent downloadIntent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", selectedItem.uri);
                downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }

            // unable to transfer pending play
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        return true;
      case MENU_GROUP_CACHE_DOWNLOAD_TRACK:
        // Plain download: called on the connected cache service, or sent as a DOWNLOAD intent with
        // AUTOPLAY false.
        if (playlist != null) {

          // get the item from the playlist
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(selectedItem.uri);
              return true;
            }

            // start caching the specified item
            Intent downloadIntent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", selectedItem.uri);
            downloadIntent.putExtra("com.mivorio.dev605364.app826250.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        return true;
      case MENU_GROUP_CACHE_CANCEL_TRACK:
        // Cancel needs the connected cache service; without it the entry does nothing.
        if (playlist != null && audioCacheService != null) {

          // get the item from the playlist
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
        return true;
      case MENU_GROUP_PLAY_TRACK:
      case MENU_GROUP_PLAY_CACHED_TRACK:
        // Both play entries take the same path as a row tap.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case MENU_GROUP_PAUSE_TRACK:
        // Pause and stop act only on the row that is the current track of the playlist the service
        // holds.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
          && playlist.isCurrentIndex(position)) {

          // update service state
          audioService.startPosition = 0;
          audioService.setAutoResume(false);

          startService(new Intent(audioService.getPauseAction(), null, Audio359410.this, audioService.getClass()));
        }
        return true;
      case MENU_GROUP_STOP_TRACK:
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
          && playlist.isCurrentIndex(position)) {

          // update service state
          audioService.startPosition = 0;
          audioService.setAutoResume(false);

          startService(new Intent(audioService.getStopAction(), null, Audio359410.this, audioService.getClass()));
        }
        return true;
      case MENU_GROUP_RESTART_TRACK:
        // Restart: for the current track of the service's playlist the player seeks to 0 and the
        // cache's stored position is reset; for any other track only the cached position is reset,
        // which needs the cache service. The list redraws when something changed.
        if (audioService != null && playlist != null) {
          boolean playerIsUpdated = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

            // update service state
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              audioCacheService.setPosition(playlist.getUri(position), 0);
            }
            playerIsUpdated = true;
          } else if (audioCacheService != null) {
            audioCacheService.setPosition(playlist.getUri(position), 0);
            playerIsUpdated = true;
          }

          // if playlist was updated, update the adapter
          if (playerIsUpdated) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      case MENU_GROUP_CACHE_DELETE_TRACK:
        if (playlist != null) {

          // get the item from the playlist
          AudioItem selectedItem = playlist.getItem(position);
          // Delete calls the connected cache service, or sends a DELETE intent when it is not
          // connected.
          if (selectedItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteFromCache(selectedItem.uri);
              return true;
            }

            // delete the specified item from the cache
            Intent deleteIntent = new Intent("com.mivorio.dev605364.app826250.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", selectedItem.uri);
            startService(deleteIntent);
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Background pass that brings each playlist item's cache record in line with the files on disk
   * and with the player. activity must be assigned before execute, since doInBackground and
   * onPostExecute read it. The result is a Boolean telling onPostExecute whether the list needs a
   * redraw.
   */
  final class CacheSyncTask extends AsyncTask {

    Audio359410 activity;

    @Override
    protected final Object doInBackground(Object[] objects) {
      // sync the status of each playlist item with the cache service
      boolean notify = false;
      Playlist plist = activity.playlist;
      AudioCacheService cacheService = activity.audioCacheService;
      if (plist != null && cacheService != null) {
        // Cached files count as usable only on Wi-Fi, and queued downloads start only with a
        // network connection.
        boolean allowCache = NetworkUtils.isWifiConnected();
        boolean allowQueue = NetworkUtils.isConnected();
        if (activity.audioService != null) {
          boolean playerPlaylistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // With the service on another playlist the current item is AudioItem.empty(); every
          // check that uses playingItem also requires matching playlists, so no row is treated as
          // the playing one.
          AudioItem currentItem = playerPlaylistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // The loop checks isCancelled before each item, so onStop's cancel ends it between
          // items.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String itemUri = item.uri;
              boolean playingItem = item.isSameAs(currentItem);

              if (cacheService.isDownloaded(itemUri)) {
                CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                // A record marked cached loses the flag when its file is gone or Wi-Fi is off; a
                // DOWNLOADED record without the flag gains it when the file is there and otherwise
                // drops to NONE. Either change asks for a redraw.
                if (cacheItem.cached) {

                  // if the cached file is gone, mark it as incomplete
                  if (!(allowCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    cacheService.setCachedFlag(itemUri, false);
                    notify = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    cacheService.setCachedFlag(itemUri, true);
                  } else {
                    cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                  }
                  notify = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // A QUEUED record restarts its download once connected; a PLAYING or STREAMING
                // record that is not the service's current track becomes STOPPED.
                if (allowQueue && cacheState == CacheItem.CacheState.QUEUED) {

                  // trigger previously requested download
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    cacheService.download(item.uri);
                  }
                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                  && (!playerPlaylistMatches || !playingItem)) {
                  cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                  notify = true;
                }
              }

              // mirror the playback state of the current item
              if (playerPlaylistMatches && playingItem) {
                // The current track's record mirrors the player: STREAMING or PLAYING while
                // playing, PAUSED while paused; in any other state the record is left alone and
                // this item asks for no redraw.
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setState(itemUri, newState);
                notify = true;
              }
            }
          }
        } else {
          // Without a service only the cached flag and the DOWNLOADED state are reconciled, in the
          // same way as above.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String itemUri = item.uri;
              if (cacheService.isDownloaded(itemUri)) {
                CacheItem cacheItem = cacheService.getCacheItem(itemUri);
                if (cacheItem.cached) {
                  if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  cacheService.setCachedFlag(itemUri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    cacheService.setCachedFlag(itemUri, true);
                  } else {
                    cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                  }
                }
                notify = true;
              }
            }
          }
        }
      }
      // Boxed so onPostExecute can read it from the raw AsyncTask's Object result.
      return new Boolean(notify);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object val) {
      // The redraw happens only for a task that was not cancelled, that changed something, and
      // whose activity still has its list.
      Boolean notify = (Boolean) val;

      // check that task was not cancelled and UI was not stopped
      if (!isCancelled() && notify && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
   * unregistered in onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev605364.app826250.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev605364.app826250.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Updates the player views from AudioService broadcasts, but only while the service holds this
   * playlist; broadcasts arriving while it holds another playlist are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      final String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev605364.app826250.broadcast.STATE_CHANGED".equals(action)) {
        // get the state of the background audio service
        String stateName = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.STATE");
        intent.getIntExtra("com.mivorio.dev605364.app826250.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for an unknown
        // name and for null.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // Preparing shows the new title and the pause button and resets the time; Stopped resets
          // the seek bar and clears the title unless it already shows no_track; Playing runs the
          // full control refresh; Paused shows play and starts the blinking time.
          case Preparing:
            // display the new track name
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();

            // reset seekbar UI
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // update the list icons
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Every state change redraws the list so row icons follow the player.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev605364.app826250.broadcast.POSITION_CHANGED".equals(action)) {
        // Ignored until a seek bar is cached; a missing extra moves the bar to 0.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev605364.app826250.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev605364.app826250.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String newCard = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.NOW_PLAYING_TEXT");
        // Non-empty text is blanked while the service is stopped, unless the title already shows
        // no_track; empty or missing text becomes the no_track placeholder.
        if (newCard != null && newCard.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            newCard = "";
          }
        } else {
          newCard = getString(R.string.no_track);
        }
        setTitleText(newCard);
      } else if (!"com.mivorio.dev605364.app826250.broadcast.TRACK_CHANGED".equals(action)
        && "com.mivorio.dev605364.app826250.broadcast.ERROR".equals(action)) {
        // show the error message of the background audio service
        String errorMessage = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.ERROR_MESSAGE");
        // Any action other than TRACK_CHANGED passes the first test, so only ERROR reaches this
        // branch; TRACK_CHANGED changes nothing. A null message keeps the current title.
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reacts to the playlist manager's results: a load or expansion replaces the playlist, a missing
   * stored playlist starts an expansion, and an expansion error ends the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // only hand the playlist to the service if it has none or the same one
        boolean updateService = true;
        // Decided before the playlist field changes, since it compares the service's playlist with
        // the old one: no service means no update, while a service without a playlist or with the
        // same playlist is updated.
        if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }

        // capture existing repeat/shuffle modes
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

        // The stored modes read before the swap are put on the loaded playlist, replacing the
        // modes it was loaded with, and savePlaylist then writes them back.
        Playlist updatedPlaylist = Audio359410_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null) {
          playlist = updatedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncPlaylistWithService(playlist);
          refreshList();
          updateModeIndicators();

          // update the persisted playlist with latest repeat/shuffle mode settings
          savePlaylist();
          // updateService is false whenever audioService was null, so this runs only with a known
          // service.
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // update visible state
          updateControls();
          // A paused track of the new playlist blinks, as after binding.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // no saved playlist found, launch an expand
        expandPlaylist();
        return;
      }
      // Same handling as a load, except that savePlaylist is not called here, since the expand
      // request carried SAVE_AFTER_EXPANDING, and the refresh progress ends.
      if ("com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        boolean updateService = true;
        if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          updateService = false;
        }

        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

        Playlist updatedPlaylist = Audio359410_PlaylistManager.getCurrentPlaylist();
        if (updatedPlaylist != null) {
          playlist = updatedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          syncPlaylistWithService(playlist);
          refreshList();
          updateModeIndicators();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        stopRefreshAnimation();
        return;
      }
      // Only ERROR passes this test. Its STATUS extra must name a PlaylistStatus constant;
      // ERROR_EXPANDING stops the refresh progress and the other statuses change nothing.
      if (!"com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.mivorio.dev605364.app826250.Audio359410.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev605364.app826250.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              // error expanding, just remove the refresh icon
              stopRefreshAnimation();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  private void setTrackInfo(AudioItem item, StreamStatus trackInfo) {
    // Fills the dialog texts from the item and an optional stream status. With stream data the
    // title gets two line separators and the song title when one is present, and the stream text
    // lists online or offline (any status other than 0 is online), current and unique listeners,
    // peak, maximum and bitrate, one per line; without it the title is the item's and the stream
    // text is empty. Artist, album and year are emptied and the description comes from the item.
    String shoutcastInfo;
    // StreamStatus.empty() is compared by reference, meaning "no stream data".
    if (trackInfo != null && trackInfo != StreamStatus.empty()) {
      String extraLineFeed = System.getProperty("line.separator");
      trackInfoTitle = trackInfo.getSongTitle().length() > 0
        ? item.title + extraLineFeed + extraLineFeed + trackInfo.getSongTitle()
        : item.title;
      shoutcastInfo = getString(trackInfo.status != 0 ?
          R.string.metadata_status_online :
          R.string.metadata_status_offline
        )
        + extraLineFeed
        + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
        + extraLineFeed
        + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
        + extraLineFeed
        + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
        + extraLineFeed
        + getString(R.string.metadata_bitrate, trackInfo.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcastInfo = "";
    }

    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  void showTrackInfo(final AudioItem nowPlayingItem, final StreamStatus trackInfo) {

    // Clears the request at once, then posts the dialog swap to the handler so it runs on the main
    // thread: the progress dialog is removed, the texts are stored, the scroll is reset and the
    // info dialog is shown.
    currentTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
          @Override
          public final void run() {
            // removeDialog discards the progress dialog so a later request builds a fresh one.
            removeDialog(DLG_GETTING_TRACK_INFO);

            // save info to avoid having to rebuild again
            setTrackInfo(nowPlayingItem, trackInfo);
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DLG_TRACK_INFO);
            hasNewBadHtml(nowPlayingItem.uri);
          }
        }
      );
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // DLG_TRACK_INFO inflates a new info view each time it is built, and OK or cancel clears
    // showingTrackInfo. The progress dialog, when cancelled with back, stops a running fetch,
    // clears the request and removes itself.
    switch (id) {
      case DLG_TRACK_INFO:
        // initialize the dialog for track info display
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dlg, int whichButton) {
                showingTrackInfo = false;
              }
            }
          )
          .setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dlg) {
                showingTrackInfo = false;
              }
            }
          )
          .create();
      case DLG_GETTING_TRACK_INFO:

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              // stop the in-progress operation
              if (currentTask != null) {
                // Only a running task is cancelled and cleared; with none, the dialog just closes.
                currentTask.cancel(true);
                currentTask = null;
                pendingItem = null;
                removeDialog(DLG_GETTING_TRACK_INFO);
              }
            }
          }
        );
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Called each time a dialog is shown: the info dialog is refilled from the stored texts, and
    // the progress dialog starts the metadata fetch for pendingItem.
    super.onPrepareDialog(id, dialog);

    if (id == DLG_TRACK_INFO) {
      // update the dialog view everytime the dialog is invoked
      if (showingTrackInfo && trackInfoView != null) {
        // An empty or missing title shows the track_has_no_title text.
        TextView titleField = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleField != null) {
          titleField.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
            ? trackInfoTitle
            : getString(R.string.track_has_no_title));
        }

        // Each section's heading, underline and text are shown together when its text is non-empty
        // and hidden together otherwise; the same pattern repeats for album, year, stream and
        // description.
        View artistTitleView = trackInfoView.findViewById(R.id.artist_heading);
        View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistTitleView != null) {
            artistTitleView.setVisibility(View.VISIBLE);
          }
          if (artistUnderline != null) {
            artistUnderline.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          // hide the artist heading and contents
          if (artistTitleView != null) {
            artistTitleView.setVisibility(View.GONE);
          }
          if (artistUnderline != null) {
            artistUnderline.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumTitleView = trackInfoView.findViewById(R.id.album_heading);
        View albumUnderline = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumTitleView != null) {
            albumTitleView.setVisibility(View.VISIBLE);
          }
          if (albumUnderline != null) {
            albumUnderline.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          // hide the album heading and contents
          if (albumTitleView != null) {
            albumTitleView.setVisibility(View.GONE);
          }
          if (albumUnderline != null) {
            albumUnderline.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearTitleView = trackInfoView.findViewById(R.id.year_heading);
        View yearUnderline = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearTitleView != null) {
            yearTitleView.setVisibility(View.VISIBLE);
          }
          if (yearUnderline != null) {
            yearUnderline.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          // hide the year heading and contents
          if (yearTitleView != null) {
            yearTitleView.setVisibility(View.GONE);
          }
          if (yearUnderline != null) {
            yearUnderline.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutCastTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutCastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutCastTitleView != null) {
            shoutCastTitleView.setVisibility(View.VISIBLE);
          }
          if (shoutCastUnderline != null) {
            shoutCastUnderline.setVisibility(View.VISIBLE);
          }
          if (shoutCastText != null) {
            shoutCastText.setText(trackInfoShoutcast);
            shoutCastText.setVisibility(View.VISIBLE);
          }
        } else {
          // hide the shoutcast heading and contents
          if (shoutCastTitleView != null) {
            shoutCastTitleView.setVisibility(View.GONE);
          }
          if (shoutCastUnderline != null) {
            shoutCastUnderline.setVisibility(View.GONE);
          }
          if (shoutCastText != null) {
            shoutCastText.setVisibility(View.GONE);
          }
        }

        View descTitleView = trackInfoView.findViewById(R.id.description_heading);
        View descUnderline = trackInfoView.findViewById(R.id.description_line);
        TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descTitleView != null) {
            descTitleView.setVisibility(View.VISIBLE);
          }
          if (descUnderline != null) {
            descUnderline.setVisibility(View.VISIBLE);
          }
          if (descText != null) {
            descText.setText(trackInfoDescription);
            descText.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the dialog is laid out, when the text has its
            // height and scrollTo can reach the saved offset; only the description section
            // restores the scroll.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // scroll to the previous location
              scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                }
              );
            }
          }
        } else {
          if (descTitleView != null) {
            descTitleView.setVisibility(View.GONE);
          }
          if (descUnderline != null) {
            descUnderline.setVisibility(View.GONE);
          }
          if (descText != null) {
            descText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DLG_GETTING_TRACK_INFO) {

      // Chooses the fetch by item kind: live streams use MetadataFetchTask unless their uri equals
      // lastBadHtml, assets open a file descriptor for AssetMetadataTask, and other items go to
      // StreamInfoTask with the uri. Each task is stored in currentTask so the cancel listener can
      // stop it.
      final AudioItem requestedItem = pendingItem;

      if (requestedItem != null) {
        if (requestedItem.type.isLiveStream()) {

          // query the stream only if it did not fail before
          if (hasNewBadHtml(requestedItem.uri)) {
            pendingItem = requestedItem;
            MetadataFetchTask streamInfoTask = new MetadataFetchTask(new Audio359410$TrackInfoDownloadListener(this, requestedItem));
            currentTask = streamInfoTask;
            streamInfoTask.execute(new String[]{requestedItem.uri});
            return;
          }
          // A stream whose uri is stored in lastBadHtml opens the dialog without stream data.
          showTrackInfo(requestedItem, StreamStatus.empty());
          return;
        }

        pendingItem = requestedItem;
        TrackInfoListener metadataRetriever = new Audio359410$TrackInfoLoadedListener(this, requestedItem);

        if (requestedItem.isAsset()) {
          AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataRetriever);
          currentTask = assetMetadataTask;
          try {
            // The playlist folder, when set, prefixes the asset path: folder music and uri a.mp3
            // give music/a.mp3.
            String assetFilespec = requestedItem.uri;
            String folder = playlist != null ? playlist.folder : null;
            if (folder != null && !"".equals(folder)) {
              assetFilespec = folder + "/" + assetFilespec;
            }
            // openFd throws IOException when the asset cannot be opened, handled below.
            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilespec)});
            return;
          } catch (IOException ex) {
            ex.printStackTrace();
            // The progress dialog is replaced through the handler, not directly from inside
            // onPrepareDialog.
            currentTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Audio359410$ShowTrackInfoRunnable(this, requestedItem));
            }
            return;
          }
        }

        // An item that is neither a live stream nor an asset is read through StreamInfoTask from
        // its uri.
        StreamInfoTask remoteMetadataTask = new StreamInfoTask(metadataRetriever);
        currentTask = remoteMetadataTask;
        remoteMetadataTask.execute(new String[]{requestedItem.uri});
        return;
      }

      // With no pending item there is nothing to fetch, so the progress dialog is dismissed right
      // away, with an error toast.
      if (handler != null) {
        handler.post(new Audio359410$TrackInfoFailedRunnable(this));
      }
    }
  }
}
